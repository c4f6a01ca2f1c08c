/*
 * Runs ProxyUtil's local caching proxy against the media host served by StubServer and fetches
 * through the URLs buildCacheRequest returns, as a player would. Cached files appear only some
 * time after a response ends, so checks poll for them, up to about 5 s. The tests cover a whole
 * stream being kept, partial ranges not being kept, upstream failures and a body cut midway
 * leaving no file, and a completed file trimming older ones to the chosen capacity. open, get and
 * read are plain HttpURLConnection helpers shared by all tests.
 */
package playmusic.android.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import common.analytics.AnalyticsTracker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playmusic.android.app.AnalyticsHost;
import playmusic.android.model.VideoInfo;
import stubserver.StubServer;

/** The caching proxy, started as BaseActivity.startProxy starts it, in front of the stand-in's media host. */
@RunWith(RobolectricTestRunner.class)
public class ProxyUtilTest {

	/**
	 * Every full fetch of this URL is compared with the bytes of stubs/data/media.mp4.
	 */
	private static final Uri VIDEO = Uri.parse("http://media.example/video/ytSunrise01.mp4");

	private Context context;
	private ProxyUtil proxy;
	private File caches;
	private File cacheFile;
	private byte[] media;

	@Before
	public void setUp() throws IOException {
		StubServer.startServices();
		context = RuntimeEnvironment.getApplication();
		proxy = new ProxyUtil(context);
		proxy.startProxy();
		caches = new File(context.getExternalFilesDir(null), "Caches");
		// mkdirs comes first because listFiles returns null for a folder that does not exist.
		caches.mkdirs();
		// the external files folder outlives a test
		for (File file : caches.listFiles()) {
			file.delete();
		}
		cacheFile = new File(caches, "ytSunrise01.mp4");
		media = Files.readAllBytes(new File("stubs/data/media.mp4").toPath());
	}

	@Test
	public void streamIsServedWholeAndKeptAsTheCacheFile() throws Exception {
		Uri url = proxy.buildCacheRequest(VIDEO, Uri.fromFile(cacheFile), true);
		assertArrayEquals(media, get(url, null));
		assertArrayEquals(media, awaitCacheFile());
		// The folder holds exactly the cache file, so nothing else is left beside it.
		assertArrayEquals(new String[] {cacheFile.getName()}, caches.list());

		// with the network gone the next play has the file; the failed request leaves it whole
		StubServer.stopServices();
		try {
			// Even with the file complete, the proxy answers 500 while upstream is down; the check
			// that follows is that the failure does not touch the file.
			assertEquals(500, open(url, null).getResponseCode());
		} finally {
			// Restarted in finally, so a failing assert does not leave the services down for later
			// tests.
			StubServer.startServices();
		}
		assertArrayEquals(media, Files.readAllBytes(cacheFile.toPath()));
	}

	@Test
	public void rangeGetsItsPartAndOnlyARangeOverTheWholeIsCached() throws Exception {
		Uri url = proxy.buildCacheRequest(VIDEO, Uri.fromFile(cacheFile), true);
		// bytes=100-199 is inclusive, 100 bytes, which matches copyOfRange's exclusive end of 200.
		assertArrayEquals(Arrays.copyOfRange(media, 100, 200), get(url, "bytes=100-199"));
		// A range that covers only part of the video stores nothing.
		assertEquals(0, caches.list().length);

		// bytes=0- spans the whole video, so it is kept, even though get expects 206 for any
		// range.
		assertArrayEquals(media, get(url, "bytes=0-"));
		assertArrayEquals(media, awaitCacheFile());
	}

	@Test
	public void failedUpstreamLeavesNoCacheFile() throws Exception {
		Uri missing = Uri.parse("http://media.example/video/noSuchVideo.mp4");
		// The first request fails upstream while the services are up, the second while they are
		// down; neither may leave a file.
		assertEquals(500, open(proxy.buildCacheRequest(missing, Uri.fromFile(cacheFile), true), null).getResponseCode());
		StubServer.stopServices();
		try {
			assertEquals(500, open(proxy.buildCacheRequest(VIDEO, Uri.fromFile(cacheFile), true), null).getResponseCode());
		} finally {
			StubServer.startServices();
		}
		assertEquals(0, caches.list().length);
		assertFalse(cacheFile.exists());
	}

