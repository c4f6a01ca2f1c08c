// Stand-in for Niconico's login, session and stream lookup, as NiconicoSession and
// NicovideoStreamSource use them, on four hosts:
// - secure.nicovideo.jp POST /secure/login (mail_tel, password): on an account of
//   stubs/data/niconico/accounts.tsv a user_session cookie for .nicovideo.jp (Secure: a client
//   sends it over https only), and a redirect;
//   otherwise the redirect alone.
// - sp.nicovideo.jp /my: 200 with a good user_session cookie, else a redirect to the login.
//   /watch/ID: the video's page; with a good session it carries jsWatchApiUrl, jsWatchId and the
//   quality flags, without one only a login prompt. /api/watch/ID: the watchAuthKey, JSON, for a
//   good session.
// - www.nicovideo.jp /watch/ID: the plain watch page; /ranking/...: the ranking RSS
//   (NiconicoSearchService).
// - flapi.nicovideo.jp POST /api/getflv (v, and watch_auth_key when given): with a good session
//   "url=" and the video's media (StubData.mediaUrl); otherwise a refusal with no url.
// Videos are the niconico rows of stubs/data/videos.tsv. Sessions and keys are derived from the
// account and the video, so they hold across restarts.
package stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import stubserver.StubData.Row;

public class NiconicoService implements StubServer.Service {

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        String host = session.getHeaders().get("host").replaceFirst(":.*", "");
        String path = session.getUri();
        if (session.getMethod() == NanoHTTPD.Method.POST) {
            try {
                session.parseBody(new HashMap<String, String>());
            } catch (NanoHTTPD.ResponseException e) {
                return StubServer.text(e.getStatus(), e.getMessage());
            }
            params.putAll(session.getParms());
        }
        String user = session.getCookies().read("user_session");
        boolean loggedIn = user != null && isSession(user);
        if (host.equals("secure.nicovideo.jp") && path.equals("/secure/login")) {
            return login(params.get("mail_tel"), params.get("password"));
        }
        if (host.equals("sp.nicovideo.jp") && path.equals("/my")) {
            return loggedIn ? html("My page", "<p>My page</p>") : toLogin();
        }
        if (host.equals("flapi.nicovideo.jp") && path.equals("/api/getflv")) {
            return getflv(params, user, loggedIn);
        }
        if (host.equals("www.nicovideo.jp") && path.startsWith("/ranking/")) {
            return NiconicoSearchService.ranking(path);
        }
        String id = path.replaceFirst("^/(watch|api/watch)/", "");
        Row video = StubData.find("videos", id);
        if (id.equals(path) || video == null || !video.get("source").equals("niconico")) {
            return StubServer.text(Response.Status.NOT_FOUND, "no page at " + path);
        }
        if (host.equals("sp.nicovideo.jp") && path.startsWith("/api/")) {
            return loggedIn ? new Response(Response.Status.OK, "application/json",
                    "{\"watchAuthKey\":\"" + authKey(id, user) + "\"}")
                    : StubServer.text(Response.Status.FORBIDDEN, "not logged in");
        }
        if (host.equals("sp.nicovideo.jp") && loggedIn) {
            return html(video.get("title"), input("jsWatchApiUrl", "http://sp.nicovideo.jp/api/watch/" + id)
                    + input("jsWatchId", id) + input("jsIsPremium", "0") + input("jsVideoQualityHigh", "1")
                    + input("jsVideoQualityLow", "1"));
        }
        if (host.equals("sp.nicovideo.jp")) {
            return html(video.get("title"), "<p>Log in to watch this video.</p>");
        }
        return html(video.get("title"), "<p>" + video.get("description") + "</p>");
    }

    private static Response login(String mail, String password) throws IOException {
        Response response = new Response(Response.Status.REDIRECT, "text/html", "");
        for (Row account : StubData.table("niconico/accounts")) {
            if (account.get("id").equals(mail) && account.get("password").equals(password)) {
                response.addHeader("Set-Cookie", "user_session=" + session(account) + "; Domain=.nicovideo.jp; Path=/; Secure");
                response.addHeader("Location", "http://sp.nicovideo.jp/");
                return response;
            }
        }
        response.addHeader("Location", "https://secure.nicovideo.jp/secure/login_form?message=cant_login");
        return response;
    }

    private static Response getflv(Map<String, String> params, String user, boolean loggedIn) throws IOException {
        String id = params.get("v");
        Row video = id == null ? null : StubData.find("videos", id);
        String key = params.get("watch_auth_key");
        if (!loggedIn || video == null || !video.get("source").equals("niconico")
                || (key != null && !key.equals(authKey(id, user)))) {
            return StubServer.text(Response.Status.OK, "closed=1&done=true");
        }
        return StubServer.text(Response.Status.OK, "thread_id=" + id.substring(2) + "&l=" + video.get("duration")
                + "&url=" + URLEncoder.encode(StubData.mediaUrl(id), "UTF-8") + "&done=true");
    }

    private static Response toLogin() {
        Response response = new Response(Response.Status.REDIRECT, "text/html", "");
        response.addHeader("Location", "https://secure.nicovideo.jp/secure/login_form");
        return response;
    }

    private static String session(Row account) {
        return "user_session_" + Integer.toHexString((account.get("id") + ":" + account.get("password")).hashCode());
    }

    private static boolean isSession(String value) throws IOException {
        for (Row account : StubData.table("niconico/accounts")) {
            if (session(account).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String authKey(String videoId, String session) {
        return Integer.toHexString((videoId + ":" + session).hashCode());
    }

    private static String input(String id, String value) {
        return "<input type=\"hidden\" id=\"" + id + "\" value=\"" + value + "\">\n";
    }

    private static Response html(String title, String body) {
        return new Response(Response.Status.OK, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>" + title + "</title></head><body>\n" + body + "</body></html>");
    }
}
