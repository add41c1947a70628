/*
 * Filled by StreamInfoTask.readTags; each field must be checked for null before use.
 */
package com.elvenix.TamerAshour;

/**
 * The tags read from an asset or a web file. Any field may be null.
 */
public class TrackMetadata {
	public String title;
	public String artist;
	public String album;
	public String year;
}
