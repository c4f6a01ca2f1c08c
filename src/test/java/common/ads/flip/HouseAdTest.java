/*
 * Loads a Backflip house ad through AdController under Robolectric and records each listener event
 * as a string or an ErrorCode. One test uses a package the server lists no ads for, and the other
 * uses the app's own package. The load helper lets the real background work run, idles the main
 * looper until the first event arrives, and returns what it collected.
 */
package common.ads.flip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import common.ads.flip.FlipAdProvider.FlipType;
import common.backflip.BackFlip;
import common.backflip.BackFlip.AdOptions;
import common.lib.ads.provider.AdController;
import common.lib.ads.provider.AdListener;
import common.lib.ads.provider.AdSession.ErrorCode;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HouseAdTest {

    /** Loads the backflip house ad of the given app and returns what the controller heard. */
    private static List<Object> load(Activity activity, AdController controller, String packageId) throws Exception {
        // The packageId picks which app's house-ad list the server is asked for.
        AdOptions options = new AdOptions();
        options.packageId = packageId;
        // Events arrive in order: a string for each plain callback, and the ErrorCode itself on an
        // error.
        final List<Object> events = new ArrayList<Object>();
        controller.setListener(new AdListener() {
            public void onLoaded(AdController c) { events.add("loaded"); }
            public void onError(AdController c, ErrorCode code) { events.add(code); }
            public void onDismissed(AdController c) { events.add("dismissed"); }
            public void onClicked(AdController c) { events.add("clicked"); }
            public void onClosed(AdController c) { events.add("closed"); }
        });
        // The listener is set before the provider and the load, so no event can be missed.
        controller.setProvider(FlipAdProvider.createWith(FlipType.Backflip, new BackFlip(activity), options));
        controller.load();
        // Polls up to 500 times, 10 ms each, for about 5 seconds in all. Sleeping gives the
        // background fetch time, and idling delivers its callbacks. If time runs out, the list
        // comes back empty and the caller's assertions fail.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    /** An app the house-ad server holds no ads for: the list is empty, the load reports an error. */
    @Test
    public void emptyListReportsTheError() throws Exception {
        StubServer.startServices();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdController controller = new AdController(activity);
        List<Object> events = load(activity, controller, "example.without.ads");
        // Exactly one event arrives: GENERIC_ERROR, with no loaded event before it.
        assertEquals(1, events.size());
        assertEquals(ErrorCode.GENERIC_ERROR, events.get(0));
        // After a failed load, show puts no dialog on screen.
        controller.show();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The app's own ad: its image decodes and the load reports it loaded. */
    @Test
    public void listedAdLoads() throws Exception {
        StubServer.startServices();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Loading the app's own ad yields exactly one event, loaded.
        assertEquals(Arrays.asList("loaded"), load(activity, new AdController(activity), activity.getPackageName()));
    }
}
