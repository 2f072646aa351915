/*
 * Keeps one cache record per URI in an access-ordered LinkedHashMap. Reading or writing an entry
 * makes it the most recent, and once the size passes maxSize the least recent entry is evicted and
 * its cached file deleted in the background, with the outcome reported to removalCallback. The
 * setters create a record on first use and call statusListener only when a value really changes.
 * File names are stored bare and resolved against the app's audio_cache folder on each read, so a
 * record holds no absolute path.
 */
package com.mivorio.dev844351.app1016293;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per source URI, its file kept by name in the cache folder. Past
 * maxSize entries the least recently used one is dropped, and its file deleted. The methods are
 * synchronized because the screens' sync task calls in from its worker thread.
 */
public class AudioCacheMap {

	public interface FileRemovalCallback {
		void onFileRemoved(String fromUri, String filePath, boolean deleted);
	}

	/**
	 * Stands for no map; it keeps nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public ArtworkLoader.StatusListener statusListener;
	public FileRemovalCallback removalCallback;
	final LinkedHashMap<String, CacheItem> items;
	private final int maxSize;

	public AudioCacheMap(int maxSize, FileRemovalCallback removalCallback) {
		this.maxSize = maxSize;
		this.removalCallback = removalCallback;
		// The third argument, true, orders the entries by access rather than by insertion.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// This runs after each put. With maxSize 2, putting A and B, reading A, then
				// putting C evicts B, because reading A made A the more recent one. With maxSize
				// 0, as in EMPTY, every new entry is evicted at once.
				if (size() <= AudioCacheMap.this.maxSize) {
					return false;
				}
				removeFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void removeFile(final String fromUri, CacheItem item) {
		final String filePath = item.fileName.length() > 0 ? resolve(item.fileName) : "";
		// Only a file marked cached and still on disk is deleted. FileDeleteTask does the delete,
		// and removalCallback is read only when the result comes, so a callback set later is still
		// used.
		if (item.cached && new File(filePath).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
				@Override
				public void onDeleteResult(boolean deleted) {
					if (removalCallback != null) {
						removalCallback.onFileRemoved(fromUri, filePath, deleted);
					}
				}
			}).execute(filePath);
		}
	}

	private CacheItem itemFor(String uri) {
		// Inserting a new record here can evict the eldest entry.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.createEmpty();
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri, CacheItem item) {
		if (statusListener != null) {
			// Only the state is passed, so a progress change reports the record's current state.
			statusListener.onStatusChanged(uri, item.state);
		}
	}

	public synchronized boolean contains(String uri) {
		// containsKey leaves the access order as it is, while getItem's get moves a found entry to
		// most recent.
		return items.containsKey(uri);
	}

	/**
	 * The live record, or an empty one for a URI the map does not hold.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The empty record for an unknown URI is not stored, so changes made to it are not kept;
		// the setters are what write.
		return item != null ? item : CacheItem.createEmpty();
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	public synchronized void setState(String uri, CacheItem.CacheState state) {
		CacheItem item = itemFor(uri);
		if (item.state != state) {
			item.state = state;
			changed(uri, item);
		}
	}

	public synchronized void setProgress(String uri, int progress) {
		CacheItem item = itemFor(uri);
		if (item.progress != progress) {
			item.progress = progress;
			changed(uri, item);
		}
	}

	public synchronized void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
		CacheItem item = itemFor(uri);
		// One check covers both values, so a change to either gives listeners a single event.
		if (item.progress != progress || item.state != state) {
			item.progress = progress;
			item.state = state;
			changed(uri, item);
		}
	}

	public synchronized boolean isDownloaded(String uri) {
		return getItem(uri).cached;
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		CacheItem item = itemFor(uri);
		if (item.cached != downloaded) {
			item.cached = downloaded;
			changed(uri, item);
		}
	}

	/**
	 * The absolute path of the URI's file, or "" when it has none.
	 */
	public synchronized String getFilePath(String uri) {
		String fileName = getItem(uri).fileName;
		return fileName.length() > 0 ? resolve(fileName) : "";
	}

	/**
	 * Where the URI's download is written until it is complete (see UrlDownloader), or "".
	 */
	public synchronized String getPartialPath(String uri) {
		String filePath = getFilePath(uri);
		// For a file name ff-a.mp3, the download goes to the same path in the cache folder with
		// .part appended, ff-a.mp3.part.
		return filePath.length() > 0 ? filePath + ".part" : "";
	}

	/**
	 * Takes a name from generateFilePath, or a path whose last part is a name in the cache folder.
	 */
	public synchronized void setFilePath(String uri, String path) {
		CacheItem item = itemFor(uri);
		// Only the last part of the path is kept: /x/y/ff-a.mp3 is stored as ff-a.mp3 and later
		// resolved inside the cache folder, whatever directory was passed.
		String fileName = new File(path).getName();
		if (!fileName.equals(item.fileName)) {
			item.fileName = fileName;
			changed(uri, item);
		}
	}

	/**
	 * A file name in the cache folder for the URI: the name the URL gives, behind the URI's hash
	 * so that two URLs ending alike do not meet.
	 */
	public String generateFilePath(String uri) {
		// A URI whose hashCode is 255 and whose URL ends in a.mp3 gets ff-a.mp3; a negative hash
		// gives eight hex digits.
		return Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
	}

	public String getCacheDirectory() {
		Context context = MivorioApplication.getAppContext();
		// Without an app context there is no folder, and the result is empty.
		return context == null ? "" : new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
	}

	private String resolve(String fileName) {
		return new File(getCacheDirectory(), fileName).getAbsolutePath();
	}

	/**
	 * Takes in every entry of the other map; where both hold a URI, the other map's record wins.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// The other map is locked too, so its entries cannot change during the copy.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem from = entry.getValue();
				// Each record is copied, so later changes in either map do not show in the other.
				// These puts can evict entries here, and statusListener is not called.
				CacheItem item = CacheItem.createEmpty();
				item.state = from.state;
				item.progress = from.progress;
				item.cached = from.cached;
				item.fileName = from.fileName;
				items.put(entry.getKey(), item);
			}
		}
	}
}
