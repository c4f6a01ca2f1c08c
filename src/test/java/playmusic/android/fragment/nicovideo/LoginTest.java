/*
 * Checks the account-login form of the settings tab: a click starts VideoCacheIntentService, which
 * the test then runs by hand, and the toast it leaves decides the outcome. login() holds the
 * button's contract: disabled from the click until the service's result reaches the main looper. A
 * wrong password is refused and saves nothing, the right one saves both email and password, and an
 * empty email field is flagged without starting any service.
 */
package playmusic.android.fragment.nicovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import info.fountainpig.stplay.mv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import playmusic.android.activity.MainTabActivity;
import playmusic.android.helper.SettingsPrefs;
import playmusic.android.service.VideoCacheIntentService;
import stubserver.StubServer;

/** The hidden Niconico account tab logs in against the stand-in's Niconico login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private MainTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		StubServer.startServices();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class);
		intent.setAction("playmusic.action.NICOVIDEO_SETTINGS");
		// setup() takes the activity through create, start and resume, so the views of the tab
		// chosen by the action exist before a test looks them up.
		tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
	}

	/** Types the account in, presses the button and runs the service the screen starts. */
	private String login(String email, String password) {
		((EditText) tabs.findViewById(R.id.edittext_login_email_address)).setText(email);
		((EditText) tabs.findViewById(R.id.edittext_password)).setText(password);
		tabs.findViewById(R.id.button_login_test).performClick();
		Intent intent = shadowOf(tabs).getNextStartedService();
		assertEquals(VideoCacheIntentService.class.getName(), intent.getComponent().getClassName());
		assertEquals(false, tabs.findViewById(R.id.button_login_test).isEnabled());
		// Robolectric only records started services; building the service and handling the intent
		// here runs the login synchronously.
		Robolectric.buildIntentService(VideoCacheIntentService.class, intent).create().handleIntent();
		// Idling the main looper lets the result posted by the service re-enable the button and
		// show the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.findViewById(R.id.button_login_test).isEnabled());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void wrongPasswordIsRefusedAndGoodOneIsSaved() {
		assertEquals(tabs.getString(R.string.nicovideo_login_failed), login("listener@example.com", "wrong"));
		assertNull(SettingsPrefs.getNicovideoCredentials(tabs).email);

		assertEquals(tabs.getString(R.string.nicovideo_login_succeeded), login("listener@example.com", "stub-password"));
		assertEquals("listener@example.com", SettingsPrefs.getNicovideoCredentials(tabs).email);
		assertEquals("stub-password", SettingsPrefs.getNicovideoCredentials(tabs).password);
	}

	@Test
	public void anEmptyFieldIsMarkedAndNothingStarts() {
		((EditText) tabs.findViewById(R.id.edittext_password)).setText("stub-password");
		tabs.findViewById(R.id.button_login_test).performClick();
		assertEquals(tabs.getString(R.string.enter_email_address),
				((EditText) tabs.findViewById(R.id.edittext_login_email_address)).getError().toString());
		assertNull(shadowOf(tabs).getNextStartedService());
	}
}
