/*
 * doInBackground runs on the AsyncTask worker thread. It builds the stats url from the stream url,
 * downloads the page and hands the text to parse. The base class then delivers the resulting
 * StreamInfo to its listener. A non-200 reply, a missing body, a wrong field count or any
 * exception all give none(). TrackLoadCallback is declared here for callers that report either an
 * error with html and a code, or a loaded result.
 */
package nl.ixrarix.apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server statistics page, Shoutcast v1 style: the stream url's
 * scheme://host:port + "/7.html", whose body is "currentListeners,status,peakListeners,
 * maxListeners,uniqueListeners,bitrate,songTitle" (the title may itself hold commas). Any failure
 * gives StreamInfo.none().
 */
public class TrackInfoFetchTask extends TrackInfoTask<String> {
    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface TrackLoadCallback {
        void onLoadError(String html, int code);

        void onLoaded(StreamInfo info);
    }

    public TrackInfoFetchTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                    "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            // Shoutcast v1 sends the stream itself, not this page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.none();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A non-numeric field throws NumberFormatException inside parse, which the catch turns
            // into none().
            return parse(bytes.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return StreamInfo.none();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static StreamInfo parse(String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return StreamInfo.none();
        }
        // The limit of 7 keeps commas inside the title. For example, "3,1,9,100,5,128,A, B" gives
        // the title "A, B". Fewer than seven fields gives none().
        String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length != 7) {
            return StreamInfo.none();
        }
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        // The title is kept untrimmed, unlike the numeric fields.
        info.title = fields[6];
        return info;
    }
}
