/*
 * Runs a NanoHTTPD server that answers each request by fetching the remote resource through its
 * CacheController and sending it to the client while the entry tees the bytes into the cache. The
 * controller must be set with setCache before serving; it also receives a callback that lets it
 * start and stop this server and read its port. serve finds the entry for the request, starts it,
 * fetches, attaches the response as content, and wraps the stream. It returns a CachedResponse
 * that rewrites headers and closes the connection after the body. Any failure marks the entry with
 * a CacheError and answers 500; an unknown request gets 404.
 */
package com.dralafen.http;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import com.dralafen.proxy.core.CacheContent;
import com.dralafen.proxy.core.CacheError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This HTTP handler answers incoming requests through its
 * {@link CacheController} and caches the responses while they are streamed
 * to the client.
 *
 */
public class CacheHandler extends NanoHTTPD {

	/** The cache for this HTTP handler */
	private CacheController cache;

	public CacheHandler(int port) {
		super(port);
	}

	public CacheHandler(String hostname, int port) {
		super(hostname, port);
	}

	public CacheController getCache() {
		return this.cache;
	}

	public void setCache(CacheController cache) {
		this.cache = cache;
		this.cache.setCallback(new CacheCallback() {

			@Override
			public void stop() {
				CacheHandler.this.stop();
			}

			// Reports an IOException from starting the server as false instead of throwing it to
			// the controller.
			@Override
			public boolean start() {
				boolean result;
				try {
					CacheHandler.this.start();
					result = true;
				} catch (IOException e) {
					result = false;
				}
				return result;
			}

			@Override
			public int getPort() {
				return CacheHandler.this.getListeningPort();
			}

		});
	}

