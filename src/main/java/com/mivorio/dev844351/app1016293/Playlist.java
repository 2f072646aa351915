/*
 * Holds a track list with a cursor that next() and previous() move in list order or through a
 * shuffled permutation, following the repeat mode. PlaylistBuilder turns resource entries into
 * tracks once, downloading and parsing RSS feeds along the way, and cancel() can stop it from
 * another thread by disconnecting the open connection. PlaylistStorage writes every field and
 * track to a private JSON file and reads them back through a builder, shuffling again on load.
 * Each builder and each storage object serves one run, guarded by a state field that never returns
 * to its starting value.
 */
package com.mivorio.dev844351.app1016293;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, a play order and a repeat mode. Built from the
 * four parallel arrays of a screen (files, titles, descriptions, track types) by PlaylistBuilder,
 * which expands feed entries, and kept on disk by PlaylistStorage.
 */
public class Playlist {

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** AUTOMATIC: when a track ends the player moves on by itself. */
	public enum AutoMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked, or the track ended (AudioService). */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public final String id;
	public final String name;
	public final String description;
	public final String artwork;
	public final String author;
	public final String copyright;
	/** Folder under assets/ that holds the playlist's asset tracks, or null for the root. */
	public final String assetFolder;
	final AutoMode autoMode;
	public PlaybackOrder playbackOrder;
	public RepeatMode repeatMode;
	/**
	 * Set from outside; PlaylistAdapter reads it to colour the current row and to choose row
	 * actions.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/** The shuffled order: order[k] is the index of the k-th track to play. */
	private final int[] order;
	/**
	 * -1 means no current track; setCurrentIndex only ever stores -1 or a valid index.
	 */
	private int currentIndex = -1;

	private Playlist(PlaylistBuilder builder, List<AudioItem> items) {
		id = builder.id;
		name = builder.name;
		description = builder.description;
		artwork = builder.artwork;
		author = builder.author;
		copyright = builder.copyright;
		assetFolder = builder.storageName;
		autoMode = builder.autoMode;
		playbackOrder = builder.playbackOrder;
		repeatMode = builder.repeatMode;
		this.items = items;
		// Starts as the identity permutation, so the order is usable before any shuffle(); only
		// SHUFFLE reads it.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	public static Playlist createEmpty() {
		return new Playlist(new PlaylistBuilder(null, null), new ArrayList<AudioItem>());
	}

