/*
 * A plain mutable holder of stream statistics; only the song title is guarded, and it reads back
 * as "" when unset.
 */
package com.elvenix.TamerAshour;

/**
 * A live stream's server statistics, as the stream's status page lists them. MetadataFetchTask
 * fills the fields.
 */
public class Track {

	/**
	 * Shared by every caller of empty(), so its public fields must not be written.
	 */
	private static final Track EMPTY = new Track();

	/** Non-zero means the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle;

	public Track() {
	}

	/** One shared "no stats" instance; callers compare against it by identity. */
	public static Track empty() {
		return EMPTY;
	}

	/** The song now playing, or "" when none is known. */
	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}
}
