package com.mivorio.dev633959.app874269;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. Made by the playlist's expander and loader; callers only read it.
 */
public class AudioItem implements Parcelable {

	/**
	 * What a track is. A track_types array entry names it case-insensitively: "asset" (a file in the
	 * playlist's assets folder), "remote" (an audio file at an http URL) or "live" (a live stream URL).
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE;

		static TrackType parse(String token) {
			return valueOf(token.trim().toUpperCase(Locale.US));
		}

		public boolean isLiveStream() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	/**
	 * An asset path relative to the playlist's folder, or a URL.
	 */
	public final String uri;
	public final String title;
	public final String description;
	public final TrackType type;
	public final String artist;
	public final String album;
	public final String year;

	AudioItem(String uri, String title, String description, TrackType type) {
		this(uri, title, description, type, null, null, null);
	}

	private AudioItem(String uri, String title, String description, TrackType type, String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	AudioItem(JSONObject json) throws JSONException {
		this(json.optString("uri", null), json.optString("title", null), json.optString("description", null),
				TrackType.valueOf(json.getString("type")), json.optString("artist", null), json.optString("album", null),
				json.optString("year", null));
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("uri", uri).put("title", title).put("description", description).put("type", type.name())
				.put("artist", artist).put("album", album).put("year", year);
	}

	/**
	 * A shared placeholder that is the same track as no real item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	/**
	 * Same uri; false for null.
	 */
	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * The uri is a network URL (a remote file or a live stream).
	 */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.LIVE;
	}

	/**
	 * A remote file, which the audio cache can fetch.
	 */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) o;
		return equal(uri, item.uri) && equal(title, item.title) && equal(description, item.description) && type == item.type;
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type != null ? type.name() : null);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String type = in.readString();
			return new AudioItem(uri, title, description, type != null ? TrackType.valueOf(type) : null,
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