	/** True when one of the entries is a feed, which the playlist manager has to expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		// Stops at the shorter array, so an entry without a type or file is never counted; a feed
		// entry with an empty file name does not count either.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of a track, the key of its cache entry. */
	public String getEntry(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// Without the -1 test, asking about index -1 would match when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist (same id), whatever its tracks now are. */
	public boolean matches(Playlist other) {
		// Playlists with a null id match only when they are the same object.
		return other == this || (other != null && id != null && id.equals(other.id));
	}

	/** The same playlist with the same tracks. */
	public boolean isEqualTo(Object other) {
		if (!(other instanceof Playlist) || !matches((Playlist) other) || ((Playlist) other).size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), ((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Plays the same uris in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		// Both lists are walked in play order, so two playlists with the same tracks but different
		// shuffles do not match here; null uris count as equal.
		for (int k = 0; k < items.size(); k++) {
			String uri = items.get(trackAt(k)).uri;
			if (uri == null ? other.items.get(other.trackAt(k)).uri != null : !uri.equals(other.items.get(other.trackAt(k)).uri)) {
				return false;
			}
		}
		return true;
	}

	/** A new random order; the current track, if any, comes first. */
	public void shuffle() {
		Random random = new Random();
		// Fisher–Yates shuffle: each position k, from the end down, swaps with a random position
		// in 0..k, so every permutation is equally likely.
		for (int k = order.length - 1; k > 0; k--) {
			int j = random.nextInt(k + 1);
			int swap = order[k];
			order[k] = order[j];
			order[j] = swap;
		}
		// Example under SHUFFLE: order {2,0,1} with current track 1 at position 2 becomes {1,0,2},
		// so next() continues from the current track through the fresh order.
		if (currentIndex != -1) {
			int k = positionOf(currentIndex);
			order[k] = order[0];
			order[0] = currentIndex;
		}
	}

	private int trackAt(int position) {
		return playbackOrder == PlaybackOrder.SHUFFLE ? order[position] : position;
	}

	private int positionOf(int index) {
		if (playbackOrder != PlaybackOrder.SHUFFLE) {
			return index;
		}
		for (int k = 0; k < order.length; k++) {
			if (order[k] == index) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order and returns its index. A track that ended repeats
	 * under ONE_TRACK; past the last track the list starts again under ALL_TRACKS, otherwise -1
	 * is returned and the current index stays.
	 */
	public int next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return -1;
		}
		if (currentIndex == -1) {
			// With no current track, both reasons start at the first track in play order, even
			// under ONE_TRACK.
			currentIndex = trackAt(0);
		} else if (reason != AdvanceReason.COMPLETED || repeatMode != RepeatMode.ONE_TRACK) {
			int position = positionOf(currentIndex) + 1;
			// Example: three tracks in SEQUENTIAL order, current 2. Position 3 equals the size, so
			// OFF or ONE_TRACK returns -1 and keeps index 2, while ALL_TRACKS wraps to track 0.
			if (position == items.size()) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return -1;
				}
				position = 0;
			}
			currentIndex = trackAt(position);
		}
		return currentIndex;
	}

	/** Moves to the previous track in play order: from the first to the last under ALL_TRACKS. */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
		if (position < 0) {
			// Example: previous() on track 0 of a SEQUENTIAL list returns 0 again under OFF, and
			// the last track under ALL_TRACKS.
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = trackAt(position);
		return currentIndex;
	}

	/**
	 * Builds a playlist from the four parallel arrays. A "feed" entry is read (over HTTP, or from
	 * an asset or a local file) and each of its items with an audio enclosure becomes a track; a
	 * feed that cannot be read fails the build. cancel() may come from another thread while
	 * build() runs.
	 */
	public static class PlaylistBuilder {
		/**
		 * build() moves the state from PENDING to RUNNING and then to DONE; cancel() jumps to
		 * CANCELLED from PENDING or RUNNING, after which build() returns null.
		 */
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;
		private static final int CANCELLED = 3;
		/**
		 * A standalone run of four digits, used to pull the year out of a feed item's pubDate
		 * text.
		 */
		private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

		public String id;
		final String name;
		/** The asset folder of the playlist. */
		public String storageName;
		public String description;
		public String artwork;
		public String author;
		public String copyright;
		public AutoMode autoMode = AutoMode.AUTOMATIC;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Set only by the context constructor, to the application context; without it, open()
		 * reads assets through MivorioApplication's context.
		 */
		private Context context;
		/**
		 * Each entry is {file, title, description, type}, with null where the title, description
		 * or type array was shorter than the file array.
		 */
		private final List<String[]> entries = new ArrayList<String[]>();
		private int state = PENDING;
		/**
		 * The feed connection now being read, shared with cancel() under the builder's lock and
		 * cleared when readFeed ends.
		 */
		private HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
			this(null, null);
			this.context = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				entries.add(new String[] { files[i], i < titles.length ? titles[i] : null,
						i < descriptions.length ? descriptions[i] : null, i < types.length ? types[i] : null });
			}
			return this;
		}

		public synchronized boolean isPending() {
			return state == PENDING;
		}

		public synchronized boolean isRunning() {
			return state == RUNNING;
		}

		public synchronized boolean isCancelled() {
			return state == CANCELLED;
		}

		public void cancel() {
			HttpURLConnection open;
			synchronized (this) {
				// A finished build stays DONE, so a late cancel() does not make isCancelled()
				// true.
				if (state == DONE) {
					return;
				}
				state = CANCELLED;
				open = connection;
			}
			// Ends a download that is blocked in a read.
			if (open != null) {
				// Disconnecting outside the lock keeps a slow disconnect from holding the lock
				// that the build thread takes in open() and readFeed.
				open.disconnect();
			}
		}

