package com.dravelia.nikeardila;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status of a live SHOUTcast stream in the background. The task is executed with the
 * stream's URL and reads the server's v1 status page "7.html" at the same host and port. The
 * callback gets the figures on the main thread, or null when the page cannot be fetched or read;
 * it is not called when the task was cancelled.
 */
public class MetadataDownloadTask extends MetadataLoadTask<String, TrackMetadata> {

    /**
     * Receives the result of a stream status fetch.
     */
    public interface TrackMetadataCallback {
        /**
         * Called with the stream's figures, or null when they could not be fetched.
         */
        void processTrackMetadata(TrackMetadata metadata);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    /** The page is a single short line; anything longer is not a status page (e.g. audio). */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final TrackMetadataCallback callback;

    public MetadataDownloadTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String streamUrl = params.length > 0 ? params[0] : null;
        if (streamUrl == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 serves the status page only to browsers; other clients get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String html;
            try (InputStream in = connection.getInputStream()) {
                html = readPage(in);
            }
            return html == null || isCancelled() ? null : parseStatusPage(html);
        } catch (IOException | RuntimeException ex) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        callback.processTrackMetadata(result);
    }

    /**
     * Reads the whole page as UTF-8, or returns null when it is longer than a status page can be.
     */
    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_PAGE_BYTES) {
                return null;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Parses a 7.html page. With the tags removed its text is "current listeners, stream status,
     * peak listeners, max listeners, unique listeners, bitrate, song title", where the song title
     * may itself contain commas. Returns null when there are fewer than seven fields or one of the
     * first six is not a whole number.
     */
    static TrackMetadata parseStatusPage(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }
}
