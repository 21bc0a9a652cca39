package com.dravelia.nikeardila;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * IntentService that makes a track the device's ringtone, notification sound or alarm sound.
 * It copies the track (an asset or a remote file fetched over HTTP) into the public folder for
 * that sound type on external storage, registered in MediaStore as a sound of that type (through
 * MediaStore itself from Android 10 on, by file path before), sets it as the default for the type, and reports the outcome as a local broadcast: RINGTONE_SET on success, ERROR
 * otherwise. Both carry a message ready to show to the user in the MESSAGE extra.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * Creates the service; the name labels its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Sets the track in the AUDIO_ITEM extra as the default sound of the RINGTONE_TYPE extra's type,
     * then broadcasts RINGTONE_SET or ERROR. Runs on the worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.dravelia.nikeardila.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dravelia.nikeardila.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.dravelia.nikeardila.SetRingtoneService.RINGTONE_TYPE", -1);
        String directoryType = publicDirectoryFor(type);
        if (directoryType == null || item == null || item.uri == null || item.uri.length() == 0) {
            sendError(getString(R.string.ringtone_error_bad_request));
            return;
        }
        String soundName = soundTypeName(type);
        if (item.type != null && item.type.isLive()) {
            sendError(getString(R.string.unable_to_set_live_stream, soundName));
            return;
        }
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, soundName));
            return;
        }

        String fileName = fileNameFor(item);
        Uri soundUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                soundUri = saveToMediaStore(item, folder, type, directoryType, fileName);
            } else {
                soundUri = saveToPublicFolder(item, folder, type, directoryType, fileName);
            }
        } catch (IOException | RuntimeException ex) {
            Log.w(TAG, "Could not copy " + item.uri, ex);
            sendError(getString(R.string.ringtone_error_copy, soundName));
            return;
        }
        if (soundUri == null) {
            sendError(getString(R.string.ringtone_error_register, soundName));
            return;
        }
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (RuntimeException ex) {
            // Without WRITE_SETTINGS the settings provider throws a SecurityException.
            Log.w(TAG, "Could not set the default sound", ex);
        }
        // setActualDefaultRingtoneUri may also fail silently, so the setting is read back.
        if (! soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            sendError(getString(R.string.ringtone_error_default, soundName));
            return;
        }
        Intent result = new Intent("com.dravelia.nikeardila.SetRingtoneService.RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravelia.nikeardila.SetRingtoneService.MESSAGE",
                getString(R.string.ringtone_set, soundName, titleOf(item, fileName)));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns the Environment public directory name for a RingtoneManager type, or null when the
     * type is not one of the three single types.
     */
    private static String publicDirectoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return null;
        }
    }

    /**
     * Returns the user-facing name of a valid sound type ("ringtone", "alarm sound", ...).
     */
    private String soundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            return getString(R.string.ringtone);
        }
    }

    /**
     * Returns the file name for the copy: the last path segment of the track's uri (without any
     * query), with characters that file systems reject replaced by '_'.
     */
    private static String fileNameFor(AudioItem item) {
        String name = item.uri;
        int end = name.length();
        if (item.isRemote()) {
            String path = Uri.parse(name).getPath();
            name = path != null ? path : "";
            end = name.length();
        }
        while (end > 0 && name.charAt(end - 1) == '/') {
            end--;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            name = "sound.mp3";
        }
        return name;
    }

    /**
     * Android 10 and later: adds the sound to MediaStore in the type's public folder (replacing an
     * earlier copy of the same name that this app added) and writes the track through the
     * provider, since apps may no longer write the shared folders or the DATA column directly.
     * Returns the new row's Uri, or null when MediaStore refuses the row. A failed copy removes
     * the row again and throws.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri saveToMediaStore(AudioItem item, String folder, int type, String directoryType,
            String fileName) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String relativePath = directoryType + "/";
        try {
            resolver.delete(collection, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {relativePath, fileName});
        } catch (RuntimeException ex) {
            // Another app's file of that name stays; MediaStore gives the new copy a unique name.
            Log.w(TAG, "Could not remove an earlier " + relativePath + fileName, ex);
        }
        ContentValues values = soundValues(item, type, fileName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri;
        try {
            uri = resolver.insert(collection, values);
        } catch (RuntimeException ex) {
            Log.w(TAG, "MediaStore refused " + relativePath + fileName, ex);
            return null;
        }
        if (uri == null) {
            return null;
        }
        boolean saved = false;
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("No output stream for " + uri);
            }
            try {
                copyTrack(item, folder, out);
            } finally {
                out.close();
            }
            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, ready, null, null);
            saved = true;
        } finally {
            if (! saved) {
                resolver.delete(uri, null, null);
            }
        }
        return uri;
    }

    /**
     * Before Android 10: copies the track to the type's public folder on external storage
     * (replacing an earlier copy), then registers the file in MediaStore by its path, replacing
     * any earlier row for that path. Returns the row's Uri, or null when the insert fails. A failed
     * copy deletes the partial file and throws.
     */
    private Uri saveToPublicFolder(AudioItem item, String folder, int type, String directoryType,
            String fileName) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        File file = new File(directory, fileName);
        boolean saved = false;
        try {
            if (! directory.isDirectory() && ! directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                copyTrack(item, folder, out);
            } finally {
                out.close();
            }
            saved = true;
        } finally {
            if (! saved) {
                file.delete();
            }
        }
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = soundValues(item, type, fileName);
        values.put(MediaStore.MediaColumns.DATA, path);
        ContentResolver resolver = getContentResolver();
        try {
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            return resolver.insert(contentUri, values);
        } catch (RuntimeException ex) {
            Log.w(TAG, "Could not register " + path, ex);
            return null;
        }
    }

    /**
     * Returns the MediaStore columns both ways share: title, MIME type, and the flags that list
     * the file as a sound of this type only.
     */
    private static ContentValues soundValues(AudioItem item, int type, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, titleOf(item, fileName));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Writes the track to out. Assets are read from assets/&lt;folder&gt;/&lt;uri&gt; (just
     * &lt;uri&gt; when there is no folder), remote files over HTTP(S); anything else, an HTTP
     * status other than 200 and an empty track throw.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            InputStream in = getAssets().open(path);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
        } else if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                InputStream in = connection.getInputStream();
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } else {
            throw new IOException("Neither an asset nor a remote file: " + item.uri);
        }
    }

    /**
     * Copies everything from in to out; an empty source is an error, since it makes no sound.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        if (total == 0) {
            throw new IOException("Empty track");
        }
    }

    /**
     * Returns the track's title, or the file name when it has none.
     */
    private static String titleOf(AudioItem item, String fileName) {
        if (item.title != null && item.title.trim().length() > 0) {
            return item.title;
        }
        return fileName;
    }

    /**
     * Returns the MIME type for the file's extension, or audio/mpeg when it is unknown or not audio.
     */
    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null && (type.startsWith("audio/") || type.equals("application/ogg"))) {
                return type;
            }
        }
        return "audio/mpeg";
    }

    /**
     * Broadcasts ERROR with the reason in the MESSAGE extra.
     */
    private void sendError(String message) {
        Intent intent = new Intent("com.dravelia.nikeardila.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravelia.nikeardila.SetRingtoneService.MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
