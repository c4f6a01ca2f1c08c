package com.dralafen.http;

import android.os.Build;

import com.dralafen.proxy.core.CacheContent;
import com.dralafen.proxy.core.CacheError;
import com.dralafen.proxy.core.CacheEvent;
import com.dralafen.proxy.core.CacheSettings;
import com.dralafen.proxy.core.CacheStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * This implementation of {@link CacheEntry} persists all data to a temporary
 * file provided by the cache store. Once all content has been copied, the
 * store provides the final file that the temporary file is renamed to.
 * 
 * @see CacheEntry
 */
public class DiskCacheEntry implements CacheEntry {

	/**
	 * The optional content
	 */
	private CacheContent content;

	/**
	 * The error that occurred during streaming or null.
	 */
	private CacheError error;

	/**
	 * The number of bytes written to {@link #tempFile}.
	 */
	private long bytesWritten;

	/**
	 * The cache store that owns this entry
	 */
	private CacheStore store;

	/**
	 * A lock-free flag for signaling whether this {@link CacheEntry} is still
	 * caching or not. The flag is initialized to true and is flipped to false
	 * when the caching is canceled or no temporary file is available.
	 */
	private volatile boolean running = true;

	/**
	 * Temporary file for storing bytes of the HTTP entity.
	 */
	private File tempFile;

	/**
	 * Output stream for writing to {@link #tempFile}.
	 */
	private OutputStream tempOutput;

	private String key;

	private String url;
	private Map<Object, Object> attributes;
	private Integer connectTimeout;
	private Boolean followRedirects;

	private DiskCacheEntry() {

	}

	DiskCacheEntry(CacheSettings settings, CacheStore store) {
		this(settings.key, settings.url, store);
		if (settings.attributes != null) {
			this.attributes.putAll(settings.attributes);
		}
		this.connectTimeout = settings.connectTimeout;
		this.followRedirects = settings.followRedirects;
	}

	DiskCacheEntry(String key, String url, CacheStore store) {
		this.store = store;
		this.key = key;
		this.url = url;
		this.attributes = new HashMap<Object, Object>();
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Object getAttribute(Object key) {
		return attributes.get(key);
	}

	@Override
	public Object setAttribute(Object key, Object value) {
		return attributes.put(key, value);
	}

	@Override
	public CacheError getError() {
		return this.error;
	}

	@Override
	public CacheContent getContent() {
		return this.content;
	}

	@Override
	public long getContentLength() {
		CacheContent c = getContent();
		return c == null ? -1 : c.getLength();
	}

	private CacheStore getStore() {
		return this.store;
	}

	@Override
	public long getBytesWritten() {
		return this.bytesWritten;
	}

	@Override
	public String getUrl() {
		return this.url;
	}

	@Override
	public void start(CacheEvent event) {
		getStore().onStart(this);
	}

	@Override
	public void configure(HttpURLConnection conn) {
		if (this.connectTimeout != null) {
			conn.setConnectTimeout(this.connectTimeout);
		}
		if (this.followRedirects != null) {
			conn.setInstanceFollowRedirects(this.followRedirects);
		}
	}

	@Override
	public void fail(CacheError error, Exception e) {
		setError(error, e);
	}

	@Override
	public void setContent(CacheContent content) {
		this.content = content;
		getStore().onContent(this);
	}

	@Override
	public InputStream wrapStream(Executor executor,
			final InputStream input) throws IOException {
		InputStream result = null;
		if (isRunning()) {
			// A null temp file from the store stops caching for good, and the caller then streams
			// the network body directly.
			File file = getStore().createTempFile(this);
			if (file == null) {
				setRunning(false);
			} else {
				this.tempFile = file;
				this.tempOutput = new FileOutputStream(this.tempFile);
				final OutputStream output;
				// The sized pipe constructor exists only from API level 9 on; older devices use
				// the default buffer size.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					PipedInputStream replacement = new PipedInputStream(8192);
					output = new PipedOutputStream(replacement);
					result = replacement;
				} else {
					PipedInputStream replacement = new PipedInputStream();
					output = new PipedOutputStream(replacement);
					result = replacement;
				}
				// The copy runs on the executor because the pipe blocks once its buffer is full
				// until the client side reads.
				executor.execute(new Runnable() {

					@Override
					public void run() {
						pipe(input, output);
					}

				});
			}
		}
		return result;
	}

