/*
 * Drives the app's activity and SetRingtoneService under Robolectric and checks each way a sound
 * pick can end. setUp starts the app, grants WRITE_SETTINGS through the app-ops shadow and
 * registers a local receiver that collects the service's RINGTONE_SET and ERROR broadcasts in
 * results, in arrival order. Tests pick context menu entries with choose or start the service
 * directly, then call app.pump before asserting anything. assertSoundSet checks the newest
 * broadcast and the MediaStore row behind the type's default URI.
 */
package com.dravelia.nikeardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound: the context menu entries, the
 * WRITE_SETTINGS and storage permission detours, the refusals, and the service's own copy paths.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Parallel arrays: index i pairs a RingtoneManager type with the public folder its copy must
     * land in. Menu group i + 1 in choose selects that same type.
     */
    private static final int[] TYPES = {
        RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] DIRECTORIES = {
        Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    /**
     * Started app fixture: its activity receives the menu picks, and pump is called after each
     * action before anything is asserted.
     */
    private AppStart app;
    private Context context;
    /**
     * Every broadcast caught by the receiver from setUp, in arrival order. assertSoundSet reads
     * only the last one, while some tests check the count or the first entry.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = AppStart.start();
        context = RuntimeEnvironment.getApplication();
        // Granted by default so most tests reach the copy directly; the settings test revokes it
        // first.
        allowWriteSettings(true);
        IntentFilter filter = new IntentFilter("com.dravelia.nikeardila.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dravelia.nikeardila.SetRingtoneService.ERROR");
        // The default category is added so a broadcast that carries it still matches, since a
        // filter must list every category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachContextEntrySetsItsSoundFromTheAsset() {
        for (int i = 0; i < TYPES.length; i++) {
            // Track i % 2 alternates 0, 1, 0. Ringtone and alarm therefore expect
            // morning_tone.wav, and notification expects evening_tone.wav.
            choose(i + 1, i % 2);
            app.pump();
            assertSoundSet(TYPES[i], DIRECTORIES[i], i % 2 == 0 ? "morning_tone.wav" : "evening_tone.wav", 8044);
        }
        // Three picks give exactly three broadcasts, and each was checked as RINGTONE_SET at its
        // turn, so no ERROR slipped in between.
        assertEquals(3, results.size());
    }

    @Test
    public void withoutWriteSettingsTheSettingsPageComesFirst() {
        // With writing refused, the notification pick for track 0 first shows a confirmation. Its
        // positive button opens the system page for this package.
        allowWriteSettings(false);
        ShadowActivity activity = shadowOf(app.activity);
        // Refused on the settings page: nothing is set.
        choose(2, 0);
        clickPositive();
        app.pump();
        Intent settings = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.dravelia.nikeardila"), settings.getData());
        // A cancelled return from the settings page must leave the notification default unset.
        activity.receiveResult(settings, Activity.RESULT_CANCELED, null);
        app.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // Granted: the parked request goes on.
        choose(2, 0);
        clickPositive();
        app.pump();
        settings = activity.getNextStartedActivityForResult().intent;
        // Write access is switched on before the OK result is delivered, and the parked
        // notification copy then completes.
        allowWriteSettings(true);
        activity.receiveResult(settings, Activity.RESULT_OK, null);
        app.pump();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "morning_tone.wav", 8044);
    }

    @Test
    public void withoutStorageThePermissionRequestComesFirst() {
        Application application = RuntimeEnvironment.getApplication();
        // With storage refused, the alarm pick for track 1 only asks for WRITE_EXTERNAL_STORAGE
        // and sets nothing until the answer comes.
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(3, 1);
        app.pump();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant by hand resumes the alarm request; track 1 is evening_tone.wav.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        app.pump();
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "evening_tone.wav", 8044);
    }

    @Test
    public void refusalsAreToastedAndSetNothing() {
        // Track 3 is refused with the live-stream toast. No pump is needed because the toast is
        // shown straight from the pick.
        choose(2, 3);
        assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Unmounted storage refuses the alarm pick; the mounted state is restored before the next
        // case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertEquals(context.getString(R.string.unable_to_set_no_external_storage, context.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Phone type none refuses the ringtone entry with its own toast.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals(context.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Pumping after all three refusals shows that none of them queued service work: there is
        // no broadcast and no default for any type.
        app.pump();
        assertTrue(results.isEmpty());
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, type));
        }
    }

    @Test
    public void remoteTrackIsDownloadedAndHttpErrorsAreReported() throws Exception {
        // 5000 zero bytes served as bell.mp3; the copy must keep exactly this length.
        final byte[] body = new byte[5000];
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tones/bell.mp3");
            // Any other path gets 404, and the length -1 means the response has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/";
            startService(new AudioItem(base + "missing.mp3?x=1", "Gone", "", AudioItem.Type.REMOTE_FILE));
            // The failed download arrives as an ERROR broadcast whose MESSAGE extra is the copy
            // error text for the ringtone type.
            assertEquals("com.dravelia.nikeardila.SetRingtoneService.ERROR", results.get(0).getAction());
            assertEquals(context.getString(R.string.ringtone_error_copy, context.getString(R.string.ringtone)),
                    results.get(0).getStringExtra("com.dravelia.nikeardila.SetRingtoneService.MESSAGE"));
            // The half-made MediaStore row of the failed copy is gone again.
            try (Cursor rows = context.getContentResolver().query(
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
                // Zero rows means the row inserted for the failed copy was deleted, not left
                // behind pending.
                assertEquals(0, rows.getCount());
            }
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

            // The ?x=1 query must not reach the copy's name, because assertSoundSet requires the
            // file to end in .mp3.
            startService(new AudioItem(base + "bell.mp3?x=1", "Bell", "", AudioItem.Type.REMOTE_FILE));
            assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "bell.mp3", body.length);
        } finally {
            // Stopped in finally so a failing assertion never leaves the server holding its port.
            server.stop(0);
        }
    }

    /** Picks a context menu entry: group 1 ringtone, 2 notification, 3 alarm; the item id is the track. */
    private void choose(int group, int track) {
        // The item's id is the track index and its group id chooses the type. The activity is
        // called directly, with no menu on screen.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        app.activity.onContextItemSelected(item);
    }

    /** Starts the service directly, as the activity would, for a ringtone from this item; then pumps. */
    private void startService(AudioItem item) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // Extras under the service's own keys; the type is always ringtone here.
        intent.putExtra("com.dravelia.nikeardila.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dravelia.nikeardila.SetRingtoneService.AUDIO_FOLDER", "Audio448062");
        intent.putExtra("com.dravelia.nikeardila.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        app.activity.startService(intent);
        app.pump();
    }

    /** Presses the positive button of the confirmation dialog on screen. */
    private void clickPositive() {
        // Casts to the support AlertDialog, so the confirmation on screen must be of that class.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Grants or refuses "modify system settings" (what Settings.System.canWrite reads). */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The last broadcast is RINGTONE_SET and the type's default is now a finished MediaStore
     * audio row, flagged for this type only, whose file is the given one with the track's bytes.
     */
    private void assertSoundSet(int type, String directory, String name, long length) {
        assertEquals("com.dravelia.nikeardila.SetRingtoneService.RINGTONE_SET",
                results.get(results.size() - 1).getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // The URI is the failure message. The prefix demands an external MediaStore content URI,
        // not a file path.
        assertTrue(String.valueOf(uri), uri.toString().startsWith("content://media/external"));
        try (Cursor row = context.getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.IS_PENDING,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // MediaStore may rename the copy (Robolectric's always does): check folder, extension, bytes.
            File file = new File(row.getString(0));
            assertEquals(directory, file.getParentFile().getName());
            // Only the extension is compared: for morning_tone.wav, lastIndexOf('.') yields
            // ".wav".
            assertTrue(file.getName(), file.getName().endsWith(name.substring(name.lastIndexOf('.'))));
            assertEquals(length, file.length());
            // IS_PENDING 0 means the row was published after its bytes were written.
            assertEquals(0, row.getInt(1));
            // Exactly one of the three flags may be 1, the one matching the type, so a row flagged
            // for several uses fails.
            assertEquals(type == RingtoneManager.TYPE_RINGTONE ? 1 : 0, row.getInt(2));
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0, row.getInt(3));
            assertEquals(type == RingtoneManager.TYPE_ALARM ? 1 : 0, row.getInt(4));
        }
    }
}
