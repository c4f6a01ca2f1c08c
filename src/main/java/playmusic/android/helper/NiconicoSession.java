/*
 * Logs in to the niconico service over HTTP and checks whether a session cookie still works. login
 * posts the credentials with a temporary process-wide CookieManager installed, then turns the
 * cookies stored for the mobile My page into a Cookie header. It confirms that header through
 * isSessionValid, which requests the My page without following redirects and treats only a 200
 * response as a valid session. Neither method throws, so both must run off the main thread because
 * they block on the network.
 */
package playmusic.android.helper;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class NiconicoSession {
    private static final String TAG = NiconicoSession.class.getSimpleName();

    public static final String LOGIN_PAGE_URL = "https://secure.nicovideo.jp/secure/login?site=spniconico";
    public static final String LOGIN_FORM_URL = "https://secure.nicovideo.jp/secure/login_form";
    public static final String MY_PAGE_URL = "https://sp.nicovideo.jp/my";

    private static final int TIMEOUT_MS = 30000;

    /**
     * Optional, process-wide; when set, it is sent with both the login and the session check.
     */
    private static String userAgent;

    public static void setUserAgent(String userAgent) {
        NiconicoSession.userAgent = userAgent;
    }

    /**
     * Any failure, including a network error or a non-200 answer such as a redirect to login,
     * yields false.
     */
    public static boolean isSessionValid(String cookie) {
        HttpURLConnection con = null;
        try {
            try {
                con = openSessionConnection(cookie);
                con.connect();
                int code = con.getResponseCode();
                // The body is read in full so the request completes before the status is judged.
                readResponse(con);
                return code == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                return false;
            }
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Redirects are not followed, so an expired session shows up as a 3xx instead of the login
     * page's 200.
     */
    private static HttpURLConnection openSessionConnection(String cookies) throws IOException {
        URL url = new URL(MY_PAGE_URL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Cookie", cookies);

        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }
        con.setReadTimeout(TIMEOUT_MS);

        return con;
    }

    /**
     * On success, cookie holds the header value; on failure, errorMessage is set, and exception is
     * set too if something threw.
     */
    public static class LoginResult {
        public boolean success;
        public String cookie;
        public String errorMessage;
        public Throwable exception;
    }

    /**
     * Never throws: network or parsing errors come back as "Login failed" with the exception, and
     * a completed post whose cookies do not give a working session comes back as "Wrong session
     * cookie".
     */
    public static LoginResult login(String email, String password) {
        HttpURLConnection con = null;
        CookieManager cookieManager = null;
        LoginResult result = new LoginResult();

        try {
            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            // HttpURLConnection stores response cookies only through the default CookieHandler, so
            // the manager is installed globally for the post.
            CookieHandler.setDefault(cookieManager);
            try {
                con = postLogin(email, password);
                con.connect();
                // Reading the response makes sure the Set-Cookie headers have been processed into
                // the manager.
                readResponse(con);
            } finally {
                if (con != null) {
                    con.disconnect();
                }
                // The global handler is removed even on failure, so other connections in the
                // process do not keep collecting cookies.
                CookieHandler.setDefault(null);
            }

            // Only cookies that match the My page's URI are taken, so those scoped to other paths
            // or hosts are left out.
            String cookie = buildCookieHeader(cookieManager, MY_PAGE_URL);
            if (isSessionValid(cookie)) {
                result.success = true;
                result.cookie = cookie;
            } else {
                result.errorMessage = "Wrong session cookie";
            }
        } catch (Exception e) {
            result.errorMessage = "Login failed";
            result.exception = e;
        }

        return result;
    }

    /**
     * Joins name=value pairs with "; ", so cookies a=1 and b=2 give "a=1; b=2"; no cookies give an
     * empty string.
     */
    private static String buildCookieHeader(CookieManager cookieManager, String urlString)
            throws URISyntaxException {
        List<HttpCookie> cookies = cookieManager.getCookieStore().get(new URI(urlString));
        StringBuilder buf = new StringBuilder();
        for (HttpCookie cookie : cookies) {
            if (buf.length() > 0) {
                buf.append("; ");
            }
            buf.append(cookie.getName() + "=" + cookie.getValue());
        }
        return buf.toString();
    }

    /**
     * Reads the whole body as UTF-8 in 1024-char chunks; an error status makes getInputStream
     * throw, which callers catch.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException {
        StringBuilder buf = new StringBuilder();
        Reader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            char[] buffer = new char[1024];
            for (;;) {
                int read = in.read(buffer);
                if (read < 0) {
                    break;
                }
                buf.append(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return buf.toString();
    }

    /**
     * Returns a connection whose form body is already written and closed; the caller connects,
     * reads the response and disconnects.
     */
    private static HttpURLConnection postLogin(String email, String password) throws IOException {
        URL url;
        url = new URL(LOGIN_PAGE_URL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con = (HttpsURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setInstanceFollowRedirects(false);
        con.setReadTimeout(TIMEOUT_MS);

        Uri uri = Uri.parse(LOGIN_FORM_URL);

        con.setRequestProperty("Connection", "close");
        // Origin and Referer are set to match the login form page, as a browser posting that form
        // would send them.
        con.setRequestProperty("Origin", uri.getScheme() + "://" + uri.getAuthority());
        con.setRequestProperty("Referer", LOGIN_FORM_URL);
        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }

        OutputStream out = null;
        try {
            out = con.getOutputStream();
            List<NameValuePair> params = new ArrayList<>();
            // Form fields are URL-encoded: next_url "/", then the email or phone in mail_tel, then
            // the password.
            params.add(new BasicNameValuePair("next_url", "/"));
            params.add(new BasicNameValuePair("mail_tel", email));
            params.add(new BasicNameValuePair("password", password));
            new UrlEncodedFormEntity(params).writeTo(out);
        } finally {
            if (out != null) {
                out.close();
            }
        }

        return con;
    }
}
