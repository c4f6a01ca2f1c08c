package com.app.lib.fetch.builder;

import java.util.concurrent.Executor;

import org.apache.http.client.HttpClient;

/**
 * What a FetchTask runs with: the HTTP client and the executor it runs on.
 */
public class FetchRequestBuilder {

	private HttpClient client;
	private Executor executor;

	/**
	 * Shared by every FetchTask made from this builder.
	 */
	public FetchRequestBuilder setClient(HttpClient client) {
		this.client = client;
		return this;
	}

	/**
	 * Null makes FetchTask fall back to AsyncTask's thread pool.
	 */
	public FetchRequestBuilder setExecutor(Executor executor) {
		this.executor = executor;
		return this;
	}

	public HttpClient getClient() {
		return client;
	}

	public Executor getExecutor() {
		return executor;
	}
}
