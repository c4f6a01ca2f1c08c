/*
 * Drives UpdateManager under Robolectric against StubServer's services. It covers what the user
 * sees and what the SilentCallback hears for an available update, for no update and for a failed
 * check. It also checks how the dialog's buttons change with the update source, and that a check
 * is not due again right after one has run. Each check is created from an UpdateConfig and started
 * with runCheck. The callback records into the shown and told fields, which later assertions read.
 */
package com.solvefen.checker.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.jaldalor.UpdateConfig;
import com.jaldalor.UpdateInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	private static final String PACKAGE = "info.fountainpig.stplay.mv";
	private Activity activity;
	/**
	 * The UpdateInfo last offered through shouldShowUpdate; it stays null while no update has been
	 * found.
	 */
	private UpdateInfo shown;
	/**
	 * The order in which the callback heard of no update or of a check error.
	 */
	private final List<String> told = new ArrayList<String>();

	private final UpdateManager.SilentCallback callback = new UpdateManager.SilentCallback() {
		@Override
		public boolean shouldShowUpdate(UpdateManager manager, UpdateInfo updateInfo) {
			shown = updateInfo;
			// Returning true lets the manager go on to show its update dialog.
			return true;
		}
		@Override
		public void onNoUpdate(UpdateManager manager) {
			told.add("no update");
		}
		@Override
		public void onCheckError(UpdateManager manager) {
			told.add("check error");
		}
	};

	@Before
	public void setUp() throws Exception {
		StubServer.startServices();
		activity = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * Queues a no-op on AsyncTask's serial executor and waits up to 20 seconds for it. Because
	 * that executor runs tasks in order, tasks queued earlier finish first. Idling the looper then
	 * delivers whatever they posted to the main thread.
	 */
	private static void finishFetch() throws Exception {
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(20, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
	}

	/** Runs a check with the progress dialog and returns the dialog that follows it. */
	private AlertDialog check(UpdateConfig config) throws Exception {
		// Each call builds a new manager from the given config and the shared callback.
		UpdateManager.create(activity, config, callback).runCheck();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		finishFetch();
		assertFalse(progress.isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void newerSpecOnPackageHostOffersMarketUpdateOrDownloadAndDetail() throws Exception {
		AlertDialog dialog = check(new UpdateConfig());
		assertEquals("Version 1.1 is out: playlists load faster.", message(dialog));
		// A found update is reported only through shouldShowUpdate, so neither onNoUpdate nor
		// onCheckError has fired.
		assertTrue(told.isEmpty());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("market://details?id=" + PACKAGE, click(dialog, DialogInterface.BUTTON_POSITIVE));

		UpdateManager manager = UpdateManager.create(activity, callback);
		// Showing the dialog for the NoraApp source with the recorded info swaps the button roles.
		// Positive now downloads the versioned apk from the package's own host path, and neutral
		// opens the market page.
		manager.showDialog(activity, UpdateDialog.UpdateSource.NoraApp, shown);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("http://fountainpig.info/apps/" + PACKAGE + "/" + PACKAGE + "-1.1.apk",
				click(dialog, DialogInterface.BUTTON_POSITIVE));
		assertEquals("market://details?id=" + PACKAGE, click(dialog, DialogInterface.BUTTON_NEUTRAL));
	}

	@Test
	public void currentVersionFindsNone() throws Exception {
		// With versionCode 2 the 1.1 spec is not newer than the installed version.
		AlertDialog dialog = check(new UpdateConfig().setVersionCode(2));
		assertEquals("No new update found.", message(dialog));
		assertNull(shown);
		// While the no-update dialog is only showing, nothing has been told yet; onNoUpdate fires
		// after the positive button is pressed and the looper is idled.
		assertTrue(told.isEmpty());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("no update"), told);
	}

	@Test
	public void serverErrorAndOtherPackagesSpecFail() throws Exception {
		// A package the server holds no spec for fails the check.
		assertEquals("Failed to check for update.",
				message(check(new UpdateConfig().setPackageName("info.fountainpig.stplay.unknown"))));
		// A spec URI that points at another package's spec fails as well.
		UpdateConfig other = new UpdateConfig().setSpecUri(
				Uri.parse("http://fountainpig.info/version/android/info.fountainpig.stplay.pv/spec.json"));
		assertEquals("Failed to check for update.", message(check(other)));
		// Neither failure ever reached shouldShowUpdate.
		assertNull(shown);
	}

	@Test
	public void managerWaitsBeforeCheckingAgain() throws Exception {
		UpdateManager manager = UpdateManager.create(activity, new UpdateManager.CallbackAdapter());
		// The first checkIfDue starts a check and returns true. Its result is the same update
		// dialog that runCheck shows.
		assertTrue(manager.checkIfDue());
		finishFetch();
		assertEquals("Version 1.1 is out: playlists load faster.", message(ShadowAlertDialog.getLatestAlertDialog()));
		// Right after a check, neither this manager nor a newly created one finds a check due, so
		// the time of the last check is not held only by the first object.
		assertFalse(manager.checkIfDue());
		assertFalse(UpdateManager.create(activity, new UpdateManager.CallbackAdapter()).checkIfDue());
	}
}
