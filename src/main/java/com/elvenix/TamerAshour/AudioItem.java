/*
 * Describes one playlist track and carries it between components as a Parcelable. The Type decides
 * how a track is treated: whether its URL is shown, whether it may be cached, and whether it opens
 * from assets. Tracks are matched by uri and title rather than by identity, and a shared EMPTY
 * item never matches anything. writeToParcel and CREATOR must keep the same field order.
 */
package com.elvenix.TamerAshour;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. `uri` is an asset path relative to the playlist's folder for asset
 * tracks, and a URL for web files and live streams.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track, named by the words of the track-types arrays. */
	public enum Type {
		ASSET("asset"), WEB("web"), LIVE("live");

		/**
		 * of compares against this word. A parcel carries the constant's name instead.
		 */
		final String word;

		Type(String word) {
			this.word = word;
		}

		public boolean isLive() {
			return this == LIVE;
		}

		/** Any word other than `asset` and `live` is a web file. */
		static Type of(String word) {
			for (Type type : values()) {
				if (type.word.equals(word)) {
					return type;
				}
			}
			// An unknown or null word gives WEB; for example, of("mp3") returns WEB.
			return WEB;
		}
	}

	/**
	 * EMPTY has an empty uri and title, so by fields alone it would match a real item with those
	 * values. isSameAs excludes it by reference instead.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", null, Type.WEB);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in the order writeToParcel writes: uri, title, description and type name, then
			// artist, album and year. Type.valueOf throws on a name that is no constant.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	String title;
	String artist;
	String album;
	String year;
	String uri;
	String description;
	Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A non-null "no item"; it is the same as no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Remote items: the URL means something to whoever the track is shared with. */
	public boolean shouldShowUrl() {
		return type != Type.ASSET;
	}

	/** Web files can be downloaded to the cache; assets and live streams cannot. */
	public boolean isCacheable() {
		return type == Type.WEB;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** The same track: the same uri and title. Never true for empty(). */
	public boolean isSameAs(AudioItem other) {
		// A null uri never matches, and a null title matches only another null title. For example,
		// uri a.mp3 titled X and uri a.mp3 titled Y are different tracks.
		return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri)
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null a gives false, and isSameAs returns false for a null b.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
