/*
 * Holds one reading of a SHOUTcast server's status as seven values that never change once built,
 * filled by StreamInfoTask from the comma-separated page body. A failed reading is the shared NONE
 * instance rather than null.
 */
package com.mivorio.dev844351.app1016293;

/**
 * The status of a SHOUTcast server, as its 7.html page gives it.
 */
public class ShoutcastInfo {

	/**
	 * Every field is zero and the song is empty, so code that ignores failure still shows no
	 * listeners and no title.
	 */
	private static final ShoutcastInfo NONE = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 0 when the server has no source (offline), 1 when it is on air. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String currentSong;

	public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String currentSong) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.currentSong = currentSong;
	}

	/** The one empty info, handed on when the status could not be read; compare it by identity. */
	public static ShoutcastInfo none() {
		return NONE;
	}

	/** The song on air, never null; empty when the server names none. */
	public String getCurrentSong() {
		return currentSong;
	}
}
