package de.renvozo.hs_cmezert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import eventserver.EventServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Host set-up for a run of the app under Robolectric: the event server stand-in reached through
 * the JVM's proxy settings, the device's ANDROID_ID and battery, the storage permission granted
 * as a user would, and a fresh start of MainActivity (a new process on the phone: its statics
 * start anew).
 */
public class AppHost {
    public static final String DEVICE_ID = "TESTDEVICE";
    public EventServer server;
    public Path dataFile;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** Starts the server stand-in on a free port with the given data file lines. */
    public void startServer(String... dataLines) throws Exception {
        dataFile = Files.createTempFile("event-data", ".txt");
        setData(dataLines);
        server = new EventServer(0, dataFile);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    public void setData(String... dataLines) throws Exception {
        Files.write(dataFile, Arrays.asList(dataLines), StandardCharsets.UTF_8);
    }

    /** The phone: its ANDROID_ID (Build.SERIAL is "unknown" here), battery level and granted storage. */
    public void device(String androidId, int batteryLevel) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static File appDir() {
        return new File(android.os.Environment.getExternalStorageDirectory(), "HS_CMEZERT");
    }

    /** Starts MainActivity and lets the start-up run to its end: EMDK opened, config, secondOnCreate, scanner waiting. */
    public MainActivity startApp() {
        MainActivity.actualSessionId = "";
        MainActivity.oldSessionId = "";
        MainActivity.doubleBackToExitPressedOnce = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> text(R.id.tv_scanned).length() > 0, "secondOnCreate");
        waitFor(() -> text(R.id.textViewStatus).contains("waiting for trigger"), "scanner waiting");
        return activity;
    }

    /** Ends the app as the back key does, and the server. */
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
        if (server != null) server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads and timers run meanwhile. */
    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
