package com.dravelia.nikeardila;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream. Parcelable, so it can be
 * put in intents and in the saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track; the names match R.array.Audio448062_track_types in upper case.
     */
    public enum Type {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * True for an http or https URI.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Remote tracks can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True when both are null or both name the same URI, ignoring case.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.uri != null && a.uri.equalsIgnoreCase(b.uri);
    }

    /**
     * An item with empty fields, standing for "no track".
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /**
     * The URI without query, "file://" prefix and trailing slashes, for comparing two URIs of one
     * file; null gives "".
     */
    public static String normalizePath(String uri) {
        if (uri == null) {
            return "";
        }
        String path = uri.trim();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, in.readString(), Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
