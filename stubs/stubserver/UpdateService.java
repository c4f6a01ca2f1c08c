// Stand-in for the update-spec and pull-notification server of the app's company host
// (fountainpig.info). It answers from stubs/data/update/: versions.json gives each package's
// newest version, pull.json each package's messages by sequence.
//   GET /version/android/<package>/update.json  the record com.c.a.update.UpdateChecker reads
//   GET /version/android/<package>/spec.json    the record com.jaldalor.UpdateChecker reads
//   GET /pull?bundleId=<package>&sequence=<n>[&name=<name>]   the newest message past n, or {} when
//       there is none; a message with a name goes only to pulls of that name
// An unknown package or path gets 404.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public class UpdateService implements StubServer.Service {
    private static final Pattern VERSION_PATH = Pattern.compile("/version/android/([^/]+)/(update|spec)\\.json");
    private static final String HOST = "http://fountainpig.info";

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        String path = session.getUri();
        if (path.equals("/pull")) {
            return pull(params.get("bundleId"), params.get("sequence"), params.get("name"));
        }
        Matcher m = VERSION_PATH.matcher(path);
        if (!m.matches()) {
            return StubServer.text(Response.Status.NOT_FOUND, "no such path " + path);
        }
        String pkg = m.group(1);
        JsonElement version = read("versions.json").get(pkg);
        if (version == null) {
            return StubServer.text(Response.Status.NOT_FOUND, "no version of " + pkg);
        }
        JsonObject v = version.getAsJsonObject();
        JsonObject record = new JsonObject();
        record.addProperty("package", pkg);
        record.add("versionName", v.get("versionName"));
        record.add("versionCode", v.get("versionCode"));
        if (m.group(2).equals("update")) {
            record.addProperty("updateUri", "market://details?id=" + pkg);
            record.addProperty("detailUri", HOST + "/apps/" + pkg);
            record.add("extra", new JsonObject());
        } else {
            record.addProperty("detailUri", "market://details?id=" + pkg);
            record.addProperty("downloadUri", HOST + "/apps/" + pkg + "/" + pkg + "-" + v.get("versionName").getAsString() + ".apk");
            record.add("message", v.get("message"));
        }
        return json(record);
    }

    private Response pull(String pkg, String sequence, String name) throws IOException {
        JsonElement messages = pkg == null ? null : read("pull.json").get(pkg);
        if (messages == null) {
            return StubServer.text(Response.Status.NOT_FOUND, "no messages for " + pkg);
        }
        long seen = sequence == null ? 0 : Long.parseLong(sequence);
        JsonObject newest = new JsonObject();
        for (JsonElement e : messages.getAsJsonArray()) {
            long s = e.getAsJsonObject().get("sequence").getAsLong();
            JsonElement only = e.getAsJsonObject().get("name");
            if ((only == null || only.getAsString().equals(name)) && s > seen && (!newest.has("sequence") || s > newest.get("sequence").getAsLong())) {
                newest = e.getAsJsonObject();
            }
        }
        return json(newest);
    }

    private static JsonObject read(String name) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(new File("stubs/data/update", name)), "UTF-8");
        try {
            return new JsonParser().parse(in).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    private static Response json(JsonObject body) {
        return new Response(Response.Status.OK, "application/json; charset=utf-8", body.toString());
    }
}
