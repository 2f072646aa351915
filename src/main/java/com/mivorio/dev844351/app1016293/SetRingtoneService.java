/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras. setSound picks the target folder, copies the stream that open returns,
 * replaces the media store row and makes it the default. An IOException or SecurityException from
 * any step ends in the ERROR broadcast.
 */
package com.mivorio.dev844351.app1016293;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, the notification sound or the alarm (RINGTONE_TYPE is
 * RingtoneManager's type: 1, 2 or 4). The track (an asset, under AUDIO_FOLDER when one is given, a
 * local file or a URL) is copied into the type's public folder of the external storage and entered
 * in the media store, and that entry becomes the type's default sound. The answer is the local
 * broadcast RINGTONE_SET, or ERROR when any step fails; both carry RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev844351.app1016293.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer at all, not even ERROR.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type reads as 0, which setSound rejects, so the answer is ERROR carrying type
        // 0.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        boolean set = false;
        try {
            // A missing item short-circuits to false before any storage is touched.
            set = item != null && setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category on an intent must appear in a receiver's filter, so listeners must list
        // DEFAULT to get the answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Only the three single type values are accepted; a combined value such as 7 returns false
        // at once.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // The copy is named after the URI's last segment, e.g. "a/b/tone.mp3" gives "tone.mp3", so
        // another item with the same name overwrites it.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Fails when the URI has no last segment or the folder neither exists nor can be created.
        if (name == null || name.length() == 0 || (!dir.isDirectory() && !dir.mkdirs())) {
            return false;
        }
        File file = new File(dir, name);
        // The source is opened before the output file is created, so a missing source leaves no
        // empty file behind.
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1; the nested finally blocks close
                // both streams even when a write throws.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // The size is read after the output stream is closed, so it is the full written length.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, the one matching the chosen type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The path decides between the external and the internal audio table.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // An entry left by an earlier copy of the same file is replaced.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // A null result means the provider refused the row; the copied file is not removed.
        Uri entry = getContentResolver().insert(table, values);
        if (entry == null) {
            return false;
        }
        // Writing the system setting needs the settings permission; without it a SecurityException
        // reaches onHandleIntent's catch.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
        // RingtoneManager leaves the setting alone when it can't read the entry as audio.
        return entry.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the folder when one is given, e.g. folder "tones" and
            // uri "bell.ogg" open "tones/bell.ogg".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            // Remote items are read straight from the connection, so the copy proceeds while the
            // download does.
            return new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        // A scheme-less string such as "/sdcard/x.mp3" is read as a file path, like a file URI;
        // other schemes, such as content, go through the resolver.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return getContentResolver().openInputStream(uri);
    }
}
