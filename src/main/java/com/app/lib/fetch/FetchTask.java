package com.app.lib.fetch;

import android.os.AsyncTask;

import com.app.core.StreamUtils;
import com.app.lib.fetch.builder.FetchRequestBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * One HTTP request, run on the builder's executor (AsyncTask's thread pool when it has none),
 * whose body is read up to the maximum size. The callback is told on that thread whether the
 * whole response arrived; a failed, oversized or cancelled fetch reports false.
 */
public class FetchTask {

	public interface Callback {
		void onComplete(FetchTask task, boolean completed);
	}

	private final HttpClient client;
	private final Executor executor;
	private final HttpUriRequest request;
	private final Callback callback;
	private long maxSize = Long.MAX_VALUE;
	/**
	 * Written on the executor thread and read from others, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile HttpResponse response;
	private volatile byte[] bytes;

	public FetchTask(FetchRequestBuilder builder, HttpUriRequest request, Callback callback) {
		this.client = builder.getClient();
		// With no builder executor, requests run in parallel on the thread pool, not on
		// AsyncTask's serial executor.
		this.executor = builder.getExecutor() != null ? builder.getExecutor() : AsyncTask.THREAD_POOL_EXECUTOR;
		this.request = request;
		this.callback = callback;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public void start() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A cancel that lands after fetch() succeeded still reports false. The callback
				// runs on the executor thread.
				callback.onComplete(FetchTask.this, fetch() && !cancelled);
			}
		});
	}

	/**
	 * Aborts the request; the callback still hears of it, with false.
	 */
	public void cancel() {
		cancelled = true;
		request.abort();
	}

	private boolean fetch() {
		try {
			HttpResponse r = client.execute(request);
			HttpEntity entity = r.getEntity();
			// A response with no entity counts as complete, with an empty body.
			if (entity == null) {
				bytes = new byte[0];
			} else {
				InputStream in = entity.getContent();
				try {
					// A body over maxSize throws IOException, so the fetch reports false and
					// response stays null.
					bytes = StreamUtils.readAll(in, maxSize);
				} finally {
					in.close();
				}
			}
			// Set last, so a non-null response means the body has been read.
			response = r;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public HttpResponse getResponse() {
		return response;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
