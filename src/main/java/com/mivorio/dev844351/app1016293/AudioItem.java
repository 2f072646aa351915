/*
 * A single playlist track, passed between components as a Parcelable. Its uri decides how it is
 * opened: scheme() pulls a scheme out of the uri, and hasWebUrl, isRemote and isAsset build on it.
 * isSameTrack and areSame decide whether two items stand for the same track, and the player uses
 * them to resume a paused track.
 */
package com.mivorio.dev844351.app1016293;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative, read under the playlist's asset
 * folder), a local path ("/..." or "file:...") or a remote URL ("http:", "https:", ...).
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, from the words of the _track_types arrays: "stream" is a live stream,
	 * "feed" an RSS feed that the playlist builder expands into its tracks, anything else a plain
	 * track.
	 */
	public enum TrackType {
		TRACK, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType fromWord(String word) {
			if ("stream".equalsIgnoreCase(word)) {
				return STREAM;
			}
			// Any other word, a null one included, gives TRACK.
			return "feed".equalsIgnoreCase(word) ? FEED : TRACK;
		}
	}

	/**
	 * The null uri makes NONE equal to no other item, since isSameTrack needs a uri; it still
	 * matches itself by identity.
	 */
	private static final AudioItem NONE = new AudioItem(null, "", "", null, null, null, TrackType.TRACK);

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	/** The album or show the track belongs to (a feed's channel title). */
	public final String group;
	/** The year of the track, when its source gives one. */
	public final String year;
	public final TrackType type;

	AudioItem(String uri, String title, String description, String artist, String group,
			String year, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.group = group;
		this.year = year;
		this.type = type;
	}

	/** The "no track" item: it is the same track as no real item. */
	public static AudioItem none() {
		return NONE;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null first item is never the same track; areSame(none(), none()) is true through the
		// identity check.
		return a != null && a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		// Artist, group and year are not compared; two items with the same uri and type but
		// different titles are different tracks.
		return other == this || (other != null && uri != null && uri.equals(other.uri)
				&& type == other.type && same(title, other.title) && same(description, other.description));
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private String scheme() {
		int colon = uri == null ? -1 : uri.indexOf(':');
		return colon > 0 && uri.indexOf('/') > colon ? uri.substring(0, colon).toLowerCase() : "";
	}

	/** An http or https URL, one a browser can open. */
	public boolean hasWebUrl() {
		String scheme = scheme();
		return scheme.equals("http") || scheme.equals("https");
	}

	/** Reached over the network, by any scheme but a local file or content. */
	public boolean isRemote() {
		String scheme = scheme();
		// A uri with no scheme, such as an asset name or an absolute path, is not remote.
		return scheme.length() > 0 && !scheme.equals("file") && !scheme.equals("content");
	}

	public boolean isAsset() {
		// Example: "songs/a.mp3" is an asset, "/sdcard/a.mp3" is not because it starts with a
		// slash, and "file:/a.mp3" is not because it has a scheme.
		return uri != null && uri.length() > 0 && !uri.startsWith("/") && scheme().length() == 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The fields are written in a fixed order that createFromParcel reads back in the same
		// order; the type goes as its enum name.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(group);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the reads match the order of
			// writeToParcel; valueOf turns the written name back into the type.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
