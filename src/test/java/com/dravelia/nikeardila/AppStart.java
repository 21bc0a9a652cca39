package com.dravelia.nikeardila;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric, its host here. It does the device's part and nothing more:
 * creates the bound services and hands their binders to bindService, launches Audio448062 from the
 * manifest's launcher intent, and runs what Android would run: every service intent the app
 * starts (on the one live instance per service class, IntentServices on their own worker thread),
 * the main looper, and AsyncTasks. The device's MediaPlayer knows every source as 10 s long.
 *
 * Run as a program: mvn -q test -Dtest=AppStart  (prints the screen, writes target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    public Audio448062 activity;
    public AudioService audio;
    public AudioCacheService cache;

    private ActivityController<? extends Audio448062> controller;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Runnable> backgroundTasks = new ArrayList<>();
    private int startId;

    /**
     * Starts the app as the launcher would, on a device with mounted storage, granted storage
     * permissions and a network.
     */
    public static AppStart start() {
        Application context = RuntimeEnvironment.getApplication();
        clearEarlierProcess();
        AppStart app = new AppStart();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (app.backgroundTasks) {
                app.backgroundTasks.add(task);
            }
        });
        app.audio = app.bind(AudioService.class);
        app.cache = app.bind(AudioCacheService.class);
        app.launch();
        return app;
    }

    /**
     * Clears the static state an earlier test's process left behind (its broadcast manager belongs
     * to another application), as a new process starts without it.
     */
    public static void clearEarlierProcess() {
        LocalBroadcastManager broadcastManager =
                ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (broadcastManager != null
                && ReflectionHelpers.getField(broadcastManager, "mAppContext") != RuntimeEnvironment.getApplication()) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
            Audio448062_PlaylistManager.setCurrentPlaylist(null);
        }
    }

    /**
     * The live instance of a service class, created on first use as Android would.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Makes bindService(intent) connect to the live service: the audio service answers every bind
     * (whatever its action), the cache service the bind of its plain intent.
     */
    private <T extends Service> T bind(Class<T> cls) {
        Application context = RuntimeEnvironment.getApplication();
        T service = service(cls);
        Intent bindIntent = new Intent(context, cls);
        ComponentName component = new ComponentName(context, cls);
        if (cls == AudioService.class) {
            shadowOf(context).setComponentNameAndServiceForBindService(component, service.onBind(bindIntent));
            bindIntent.setAction("com.dravelia.nikeardila.audio.action.START");
        } else {
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component,
                    service.onBind(bindIntent));
        }
        bindIntents.add(bindIntent);
        return service;
    }

    /**
     * Opens the screen from the launcher intent.
     */
    public void launch() {
        Application context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Audio448062> cls = (Class<? extends Audio448062>)
                    Class.forName(launcher.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, launcher).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.get();
        pump();
    }

    /**
     * Stops this screen as leaving it would, and starts it again from the launcher; the process,
     * its services and files stay.
     */
    public AppStart restart() {
        stop();
        launch();
        return this;
    }

    /**
     * Leaves the screen: it is paused, stopped and destroyed.
     */
    public void stop() {
        controller.pause().stop().destroy();
        pump();
    }

    /**
     * Points the remote tracks at a server on this machine, as a changed playlist file would: the
     * saved file's http(s) URIs get baseUrl in place of their scheme and host, and the screen is
     * opened again, loading that file.
     */
    public void serveRemoteTracksFrom(String baseUrl) throws Exception {
        stop();
        File file = RuntimeEnvironment.getApplication().getFileStreamPath("Audio448062_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray items = json.getJSONArray("items");
        for (int n = 0; n < items.length(); n++) {
            Uri uri = Uri.parse(items.getJSONObject(n).getString("uri"));
            if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
                items.getJSONObject(n).put("uri", baseUrl + uri.getPath());
            }
        }
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        launch();
    }

    /**
     * Rotates the screen: the activity is recreated with its saved instance state.
     */
    public void rotate() {
        List<Integer> showing = new ArrayList<>();
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(activity), "dialogForId");
        for (Map.Entry<Integer, Dialog> dialog : dialogs.entrySet()) {
            if (dialog.getValue().isShowing()) {
                showing.add(dialog.getKey());
            }
        }
        controller.recreate();
        activity = controller.get();
        // Android brings back the managed dialogs that were showing; the host's shadow keeps none.
        for (int id : showing) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "showDialog",
                    ReflectionHelpers.ClassParameter.from(int.class, id));
        }
        pump();
    }

    /**
     * Runs everything that is due until nothing is left: started services, main-thread messages
     * (local broadcasts among them) and AsyncTasks.
     */
    public void pump() {
        Application context = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = false;
            for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
                worked |= deliver(intent);
            }
            List<Runnable> tasks;
            synchronized (backgroundTasks) {
                tasks = new ArrayList<>(backgroundTasks);
                backgroundTasks.clear();
            }
            for (Runnable task : tasks) {
                task.run();
                worked = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!worked) {
                return;
            }
        }
        throw new AssertionError("the app never went idle");
    }

    /**
     * Moves the clock on (the player's position and its end of track follow), then pumps.
     */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /**
     * Hands a started intent to its service. Intents that bindService recorded in the same list
     * are not starts and are skipped.
     */
    private boolean deliver(Intent intent) {
        if (intent.getComponent() == null || isBindIntent(intent)) {
            return false;
        }
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = service(cls.asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A bind intent is one of the app's bind forms, or an intent already delivered as a start and
     * then bound (the activity binds with its PLAY intent).
     */
    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return !delivered.add(intent);
    }

    /**
     * The track rows' texts as shown.
     */
    public List<String> rows() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int n = 0; n < recycler.getChildCount(); n++) {
            rows.add(((TextView) recycler.getChildAt(n)).getText().toString());
        }
        return rows;
    }

    public String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * The program: starts the app, prints what the screen shows and writes the window as a PNG.
     */
    @Test
    public void run() throws Exception {
        AppStart app = start();
        System.out.println("Title:  " + app.activity.getSupportActionBar().getTitle());
        System.out.println("Track:  " + app.text(R.id.track_title) + "   "
                + app.text(R.id.time_current) + " / " + app.text(R.id.time_total));
        for (String row : app.rows()) {
            System.out.println("Row:    " + row);
        }
        View decor = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