	private void deleteTempFile() {
		if (this.tempFile != null) {
			this.tempFile.delete();
			this.tempFile = null;
		}
	}

	/**
	 * Returns whether this {@link CacheEntry} is still caching, i.e. it has
	 * not been canceled.
	 * 
	 * @return true if caching has not been stopped, false otherwise.
	 */
	private boolean isRunning() {
		return this.running;
	}

	private void setRunning(boolean running) {
		// Running may only go from true to false, never back.
		assert !running;
		this.running = running;
	}

	@Override
	public void cancel() {
		if (isRunning()) {
			setRunning(false);
			if (this.tempOutput != null) {
				try {
					this.tempOutput.close();
				} catch (IOException e) {
					// ignored
				}
			}
			deleteTempFile();
		}
	}

	private void pipe(InputStream input, OutputStream output) {
		boolean copied = false;
		try {
			copied = copy(input, output);
		} finally {
			try {
				output.close();
			} catch (IOException e) {
				// ignored
			}
			try {
				input.close();
			} catch (IOException e) {
				// ignored
			}
		}
		// Only a copy that reached end of input is committed; one cut by a read error while caching
		// still ran drops its temporary file and fails the entry.
		if (copied) {
			boolean success = false;
			try {
				success = finish();
			} catch (IOException e) {
				failWith(CacheError.CACHE_ERROR);
				return;
			}
			if (success) {
				// The error is set directly so that a later fail call, which returns early once an
				// error is present, cannot overwrite success.
				this.error = CacheError.NO_ERROR;
				getStore().onComplete(this);
			}
		} else if (isRunning()) {
			cancel();
			failWith(CacheError.NETWORK_ERROR);
		}
	}

	/**
	 * Returns true only when end of input was reached. After the client write fails, the store
	 * decides whether caching goes on without it; the loop ends once the client is gone and
	 * caching has stopped.
	 */
	private boolean copy(InputStream stream, OutputStream target) {
		boolean eof = false;
		byte[] buf = new byte[8192];
		boolean writeFailed = false;
		// keep reading while the client still receives data or caching goes on
		do {
			int read;
			try {
				read = stream.read(buf);
			} catch (IOException e) {
				break;
			}
			if (read == -1) {
				eof = true;
				break;
			} else if (read == 0) {
				continue;
			}
			if (!writeFailed) {
				try {
					target.write(buf, 0, read);
				} catch (IOException e) {
					// When the client has disconnected and the store declines to continue, caching
					// is cancelled as well.
					if (!getStore().continueWithoutClient(this)) {
						cancel();
					}
					writeFailed = true;
				}
			}
			if (isRunning()) {
				try {
					writeChunk(buf, 0, read);
				} catch (IOException e) {
					cancel();
				}
			}
		} while (isRunning() || !writeFailed);
		return eof;
	}

	private void writeChunk(byte[] buffer, int offset, int written)
			throws IOException {
		if (!isRunning()) {
			return;
		}
		tempOutput.write(buffer, offset, written);
		this.bytesWritten += written;
		getStore().onBytesWritten(this, written);
	}

	/**
	 * The temp output is closed before renaming so that every byte is on disk; a null target file
	 * from the store discards the download.
	 */
	private boolean finish() throws IOException {
		if (!isRunning()) {
			return false;
		} else {
			this.tempOutput.flush();
			this.tempOutput.close();
			this.tempOutput = null;
			File file = getStore().getTargetFile(this);
			return commit(file);
		}
	}

	private boolean commit(File file) throws IOException {
		if (file == null) {
			deleteTempFile();
			return false;
		} else if (!file.equals(this.tempFile)) {
			if (!this.tempFile.renameTo(file)) {
				throw new IOException("unable to rename " + this.tempFile
						+ " to " + file);
			}
		}
		return true;
	}

	/**
	 * Fails this {@link CacheEntry} with the given {@link CacheError} and no
	 * exception.
	 * 
	 * @param error
	 *            the {@link CacheError} to set on this entry
	 */
	private void failWith(CacheError error) {
		setError(error, null);
	}

	/**
	 * Only the first error is kept, and the store is notified once.
	 */
	private void setError(CacheError error, Exception e) {
		if (this.error != null) {
			return;
		}
		this.error = error;
		deleteTempFile();
		getStore().onError(this);
	}

}
