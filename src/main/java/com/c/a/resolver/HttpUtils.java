/*
 * Builds HTTP GET requests that carry a shared default User-Agent and an optional Referer, then
 * fetches their bodies either synchronously through Apache HttpClient or asynchronously through a
 * FetchTask. Header defaults live in one static HeaderConfig, which is copied on every read and
 * write, so callers can edit their own copy freely. Synchronous calls go from createGet to
 * fetchText or fetchBytes and accept only a 200 status. Asynchronous calls go from
 * RequestBuilder.start to startAsync, which returns a RequestHandle that does nothing until
 * start() is called and reports the body, or null, through a ValueCallback.
 */
package com.c.a.resolver;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.app.core.StreamUtils;
import com.app.lib.fetch.FetchTask;
import com.app.lib.fetch.builder.FetchRequestBuilder;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class HttpUtils {

	public static final String DEFAULT_UA_DESKTOP
			= "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.151 Safari/534.16";

	public static final String UA_IPHONE
			= "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_3_3 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8J2 Safari/6533.18.5";

	public static final String UA_IPAD
			= "Mozilla/5.0 (iPad; CPU OS 5_1 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9B176 Safari/7534.48.3";

	public static final String UA_ANDROID
			= "Mozilla/5.0 (Linux; U; Android 4.1.1; ja-jp; Nexus S Build/JRO03E) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

	/**
	 * Read once by the static initializer to seed defaultConfig; assigning it later does not
	 * change the headers of requests built afterwards.
	 */
	public static String userAgent = DEFAULT_UA_DESKTOP;

	/**
	 * Never handed out directly, because copyDefaultConfig and setDefaultConfig both make copies.
	 */
	private static HeaderConfig defaultConfig;

	static {
		HeaderConfig hc = new HeaderConfig();
		hc.userAgent = userAgent;
		defaultConfig = hc;
	}

	/**
	 * Decides whether fetchBytes reads the response body; returning false makes fetchBytes return
	 * null.
	 */
	public interface ResponseCheck {
		boolean accepts(HttpResponse response);
	}
	
	/**
	 * A null field means the matching header is left off the request.
	 */
	public static class HeaderConfig {
		public String userAgent;
		public String referer;
		
		/**
		 * Reachable only from HttpUtils, so outside code gets instances by copying the default or
		 * another config.
		 */
		private HeaderConfig() {}
		
		public HeaderConfig(HeaderConfig orig) {
			this.userAgent = orig.userAgent;
			this.referer = orig.referer;
		}
	}
	
	public static HeaderConfig copyDefaultConfig() {
		return new HeaderConfig(defaultConfig);
	}

	public static void setDefaultConfig(HeaderConfig config) {
		// Stores a copy, so later changes to config do not leak into the default; config must not
		// be null, because the copy constructor dereferences it.
		defaultConfig = new HeaderConfig(config);
	}

	public static String fetchText(Uri uri) {
		return fetchText(uri, copyDefaultConfig());
	}
	
	public static String fetchText(Uri uri, HeaderConfig headers) {
		return fetchText(createGet(uri, headers));
	}
	
	public static HttpGet createGet(Uri uri) {
		return createGet(uri, copyDefaultConfig());
	}
	
	public static HttpGet createGet(Uri uri, HeaderConfig headers) {
		return createGet(uri.toString(), headers);
	}
	
	public static HttpGet createGet(String url) {
		return createGet(url, copyDefaultConfig());
	}

	public static HttpGet createGet(String url, HeaderConfig headers) {
		HttpGet get = new HttpGet(url);
		applyHeaders(get, headers);
		return get;
	}
	
	/**
	 * Uses a fresh client for each call and shuts its connection manager down even when the fetch
	 * throws.
	 */
	public static String fetchText(HttpGet get) {
		HttpClient client = newClient();
		try {
			return fetchText(get, client);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	public static HttpClient newClient() {
		return new DefaultHttpClient();
	}
	
	/**
	 * Its redirect handler never requests a redirect, so a 3xx response is returned to the caller
	 * unchanged.
	 */
	public static HttpClient newClientNoRedirect() {
		DefaultHttpClient c = new DefaultHttpClient();
		c.setRedirectHandler(new RedirectHandler() {
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) {
				return null;
			}
			
			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				return false;
			}
		});
		return c;
	}

	private static void applyHeaders(HttpRequestBase request, HeaderConfig headers) {
		if (headers.userAgent != null) {
			request.setHeader("User-Agent", headers.userAgent);
		}
		if (headers.referer != null) {
			request.setHeader("Referer", headers.referer);
		}
	}
	
	/**
	 * Leaves the client open, unlike fetchText(HttpGet); bytes are decoded with the platform
	 * default charset, and a non-200 status or an I/O failure gives an empty string.
	 */
	public static String fetchText(HttpGet get, HttpClient client) {
		byte[] bytes = fetchBytes(get, client, new ResponseCheck() {
			@Override
			public boolean accepts(HttpResponse response) {
				return response.getStatusLine().getStatusCode() == 200;
			}
		});
		return bytes == null ? "" : new String(bytes);
	}
	
	/**
	 * Returns null both when check rejects the response and when execute or the read throws; the
	 * exceptions are only printed, so callers cannot tell these cases apart.
	 */
	public static byte[] fetchBytes(HttpGet get, HttpClient client, ResponseCheck check) {
		try {
			HttpResponse response = client.execute(get);
			if (check.accepts(response)) {
				return StreamUtils.readAll(response.getEntity().getContent());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds the task without running it; FetchTask applies maxSize, and callback gets the bytes
	 * only for a completed fetch with status 200, otherwise null.
	 */
	public static RequestHandle startAsync(HttpClient client, HttpUriRequest request,
			long maxSize, final ValueCallback<byte[]> callback) {
		FetchRequestBuilder b = new FetchRequestBuilder()
				.setClient(client)
				.setExecutor(ResolverRegistry.getInstance().getExecutor());
		final FetchTask task = new FetchTask(b, request, new FetchTask.Callback() {
			@Override
			public void onComplete(FetchTask fetchTask, boolean completed) {
				// getResponse() is read only when completed is true, so a cancelled or failed task
				// does not touch a response that may be absent.
				byte[] bytes = completed && fetchTask.getResponse().getStatusLine()
						.getStatusCode() == 200 ? fetchTask.getBytes() : null;
				callback.onReceiveValue(bytes);
			}
		});
		task.setMaxSize(maxSize);
		// Every method forwards to the same task, so cancel and getResponse act on the fetch that
		// start runs.
		return new RequestHandle() {
			@Override
			public void start() {
				task.start();
			}
			
			@Override
			public void cancel() {
				task.cancel();
			}
			
			@Override
			public HttpResponse getResponse() {
				return task.getResponse();
			}
		};
	}
	
	public interface RequestHandle {
		void start();
		void cancel();
		HttpResponse getResponse();
	}

	public static class RequestBuilder {
		
		private Uri uri;
		private HeaderConfig headers = copyDefaultConfig();
		/**
		 * A client is created for every builder, even when setClient later replaces it.
		 */
		private HttpClient client = newClient();
		/**
		 * 4 * 1024 * 1024 = 4194304 bytes, the default cap passed to startAsync.
		 */
		private long maxSize = 1024 * 1024 * 4;
		
		private RequestBuilder() {
		}

		public RequestBuilder(Uri uri) {
			setUri(uri);
		}

		public RequestBuilder(String uri) {
			this(Uri.parse(uri));
		}
		
		public RequestBuilder setUri(String uri) {
			return setUri(Uri.parse(uri));
		}
		
		public RequestBuilder setUri(Uri uri) {
			this.uri = uri;
			return this;
		}
		
		public RequestBuilder setHeaders(HeaderConfig headers) {
			this.headers = headers;
			return this;
		}
		
		public RequestBuilder setClient(HttpClient client) {
			this.client = client;
			return this;
		}
		
		public RequestBuilder setMaxSize(long maxSize) {
			this.maxSize = maxSize;
			return this;
		}
		
		/**
		 * createGet calls uri.toString(), so the uri must be set; the HeaderConfig given to
		 * setHeaders is used as is, not copied.
		 */
		public RequestHandle start(ValueCallback<byte[]> callback) {
			HttpGet get = createGet(uri, headers);
			return startAsync(client, get, maxSize, callback);
		}
	}

}