	@Test
	public void upstreamCutMidStreamLeavesNoCacheOrTempFile() throws Exception {
		// a video host whose connection drops after the first chunk of the body
		final ServerSocket upstream = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread host = new Thread(() -> {
			try (Socket socket = upstream.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				// Request headers are skipped up to the blank line that ends them.
				for (String line; (line = request.readLine()) != null && !line.isEmpty();) {
				}
				OutputStream out = socket.getOutputStream();
				// The body is chunked and announces one chunk of hex 400, 1024 bytes; the socket
				// then closes without the zero-size last chunk, so the body is cut.
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n").getBytes("ISO-8859-1"));
				out.write(media, 0, 0x400);
				out.write("\r\n".getBytes("ISO-8859-1"));
				out.flush();
			} catch (IOException e) {
				// the proxy hung up first
			}
		});
		host.start();
		Uri video = Uri.parse("http://127.0.0.1:" + upstream.getLocalPort() + "/video/ytSunrise01.mp4");
		HttpURLConnection conn = open(proxy.buildCacheRequest(video, Uri.fromFile(cacheFile), true), null);
		// The headers reach the client as 200 before the cut.
		assertEquals(200, conn.getResponseCode());
		try {
			read(conn.getInputStream());
		} catch (IOException e) {
			// the player gets what came before the cut
		}
		host.join();
		upstream.close();
		// Polls up to 100 × 50 ms, about 5 s, for the proxy to remove whatever it had written.
		for (int i = 0; i < 100 && caches.list().length > 0; i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(new String[0], caches.list());
	}

	@Test
	public void completedFileTrimsTheCacheOldestFirstToTheChosenCapacity() throws Exception {
		SettingsPrefs.setCacheCapacity(context, 1);
		// Ages of 2000 s and 1000 s make old1.mp4 the older of the two, so it is the first to go.
		File oldest = sparseFile("old1.mp4", 40, 2000);
		File older = sparseFile("old2.mp4", 30, 1000);
		VideoInfo video = new VideoInfo();
		video.videoId = "ytSunrise01";
		// the player's join: VideoCacheHelper.buildRequest through the application's proxy
		AnalyticsHost host = new AnalyticsHost() {
			public ProxyUtil getCacheProxy() { return proxy; }
			public AppComponents getAppComponents() { return null; }
			public void ensureNicovideoLogin(FragmentActivity activity) {}
			public boolean isMiddleflipShown() { return false; }
			public void setMiddleflipShown(boolean shown) {}
			public AnalyticsTracker getAnalyticsTracker() { return null; }
		};
		assertArrayEquals(media, get(VideoCacheHelper.buildRequest(context, host, video, VIDEO, true), null));
		assertArrayEquals(media, awaitCacheFile());
		for (int i = 0; i < 100 && oldest.exists(); i++) {
			Thread.sleep(50);
		}
		// old1 gone and old2 kept shows trimming goes oldest first and stops once the total fits.
		assertFalse(oldest.exists());
		assertTrue(older.exists());
		assertTrue(VideoCacheHelper.getCacheSize(context) <= SettingsPrefs.getCacheCapacityBytes(context));
	}

	/** A file of the given MiB that takes no disk space, last modified the given seconds ago. */
	private File sparseFile(String name, int mib, int age) throws IOException {
		File file = new File(caches, name);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// The product is taken in long, e.g. 40 MiB is 41943040 bytes; setLength extends the file
		// without writing data.
		raf.setLength(mib * 1048576L);
		raf.close();
		file.setLastModified(System.currentTimeMillis() - age * 1000L);
		return file;
	}

	private static HttpURLConnection open(Uri url, String range) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		if (range != null) {
			conn.setRequestProperty("Range", range);
		}
		return conn;
	}

	private static byte[] get(Uri url, String range) throws IOException {
		HttpURLConnection conn = open(url, range);
		// Any Range header, even bytes=0-, must get 206; no Range must get 200.
		assertEquals(range == null ? 200 : 206, conn.getResponseCode());
		return read(conn.getInputStream());
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The temp file is renamed on the proxy's own thread, just after the client's body ends. */
	private byte[] awaitCacheFile() throws Exception {
		// If the file is still missing after 100 × 50 ms, readAllBytes throws and the test fails.
		for (int i = 0; i < 100 && !cacheFile.exists(); i++) {
			Thread.sleep(50);
		}
		return Files.readAllBytes(cacheFile.toPath());
	}
}
