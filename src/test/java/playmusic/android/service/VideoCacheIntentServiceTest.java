/*
 * Runs VideoCacheIntentService jobs the way the settings screens start them: through the
 * cache-delete dialog's positive button, and through intents from createLoginIntent. run() builds
 * the service with Robolectric and handles the intent on the test thread, then idles the main
 * looper so anything the service posts, such as local broadcasts, is delivered before the
 * assertions. The login test collects the "result" extra of each completion broadcast in arrival
 * order.
 */
package playmusic.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import playmusic.android.fragment.dialog.CacheDeleteDialog;
import playmusic.android.helper.NiconicoSession;
import playmusic.android.helper.SettingsPrefs;
import playmusic.android.helper.VideoCacheHelper;
import stubserver.StubServer;

/** The service's jobs as the settings screens start them. */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheIntentServiceTest {
	/**
	 * JUnit creates a new test instance for each test, so each test gets its own resumed activity.
	 */
	private final SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();

	private void run(Intent intent) {
		// handleIntent runs onHandleIntent synchronously, so the job is finished when this
		// returns.
		Robolectric.buildIntentService(VideoCacheIntentService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cacheDeleteDialogStartsTheServiceThatDeletesTheCachedFiles() throws Exception {
		File caches = VideoCacheHelper.getCacheDir(activity);
		caches.mkdirs();
		// Two 1000-byte files give the delete job something to remove.
		for (String name : new String[] { "a.mp4", "b.mp4" }) {
			FileOutputStream out = new FileOutputStream(new File(caches, name));
			out.write(new byte[1000]);
			out.close();
		}

		new CacheDeleteDialog().show(activity.getSupportFragmentManager(), "cache");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click only starts the service; the started intent is taken from the shadow and run
		// here.
		run(shadowOf(activity).getNextStartedService());

		// listFiles returns an array, so the directory itself is kept and only emptied.
		assertEquals(0, caches.listFiles().length);
	}

	@Test
	public void loginKeepsTheCredentialsWithTheSessionCookieAndBroadcastsTheResult() throws Exception {
		StubServer.startServices();
		final List<String> results = new ArrayList<String>();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getStringExtra("result"));
			}
		}, new IntentFilter("playmusic.action.NICOVIDEO_LOGIN_COMPLETE"));

		// A wrong password stores nothing, so the saved email stays null.
		run(VideoCacheIntentService.createLoginIntent(activity, "listener@example.com", "wrong"));
		assertNull(SettingsPrefs.getNicovideoCredentials(activity).email);

		run(VideoCacheIntentService.createLoginIntent(activity, "listener@example.com", "stub-password"));
		SettingsPrefs.NicovideoCredentials saved = SettingsPrefs.getNicovideoCredentials(activity);
		assertEquals("listener@example.com", saved.email);
		assertEquals("stub-password", saved.password);
		// The cookie from the successful login is stored with the credentials and passes the
		// session check.
		assertTrue(NiconicoSession.isSessionValid(saved.cookie));
		// One broadcast per login, in order: the failure first, then the success.
		assertEquals("[failure, success]", results.toString());
	}
}
