/*
 * Runs UpdateChecker against StubServer's services under Robolectric and checks the dialog it
 * shows for a newer version, for the installed version and for a failed fetch. Each test starts a
 * check and asserts that the progress dialog is up. It then waits for the background fetch and
 * idles the main looper so the result lands. Finally it reads the message and the intents that the
 * buttons start. setUp starts the services anew and builds a fresh activity for every test.
 */
package com.c.a.update;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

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
public class UpdateCheckerTest {
	/**
	 * The base that the per-package record paths are appended to in the failure test.
	 */
	private static final String RECORDS = "http://fountainpig.info/version/android/";
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.startServices();
		activity = Robolectric.setupActivity(Activity.class);
	}

	/** Waits for the check's background fetch, then delivers its result on the main thread. */
	private AlertDialog check(UpdateChecker checker) throws Exception {
		// startCheck must return true, and the progress dialog must already be showing, before any
		// background work has finished.
		assertTrue(checker.startCheck());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		// SERIAL_EXECUTOR runs its tasks one at a time in the order given, so this no-op task
		// finishes only after the tasks queued ahead of it. get gives up with a TimeoutException
		// after 20 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(20, TimeUnit.SECONDS);
		// Work posted back to the main thread runs only when Robolectric's looper is idled. Idling
		// here is what dismisses the progress dialog and shows the result.
		shadowOf(getMainLooper()).idle();
		assertFalse(progress.isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns from the queue, so each click reads
		// the intent that its own button started.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void newerVersionFromManifestUriOffersUpdateAndDetail() throws Exception {
		// A default check shows the 1.1 offer: positive opens the market page, and neutral,
		// labelled Detail, opens the app's web page.
		AlertDialog dialog = check(new UpdateChecker(activity));
		assertEquals("Version 1.1 is available!", message(dialog));
		assertEquals("Detail", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("market://details?id=info.fountainpig.stplay.mv", click(dialog, DialogInterface.BUTTON_POSITIVE));
		assertEquals("http://fountainpig.info/apps/info.fountainpig.stplay.mv", click(dialog, DialogInterface.BUTTON_NEUTRAL));
	}

	@Test
	public void sameVersionFindsNone() throws Exception {
		// Raising the installed versionCode to 2 means the server's 1.1 record no longer counts as
		// newer, so the check finds nothing.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		assertEquals("No new update found.", message(check(new UpdateChecker(activity, true))));
	}

	@Test
	public void serverErrorAndOtherPackagesRecordFail() throws Exception {
		UpdateChecker checker = new UpdateChecker(activity);
		// One checker runs both checks, and setCheckUri between them only changes where the next
		// check reads. This path names a package the server holds no record for.
		checker.setCheckUri(RECORDS + "info.fountainpig.stplay.unknown/update.json");
		assertEquals("Failed to check for update.", message(check(checker)));
		// A record that exists but belongs to another package also ends in the failure message.
		checker.setCheckUri(RECORDS + "info.fountainpig.stplay.pv/update.json");
		assertEquals("Failed to check for update.", message(check(checker)));
	}
}
