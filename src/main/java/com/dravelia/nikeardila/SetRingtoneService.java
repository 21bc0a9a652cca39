package com.dravelia.nikeardila;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * that sound type on external storage, registers the copy in MediaStore, sets it as the default
 * for the type, and reports the outcome as a local broadcast: RINGTONE_SET on success, ERROR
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

        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        File file = new File(directory, fileNameFor(item));
        try {
            if (! directory.isDirectory() && ! directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            copyTrack(item, folder, file);
        } catch (IOException ex) {
            Log.w(TAG, "Could not copy " + item.uri, ex);
            file.delete();
            sendError(getString(R.string.ringtone_error_copy, soundName));
            return;
        }

        Uri soundUri = register(file, item, type);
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
                getString(R.string.ringtone_set, soundName, titleOf(item, file)));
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
     * Returns the user-facing name of a valid sound type ("Ringtone", ...).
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
     * Copies the track into file, replacing any earlier copy. Assets are read from
     * assets/&lt;folder&gt;/&lt;uri&gt; (just &lt;uri&gt; when there is no folder), remote files
     * over HTTP(S). A partly written file is left for the caller to delete.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            InputStream in = getAssets().open(path);
            try {
                copy(in, file);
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
                    copy(in, file);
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
     * Writes everything in to file; an empty source is an error, since it makes no sound.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        long total = 0;
        try {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
        } finally {
            out.close();
        }
        if (total == 0) {
            throw new IOException("Empty track");
        }
    }

    /**
     * Registers file in MediaStore as a sound of the given type only, replacing any earlier row
     * for the same path, and returns its content Uri (null when the insert fails).
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, titleOf(item, file));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        try {
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        } catch (RuntimeException ex) {
            // A row this app may not delete stays; the insert below still adds the new copy.
            Log.w(TAG, "Could not remove the old row for " + path, ex);
        }
        try {
            return resolver.insert(contentUri, values);
        } catch (RuntimeException ex) {
            // The media provider reports refusals (e.g. no storage access) as runtime exceptions.
            Log.w(TAG, "Could not register " + path, ex);
            return null;
        }
    }

    /**
     * Returns the track's title, or the file name when it has none.
     */
    private static String titleOf(AudioItem item, File file) {
        if (item.title != null && item.title.trim().length() > 0) {
            return item.title;
        }
        return file.getName();
    }

    /**
     * Returns the MIME type for the file's extension, or audio/mpeg when it is unknown or not audio.
     */
    private static String mimeTypeOf(File file) {
        String name = file.getName();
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
