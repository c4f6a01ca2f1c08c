/*
 * The concrete application class: after the base setup, it runs a license check through a
 * BootTask. The check sends the lock_domain URL, the package name and the version name. A false
 * result locks the video cache and a true one unlocks it. Its static loggingEnabled flag is read
 * by the base class's initFlipSettings.
 */
package tin.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import info.fountainpig.stplay.mv.R;

import playmusic.android.helper.AppPreferences;

import common.boot.BootTask;

public class SGApplication extends BaseActivity {
	private static final String TAG = SGApplication.class.getSimpleName();
	private LicenseTask licenseTask;
	/**
	 * Read during super.onCreate, so any change must happen before the base setup runs.
	 */
	public static boolean loggingEnabled = true;

	@Override
	public void onCreate() {
		super.onCreate();

		licenseTask = new LicenseTask();

		try {
			licenseTask.checkLicense();
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	private class LicenseTask extends BootTask {
		@Override
		protected void onPostExecute(Boolean result) {
			onResult(result);
		}

		@Override
		protected void onError(Throwable e) {
		}

		protected void onResult(Boolean result) {
			super.onPostExecute(result);
			
			// A false result locks the video cache; a true result unlocks it.
			AppPreferences.setVideoCacheLocked(getApplicationContext(), !result);
		}

		public void checkLicense() throws PackageManager.NameNotFoundException {
			PackageManager packageManager = getPackageManager();
			String packageName = getPackageName();
			PackageInfo pkgInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_META_DATA);
			String baseUrl = getString(R.string.lock_domain);
			// The task receives the base URL, the package name and the version name, in that
			// order.
			String[] params = { baseUrl, packageName, pkgInfo.versionName };
			execute(params);
		}
	}
}
