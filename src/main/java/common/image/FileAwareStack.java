/*
 * Volley network layer that serves file-scheme URLs from local storage and passes every other URL
 * to the wrapped HttpStack through BasicNetwork. performRequest routes by scheme, loadFromFile
 * turns an existing file into a success response and a missing one into a 404 response, and
 * readFile reads the bytes, rethrowing I/O failures as a Volley NetworkError.
 */
package common.image;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.NetworkError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * HTTP stack extension that loads image from file if specified path.
 */
public class FileAwareStack extends BasicNetwork {
	
	/** Logging tag. */
	@SuppressWarnings("unused")
	private static final String TAG = FileAwareStack.class.getSimpleName();
	
	public FileAwareStack(HttpStack baseStack) {
		super(baseStack);
	}
	
	public FileAwareStack(HttpStack baseStack, ByteArrayPool pool) {
		super(baseStack, pool);
	}

	@Override
	public NetworkResponse performRequest(Request<?> request) throws VolleyError {
		Uri uri = Uri.parse(request.getUrl());
		// The constant-first equals tolerates a null scheme, so scheme-less URLs fall through to
		// the normal network path.
		if (uri != null && "file".equals(uri.getScheme())) {
			return loadFromFile(uri);
		}
		else {
			return super.performRequest(request);
		}
	}
	
	private NetworkResponse loadFromFile(Uri uri) {
		NetworkResponse response;
		File f = new File(uri.getPath());
		if (f.exists()) {
			byte[] data = readFile(f);
			// The single-argument NetworkResponse carries status 200 and empty headers.
			response = new NetworkResponse(data);
		}
		else {
			// A missing file becomes a 404 response with no body instead of an exception;
			// notModified is false.
			response = new NetworkResponse(HttpURLConnection.HTTP_NOT_FOUND, null, Collections.<String, String> emptyMap(), false);
		}
		return response;
	}
	
	private byte[] readFile(File f) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = null;
			try {
				is = new FileInputStream(f);
				byte[] data = new byte[1024];
				int n;
				while ((n = is.read(data, 0, data.length)) >= 0) {
					bos.write(data, 0, n);
				}
				return bos.toByteArray();
			} finally {
				if (is != null) {
					is.close();
				}
				if (bos != null) {
					bos.close();
				}
			}
		} catch (IOException e) {
			// NetworkError is a checked VolleyError that readFile does not declare, so sneakyThrow
			// rethrows it unchanged and it still leaves performRequest as a VolleyError; the
			// leading throw only tells the compiler the method ends here.
			throw FileAwareStack.<RuntimeException>sneakyThrow(new NetworkError(e));
		}
	}

	/** Throws the given exception without requiring it to be declared. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as is; callers
		// fix T to RuntimeException to avoid a throws clause.
		throw (T) t;
	}

}
