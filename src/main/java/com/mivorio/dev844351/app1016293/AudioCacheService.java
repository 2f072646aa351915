/*
 * Keeps a table of cached audio downloads for each cache file. It starts helper services that
 * download, load, save and update cache files, and relays their results as local broadcasts.
 * Requests arrive as start intents in onStartCommand or as calls to the public methods. The
 * helpers answer through four LocalBroadcastManager receivers registered in onCreate; these update
 * the active AudioCacheMap and send AudioCache events. setCurrentCache swaps the active map and
 * its file name, and a static name-to-map registry lets other code reach a map by file name. A
 * counter of active downloads keeps the service in the foreground with a progress notification;
 * when the counter drops to zero, unsaved changes are saved and the service leaves the foreground.
 */
package com.mivorio.dev844351.app1016293;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ArtworkLoader {

    /**
     * Capacity passed to each AudioCacheMap this service creates, in the constructor, in onCreate
     * and in switchCache; its unit is whatever AudioCacheMap takes.
     */
    static int getDefaultMaxSize() { return 1024; }

    /**
     * Name of the cache file the active map belongs to. Empty means no file has been chosen yet,
     * and setCurrentCache then carries the active entries into the next file.
     */
    private String currentFileName = "";
    /**
     * A load to start once the running save ends. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR and then clears it.
     */
    private String pendingLoadFileName = "";
    /**
     * Map used for every lookup and state change. It is replaced by switchCache and by a merge
     * load, and set to null in onDestroy, which is why the public accessors fall back to defaults
     * when it is null.
     */
    private AudioCacheMap cacheMap;
    /**
     * Registry from cache file name to map. It is static, so it lasts as long as the class and can
     * be read through getCacheMap; it is created lazily as a ConcurrentHashMap, which allows reads
     * and writes from several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the save in flight, or empty. startSaveService refuses a second save of the
     * same name while it is set, and only saver broadcasts carrying this name are acted on.
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Same guard for loads: set by startLoadService and cleared by the loader receiver when the
     * load of that name ends.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stamped when a load is adopted and on every status change from the map; hasUnsavedChanges
     * compares it with lastSavedTime.
     */
    private long lastLoadedTime;
    /**
     * Stamped only when the saver reports SAVED for the file being saved.
     */
    private long lastSavedTime;
    /**
     * URIs whose download end this service still waits for. It is kept null while empty, so each
     * removal site sets it back to null after removing the last URI.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in the foreground. It is raised once per
     * notification start, lowered as downloads end and clamped at zero.
     */
    private int activeDownloads;
    /**
     * Set in onCreate; broadcasts sent through it reach only receivers in this process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to each map as its removal callback. A removed file is reported as DELETED; a file
     * that could not be removed is reported as an ERROR whose message names the path.
     */
    private AudioCacheMap.FileRemovalCallback deleteCallback = new AudioCacheMap.FileRemovalCallback() {
        @Override
        public void onFileRemoved(String fromUri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
                return;
            }
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Builds a map before onCreate runs, so the field is set while the service is being created;
     * onCreate may replace it.
     */
    public AudioCacheService() {
        this.currentFileName = "";
        this.cacheMap = new AudioCacheMap(getDefaultMaxSize(), deleteCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id audio_cache must match the one
        // given to the builder in getNotificationBuilder, or the download notifications are not
        // shown on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the progress notification silent; it is hidden on the lock
            // screen and has no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces the constructor's map when it is missing or is AudioCacheMap.EMPTY, so the
        // listener below is not attached to AudioCacheMap.EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getDefaultMaxSize(), deleteCallback);
        }
        // Status changes from the map reach cacheStatusListener, which marks unsaved changes and
        // broadcasts STATUS_CHANGE.
        this.cacheMap.statusListener = this.cacheStatusListener;

        IntentFilter filter;
        // Each receiver is registered only while its field is null, so a repeated onCreate does
        // not register it twice; onDestroy clears the fields again.
        if (this.downloaderReceiver == null) {
            // Downloader lifecycle events: started, finished, progress, cancelled and failed.
            filter = new IntentFilter("com.mivorio.dev844351.app1016293.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev844351.app1016293.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev844351.app1016293.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev844351.app1016293.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app1016293.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            // The saver reports only an end result: saved, cancelled or failed.
            filter = new IntentFilter("com.mivorio.dev844351.app1016293.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // No save is in flight yet, so startSaveService accepts any file name.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            // Loader outcomes; FILE_NOT_FOUND and ERROR are handled differently when the load was
            // a merge load.
            filter = new IntentFilter("com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            // Replies from the updater, which is started for downloads belonging to another cache
            // file; these replies are keyed by the URI passed as KEY.
            filter = new IntentFilter("com.mivorio.dev844351.app1016293.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app1016293.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev844351.app1016293.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.mivorio.dev844351.app1016293.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file name. If both are empty,
            // startSaveService receives a null or empty name and does nothing.
            String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, a save starts only when a load or status change is newer
            // than the last save. Both the check and the saved data use the active map, whatever
            // file FILENAME names.
            if (intent.getBooleanExtra("com.mivorio.dev844351.app1016293.extra.ONLY_IF_CHANGED", false)) {
                if (this.hasUnsavedChanges()) {
                    this.saveCache(fileName);
                }
            } else {
                this.saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev844351.app1016293.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saves; startLoadService ignores an empty name and a name that
            // is already loading.
            String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            this.startLoadService(fileName);
        } else if (action.equals("com.mivorio.dev844351.app1016293.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.mivorio.dev844351.app1016293.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false; the boolean result of startDownload is not
            // sent back to the caller.
            String fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI");
            this.startDownload(fromUri, intent.getBooleanExtra("com.mivorio.dev844351.app1016293.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev844351.app1016293.AudioCache.action.DELETE")) {
            // Deletes the downloaded file for the URI; a DELETED or ERROR broadcast follows when a
            // file on disk was actually handed to the delete task.
            this.deleteCacheFile(intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Built once and reused, so each progress update edits the same notification. setOnlyAlertOnce
     * keeps later updates from alerting again, and setOngoing stops the user from swiping the
     * notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Each call has to be matched by one decrement when the download ends. startForeground uses
     * the same id as the progress notifications, so those updates change the foreground
     * notification.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Saves the active map under the current name only when a change is newer than the last save.
     * Called when the last active download ends and from onDestroy.
     */
    private void saveCurrentCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaveService(currentFileName, cacheMap);
        }
    }
    /**
     * Saves regardless of changes, subject only to the guards in startSaveService.
     */
    private void saveCache(String fileName) {
        startSaveService(fileName, cacheMap);
    }
    /**
     * Skipped for a null or empty name, a null map, or a name already being saved. The intent
     * carries only the file name, so the map is first put in the static registry, where
     * getCacheMap finds it by that name. savingFileName is set before the start, so a second
     * request made meanwhile is refused.
     */
    private void startSaveService(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.mivorio.dev844351.app1016293.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Starts the loader for a file unless the name is null or empty, or that same file is already
     * loading.
     */
    final void startLoadService(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev844351.app1016293.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Clearing the queued name here stops the saver receiver from starting the same load
            // again when the next save ends.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Maps a file name to a map, or removes the entry when the map is null; a null or empty name
     * is ignored and leaves the registry untouched.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before the first registration, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }
    /**
     * Loads another cache file in merge mode; the loader receiver later merges the active map into
     * the loaded one, adopts it and deletes the file. Files marked not found are skipped, and the
     * merge itself marks its file, so a file merged once is not loaded again.
     */
    public final void mergeCacheFile(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev844351.app1016293.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev844351.app1016293.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // region Cache file management
    private void persistCurrentCache() {
        // Registering the active map under its own name before saving keeps it findable after the
        // switch, so switching back reuses it instead of loading from disk.
        registerCacheMap(currentFileName, cacheMap);
        this.saveCache(this.currentFileName);
    }
    /**
     * With no map registered under the name, an empty map is made, registered and filled by a
     * load; the merge flag has no effect on that path. A registered map gets this service's
     * callbacks. If merge is set and the registered map is not the active one, merge is called on
     * it with the active map before it is adopted.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(fileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultMaxSize(), deleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(fileName, cacheMap);
            // The load runs in the background. If the file is still current when LOADED arrives,
            // the receiver calls switchCache again for this name.
            startLoadService(fileName);
        } else {
            // Callbacks are attached on adoption, because the map in the registry may have been
            // put there without them.
            newCache.removalCallback = deleteCallback;
            newCache.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set on both paths, so currentFileName already names the new file while its load is still
        // running.
        currentFileName = fileName;
    }
    /**
     * Example: with currentFileName empty and entries already in the active map, setCurrentCache
     * of a takes the merge path. With currentFileName b, the map of b is registered and saved
     * first, and then a is switched to without merging. An empty name does nothing.
     */
    public final void setCurrentCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    // Nothing to do
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // No previous cache: carry the current entries over
                    switchCache(fileName, true);
                    return;
                }
                // Saving before the switch keeps the old file's entries once cacheMap is replaced.
                this.persistCurrentCache();
            }
            // Switch to new cache
            switchCache(fileName, false);
        }
    }
    // endregion

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * An event applies to the active map when it carries the current cache file name or when
         * its URI is tracked in that map. The download counter is lowered only for downloads still
         * pending, or for events of the current file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is read from the broadcast and compared with the file now in
            // use, so an event arriving after a switch of cache files has isCurrent false.
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.mivorio.dev844351.app1016293.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI");
                // Adding the URI again is harmless, since the set holds each URI once.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev844351.app1016293.extra.TO_PATH", toPath);
                    // Re-sent under the AudioCache action with the same URI and path.
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }

            } else if ("com.mivorio.dev844351.app1016293.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent is read from the broadcast; if it has been
                        // cancelled, the exception is ignored and nothing is sent.
                        if (intent.getBooleanExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Computed before the URI leaves the pending set, since isPendingDownload
                        // would be false after the removal and the counter would not be lowered.
                        boolean wasPendingDownload = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started give activeDownloads 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays; the second lowers
                        // it to 0, which saves a changed map and removes the foreground
                        // notification.
                        if (wasPendingDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Example of a download started under file a that finishes after a switch to
                    // b. If b's map does not track the URI, the URI stays pending here and is
                    // counted down when the updater reports SAVED. If it does, the block above
                    // counts it down, and the updater's SAVED only broadcasts DOWNLOADED again.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String to = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (to != null && !to.isEmpty()) {

                                    // The updater gets every extra of the downloader's broadcast,
                                    // including AUTOPLAY and AUTOPLAY_INTENT, plus the target
                                    // cache file name, the URI as KEY and the path as PATH.
                                    Intent updateIntent = new Intent("com.mivorio.dev844351.app1016293.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.mivorio.dev844351.app1016293.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                    updateIntent.putExtra("com.mivorio.dev844351.app1016293.extra.KEY", fromUri);
                                    updateIntent.putExtra("com.mivorio.dev844351.app1016293.extra.PATH", to);
                                    // ContextCompat calls startForegroundService on Android O and
                                    // later and startService before that.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev844351.app1016293.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI");
                // Progress is shown only for downloads of the current file or of URIs the active
                // map tracks.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long bytes = intent.getLongExtra("com.mivorio.dev844351.app1016293.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev844351.app1016293.extra.TOTAL_BYTES", 0);

                    // The notification shows only the last path segment of the target and stays
                    // empty when TO_PATH is missing.
                    String fileName = "";
                    String toPath = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.TO_PATH");
                    if (toPath != null) {
                        fileName = getFileNameFromPath(toPath);
                    }
                    // With the default total of 0 the call is setProgress(0, 0, false), which
                    // shows no progress bar.
                    notificationBuilder = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)bytes, false);
                    // Posting under the id given to startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notificationBuilder.build());
                }

            } else if ("com.mivorio.dev844351.app1016293.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The state is changed only when the file is current or the active map tracks
                    // the URI.
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // A download still ends here when the current cache has since switched to
                    // a file without its URI.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Clamping at zero keeps a surplus end event for the current file from
                        // making the count negative.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.mivorio.dev844351.app1016293.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is passed on with the URI; without one,
                        // the generic error broadcast carries no URI.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }

                    // As for a cancel, a download of a cache file switched away from ends here too.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on broadcasts for the file now being saved, so replies for other saves are
         * ignored. Each outcome clears savingFileName, which reopens the guard in
         * startSaveService, and then starts a queued load, so that load begins after the save has
         * ended.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app1016293.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSavedTime, so after CANCELLED or ERROR the
                    // changes still count as unsaved and the next check saves again.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev844351.app1016293.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoadService(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev844351.app1016293.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoadService(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev844351.app1016293.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoadService(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Ends downloads handed to the updater because they belonged to another cache file. On
         * every outcome, a URI that is still pending is removed and counted down. On SAVED,
         * DOWNLOADED is broadcast whether or not the URI was pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app1016293.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY carries the source URI that was passed as KEY when the updater was started.
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.PATH");
                    // AUTOPLAY and its intent are read from the updater's reply; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A URI already counted down in the downloader receiver is no longer pending,
                    // so it only gets the DOWNLOADED broadcast below.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev844351.app1016293.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev844351.app1016293.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Finishes loads started by startLoadService and merge loads started by mergeCacheFile;
         * the MERGE_AND_DELETE extra tells them apart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // A merge load acts only if it is not for the current file and a map is
                    // registered under the loaded name; otherwise nothing changes and no LOADED is
                    // sent.
                    if (intent.getBooleanExtra("com.mivorio.dev844351.app1016293.extra.MERGE_AND_DELETE", false)) {

                        boolean broadcast = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap loadedMap = getCacheMap(fileName);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.removalCallback = deleteCallback;
                                    loadedMap.statusListener = cacheStatusListener;
                                    // The active entries are merged into the loaded map, which
                                    // then replaces the active map and is registered under the
                                    // current name, so the current file now refers to the merged
                                    // map.
                                    if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        loadedMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = loadedMap;
                                    AudioCacheService.registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);
                                }
                                // The merged file is no longer needed
                                File file = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs through FileDeleteTask and is
                                // skipped when the file is already gone.
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new MergeDeleteCallback(AudioCacheService.this, filePath)).execute(new String[] { filePath });
                                }
                                // Marking the file as not found makes mergeCacheFile skip it from
                                // now on, and dropping its registry entry leaves the map reachable
                                // only as the active one.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                broadcast = true;
                            }


                        }

                        // loadingFileName is left alone, because merge loads do not go through
                        // startLoadService and do not set it.
                        if (broadcast) {
                            lastLoadedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else {

                        // Only a load of the current file is adopted. switchCache picks up the map
                        // now registered for the name, merging the active entries into it when it
                        // is a different object.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);

                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastLoadedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FILENAME");
                // A missing merge file is only recorded, so later merge requests skip it; no error
                // is broadcast for it.
                if (intent.getBooleanExtra("com.mivorio.dev844351.app1016293.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev844351.app1016293.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app1016293.extra.FILENAME");
                // Errors of merge loads are not reported; for normal loads only the file being
                // loaded is reported.
                if (!intent.getBooleanExtra("com.mivorio.dev844351.app1016293.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Announces a finished download with its source URI and path; sent from the downloader and
     * updater receivers.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the file for the URI exists and no overwrite was
     * asked for.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal or a merge load has been adopted.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; FILENAME tells which file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from the map's removal callback and from deleteCacheFile.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without a message; the FILE extra is set to an empty string instead of a URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the URI under the FILE extra, the same key STATUS_CHANGE uses for it.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev844351.app1016293.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    // region store not found files
    private static void markNotFound(Context context, String filename) {
        // Stores a flag for each file under the key notfound_ plus the file name, for example
        // notfound_cache2 for cache2, in the service's private preferences; apply writes it to
        // disk in the background.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Reads the same flag; the result is false for a null or empty name, or for a file never
     * marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);

            }
        }
        return notFound;
    }
    // endregion

    private static String getFileNameFromPath(String path) {
        // Example: /data/files/a.mp3 gives a.mp3. With no slash, the last backslash is used, so
        // C:\x\b.ogg gives b.ogg. A path with neither is returned whole.
        if (path == null) {
            return "";
        }
        int filenameIndex = path.lastIndexOf('/');
        if (filenameIndex < 0) {
            filenameIndex = path.lastIndexOf('\\');
        }

        if (filenameIndex >= 0) {
            return path.substring(filenameIndex + 1);
        }
        return path;
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the download is already pending, already cached or newly started. Returns
     * false when there is no map, the URI is null or empty, or caching is disabled.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Already pending?
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (this.cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {

                // A URI flagged as downloaded whose file has vanished falls through and is
                // downloaded again.
                if (!overwrite && this.cacheMap.isDownloaded(fromUri)) {
                    // Already in cache
                    String filePath = this.cacheMap.getFilePath(fromUri);
                    if (new File(filePath).exists()) {
                        this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        return true;
                    }
                }

                // Checked after the cache lookup, so files already cached are still reported while
                // caching is off.
                if (!CachePrefs.isCacheEnabled()) {
                    return false;
                }

                // Show the notification
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                // The QUEUED state lets cancelDownload reach a download that has not yet reported
                // DOWNLOADING.
                this.cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory before the downloader writes into it; mkdirs changes
                // nothing when the directory exists.
                new File(this.cacheMap.getCacheDirectory()).mkdirs();
                // The generated path is stored in the map and read back below for TO_PATH.
                String partialFilePath = this.cacheMap.generateFilePath(fromUri);
                this.cacheMap.setFilePath(fromUri, partialFilePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev844351.app1016293.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev844351.app1016293.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY", autoplay);
                // isCurrent in the downloader receiver is decided by comparing this name, as
                // carried back in the downloader's broadcasts, with the file in use at that time.
                downloadIntent.putExtra("com.mivorio.dev844351.app1016293.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                downloadIntent.putExtra("com.mivorio.dev844351.app1016293.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev844351.app1016293.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev844351.app1016293.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev844351.app1016293.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Once the URI is in the pending set, a second call for it returns true at the
                // first check without starting another download.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a queued or downloading item is cancelled; the downloader's CANCELLED broadcast then
     * updates the state and the counter. Like the start request, the request carries the current
     * file name.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState cacheState = this.cacheMap.getState(fromUri);
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.mivorio.dev844351.app1016293.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                    cancelIntent.putExtra("com.mivorio.dev844351.app1016293.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.mivorio.dev844351.app1016293.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev844351.app1016293.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }
    /**
     * Returns true whenever caching is on and the URI is flagged as downloaded, even before the
     * delete finishes or when no path is stored. A file already missing from disk only has its
     * flags reset, with no DELETED broadcast.
     */
    public final boolean deleteCacheFile(final String fromUri) {
        if (this.cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CachePrefs.isCacheEnabled()) {
                    if (this.cacheMap.isDownloaded(fromUri)) {
                        final String filePath = this.cacheMap.getFilePath(fromUri);
                        if (filePath != null && filePath.length() > 0) {
                            if (new File(filePath).exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {

                                    @Override
                                    public void onDeleteResult(boolean deleted) {
                                        if (deleted) {
                                            cacheMap.setDownloaded(fromUri, false);
                                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                }).execute(new String[] {filePath});
                            } else {
                                this.cacheMap.setDownloaded(fromUri, false);
                                this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty string after onDestroy has cleared the map, whatever name was set.
     */
    public final String getCurrentFileName() {
        if (this.cacheMap != null) {
            return this.currentFileName;
        }
        return "";
    }
    /**
     * Falls back to CacheItem.createEmpty rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        }
        return CacheItem.createEmpty();
    }
    public final boolean isTracked(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(fromUri);
        }
        return false;
    }
    public final boolean isDownloaded(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(fromUri);
        }
        return false;
    }
    /**
     * These setters write straight into the active map and do nothing when there is none.
     */
    public final void setFileAvailable(String fromUri, boolean available) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(fromUri, available);
        }
    }
    public final void setProgress(String fromUri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }
    public final void setStatus(String fromUri, CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(fromUri, cacheState);
        }
    }
    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndState(fromUri, progress, cacheState);
        }
    }
    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(fromUri);
        }
        return "";
    }
    public final String getPartialPath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPartialPath(fromUri);
        }
        return "";
    }

    /**
     * Example: a status change at 1000 ms after a save at 900 ms gives true; a SAVED at 1200 ms
     * makes it false until the next change.
     */
    private boolean hasUnsavedChanges() { return this.lastLoadedTime > this.lastSavedTime; }
    /**
     * Creates the set on first use, after the removal sites have set it to null.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }
    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isPendingDownload(String fromUri) { return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri); }

    /**
     * Receivers are removed first, so no late helper broadcast reaches a service being torn down.
     * The save check runs while cacheMap is still set, because it passes that map to the saver.
     * The listeners are then detached, since the map may still sit in the static registry after
     * this service is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveCurrentCacheIfChanged();

        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.removalCallback = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

    /**
     * Returns a new ServiceBinder wrapping this service on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    /**
     * Optional outside listener that receives each status change after the broadcast.
     */
    private AudioCacheService.StatusListener statusListener;
    /**
     * Attached to each map this service adopts. Each status change counts as an unsaved change by
     * stamping lastLoadedTime. It is then broadcast as STATUS_CHANGE, with the state's enum name
     * and the URI under FILE.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            AudioCacheService.this.lastLoadedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev844351.app1016293.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev844351.app1016293.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev844351.app1016293.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

}
