/*
 * Holds one playlist's tracks in fixed row order together with a separate play order, and moves a
 * current row index through them. advance and rewind walk positions in play order and map them
 * back to rows with rowAt, which reads order only in SHUFFLE mode. Playlists are made only by the
 * nested PlaylistExpander, which reads track arrays from resources and fetches remote m3u or pls
 * files, or by PlaylistLoader, which reads and writes a JSON copy in the app's files directory.
 * Both call initOrder after filling the rows, and every later rowAt relies on it.
 */
package nl.ixrarix.apps;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one playlist (rows) plus a play order. SEQUENTIAL plays the rows in order,
 * SHUFFLE plays them in the order made by shuffle(). The current index is a row index.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, TRACK_FINISHED }

    public enum PlaylistSource { AUTOMATIC }

    private enum State { PENDING, RUNNING, FINISHED }

    /**
     * Shared by every playlist; resetState swaps in a new instance.
     */
    private static Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String version;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Rows are filled only by the nested builders; order must hold one slot per row, which
     * initOrder sets up.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** order[p] is the row played at position p while shuffling. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; setCurrentIndex does not check its value, and getCurrentItem
     * returns null for any index outside the rows.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        // Out of range indexes, -1 included, give null rather than an exception.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUrl(int i) {
        AudioItem item = getItem(i);
        return (item == null) ? null : item.url;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < items.size());
    }

    public boolean isActiveIndex(int i) {
        // False whenever there is no valid current row, even if i equals currentIndex.
        return (i == currentIndex) && isValidIndex(i);
    }

    /**
     * Returns the first row whose item matches, so with duplicates the lower row wins; -1 when
     * none does.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same, since Objects.equals treats two nulls as
        // equal; the expander built from a Context alone leaves id null.
        return (other != null) && Objects.equals(id, other.id);
    }

    public boolean isSameAs(Object o) {
        return this == o;
    }

    /** Same id, same urls row by row and the same play order. */
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other) || (size() != other.size())) {
            return false;
        }
        for (int p = 0; p < size(); p++) {
            // Urls are compared by row while rowAt compares play order, so two copies with the
            // same rows but different shuffles do not match.
            if (!Objects.equals(getItemUrl(p), other.getItemUrl(p)) || (rowAt(p) != other.rowAt(p))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order; the rows stay where they are. */
    public void shuffle() {
        // Fisher-Yates over order: for rows 0,1,2, p=2 swaps with a random q in 0..2, then p=1
        // with q in 0..1, giving each of the 6 orders the same chance. In SEQUENTIAL mode the new
        // order has no effect, since rowAt ignores it there.
        for (int p = order.length - 1; p > 0; p--) {
            int q = random.nextInt(p + 1);
            int row = order[p];
            order[p] = order[q];
            order[q] = row;
        }
    }

    /**
     * Moves to the next track in play order. A finished track is repeated with ONE_TRACK; past
     * the end ALL_TRACKS starts over, otherwise the index stays and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        // ONE_TRACK repeats only finished tracks; a manual skip still moves on, and with no valid
        // current row the repeat does not apply.
        if ((reason == AdvanceReason.TRACK_FINISHED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current row positionOf gives -1, so next is 0 and playback starts at the first
        // position. Example: 3 rows, SEQUENTIAL, current row 2 gives next 3, which wraps to 0 only
        // with ALL_TRACKS.
        int next = positionOf(currentIndex) + 1;
        if (next >= size()) {
            // An empty list never wraps, which keeps rowAt(0) from reading an empty order.
            if ((repeatMode != RepeatMode.ALL_TRACKS) || (size() == 0)) {
                return false;
            }
            next = 0;
        }
        currentIndex = rowAt(next);
        return true;
    }

    /** Moves to the previous track in play order; at the start ALL_TRACKS wraps to the last one. */
    public boolean rewind() {
        // Checked first because rowAt would otherwise read an empty order.
        if (size() == 0) {
            return false;
        }
        int previous = positionOf(currentIndex) - 1;
        // Without ALL_TRACKS the first position is kept, so rewinding from position 0 replays it
        // and still returns true; the -1 from no current row lands here too.
        if (previous < 0) {
            previous = (repeatMode == RepeatMode.ALL_TRACKS) ? size() - 1 : 0;
        }
        currentIndex = rowAt(previous);
        return true;
    }

    /**
     * Affects every playlist, since random is static; later shuffles draw from the new generator.
     */
    public static void resetState() {
        random = new Random();
    }

    /** True when the track types name a remote playlist file, which the manager must expand. */
    public static boolean isPrebuilt(Context c, int typesRes, int filesRes) {
        // A single m3u or pls entry among the types is enough to return true.
        for (String type : c.getResources().getStringArray(typesRes)) {
            if ("m3u".equals(type) || "pls".equals(type)) {
                return true;
            }
        }
        return false;
    }

    private int rowAt(int position) {
        // In SHUFFLE mode position must be below order.length, so order has to match the row
        // count, as initOrder ensures.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    private int positionOf(int row) {
        // Linear search; -1 when the row is not in play order, which advance and rewind treat as
        // just before the first position.
        for (int p = 0; p < size(); p++) {
            if (rowAt(p) == row) {
                return p;
            }
        }
        return -1;
    }

    /** Called once the items are in: row order, shuffled when the mode asks for it. */
    private void initOrder() {
        // Starts as rows 0..n-1; order itself is never stored, so a SHUFFLE playlist gets a new
        // random order each time it is built or parsed.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    private static String folderOf(String id) {
        // abc/def gives abc, while an id without a slash, or null, gives the empty string.
        int slash = (id == null) ? -1 : id.indexOf('/');
        return (slash < 0) ? "" : id.substring(0, slash);
    }

    private static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // The text is read as UTF-8; the try closes the reader and with it the stream, and every
        // line, the last included, ends with a newline.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        // A byte order mark would otherwise stick to the first line.
        return ((text.length() > 0) && (text.charAt(0) == '\uFEFF')) ? text.substring(1) : text.toString();
    }

    /**
     * Builds a playlist from track arrays (files, titles, descriptions, types). Types "asset",
     * "remote" and "live" give one item each; "m3u" and "pls" name remote playlist files that are
     * fetched and expanded into their entries.
     */
    public static class PlaylistExpander {
        /**
         * Case-insensitive: File2=x gives field File, number 2 and value x, while lines such as
         * [playlist] or NumberOfEntries=2 do not match. At most nine digits keep parseInt within
         * the int range.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d{1,9})=(.*)");

        public String key;
        public String className;
        public String description;
        public String category;
        public String author;
        public String version;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Volatile because build may run on one thread while another polls the state or calls
         * cancel.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        /** The playlist of this app: its title is the app's label. */
        public PlaylistExpander(Context c) {
            // The app label becomes the title; the key stays null, so the playlist id is null and
            // its folder empty.
            this(null, c.getApplicationInfo().loadLabel(c.getPackageManager()).toString());
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander withTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = c.getResources();
            return configure(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander configure(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when fetching a remote playlist file fails or the expander is cancelled.
         * With no tracks configured the playlist is empty (a placeholder).
         */
        public Playlist build() {
            state = State.RUNNING;
            try {
                Playlist playlist = new Playlist();
                playlist.id = key;
                playlist.title = title;
                playlist.description = description;
                playlist.category = category;
                playlist.author = author;
                playlist.version = version;
                playlist.folder = folderOf(key);
                // Null modes fall back to SEQUENTIAL and OFF.
                playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
                playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
                // A missing files array gives an empty playlist; shorter title, description or
                // type arrays yield empty strings through entry.
                int count = (files == null) ? 0 : files.length;
                // Cancellation is checked between entries only, so a remote fetch already under
                // way runs until it ends or times out.
                for (int i = 0; (i < count) && !cancelled; i++) {
                    String type = entry(types, i);
                    if ("m3u".equals(type) || "pls".equals(type)) {
                        expandRemote(files[i], type, entry(titles, i), entry(descriptions, i), playlist.items);
                    } else {
                        // Any type other than remote or live, the empty string included, becomes
                        // an ASSET item.
                        AudioItem.Source itemSource = "remote".equals(type) ? AudioItem.Source.REMOTE
                                : "live".equals(type) ? AudioItem.Source.LIVE : AudioItem.Source.ASSET;
                        playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), itemSource));
                    }
                }
                if (cancelled) {
                    return null;
                }
                // Must follow the item loop, because order is sized from the final row count.
                playlist.initOrder();
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Set on every exit, returns and exceptions alike, so isRunning turns false.
                state = State.FINISHED;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }

        private static String entry(String[] array, int i) {
            return ((array != null) && (i < array.length)) ? array[i] : "";
        }

        /**
         * m3u: every line not starting with '#' is a url; "#EXTINF:length,title" gives the next
         * entry's title. pls: FileN, TitleN and LengthN. A length of -1 marks a live stream.
         * Entries without a title of their own take the playlist file's title.
         */
        private void expandRemote(String url, String type, String title, String description, List<AudioItem> items) throws IOException {
            // The playlist file's own url is the base that relative entries resolve against.
            URL base = new URL(url);
            String text = fetch(base);
            if (cancelled) {
                return;
            }
            if ("pls".equals(type)) {
                // A TreeMap orders entries by number, so File3 listed before File1 still comes
                // after it; a number with a title or length but no file is skipped below.
                TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
                for (String line : text.split("\n")) {
                    Matcher m = PLS_LINE.matcher(line.trim());
                    if (m.matches()) {
                        int n = Integer.parseInt(m.group(2));
                        String[] fields = entries.get(n);
                        if (fields == null) {
                            fields = new String[3];
                            entries.put(n, fields);
                        }
                        String field = m.group(1).toLowerCase(Locale.ROOT);
                        // Slot 0 holds the file, 1 the title and 2 the length; a repeated key for
                        // the same number keeps the last value.
                        fields["file".equals(field) ? 0 : "title".equals(field) ? 1 : 2] = m.group(3).trim();
                    }
                }
                for (String[] fields : entries.values()) {
                    if (fields[0] != null) {
                        // Only a length of exactly -1 marks the entry live.
                        items.add(remoteItem(base, fields[0], fields[1], title, description, "-1".equals(fields[2])));
                    }
                }
            } else {
                String entryTitle = null;
                boolean live = false;
                for (String line : text.split("\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // #EXTINF:-1,Radio One gives length -1, so live, and the title Radio One;
                        // 8 is the length of the #EXTINF: prefix.
                        String length = line.substring(8, (comma < 0) ? line.length() : comma).trim();
                        // Only the first token counts, so attributes after the length, as in -1
                        // tvg-id=x, are ignored.
                        live = "-1".equals(length.split("\\s+")[0]);
                        entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        items.add(remoteItem(base, line, entryTitle, title, description, live));
                        // Reset so that one #EXTINF line applies only to the url right after it.
                        entryTitle = null;
                        live = false;
                    }
                }
            }
        }

        private static AudioItem remoteItem(URL base, String url, String entryTitle, String title, String description, boolean live) throws IOException {
            return new AudioItem(new URL(base, url).toString(), ((entryTitle != null) && !entryTitle.isEmpty()) ? entryTitle : title,
                    description, live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE);
        }

        private static String fetch(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connecting and each read wait at most 10 s; a timeout is an IOException, so build
            // returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                return readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's files directory. The saved timestamp (ms)
     * tells the manager how old the copy is.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Volatile so that a cancel set from another thread is seen by load.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * 0 when the file holds no timestamp; save overwrites it with the current time.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;
        private volatile State state = State.PENDING;
        private boolean error;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            this.playlist = p;
        }

        /** Reads the file; FileNotFoundException when it is absent, IOException when it is not JSON. */
        public void load(Context c, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // getFileStreamPath resolves the name inside the app's files directory, and
                // readText closes the stream.
                String text = readText(new FileInputStream(c.getFileStreamPath(filename)));
                // A cancel during reading leaves json unset, so parse then returns null even
                // though no error is flagged.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                timestamp = json.optLong("timestamp");
            } catch (JSONException e) {
                error = true;
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                error = true;
                throw e;
            } finally {
                state = State.FINISHED;
            }
        }

        /** Builds the playlist read by load; null when nothing was loaded. */
        public Playlist parse(Context c) {
            if (json == null) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.description = string(json, "description");
            p.category = string(json, "category");
            p.author = string(json, "author");
            p.version = string(json, "version");
            // Files without a folder derive it from the id, as build does.
            p.folder = json.optString("folder", folderOf(p.id));
            // The play order is not stored, so initOrder below makes a fresh one.
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; (array != null) && (i < array.length()); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    AudioItem item = new AudioItem(string(o, "url"), string(o, "title"), string(o, "description"),
                            AudioItem.Source.valueOf(o.optString("source", AudioItem.Source.ASSET.name())));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
            }
            // Runs before currentIndex is restored; the index is a row, so it names the same track
            // under the new order.
            p.initOrder();
            p.currentIndex = json.optInt("currentIndex", -1);
            this.playlist = p;
            return p;
        }

        public void save(Context c, String filename) throws IOException {
            state = State.RUNNING;
            // Opening the stream empties any earlier file before the JSON is built.
            try (OutputStream out = new FileOutputStream(c.getFileStreamPath(filename))) {
                // Taken when the save starts and written in ms since the epoch.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                // put with a null value leaves the key out, which string reads back as null.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("category", playlist.category);
                o.put("author", playlist.author);
                o.put("version", playlist.version);
                o.put("folder", playlist.folder);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                // -1 is stored as it is when nothing is current.
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("source", item.source.name());
                    array.put(entry);
                }
                o.put("items", array);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                error = true;
                throw new IOException("Could not write playlist " + filename, e);
            } catch (IOException e) {
                error = true;
                throw e;
            } finally {
                state = State.FINISHED;
            }
        }

        public boolean hasError() {
            return error;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** Null for a missing key or a JSON null, so null fields survive a save and load. */
        private static String string(JSONObject o, String name) {
            return o.isNull(name) ? null : o.optString(name);
        }
    }
}