		/** The playlist, or null when the build was cancelled or a feed could not be read. */
		public Playlist build() {
			synchronized (this) {
				// A builder builds once: a second call, or a call after cancel(), returns null
				// without reading anything.
				if (state != PENDING) {
					return null;
				}
				state = RUNNING;
			}
			List<AudioItem> items = new ArrayList<AudioItem>();
			try {
				// Cancellation is checked between entries; a download in progress is ended by the
				// disconnect in cancel().
				for (int i = 0; i < entries.size() && !isCancelled(); i++) {
					String[] entry = entries.get(i);
					AudioItem.TrackType type = AudioItem.TrackType.fromWord(entry[3]);
					if (type == AudioItem.TrackType.FEED) {
						// The entry's title becomes the group of the feed's tracks when the feed
						// has no channel title.
						readFeed(entry[0], entry[1], items);
					} else {
						items.add(new AudioItem(entry[0], entry[1], entry[2], null, null, null, type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// Read errors after cancel() come from the disconnect and are dropped; the state
				// check below still returns null.
				if (!isCancelled()) {
					e.printStackTrace();
					// One unreadable feed discards the whole list, so build() returns null rather
					// than a partial playlist.
					items = null;
				}
			} catch (RuntimeException e) {
				// The JDK's HttpURLConnection may fail this way when cancel() disconnects it.
				if (!isCancelled()) {
					throw e;
				}
			}
			synchronized (this) {
				// A cancel that arrives after the last entry but before this point still wins;
				// DONE is set only for a build that finished uncancelled.
				if (state == CANCELLED || items == null) {
					return null;
				}
				state = DONE;
			}
			Playlist playlist = new Playlist(this, items);
			// A newly built playlist has no current track yet, so its whole order is random.
			if (playbackOrder == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		private InputStream open(String location) throws IOException {
			AudioItem source = new AudioItem(location, null, null, null, null, null, AudioItem.TrackType.FEED);
			// A throwaway FEED item sorts the location into remote, asset or local file by the
			// same rules the tracks use.
			if (source.isRemote()) {
				HttpURLConnection open = (HttpURLConnection) new URL(location).openConnection();
				open.setConnectTimeout(15000);
				open.setReadTimeout(30000);
				// Because the connection is registered under the lock after the cancel check,
				// cancel() either sees it and disconnects it, or runs first and this throws.
				synchronized (this) {
					if (state == CANCELLED) {
						throw new InterruptedIOException("cancelled");
					}
					connection = open;
				}
				return open.getInputStream();
			}
			if (source.isAsset()) {
				// The managers build with (id, name) only: their feeds open through the app.
				Context assets = context != null ? context : MivorioApplication.getAppContext();
				if (assets == null) {
					throw new FileNotFoundException("No context to open the asset " + location);
				}
				// Example: storageName "podcasts" and location "feed.xml" open
				// assets/podcasts/feed.xml; a null or empty folder opens the location from the
				// asset root.
				return assets.getAssets().open(storageName != null && storageName.length() > 0 ? storageName + "/" + location : location);
			}
			// A file: uri is reduced to its path; anything else is opened as a plain path.
			return new FileInputStream(location.startsWith("file:") ? android.net.Uri.parse(location).getPath() : location);
		}

		/** Adds one track for each item of the RSS feed that has an audio enclosure. */
		private void readFeed(String location, String feedTitle, List<AudioItem> items) throws IOException, XmlPullParserException {
			InputStream in = open(location);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String channel = null;
				String title = null, description = null, artist = null, year = null, enclosure = null;
				boolean inItem = false;
				// The loop also stops on cancel(); tracks gathered so far stay in the list, but
				// build() then returns null.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							inItem = true;
							// Each new item clears the previous item's fields, so a value never
							// carries over into an item that lacks the tag.
							title = description = artist = year = enclosure = null;
						} else if ("title".equals(tag)) {
							String text = parser.nextText();
							if (inItem) {
								title = text;
							} else if (channel == null) {
								// Only the first title outside an item, normally the channel's,
								// becomes the group name.
								channel = text;
							}
						} else if (inItem && "description".equals(tag)) {
							description = parser.nextText();
						} else if (inItem && ("author".equals(tag) || "creator".equals(tag))) {
							artist = parser.nextText();
						} else if (inItem && "pubDate".equals(tag)) {
							Matcher matcher = YEAR.matcher(parser.nextText());
							year = matcher.find() ? matcher.group() : null;
						} else if (inItem && "enclosure".equals(tag)) {
							String type = parser.getAttributeValue(null, "type");
							// Non-audio enclosures are skipped, and if an item has several audio
							// enclosures the last one wins.
							if (type != null && type.startsWith("audio/")) {
								enclosure = parser.getAttributeValue(null, "url");
							}
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						// An item without an audio enclosure adds no track.
						if (enclosure != null) {
							items.add(new AudioItem(enclosure, title, description, artist,
									channel != null ? channel : feedTitle, year, AudioItem.TrackType.TRACK));
						}
					}
				}
			} finally {
				synchronized (this) {
					// Cleared before the stream closes, so a later cancel() does not disconnect a
					// download that has already finished.
					connection = null;
				}
				in.close();
			}
		}
	}

	/**
	 * Keeps a playlist in a JSON file in the app's files folder, with the time it was saved.
	 * state may be set to CANCELLED from another thread; a load or save then stops.
	 */
	public static class PlaylistStorage {
		public enum StorageState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * load and save claim the state with compareAndSet, so only one of them starts, and only
		 * from IDLE; cancelling writes the field directly.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistStorage, StorageState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistStorage.class, StorageState.class, "state");

		public volatile StorageState state = StorageState.IDLE;
		/** When the playlist was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == StorageState.LOADING;
		}

		public boolean isSaving() {
			return state == StorageState.SAVING;
		}

		public boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}

		public boolean isFailed() {
			return state == StorageState.FAILED;
		}

		/** Reads the file: FileNotFoundException when there is none, IOException when it is bad. */
		public void load(Context context, String filename) throws IOException {
			// Any state other than IDLE returns quietly with nothing loaded, so callers check
			// isFailed or isCancelled.
			if (!STATE.compareAndSet(this, StorageState.IDLE, StorageState.LOADING)) {
				return;
			}
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					// A cancel while reading stops the loop; the method then returns with the
					// state left at CANCELLED and no playlist set.
					for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				playlist = fromJson(json);
				timestamp = json.getLong("timestamp");
				STATE.compareAndSet(this, StorageState.LOADING, StorageState.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				STATE.compareAndSet(this, StorageState.LOADING, StorageState.FAILED);
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				STATE.compareAndSet(this, StorageState.LOADING, StorageState.FAILED);
				throw e;
			}
		}

		/** The playlist that was loaded (or given to be saved). */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			// Unlike load, save reports busy or used storage by throwing an
			// InterruptedIOException.
			if (!STATE.compareAndSet(this, StorageState.IDLE, StorageState.SAVING)) {
				throw new InterruptedIOException("Playlist storage is " + state);
			}
			boolean saved = false;
			try {
				long now = System.currentTimeMillis();
				byte[] text = toJson(playlist, now).toString().getBytes("UTF-8");
				// Cancellation is checked once, after serialising and before the file is opened; a
				// cancel during the write itself does not stop it.
				if (isCancelled()) {
					throw new InterruptedIOException("Saving " + filename + " cancelled");
				}
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text);
				} finally {
					out.close();
				}
				timestamp = now;
				saved = true;
			} catch (JSONException e) {
				throw new IOException("Cannot write playlist " + filename, e);
			} finally {
				// Every failure path, including the JSONException and the cancel check, ends in
				// FAILED, unless a cancel already set CANCELLED, which compareAndSet leaves in
				// place.
				STATE.compareAndSet(this, StorageState.SAVING, saved ? StorageState.DONE : StorageState.FAILED);
			}
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			// org.json drops a key whose value is null, so text() later reads that field back as
			// null.
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("description", playlist.description);
			json.put("artwork", playlist.artwork);
			json.put("author", playlist.author);
			json.put("copyright", playlist.copyright);
			json.put("assetFolder", playlist.assetFolder);
			json.put("autoMode", playlist.autoMode.name());
			json.put("playbackOrder", playlist.playbackOrder.name());
			json.put("repeatMode", playlist.repeatMode.name());
			// The current index is saved, but the shuffled order is not; fromJson makes a new one.
			json.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("group", item.group);
				// The year is stored under the key "folder", and fromJson reads that same key back
				// into the year.
				track.put("folder", item.year);
				track.put("type", item.type.name());
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static String text(JSONObject json, String key) throws JSONException {
			// isNull is true for a JSON null and for a missing key alike.
			return json.isNull(key) ? null : json.getString(key);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			PlaylistBuilder builder = new PlaylistBuilder(text(json, "id"), text(json, "name"));
			builder.description = text(json, "description");
			builder.artwork = text(json, "artwork");
			builder.author = text(json, "author");
			builder.copyright = text(json, "copyright");
			builder.storageName = text(json, "assetFolder");
			builder.autoMode = AutoMode.valueOf(json.getString("autoMode"));
			builder.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// A track needs a uri and a type; if either is missing, a JSONException is thrown.
				items.add(new AudioItem(track.getString("uri"), text(track, "title"),
						text(track, "description"), text(track, "artist"), text(track, "group"),
						text(track, "folder"), AudioItem.TrackType.valueOf(track.getString("type"))));
			}
			Playlist playlist = new Playlist(builder, items);
			// An index outside the loaded tracks becomes -1.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			if (playlist.playbackOrder == PlaybackOrder.SHUFFLE) {
				// Shuffling after the index is set puts the current track first in the new random
				// order.
				playlist.shuffle();
			}
			return playlist;
		}
	}
}
