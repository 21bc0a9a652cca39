package com.dravelia.nikeardila;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a cursor (the current index) and the shuffle and repeat modes
 * that decide where the cursor moves next. Built from the resource arrays by an Expander, or read
 * from the playlist file by a Loader.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum RefreshPolicy {
        AUTOMATIC
    }

    /**
     * Why the cursor moves: a user's request, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String id;
    public String name;
    public String title;
    public String tag;
    public String folder;
    public String author;
    public String description;
    public String artwork;
    public Expander.Source source;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public RefreshPolicy refreshPolicy = RefreshPolicy.AUTOMATIC;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a Loader has read.
     */
    public Playlist(Loader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        tag = loaded.tag;
        folder = loaded.folder;
        author = loaded.author;
        description = loaded.description;
        artwork = loaded.artwork;
        source = loaded.source;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        refreshPolicy = loaded.refreshPolicy;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Whether the app's playlist is expanded by the playlist manager and kept in a file (a setting
     * in res/values), rather than built in place from the resource arrays.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio448062_playlist_expandable);
    }

    /**
     * Every playlist holds all its items once built or loaded, so there is nothing left to bring
     * in before playlists are compared.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when other is the same list: the same non-null id.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random order of the items, starting with the current one so that walking the order
     * from it reaches every other track.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int n = 0; n < size(); n++) {
            order.add(n);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * The order the cursor walks: shuffleOrder in SHUFFLE mode (made when missing or out of date),
     * else null for the list's own order.
     */
    private List<Integer> walkOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Moves the cursor to the next track and returns its index. At the end of a track ONE_TRACK
     * stays on it; past the last track ALL_TRACKS wraps to the first, otherwise there is no next
     * track: -1 is returned and the cursor stays.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * Moves the cursor to the previous track and returns its index; before the first track
     * ALL_TRACKS wraps to the last, otherwise -1 is returned and the cursor stays.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        return step(-1);
    }

    private int step(int direction) {
        List<Integer> order = walkOrder();
        int position = order == null ? currentIndex : order.indexOf(currentIndex);
        if (!isValidIndex(currentIndex)) {
            position = direction > 0 ? -1 : 1;
        }
        position += direction;
        if (position < 0 || position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = position < 0 ? size() - 1 : 0;
        }
        currentIndex = order == null ? position : order.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the resource arrays of file names, titles, descriptions and track
     * types. Cancelling stops an expansion between two tracks.
     */
    public static class Expander {

        public enum Source {
            RESOURCES
        }

        public enum ExpanderState {
            WAITING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.WAITING;
        public String playlistId;
        public String playlistName;
        public String playlistTag;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public Source source;
        public RefreshPolicy refreshPolicy = RefreshPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * A playlist named after the context's class; its assets are in the folder of that name.
         */
        public Expander(Context context) {
            playlistName = context.getClass().getSimpleName();
        }

        public Expander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        /**
         * One track per file name; types are the lower-case names of AudioItem.Type.
         */
        public Expander setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            tracks = new ArrayList<AudioItem>();
            for (int n = 0; n < files.length && !isCancelled(); n++) {
                tracks.add(new AudioItem(files[n], titles[n], descriptions[n],
                        AudioItem.Type.valueOf(types[n].toUpperCase(Locale.US))));
            }
            return this;
        }

        /**
         * Expands the resource arrays into the tracks, unless cancelled.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            source = Source.RESOURCES;
            setTracks(files, titles, descriptions, types);
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = playlistName;
            playlist.folder = playlistName;
            playlist.tag = playlistTag;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.refreshPolicy = refreshPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<AudioItem>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Writes a playlist to, and reads it from, the playlist file: one JSON object holding the
     * whole list and the time it was written.
     */
    public static class Loader {

        public enum LoaderState {
            WAITING,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            ERROR
        }

        public volatile LoaderState state = LoaderState.WAITING;
        public long createdTimeMillisecs;

        private Playlist playlist;

        public Loader() {
        }

        /**
         * A loader that writes the given playlist.
         */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public void write(DataOutputStream dos) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("created", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("tag", playlist.tag);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("source", playlist.source == null ? null : playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("refreshPolicy", playlist.refreshPolicy.name());
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("description", item.description);
                    jsonItem.put("type", item.type.name());
                    items.put(jsonItem);
                }
                json.put("items", items);
                dos.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the playlist file from the app's files; a missing file throws
         * FileNotFoundException, an unreadable one IOException (state ERROR). A cancel during the
         * read leaves the state CANCELLED and nothing loaded.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.tag = json.optString("tag", null);
                loaded.folder = json.optString("folder", null);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                if (json.has("source")) {
                    loaded.source = Expander.Source.valueOf(json.getString("source"));
                }
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.refreshPolicy = RefreshPolicy.valueOf(json.getString("refreshPolicy"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<Integer>();
                    for (int n = 0; n < order.length(); n++) {
                        loaded.shuffleOrder.add(order.getInt(n));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                for (int n = 0; n < items.length() && !isCancelled(); n++) {
                    JSONObject jsonItem = items.getJSONObject(n);
                    AudioItem item = new AudioItem(jsonItem.getString("uri"),
                            jsonItem.optString("title", null), jsonItem.optString("description", null),
                            AudioItem.Type.valueOf(jsonItem.getString("type")));
                    item.artist = jsonItem.optString("artist", null);
                    item.album = jsonItem.optString("album", null);
                    item.year = jsonItem.optString("year", null);
                    loaded.items.add(item);
                }
                if (!isCancelled()) {
                    createdTimeMillisecs = json.getLong("created");
                    playlist = loaded;
                    state = LoaderState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.ERROR;
                throw new IOException("Broken playlist file " + filename, e);
            }
        }
    }
}
