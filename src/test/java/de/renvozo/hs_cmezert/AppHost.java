package de.renvozo.hs_cmezert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.ScannerResults;

import org.robolectric.RuntimeEnvironment;

import eventserver.EventServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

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

    /** A day relative to today in the session list's format, e.g. day(1, "09:30") for tomorrow. */
    public static String day(int offset, String time) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime()) + " " + time + ":00";
    }

    /** Project demo: four sessions from yesterday to the day after tomorrow in two rooms, two participants and their bookings. */
    public static String[] demoData(String... extra) {
        List<String> lines = new ArrayList<>(Arrays.asList(
                "config;*;actualproject;demo", "config;*;efnmode;additional", "config;*;language;de",
                "session;demo;101;Keynote;Saal A;" + day(-1, "09:00"),
                "session;demo;102;Notfallmedizin;Saal B;" + day(0, "00:00"),
                "session;demo;103;Kardiologie;Saal A;" + day(1, "09:30"),
                "session;demo;104;Abschluss;Saal B;" + day(2, "14:00"),
                "tn;demo;4711;Muster;Erika;Frau;Dr.", "tn;demo;4712;Beispiel;Max;Herr;",
                "tnatr;demo;4711;101", "tnatr;demo;4711;103", "tnatr;demo;4712;102"));
        lines.addAll(Arrays.asList(extra));
        return lines.toArray(new String[0]);
    }

    /** A local port that nothing listens on. */
    public static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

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

    /** The server with these data, the phone, the app started and its session list download done. */
    public void start(String... data) throws Exception {
        startServer(data);
        device(DEVICE_ID, 80);
        startApp();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "session list download");
    }

    /** Ends the app (its timers stop) as when it is closed. */
    public void stopApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
            controller = null;
        }
    }

    /** Ends the app and the server. */
    public void stop() {
        stopApp();
        if (server != null) server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The device's trigger: the imager decodes this barcode and hands it to MainActivity. */
    public void scan(String barcode) {
        activity.onData(new ScanDataCollection(ScannerResults.SUCCESS, new ScanDataCollection.ScanData(barcode)));
    }

    /** Scans and waits until the scan list holds rowsAfter rows. */
    public void scanAndWait(String barcode, int rowsAfter) {
        scan(barcode);
        waitFor(() -> rows() == rowsAfter, "scan of " + barcode);
    }

    /** Turns the lock switch on, as the user does before any other control. */
    public void unlock() {
        ((Switch) activity.findViewById(R.id.myLockSwitch)).setChecked(true);
    }

    /** Unlocks, taps the menu button and picks the entry. */
    public void menu(int itemId) {
        unlock();
        activity.findViewById(R.id.myMenuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /** Chooses the session as a "#SEID:...#" scan does, and waits until the screen shows it. */
    public void chooseSession(String id) {
        activity.switchToSession(id);
        waitFor(() -> id.equals(MainActivity.actualSessionId), "session " + id);
    }

    public BarcodeDisplayItem row(int position) {
        return (BarcodeDisplayItem) MainActivity.barcodeDisplayListView.getAdapter().getItem(position);
    }

    public int rows() {
        return MainActivity.barcodeDisplayListView.getAdapter().getCount();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs what is due on the main looper, its clock moving on a little, as the phone's would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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
