package com.app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream into memory. The stream is left open for its caller to close.
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	/**
	 * No limit, so the whole stream is held in memory.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		return readAll(in, Long.MAX_VALUE);
	}

	/**
	 * Reads up to the end of the stream; a stream longer than maxBytes is refused with an
	 * IOException rather than cut short.
	 */
	public static byte[] readAll(InputStream in, long maxBytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			// Checked before writing, so exactly maxBytes passes and one byte more throws. For
			// example, maxBytes 262144 accepts a 262144-byte stream.
			total += n;
			if (total > maxBytes) {
				throw new IOException("stream longer than " + maxBytes + " bytes");
			}
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
