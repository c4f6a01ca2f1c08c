// Stand-in for Google's video search at www.google.co.jp, as GoogleVideoSearchRequest and
// GoogleHtmlParser use it: /search?tbm=vid&q=...&num=N&start=S answers a result page of
// li.g.videobox items (a thumbnail, the duration label "► m:ss" in div.th, a /url?q= link to the
// watch page, the title in h3.r). The videos are those of stubs/data/videos.tsv whose title,
// description or tags hold each word of q; a "site:host" word keeps the videos whose watch page is
// on that host (www.youtube.com, www.dailymotion.com, www.nicovideo.jp, vimeo.com).
package stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import stubserver.StubData.Row;

public class GoogleSearchService implements StubServer.Service {

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        if (!session.getUri().equals("/search") || params.get("q") == null) {
            return StubServer.text(Response.Status.NOT_FOUND, "no page at " + session.getUri());
        }
        List<Row> found = new ArrayList<Row>();
        for (Row video : StubData.table("videos")) {
            if (matches(video, params.get("q").toLowerCase(Locale.US).trim())) {
                found.add(video);
            }
        }
        int num = params.get("num") == null ? 10 : Integer.parseInt(params.get("num"));
        int start = params.get("start") == null ? 0 : Integer.parseInt(params.get("start"));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><ol>");
        for (Row video : found.subList(Math.min(start, found.size()), Math.min(start + num, found.size()))) {
            long seconds = video.getLong("duration");
            String link = "/url?q=" + URLEncoder.encode(watchUrl(video), "UTF-8");
            html.append("<li class=\"g videobox\"><h3 class=\"r\"><a href=\"").append(link).append("\">")
                    .append(video.get("title")).append("</a></h3><div class=\"th\"><a href=\"").append(link)
                    .append("\"><img src=\"https://i.ytimg.com/vi/").append(video.get("id"))
                    .append("/default.jpg\"><div>\u25ba ")
                    .append(seconds >= 3600 ? seconds / 3600 + ":" + String.format("%02d", seconds % 3600 / 60) : String.valueOf(seconds / 60))
                    .append(String.format(":%02d", seconds % 60)).append("</div></a></div></li>");
        }
        html.append("</ol></body></html>");
        return new Response(Response.Status.OK, "text/html; charset=UTF-8", html.toString());
    }

    private static boolean matches(Row video, String query) {
        String text = (video.get("title") + " " + video.get("description") + " " + video.get("tags")).toLowerCase(Locale.US);
        for (String word : query.split("\\s+")) {
            if (word.startsWith("site:") ? !watchUrl(video).contains("/" + word.substring(5)) && !watchUrl(video).contains("." + word.substring(5))
                    : !text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String watchUrl(Row video) {
        String source = video.get("source");
        if (source.equals("dailymotion")) {
            return "http://www.dailymotion.com/video/" + video.get("id");
        } else if (source.equals("niconico")) {
            return "http://www.nicovideo.jp/watch/" + video.get("id");
        } else if (source.equals("vimeo")) {
            return "https://vimeo.com/" + video.get("id");
        }
        return "https://www.youtube.com/watch?v=" + video.get("id");
    }
}
