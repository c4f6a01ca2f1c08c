/*
 * Opens SimpleWebViewActivity with explicit view intents and checks, through the WebView shadow,
 * which URL it loaded and how its WebViewClient routes links. External https and market links
 * leave in a view intent. A plain http link stays in the WebView, and so do https links on a page
 * opened from the sharing site.
 */
package playmusic.android.activity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import info.fountainpig.stplay.mv.R;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /** As the share dialog and the dashboard open a url: an explicit view intent. */
    private SimpleWebViewActivity open(String url) {
        // setClass makes the intent explicit while keeping the ACTION_VIEW data that the activity
        // reads its URL from.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(RuntimeEnvironment.getApplication(), SimpleWebViewActivity.class);
        return Robolectric.buildActivity(SimpleWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void urlOpensAndTheFinishButtonClosesIt() {
        SimpleWebViewActivity page = open("https://twitter.com/intent/tweet?text=Sunrise");
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The shadow records the last loadUrl call, so this shows the intent's URL was loaded
        // unchanged.
        assertEquals("https://twitter.com/intent/tweet?text=Sunrise", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.finish).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void httpsAndMarketLinksGoOutTwitterPagesStayIn() {
        SimpleWebViewActivity page = open("http://fountainpig.info/apps/info.fountainpig.stplay.mv");
        WebView web = (WebView) page.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String link : new String[] {"https://store.example/app", "market://details?id=example.game"}) {
            // true means the WebView does not load the link; instead a view intent carrying the
            // same URL is started.
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            Intent out = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(link, out.getDataString());
        }
        // A plain http link returns false and starts nothing, so it loads inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://fountainpig.info/apps"));
        assertNull(shadowOf(page).getNextStartedActivity());

        SimpleWebViewActivity twitter = open("https://twitter.com/share");
        WebView twitterWeb = (WebView) twitter.findViewById(R.id.webview);
        // On a page opened from the sharing site, even an https link stays in the WebView.
        assertFalse(shadowOf(twitterWeb).getWebViewClient().shouldOverrideUrlLoading(twitterWeb, "https://twitter.com/login"));
        assertNull(shadowOf(twitter).getNextStartedActivity());
    }
}
