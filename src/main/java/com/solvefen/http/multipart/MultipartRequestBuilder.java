/*
 * Assembles a multipart/form-data body in memory and attaches it to an Apache HttpClient request.
 * Each add call appends one part through a MultipartWriter over a ByteArrayOutputStream. finish
 * writes the closing boundary, then sets the Content-Type header with the same boundary and the
 * buffered bytes as the entity. finish must come after every add call, since later parts would
 * land after the closing boundary, outside the entity already set.
 */
package com.solvefen.http.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;

public class MultipartRequestBuilder {

    private HttpEntityEnclosingRequestBase request;
    private MultipartWriter writer;

    public MultipartRequestBuilder(HttpEntityEnclosingRequestBase request,
            MultipartWriter.FieldEncoder encoder) {
        this.request = request;

        this.writer = new MultipartWriter(
                MultipartWriter.generateBoundary(),
                new ByteArrayOutputStream(),
                encoder);
    }

    public void addPart(String name, byte[] data) throws IOException {
        this.writer.writePart(name, data);
    }

    public void addFilePart(String name, byte[] data, String fileName,
            String contentType) throws IOException {
        this.writer.writeFilePart(name, data, fileName, contentType);
    }

    public void addStreamPart(String name, InputStream data,
            String fileName, String contentType) throws IOException {
        this.writer.writeStreamPart(name, data, fileName, contentType);
    }

    public void finish() {
        this.writer.close();

        // The cast holds because the constructor always gives the writer a ByteArrayOutputStream.
        ByteArrayOutputStream baos = (ByteArrayOutputStream) this.writer
                .getOutput();

        ByteArrayEntity entity = new ByteArrayEntity(baos.toByteArray());

        this.request.setHeader("Content-Type", "multipart/form-data; boundary=" + this.writer.getBoundary());
        this.request.setEntity(entity);
    }
}