	@Override
	public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
		// The adapter is used both as the lookup key for getEntry and as the event passed to
		// start.
		RequestInfo requestInfo = new RequestAdapter(session);
		CacheEntry entry;
		CacheController c = getCache();
		entry = c.getEntry(requestInfo);
		if (entry != null) {
			entry.start(requestInfo);
			NetworkResponse response;
			IOException networkError = null;
			try {
				// A caught IOException is kept so that fail can receive it along with
				// NETWORK_ERROR.
				response = c.fetch(entry, new URL(entry.getUrl()), requestInfo);
			} catch (IOException e) {
				networkError = e;
				logError(networkError);
				response = null;
			}
			if (response != null) {
				// The content is attached before the stream is wrapped, so the entry already holds
				// headers and length when caching begins.
				entry.setContent(response);
				InputStream stream = null;
				try {
					stream = response.getStream();
					InputStream cachedStream = entry.wrapStream(c.getExecutor(),
							stream);
					// A null wrapper means the content is not being cached, so the client reads
					// the network stream directly.
					if (cachedStream == null) {
						cachedStream = stream;
					}
					NanoHTTPD.Response.Status status = null;
					// Linear search over the NanoHTTPD status enum by numeric code; 200 matches
					// OK, while a code with no enum constant leaves status null.
					for (NanoHTTPD.Response.Status candidate : NanoHTTPD.Response.Status
							.values()) {
						if (candidate.getRequestStatus() == response.getStatusCode()) {
							status = candidate;
							break;
						}
					}
					if (status == null) {
						try {
							// Closing the wrapper here ends the stream the client would have read,
							// since no response will consume it.
							cachedStream.close();
						} catch (IOException ioe) {
							// ignored
						}
						entry.fail(CacheError.SYSTEM_ERROR, null);
						return new NanoHTTPD.Response(
								NanoHTTPD.Response.Status.INTERNAL_ERROR,
								"text/plain",
								"Internal Server Error");
					}
					// From here the CachedResponse owns cachedStream and closes it in send.
					return new CachedResponse(response, cachedStream);
				} catch (IOException e) {
					// Reached when getStream or wrapStream throws; only the raw network stream
					// exists to close at that point.
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException ioe) {
							// ignored
						}
					}
					logError(e);
					entry.fail(CacheError.CACHE_ERROR, e);

					return new NanoHTTPD.Response(
							NanoHTTPD.Response.Status.INTERNAL_ERROR,
							"text/plain", "Internal Server Error");
				}
			} else {
				entry.fail(CacheError.NETWORK_ERROR, networkError);
				return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR,
						"text/plain", "Internal Server Error");
			}
		}
		return new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND,
				"text/plain", "Not Found");
	}

	private void logError(Exception e) {
		Log.w(getClass().getName(), e);
	}

	static class RequestAdapter implements RequestInfo {

		private NanoHTTPD.IHTTPSession session;

		private RequestAdapter() {
		}

		RequestAdapter(NanoHTTPD.IHTTPSession session) {
			this.session = session;
		}

		@Override
		public String getUri() {
			return this.session.getUri();
		}

		@Override
		public String getMethod() {
			return this.session.getMethod().toString();
		}

		@Override
		public String getHeader(String name) {
			Map<String, String> headers = this.session.getHeaders();
			return headers.get(name);
		}

		@Override
		public List<String> getHeaders(String name) {
			// Session headers hold one value per name, so an absent header yields a one-element
			// list containing null.
			return Arrays.asList(getHeader(name));
		}

		@Override
		public Collection<String> getHeaderNames() {
			Map<String, String> map = session.getHeaders();
			return map.keySet();
		}

		@Override
		public InputStream getInputStream() {
			return session.getInputStream();
		}

	}

	/**
	 * A response based on a {@link CacheContent} whose body is wrapped by an
	 * additional {@link InputStream}.
	 *
	 */
	public static class CachedResponse extends NanoHTTPD.Response {

		private static final String NEWLINE = "\r\n";

		private CacheContent content;
		private InputStream stream;

		/**
		 * Creates a new cached response that is initialized with the given
		 * {@link CacheContent} and a wrapped InputStream. The content's own
		 * InputStream is ignored but its headers and status line are used when
		 * sending this response.
		 * 
		 * @param content
		 *            the cached content
		 * @param stream
		 *            the wrapped InputStream
		 */
		public CachedResponse(CacheContent content, InputStream stream) {
			// No body is passed to the superclass because send is overridden to write the status
			// line, headers and stream itself.
			super((String) null);
			this.content = content;
			this.stream = stream;
		}

		@Override
		protected void send(OutputStream outputStream) {
			// Write errors are swallowed, and both the body stream and the client socket stream
			// are closed in every case.
			try {
				writeResponse(outputStream);
			} catch (IOException e) {
				// ignored
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					// ignored
				}
				try {
					outputStream.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}

		protected void writeResponse(OutputStream outputStream)
				throws IOException {
			PrintWriter pw = new PrintWriter(outputStream);
			pw.print(content.getStatusLine());
			pw.print(NEWLINE);
			boolean chunked = false;
			for (String name : content.getHeaderNames()) {
				Collection<String> values = content.getHeaders(name);
				// Upstream transfer-encoding and connection headers are dropped; chunked encoding
				// is re-sent only if the origin used it, and connection is always forced to close.
				if ("transfer-encoding".equalsIgnoreCase(name)) {
					if (values.contains("chunked")) {
						chunked = true;
					}
				} else if (!"connection".equalsIgnoreCase(name)) {
					writeHeaders(pw, name, values);
				}
			}
			if (chunked) {
				writeHeader(pw, "transfer-encoding", "chunked");
			}
			writeHeader(pw, "connection", "close");
			pw.print(NEWLINE);
			// The writer must be flushed before body bytes go straight to outputStream, or
			// buffered headers would land after the body.
			pw.flush();
			if (chunked) {
				writeChunked(outputStream);
			} else {
				writeBody(outputStream);
			}
		}

		private void writeHeader(PrintWriter pw, String header, String value) {
			pw.print(header + ": " + value);
			pw.print(NEWLINE);
		}

		private void writeHeaders(PrintWriter pw, String header,
				Collection<String> values) {
			for (String value : values) {
				writeHeader(pw, header, value);
			}
		}

		private void writeChunked(OutputStream outputStream) throws IOException {
			byte[] newline = NEWLINE.getBytes();
			byte[] buffer = new byte[16 * 1024];
			while (true) {
				int read = stream.read(buffer);
				if (read == -1) {
					break;
				}
				if (read > 0) {
					// Each chunk is its hex size, CRLF, data, CRLF; a full 16384-byte read gives
					// the size line "4000".
					String field = String.format("%x", read);
					outputStream.write(field.getBytes());
					outputStream.write(newline);
					outputStream.write(buffer, 0, read);
					outputStream.write(newline);
				}
			}
			// A zero-size chunk followed by an empty trailer line ends the chunked body.
			outputStream.write("0".getBytes());
			outputStream.write(newline);
			outputStream.write(newline);
		}

		/**
		 * Copies raw bytes until end of stream and skips zero-length reads; the length is left to
		 * the upstream Content-Length header if present.
		 */
		protected void writeBody(OutputStream outputStream) throws IOException {
			byte[] buffer = new byte[8192];
			while (true) {
				int read = stream.read(buffer);
				if (read == -1) {
					break;
				}
				if (read > 0) {
					outputStream.write(buffer, 0, read);
				}
			}
		}

	}
}
