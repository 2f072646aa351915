/*
 * Holds three tags exactly as read, with no defaults filled in and no way to change them once
 * built.
 */
package com.mivorio.dev844351.app1016293;

/**
 * Tags read from an audio file; a tag the file lacks is null.
 */
public class TrackInfo {

	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
