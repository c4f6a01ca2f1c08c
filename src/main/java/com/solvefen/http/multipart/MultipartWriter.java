/*
 * Writes multipart/form-data to an OutputStream. Each part opens with a line of two dashes and the
 * boundary, then has a Content-Disposition header whose names go through the FieldEncoder, an
 * optional Content-Type header, a blank line, the body and a CRLF. close ends the body with the
 * boundary between two pairs of dashes and flushes. All text is UTF-8 and every line ends in CRLF.
 */
package com.solvefen.http.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class MultipartWriter {

    private String boundary;
    private OutputStream output;
    private FieldEncoder encoder;

    private MultipartWriter() {
        // do nothing
    }

    public MultipartWriter(String boundary, OutputStream output,
            FieldEncoder encoder) {
        this.boundary = boundary;
        this.output = output;
        this.encoder = encoder;
    }

    public String getBoundary() {
        return boundary;
    }

    public OutputStream getOutput() {
        return output;
    }

    public FieldEncoder getEncoder() {
        return this.encoder;
    }

    protected String encodeName(String name) {
        return getEncoder().encode(name);
    }

    /**
     * Plain field: only a Content-Disposition header, with no filename or Content-Type, and the
     * bytes written as given.
     */
    public void writePart(String name, byte[] data) throws IOException {
        writeBoundaryLine();

        writeString("Content-Disposition: form-data; name=\"" + encodeName(name) + "\"");
        writeNewLine();

        writeNewLine();

        this.output.write(data);

        writeNewLine();
    }

    public void writeFilePart(String name, byte[] data, String fileName, String contentType) throws IOException {
        writeBoundaryLine();

        writeString("Content-Disposition: form-data; name=\"" + encodeName(name) + "\"; filename=\"" + encodeName(fileName)
                + "\"");
        writeNewLine();

        // The content type is written unencoded, unlike the names.
        writeString("Content-Type: " + contentType);
        writeNewLine();

        writeNewLine();

        this.output.write(data);

        writeNewLine();
    }

    public void writeStreamPart(String name, InputStream data, String fileName, String contentType) throws IOException {
        writeBoundaryLine();

        writeString("Content-Disposition: form-data; name=\"" + encodeName(name) + "\"; filename=\"" + encodeName(fileName)
                + "\"");
        writeNewLine();

        writeString("Content-Type: " + contentType);
        writeNewLine();

        writeNewLine();

        copyStream(this.output, data);

        writeNewLine();
    }

    /**
     * Declared without IOException: a write failure is rethrown unchecked through sneakyThrow, so
     * callers get the original IOException without having to catch it.
     */
    public void close() {
        try {
            writeString("--");

            writeString(this.boundary);

            writeString("--");

            writeNewLine();

            this.output.flush();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the checked exception leaves unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(ex) so the compiler
        // sees control end.
        throw (T) thrown;
    }

    protected void writeBytes(byte[] bytes) throws IOException {
        this.output.write(bytes);
    }

    protected void writeString(String s) throws IOException {
        writeBytes(s.getBytes("UTF-8"));
    }

    protected void writeBoundaryLine() throws IOException {
        writeString("--");

        writeString(this.boundary);
        writeNewLine();
    }

    protected void writeNewLine() throws IOException {
        writeString("\r\n");
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; it neither closes data nor flushes output.
     */
    protected void copyStream(OutputStream output, InputStream data)
            throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = data.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
    }

    /**
     * Shared by all calls to generateBoundary for the salt bytes.
     */
    private static final Random random = new Random();

    /**
     * Hashes eight random salt bytes, then the current time in milliseconds as a decimal string,
     * and renders the 16-byte MD5 digest as 32 lowercase hex digits followed by an underscore and
     * that same time string.
     */
    public static String generateBoundary() {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns null rather than throwing when MD5 is unavailable, and likewise below for
            // UTF-8.
            return null;
        }

        byte[] salt = new byte[8];
        random.nextBytes(salt);

        digest.update(salt);

        StringBuffer boundaryBuffer = new StringBuffer();
        String hashStr = "" + System.currentTimeMillis();
        byte[] bytes;
        try {
            bytes = digest.digest(hashStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        for (byte b : bytes) {
            // Two hex digits per byte, read unsigned.
            if ((b & 0xff) < 16) {
                boundaryBuffer.append("0");
            }
            boundaryBuffer.append(Integer.toHexString(b & 0xff));
        }
        boundaryBuffer.append("_").append(hashStr);
        return boundaryBuffer.toString();
    }

    public static interface FieldEncoder {
        String encode(String name);
    }
}
