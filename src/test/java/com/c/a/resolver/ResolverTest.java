/*
 * Robolectric tests that run the YouTube, Dailymotion and Vimeo resolvers and a Niconico source
 * against pages from StubServer, checking the media URL, format extras and title, and the error
 * each gives for an unknown video or format. The Niconico tests also check that a session cookie
 * comes only from a successful login, and that the source's playback support and resolving follow
 * whether its credentials log in. Asynchronous resolves go through await, which drives the main
 * looper until the callback arrives; the rest call resolve directly and compare against
 * StubData.mediaUrl.
 */
package com.c.a.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import playmusic.android.helper.NiconicoSession;
import playmusic.android.source.NicovideoLinkSource;
import playmusic.android.source.NicovideoStreamSource;
import playmusic.android.source.SourceRegistry;
import stubserver.StubData;
import stubserver.StubServer;

/** Each resolver the app resolves with, against the stand-in's pages, down to the media url. */
@RunWith(RobolectricTestRunner.class)
public class ResolverTest {

    private static final String MAIL = "listener@example.com";
    private static final String PASSWORD = "stub-password";

    @Before
    public void setUp() throws Exception {
        StubServer.startServices();
    }

    /** Executes the task as the player does and waits for the callback, which must come on the main thread. */
    private static ResolveResult await(ResolverRegistry.Resolver resolver, Uri uri, ResolveOptions options)
            throws InterruptedException {
        final List<ResolveResult> results = new ArrayList<ResolveResult>();
        resolver.resolveAsync(uri, options, new ResolveCallback() {
            @Override
            public void onResolved(ResolveResult result) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                results.add(result);
            }
        }).execute();
        // Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each round so
        // a result posted from the background thread is delivered; the loop ends as soon as one
        // result arrives, and the assertion below fails with size 0 on a timeout.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void youTubeUrlResolvesToItsStream() throws Exception {
        YouTubeResolver youtube = new YouTubeResolver();
        ResolveResult result = await(youtube, Uri.parse("http://www.youtube.com/watch?v=ytSunrise01"),
                youtube.createOptions(new Bundle()));
        assertEquals(StubData.mediaUrl("ytSunrise01"), result.getUri().toString());
        // With an empty Bundle the resolver settles on itag 18.
        assertEquals("18", result.getExtras().getString(YouTubeResolver.FORMAT_KEY));
        assertEquals("Sunrise Avenue.mp4", result.getTitle());
        assertEquals("ytSunrise01.mp4", result.getFileName());

        // preferred itags are tried in order; the synchronous resolve takes the same path
        Bundle prefs = new Bundle();
        // Expecting 22 shows that 37 is passed over for this video and the first listed itag it
        // has wins.
        prefs.putString(YouTubeResolver.PREF_FMTS_KEY, "37,22");
        result = youtube.resolve(Uri.parse("http://www.youtube.com/watch?v=ytSunrise01"), youtube.createOptions(prefs));
        assertEquals("22", result.getExtras().getString(YouTubeResolver.FORMAT_KEY));

