/*
 * Exercises EvaluationHost's end-of-video prompt: the rating dialog's three buttons, the
 * persistent off switch kept under "disabled" in the "appevaluation" preferences, a host built
 * with prompting off, and the image ad shown when rating is switched off. Each round calls
 * cancelScheduled before showPrompt, as a new video's end would, and dialogs are told apart by
 * identity through ShadowDialog.getLatestDialog. The anonymous subclass sets finished when
 * onFinished runs, so every answer can be checked to end the prompt.
 */
package playmusic.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import info.fountainpig.stplay.mv.R;
import stubserver.StubServer;

/** The prompt after a video, through EvaluationHost. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationPromptTest {

    private Activity activity;
    private EvaluationHost host;
    private boolean finished;

    @Before
    public void setUp() throws Exception {
        StubServer.startServices();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The true argument enables prompting; aDisabledHostShowsNothing builds one with false.
        host = new EvaluationHost(activity, true) {
            @Override
            public void onFinished() {
                finished = true;
            }
        };
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("appevaluation", 0);
    }

    /** Each video's end asks anew (what was loaded and not shown is dropped); half the time that is the rating dialog. */
    private AlertDialog askUntilRatingDialog() {
        for (int i = 0; i < 60; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            host.cancelScheduled();
            host.showPrompt();
            Dialog latest = ShadowDialog.getLatestDialog();
            // A changed identity means this call showed a dialog, which must then be the rating
            // dialog, as its message checks.
            if (latest != before) {
                assertTrue(latest.isShowing());
                assertEquals(activity.getString(R.string.appeval_message), shadowOf((AlertDialog) latest).getMessage().toString());
                return (AlertDialog) latest;
            }
        }
        // After 60 rounds with no new dialog the test fails; the return below is never reached,
        // since fail throws.
        fail("no rating dialog");
        return null;
    }

    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work; idling runs it before the test checks activities,
        // preferences or finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateOpensTheStore() {
        answer(askUntilRatingDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.middleflip_app_evaluation_url), store.getDataString());
        assertTrue(finished);
    }

    @Test
    public void neverIsNotAskedAgain() {
        answer(askUntilRatingDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(finished);
        // Never stores the switch that later prompts check.
        assertTrue(prefs().getBoolean("disabled", false));
        Dialog answered = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 20; i++) {
            host.cancelScheduled();
            host.showPrompt();
        }
        // The same identity after 20 more rounds means no dialog of any kind appeared, neither
        // rating nor ad.
        assertEquals(answered, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterAsksAgain() {
        AlertDialog first = askUntilRatingDialog();
        answer(first, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(finished);
        // Later leaves the switch off, so a new rating dialog can still come.
        assertFalse(prefs().getBoolean("disabled", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(askUntilRatingDialog() != first);
    }

    @Test
    public void aDisabledHostShowsNothing() {
        EvaluationHost off = new EvaluationHost(activity, false);
        for (int i = 0; i < 20; i++) {
            off.cancelScheduled();
            off.showPrompt();
        }
        // Null, not just unchanged: no dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** With the rating prompt off, the house ad of the stand-in shows after a video; a click opens its link. */
    @Test
    public void houseAdShowsAndItsClickOpensTheLink() throws Exception {
        // Turning the rating off up front leaves the ad as the only thing a prompt can show.
        prefs().edit().putBoolean("disabled", true).commit();
        host.showPrompt();
        // Polls up to 500 rounds of 10 ms, about 5 s, idling the main looper each time so the ad's
        // load callbacks can run.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // the next video's end shows what has loaded by then
            host.showPrompt();
        }
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ImageView image = (ImageView) ad.findViewById(R.id.ad_image);
        // A drawable on the image shows the ad picture was set before the dialog is checked.
        assertNotNull(image.getDrawable());
        image.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=example.puzzle", link.getDataString());
        assertTrue(finished);
    }
}
