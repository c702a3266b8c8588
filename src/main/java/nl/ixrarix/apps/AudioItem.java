/*
 * Each track travels between components as a Parcelable, and its source decides how it is handled:
 * only REMOTE items are cacheable, only LIVE items carry now-playing text, and ASSET items resolve
 * against a folder. Two comparisons exist: isSameTrack compares urls only, while matches also
 * needs equal titles.
 */
package nl.ixrarix.apps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. An asset item's url is the file name inside the playlist's asset
 * folder; remote and live items carry a full url.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Every none() call returns this one instance, so its public fields are shared by all callers.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Source.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other scrambles the fields.
     */
    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /** A live stream carries now-playing text. */
    public boolean hasNowPlaying() {
        return source == Source.LIVE;
    }

    public boolean matches(AudioItem other) {
        // Objects.equals treats two nulls as equal. For the same url with different titles,
        // matches gives false while isSameTrack gives true.
        return (other != null) && Objects.equals(url, other.url) && Objects.equals(title, other.title);
    }

    public static AudioItem none() {
        return NONE;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Either argument null gives false.
        return (a != null) && (b != null) && Objects.equals(a.url, b.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source is written by name, so reordering the enum constants does not change what is
        // read back.
        out.writeString(source.name());
    }

    /**
     * Android's Parcelable contract requires this static CREATOR to rebuild items and arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
