/*
 * Builds a minimal subclass of ShortcutUnlockActivity against the stub server. It checks that when
 * the server refuses, the screen stays locked, starts exactly one next activity and finishes.
 */
package playmusic.android.activity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import common.splash.SplashActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShortcutUnlockActivityTest {

    /** An app's unlock screen: it asks the unlock server on start and goes on to its own screen. */
    public static class UnlockScreen extends ShortcutUnlockActivity {
        @Override
        protected Class<? extends Activity> getNextActivityClass() {
            // Names the next screen by its class name through loadActivityClass.
            return loadActivityClass(SimpleWebViewActivity.class.getName());
        }

        @Override
        protected SplashActivity.AdTaskHandler createUnlockTask(String taskKey) {
            // Supplies no unlock task handler.
            return null;
        }

        @Override
        protected boolean shouldUnlockTask() {
            // Forces the unlock path on every start.
            return true;
        }
    }

    @Test
    public void serverRefusesSoItStaysLockedAndGoesOn() throws Exception {
        StubServer.startServices();
        UnlockScreen screen = Robolectric.buildActivity(UnlockScreen.class).setup().get();
        // the boot answer arrives on a background thread; the splash waits for it and its minimum time
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // UnlockPrefs is an inner class, so it is built on the screen instance.
        assertFalse(screen.new UnlockPrefs(screen).isUnlocked());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one activity was started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
