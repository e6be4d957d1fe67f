/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, asset
 * folder and sound kind from the intent. setSound picks a source stream by where the track lives:
 * the shared audio cache for remote tracks, the app's assets, or a file path. It copies that
 * stream into the public folder for the kind, records the copy in the MediaStore and makes it the
 * system default. The answer goes out through LocalBroadcastManager, so only receivers in this
 * process get it. Remote tracks are found only if AudioCacheService already holds a map under
 * "audio_cache.dat".
 */
package com.evretec.golfing.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds the copy to the
 * MediaStore and makes it the default sound of that kind. Answers with RINGTONE_SET (extras
 * RINGTONE_TYPE and RINGTONE_URI) or ERROR (extra RINGTONE_TYPE).
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.evretec.golfing.sounds.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.evretec.golfing.sounds.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.evretec.golfing.sounds.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_RINGTONE_URI = "com.evretec.golfing.sounds.SetRingtoneService.RINGTONE_URI";
    /**
     * The two answer actions; both carry the type extra, so a receiver can tell which kind of
     * sound an answer is for.
     */
    private static final String ACTION_RINGTONE_SET = "com.evretec.golfing.sounds.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.evretec.golfing.sounds.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A request without a type sets the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Uri uri = null;
        try {
            // Failures are caught below and answered with ERROR instead of ending the worker. This
            // includes IO errors, a missing asset, and the NullPointerException a missing item
            // gives at item.isRemote().
            uri = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // A null uri means there was no source, the insert failed, or an exception was thrown; all
        // three give ERROR.
        Intent result = new Intent(uri != null ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        if (uri != null) {
            result.putExtra(EXTRA_RINGTONE_URI, uri);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns the copy's MediaStore uri, or null when there is no source or the insert fails.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String sourcePath;
        InputStream in;
        if (item.isRemote()) {
            // Remote tracks are never downloaded here. Only a copy already in the cache map is
            // used; a missing map or an uncached uri returns null.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cacheMap == null || !cacheMap.isCached(item.uri)) {
                return null;
            }
            sourcePath = Uri.parse(item.uri).getPath();
            in = new FileInputStream(cacheMap.getPath(item.uri));
        } else if (item.isAsset()) {
            // With a non-empty folder the asset is opened as "folder/uri"; with a null or empty
            // folder the uri is the asset path itself.
            sourcePath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(sourcePath);
        } else {
            // A "file:" uri is turned into its path; anything else is taken as a path already.
            sourcePath = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
            in = new FileInputStream(sourcePath);
        }

        // The copy keeps the source's file name, so the name's extension decides the MIME type
        // below.
        String name = new File(sourcePath).getName();
        // Only notification and alarm get their own folders; every other type, including ringtone,
        // goes to Ringtones.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is the text after the last dot, lower-cased in a fixed locale: "Fore.WAV"
        // gives "wav". A name without a dot passes the whole name, since lastIndexOf gives -1 and
        // the substring starts at 0.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        // Each flag is true only for its own type; a type other than the three leaves all of them
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // try-with-resources closes the source on every path, including the early return when the
        // insert gives null.
        try (InputStream input = in) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore places the file and refuses a DATA path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH names the public folder, and the MediaStore creates the file
                // there.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Nothing is written or made default when the MediaStore refuses the row.
                if (uri == null) {
                    return null;
                }
                // The bytes go in through the content uri after the row exists; copy closes that
                // output stream.
                copy(input, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The mkdirs result is not checked. If the folder cannot be made, FileOutputStream
                // throws and the request ends as ERROR.
                dir.mkdirs();
                File copy = new File(dir, name);
                // A file of the same name already in that folder is overwritten.
                copy(input, new FileOutputStream(copy));
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                // Before Q the file is written first, and the row then points at it through the
                // DATA path set above.
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            }
        }
        if (uri != null) {
            // Only an inserted row becomes the default. Android requires the WRITE_SETTINGS
            // permission here, and a refusal throws a SecurityException that onHandleIntent
            // reports as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        return uri;
    }

    /**
     * Copies in 8 KB chunks until end of stream. It closes out but not in, because the caller's
     * try-with-resources owns in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
