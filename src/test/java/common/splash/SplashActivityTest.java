/*
 * Runs ConfiguredSplashActivity under Robolectric with StubServer's services. It checks that the
 * house-ad dialog appears with a decoded image, and that the splash stays open while the ad shows,
 * even past its minimum wait. Closing the ad finishes the splash and starts the action named after
 * the package. The test moves the looper's clock on for the timers and polls with real sleeps for
 * the background ad load.
 */
package common.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import info.fountainpig.stplay.mv.R;
import stubserver.StubServer;

/** The house-ad splash as an app's manifest would name it (ConfiguredSplashActivity). */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsItsAdThenGoesOnToItsTarget() throws Exception {
        StubServer.startServices();
        ConfiguredSplashActivity splash = Robolectric.buildActivity(ConfiguredSplashActivity.class).setup().get();
        // the timer; the ad comes from the stand-in meanwhile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertNotNull(((ImageView) ad.findViewById(R.id.ad_image)).getDrawable());

        // past the minimum time the splash waits while its ad shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds on, the splash is still open and has started nothing, so it is waiting for
        // the ad and not for a timer.
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Cancelling the ad is what lets the splash move on once the looper is idled.
        ad.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The next screen is reached by an action built from the package name plus ".GOTO", not by
        // a class name.
        assertEquals(splash.getPackageName() + ".GOTO", next.getAction());
    }
}
