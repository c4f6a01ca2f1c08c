/*
 * Runs BootRequest.fetchFlag on an AsyncTask worker thread, taking host, bundle id and version as
 * the three execute arguments in that order, and turns any failure into an onError callback plus a
 * false result.
 */
package common.boot;

import android.os.AsyncTask;

abstract public class BootTask extends AsyncTask<String, Void, Boolean> {
	@Override
	protected Boolean doInBackground(String... params) {
		String host = params[0];
		String bundleId = params[1];
		String version = params[2];
		
		BootRequest request = new BootRequest();
		Boolean isActive = false;
		try {
			isActive = request.fetchFlag(host, bundleId, version);			
		} catch (Exception e) {
			onError(e);
		}
		return isActive;
	}

	abstract protected void onError(Throwable e);
}