        // a format the page does not list, and a video the site does not have
        Bundle format = new Bundle();
        // FMT_KEY asks for one exact format; the missing 5 yields an error message instead of
        // another format.
        format.putString(YouTubeResolver.FMT_KEY, "5");
        result = youtube.resolve(Uri.parse("http://www.youtube.com/watch?v=ytSunrise01"), youtube.createOptions(format));
        assertEquals("Could not find suitable format video", result.getErrorMessage());
        result = youtube.resolve(Uri.parse("http://www.youtube.com/watch?v=noSuchVideo"), youtube.createOptions(new Bundle()));
        // A missing video gives no URI and ERROR_NOT_FOUND rather than an exception.
        assertNull(result.getUri());
        assertEquals(ResolveResult.ERROR_NOT_FOUND, result.getErrorCode());
    }

    @Test
    public void dailymotionUrlResolvesToTheStandardQuality() throws Exception {
        DailymotionHandler dailymotion = new DailymotionHandler();
        ResolveResult result = await(dailymotion, Uri.parse("http://www.dailymotion.com/video/x7stub1"),
                dailymotion.createOptions(null));
        assertEquals(StubData.mediaUrl("x7stub1"), result.getUri().toString());
        assertEquals("standard", result.getExtras().getString(DailymotionHandler.FORMAT_KEY));
        assertEquals(3, result.getExtras().getParcelableArrayList(DailymotionHandler.AVAILABLE_FORMATS_KEY).size());
        assertEquals("Morning Ferry.mp4", result.getTitle());

        result = dailymotion.resolve(Uri.parse("http://www.dailymotion.com/video/x7none"), null);
        // A page lacking the video info gives this message in the result, not an exception.
        assertEquals("var-info not found", result.getErrorMessage());
    }

    @Test
    public void vimeoUrlResolvesToTheFirstQualityItHas() throws Exception {
        VimeoResolver vimeo = new VimeoResolver();
        ResolveResult result = await(vimeo, Uri.parse("https://vimeo.com/900000001"), vimeo.createOptions(new Bundle()));
        assertEquals(StubData.mediaUrl("900000001"), result.getUri().toString());
        // With no preference, the first quality the video offers is used, here sd.
        assertEquals("sd", result.getExtras().getString(VimeoResolver.QUALITY_KEY));
        assertEquals("Glass Garden.mp4", result.getTitle());

        result = vimeo.resolve(Uri.parse("https://vimeo.com/900000009"), null);
        // A video whose config does not parse as JSON reports that as its error message.
        assertEquals("unable to parse the content as a json", result.getErrorMessage());
    }

    @Test
    public void niconicoLoginGivesASessionThatTheSiteAccepts() {
        NiconicoSession.LoginResult login = NiconicoSession.login(MAIL, PASSWORD);
        // Passing login.errorMessage as the assertion message prints the reason if the login
        // fails.
        assertTrue(login.errorMessage, login.success);
        assertTrue(NiconicoSession.isSessionValid(login.cookie));

        // A wrong password fails with this message, and a cookie that no login issued is rejected.
        login = NiconicoSession.login(MAIL, "wrong");
        assertFalse(login.success);
        assertEquals("Wrong session cookie", login.errorMessage);
        assertFalse(NiconicoSession.isSessionValid("user_session=forged"));
    }

    /** Logs in with the credentials as the app's user info does; no cookie when the login fails. */
    private static class Credentials implements NicovideoStreamSource.NicovideoUserInfo {
        String password;

        public String getUserId() {
            return MAIL;
        }

        public String getAccessToken() {
            return password;
        }

        public String getSessionCookie() {
            NiconicoSession.LoginResult result = NiconicoSession.login(MAIL, password);
            return result.success ? result.cookie : null;
        }

        /**
         * The resolved result's User-Agent extra is checked against this value below.
         */
        public String getUserAgent() {
            return "Mozilla/5.0 (Linux; Android 4.4.2) Mobile";
        }

        public String getAlternateUserAgent() {
            return "Mozilla/5.0 (Macintosh) Desktop";
        }
    }

    @Test
    public void niconicoIdResolvesThroughTheRegistryOnlyLoggedIn() throws Exception {
        Credentials credentials = new Credentials();
        // the application registers its own sources first (tin.app.BaseActivity), so this one is not looked up
        SourceRegistry.VideoSource source = new NicovideoLinkSource(credentials, true);
        // canHandle is asked of the shared registry, while resolving goes through the source built
        // above.
        assertTrue(SourceRegistry.getInstance().canHandle("nicovideo:sm90000001"));
        Uri uri = source.buildUri("nicovideo:sm90000001");

        // With the right password, playback is supported and the result carries the login cookie
        // and this user agent as its Cookie and User-Agent extras.
        credentials.password = PASSWORD;
        assertTrue(source.supportsPlayback());
        ResolveResult result = await(source, uri, null);
        assertEquals(StubData.mediaUrl("sm90000001"), result.getUri().toString());
        assertTrue(result.getExtras().getString("Cookie").contains("user_session="));
        assertEquals(credentials.getUserAgent(), result.getExtras().getString("User-Agent"));

        // With a wrong password the same source reports no playback support and resolves to no URI
        // with error code 403, the HTTP forbidden status.
        credentials.password = "wrong";
        assertFalse(source.supportsPlayback());
        result = await(source, uri, null);
        assertNull(result.getUri());
        assertEquals(403, result.getErrorCode());
    }
}
