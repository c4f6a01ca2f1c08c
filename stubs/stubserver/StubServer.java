// Stand-in for the outside web services the app calls (YouTube, Dailymotion, Niconico, Google
// search, the ranking and catalog servers, the update and pull servers, AWS). None of them can be
// reached here, so this one small server answers for all of them on 127.0.0.1: plain HTTP on port
// 80 and HTTPS on port 443 (a TLS relay onto port 80, with the self-signed certificate in
// stubs/stub.jks). The JVM reaches it through the host names in stubs/hosts
// (-Djdk.net.hosts.file), so no URL in the app changes. Each service answers from its own class
// in this package, registered below by host name, computed from the request and the data set in
// stubs/data/.
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import fi.iki.elonen.NanoHTTPD;

public class StubServer extends NanoHTTPD {

    /** One outside service: answers the requests sent to its host names. */
    public interface Service {
        Response serve(IHTTPSession session, Map<String, String> params) throws IOException;
    }

    /** A system property, so that every class loader of this JVM sees it: how to stop the running stand-in. */
    private static final String RUNNING = "stubserver.running";

    private final Map<String, Service> services = new HashMap<String, Service>();
    private ServerSocket tlsSocket;

    private StubServer(int port) {
        super(address(), port);
        // register each service here: register(new SomeService(), "host.name", ...);
        register(new YouTubeService(), "www.googleapis.com");
        register(new MediaService(), StubData.MEDIA_HOST);
        register(new UpdateService(), "fountainpig.info");
        register(new SnsService(), "sns.us-east-1.amazonaws.com");
        register(new CognitoIdentityService(), "cognito-identity.us-east-1.amazonaws.com");
        register(new YouTubeWatchService(), "www.youtube.com");
        register(new DailymotionEmbedService(), "www.dailymotion.com");
        register(new NiconicoService(), "sp.nicovideo.jp", "secure.nicovideo.jp", "www.nicovideo.jp", "flapi.nicovideo.jp");
        register(new VimeoConfigService(), "player.vimeo.com");
        register(new HouseAdService(), "spadv.adserver.example", "ads.example", "log.example");
        register(new RankingService(), "ranking.example");
        register(new CatalogService(), "catalog.example");
        register(new DailymotionService(), "api.dailymotion.com");
        register(new NiconicoSearchService(), "api.search.nicovideo.jp");
        register(new ThumbnailService(), "i.ytimg.com", "s2.dmcdn.net", "tn-skr1.smilevideo.jp");
        register(new GoogleSearchService(), "www.google.co.jp");
    }

    /** Where the hosts file points the service names: 127.0.0.1 unless a run chose another. */
    static String address() {
        try {
            return InetAddress.getByName("www.youtube.com").getHostAddress();
        } catch (IOException e) {
            return "127.0.0.1";
        }
    }

    void register(Service service, String... hosts) {
        for (String host : hosts) {
            services.put(host, service);
        }
    }

    /**
     * Starts the stand-in on ports 80 and 443, once per JVM; later calls, from any class loader of
     * this JVM, find it running.
     */
    public static synchronized void startServices() throws IOException {
        if (System.getProperties().get(RUNNING) == null) {
            final StubServer server = new StubServer(80);
            try {
                server.start();
            } catch (java.net.BindException e) {
                return;
            }
            server.startTls(443);
            System.getProperties().put(RUNNING, new Runnable() {
                @Override
                public void run() {
                    server.stop();
                    try {
                        server.tlsSocket.close();
                    } catch (IOException ignored) {
                    }
                }
            });
        }
    }

    /**
     * Stops both ports, whichever class loader started them, so that a test can see the services
     * unreachable; startServices() starts them again.
     */
    public static synchronized void stopServices() {
        Runnable stop = (Runnable) System.getProperties().remove(RUNNING);
        if (stop != null) {
            stop.run();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String host = session.getHeaders().get("host");
        if (host != null && host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        Service service = services.get(host);
        if (service == null) {
            return text(Response.Status.NOT_FOUND, "no service at " + host);
        }
        try {
            Map<String, String> params = new HashMap<String, String>(session.getParms());
            Response response = service.serve(session, params);
            // NanoHTTPD 2.1.1 keeps a connection's request headers for its next request (a stale
            // Range, say), so each connection carries one request only.
            response.addHeader("Connection", "close");
            return response;
        } catch (Exception e) {
            return text(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    public static Response text(Response.Status status, String body) {
        return new Response(status, "text/plain; charset=utf-8", body);
    }

    private void startTls(int port) throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stub.jks"));
            try {
                keys.load(in, "stubpass".toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "stubpass".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            tlsSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(address()));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!tlsSocket.isClosed()) {
                    try {
                        relay(tlsSocket.accept());
                    } catch (IOException e) {
                        // closed, or one failed handshake
                    }
                }
            }
        }, "stub-tls");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Decrypts one TLS connection and passes it on to the plain port, both ways. */
    private void relay(final Socket client) throws IOException {
        final Socket plain = new Socket(address(), getListeningPort());
        pump(client, plain);
        pump(plain, client);
    }

    private static void pump(final Socket from, final Socket to) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[16 * 1024];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException ignored) {
                } finally {
                    try {
                        from.close();
                        to.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "stub-relay");
        t.setDaemon(true);
        t.start();
    }
}
