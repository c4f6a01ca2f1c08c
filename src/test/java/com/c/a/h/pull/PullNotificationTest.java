/*
 * Robolectric tests of PullNotification with StubServer's services running: a newer message
 * appears once in an AlertDialog whose positive button opens the message's URI and records its
 * sequence, a message without a URI only closes the dialog, and a disconnected network shows
 * nothing and leaves the sequence at 0.
 */
package com.c.a.h.pull;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PullNotificationTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.startServices();
		activity = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * Waits for a pull to finish and returns the newest dialog, or null if none appeared since the
	 * last reset. A no-op FutureTask is queued on AsyncTask's serial executor, which runs tasks
	 * one after another, so it completes only after work queued there before it; idling the main
	 * looper then runs results posted back, such as showing the dialog. Waiting is capped at 20
	 * seconds, after which get throws TimeoutException.
	 */
	private static AlertDialog pull(PullNotification notification) throws Exception {
		notification.pull();
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(20, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerMessageShownOnceAndOkOpensItsUri() throws Exception {
		PullNotification notification = PullNotification.create(activity, "news", "info");
		AlertDialog dialog = pull(notification);
		assertEquals("New: share a video to LINE and WhatsApp.", shadowOf(dialog).getMessage().toString());
		assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("http://fountainpig.info/news/2", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
		// The stored sequence now matches the shown message, so a later pull with the same
		// arguments finds nothing newer.
		assertEquals(2, notification.getSequence());

		// Clears the latest dialog, so null below proves the second pull showed no dialog rather
		// than returning the first one again.
		ShadowAlertDialog.reset();
		assertNull(pull(PullNotification.create(activity, "news", "info")));
	}

	@Test
	public void okOnANoticeWithoutUriOnlyCloses() throws Exception {
		// as on a device, an intent that no activity takes fails
		shadowOf(activity.getApplication()).checkActivities(true);
		AlertDialog dialog = pull(PullNotification.create(activity, "tips", "info"));
		assertEquals("Tip: long-press a video to add it to a playlist.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noNetworkShowsNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		PullNotification notification = PullNotification.create(activity);
		assertNull(pull(notification));
		assertEquals(0, notification.getSequence());
	}
}
