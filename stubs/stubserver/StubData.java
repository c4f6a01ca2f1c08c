// The stand-in server's small data set, shared by its services: the tab-separated tables in
// stubs/data/ (videos.tsv, channels.tsv, and any a service adds; '#' lines are comments, the first
// other line names the columns) and one tiny playable mp4, stubs/data/media.mp4, that MediaService
// serves as the stream of every video in the set.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StubData {

    public static final File DIR = new File("stubs/data");

    /** The host that serves the media of the data set's videos (MediaService). */
    public static final String MEDIA_HOST = "media.example";

    /** One line of a table: its values by column name. */
    public static class Row {
        private final Map<String, String> values = new HashMap<String, String>();

        /** The value in that column; "" where the line has none. */
        public String get(String column) {
            String value = values.get(column);
            return value == null ? "" : value;
        }

        public long getLong(String column) {
            String value = get(column);
            return value.isEmpty() ? 0 : Long.parseLong(value);
        }

        /** Whether each word of the query, in any case, is in the title, description or tags, or in more. */
        public boolean hasWords(String query, String more) {
            String text = (get("title") + " " + get("description") + " " + get("tags") + " " + more).toLowerCase(Locale.US);
            for (String word : query.toLowerCase(Locale.US).trim().split("\\s+")) {
                if (!text.contains(word)) {
                    return false;
                }
            }
            return true;
        }

        /** A comma list column (tags, regions) as its items. */
        public List<String> getList(String column) {
            String value = get(column);
            return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(","));
        }
    }

    private StubData() {
    }

    /** The lines of stubs/data/name.tsv, read anew on each call. */
    public static List<Row> table(String name) throws IOException {
        List<Row> rows = new ArrayList<Row>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(DIR, name + ".tsv")), "UTF-8"));
        try {
            String[] columns = null;
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cells = line.split("\t", -1);
                if (columns == null) {
                    columns = cells;
                    continue;
                }
                Row row = new Row();
                for (int i = 0; i < columns.length && i < cells.length; i++) {
                    row.values.put(columns[i], cells[i]);
                }
                rows.add(row);
            }
        } finally {
            in.close();
        }
        return rows;
    }

    /** The videos of one source (youtube, dailymotion, niconico, vimeo), in the file's order. */
    public static List<Row> videos(String source) throws IOException {
        List<Row> rows = new ArrayList<Row>();
        for (Row row : table("videos")) {
            if (row.get("source").equals(source)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The line of that table whose id column holds id, or null. */
    public static Row find(String table, String id) throws IOException {
        for (Row row : table(table)) {
            if (row.get("id").equals(id)) {
                return row;
            }
        }
        return null;
    }

    /** Where MediaService serves the stream of a video of the set (https; http works as well). */
    public static String mediaUrl(String videoId) {
        return "https://" + MEDIA_HOST + "/video/" + videoId + ".mp4";
    }

    public static File media() {
        return new File(DIR, "media.mp4");
    }
}
