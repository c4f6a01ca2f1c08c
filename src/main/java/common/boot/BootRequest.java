/*
 * Fetches a remote boolean flag for a given bundle id and version. fetchFlag builds the address
 * with buildUrl, issues a blocking GET, reads the whole body into memory, parses it as a JSON
 * object and returns its data1 field. Because the network call runs on the calling thread, callers
 * run it off the main thread, as BootTask does.
 */
package common.boot;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BootRequest {
	public Boolean fetchFlag(String host, String bundleId, String version) throws IOException, JSONException {
		HttpURLConnection connection = null;
		URL url = buildUrl(host, bundleId, version);
		InputStream is = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();
			is = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			byte[] data = new byte[1024];
			int n;
			while ((n = is.read(data, 0, data.length)) >= 0) {
				bos.write(data, 0, n);
			}
			String jsonStr = new String(bos.toByteArray(), "UTF-8");							
			JSONObject root = new JSONObject(jsonStr);
			// getBoolean throws JSONException when data1 is absent or not a boolean, so a missing
			// flag surfaces as an error rather than as false.
			return root.getBoolean("data1");
		} finally {
			// The stream and the connection are released on success and on failure; either may
			// still be null if openConnection or getInputStream threw.
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private URL buildUrl(String host, String bundleId, String version) throws MalformedURLException {
		// The host is prefixed with acclog. and given the /boot path; appendQueryParameter
		// percent-encodes bundleId and version, so values with spaces or ampersands stay single
		// parameters.
		Uri uri = Uri.parse("http://acclog." + host + "/boot")
				.buildUpon()
			    .appendQueryParameter("bundleId", bundleId)
			    .appendQueryParameter("version", version)
			    .build();
		return new URL(uri.toString());		
	}
}
