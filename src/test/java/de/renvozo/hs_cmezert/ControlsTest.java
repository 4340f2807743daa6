package de.renvozo.hs_cmezert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;

import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScannerInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own AppHost, server and
     * data file.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Runs after failed tests too, so the proxy properties and the server's port never carry
        // over into the next test.
        host.stop();
    }

    private void start(String... extra) throws Exception {
        // Extra lines go after the demo lines; withEfnModeNone relies on its later efnmode line
        // overriding the demo's "additional".
        host.start(AppHost.demoData(extra));
    }

    private int imageOf(int id) {
        // Compares the resource id the button's drawable was created from, so the assertions can
        // use R.drawable constants.
        return shadowOf(((ImageButton) host.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Menu openMenu() {
        // With the lock off, tapping the button opens no popup (theLockSwitchGuardsTheControls
        // asserts this), so the switch goes on first; the popup's menu is returned without any
        // entry being picked.
        host.unlock();
        host.activity.findViewById(R.id.myMenuButton).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private void scanRows(String... barcodes) {
        // Waits for each row before the next scan, so the list grows by exactly one per barcode:
        // from 0 rows, scanRows("4711", "4712") waits for 1 and then for 2. A scan that adds no
        // row fails after waitFor's 15 s.
        for (String b : barcodes) host.scanAndWait(b, host.rows() + 1);
    }

    /** Long press on a row of the scan list and, when the context menu shows, the entry at index. */
    private void longPress(int position, int index) {
        ListView lv = MainActivity.barcodeDisplayListView;
        // getChildAt only returns laid-out children, so the index counts visible rows and matches
        // the adapter position only while the list is at its top.
        AppHost.waitFor(() -> lv.getChildCount() > position, "rows laid out");
        // The latest dialog before the press is kept, so an older dialog cannot pass for the row
        // menu.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        lv.getChildAt(position).performLongClick();
        AppHost.idle();
        // An index below 0 only presses; theLockSwitchGuardsTheControls uses this to check that no
        // menu appears.
        if (index >= 0) {
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(menu != before);
            shadowOf(menu).clickOnItem(index);
            AppHost.idle();
        }
    }

    @Test
    public void theLockSwitchGuardsTheControls() throws Exception {
        // Session 103 is one that 4711 is booked for in the demo data, so the scan adds a row.
        start();
        host.chooseSession("103");
        scanRows("4711");
        Switch lock = host.activity.findViewById(R.id.myLockSwitch);
        assertEquals(R.drawable.ic_menu_disabled, imageOf(R.id.myMenuButton));
        host.activity.findViewById(R.id.myMenuButton).performClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        // The session-area tap, the long press and the back press below all happen with the lock
        // still off; each must have no effect.
        host.activity.findViewById(R.id.sessionArea).performClick();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        longPress(0, -1);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        int toasts = ShadowToast.shownToastCount();
        host.activity.onBackPressed();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(host.activity.isFinishing());
        // The short sleep and idle give the session-area tap time to start an activity before the
        // check that none was started.
        Thread.sleep(200);
        AppHost.idle();
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());

        lock.setChecked(true);
        assertEquals(R.drawable.ic_menu, imageOf(R.id.myMenuButton));
        assertTrue(MainActivity.barcodeDisplayListView.isEnabled());
        // The switch turns itself off again after a few seconds; waitFor's 15 s limit covers that
        // wait.
        AppHost.waitFor(() -> !lock.isChecked(), "lock after 6 s");
        assertEquals(R.drawable.ic_menu_disabled, imageOf(R.id.myMenuButton));
        assertFalse(MainActivity.barcodeDisplayListView.isEnabled());
    }

    @Test
    public void theMenuUpdatesSessionsParticipantsAndBookings() throws Exception {
        start();
        // The new data replace everything: one session 201, one participant 5000, and bookings for
        // 201 and 202, although 202 is not a listed session.
        host.setData("config;*;actualproject;demo", "session;demo;201;Neu;Saal X;" + AppHost.day(1, "08:00"),
                "tn;demo;5000;Neu;Nina;Frau;", "tnatr;demo;5000;201", "tnatr;demo;5000;202");
        host.menu(R.id.refreshSessionlist);
        host.menu(R.id.getTnData);
        host.menu(R.id.getTnAtrData);
        AppHost.waitFor(() -> ShadowToast.showedToast("Sessionliste aktualisiert") && ShadowToast.showedToast("Teilnehmerdaten aktualisiert")
                && ShadowToast.showedToast("Buchungsdaten aktualisiert") && MainActivity.sessionTable.getSessionIds("demo").equals(List.of("201")), "updates");
        assertEquals(List.of("5000"), MainActivity.tnTable.getAllTnBarcodes("demo"));
        assertTrue(MainActivity.tnAtrTable.entryExistsForBarcodeAndSession("5000", "202"));
        // The demo booking 4711/101 is gone, so bookings are replaced, not merged.
        assertFalse(MainActivity.tnAtrTable.entryExistsForBarcodeAndSession("4711", "101"));
        assertTrue(new File(AppHost.appDir(), "tnatr.json").isFile());

        // a participant record lacking its title, and a booking answer that is no JSON: the old data stay and the database answers
        host.setData("config;*;actualproject;demo", "tn;demo;5001;Kurz;Karl;Herr");
        host.menu(R.id.getTnData);
        // Points the booking download at the config endpoint on the same server, whose answer is
        // not booking JSON.
        MainActivity.tnAtrUrl = "http://127.0.0.1:" + host.server.getPort() + "/cmezert_getDeviceConfig.php?deviceid=" + AppHost.DEVICE_ID;
        host.menu(R.id.getTnAtrData);
        AppHost.waitFor(() -> ShadowToast.showedToast("Teilnehmerdaten nicht aktualisiert") && ShadowToast.showedToast("Buchungsdaten nicht aktualisiert"), "bad data");
        // The table queries run on another thread with a 5 s limit, so a query left blocked by the
        // failed update ends in a timeout instead of hanging the test.
        assertEquals(List.of("5000"), CompletableFuture.supplyAsync(() -> MainActivity.tnTable.getAllTnBarcodes("demo")).get(5, TimeUnit.SECONDS));
        assertTrue(CompletableFuture.supplyAsync(() -> MainActivity.tnAtrTable.entryExistsForBarcodeAndSession("5000", "202")).get(5, TimeUnit.SECONDS));

        // Clears the earlier "nicht aktualisiert" toasts so the failure checks below can only
        // match new ones.
        ShadowToast.reset();
        // With the server stopped, the proxy port refuses connections, and the session-list toast
        // carries that exception's message.
        host.server.stop();
        host.menu(R.id.refreshSessionlist);
        host.menu(R.id.getTnData);
        host.menu(R.id.getTnAtrData);
        AppHost.waitFor(() -> ShadowToast.showedToast("Sessionliste nicht aktualisiert: Connection refused")
                && ShadowToast.showedToast("Teilnehmerdaten nicht aktualisiert") && ShadowToast.showedToast("Buchungsdaten nicht aktualisiert"), "failures");
        assertEquals(List.of("5000"), MainActivity.tnTable.getAllTnBarcodes("demo"));
        // The 201 list from the first refresh is still the only session in demo.
        assertEquals(1, MainActivity.sessionTable.countSessionsForProject("demo"));
    }

    @Test
    public void theEfnDialogTakesOnlyAValidEfn() throws Exception {
        start();
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Giving every media source a 500 ms duration lets the created players start; the create
        // listener collects their shadows to watch for the alarm.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host.menu(R.id.manualEfn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The field opens prefilled with "80276", which is not a valid EFN, so OK starts out
        // disabled.
        assertEquals("80276", host.activity.efnTextEdit.getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        host.activity.efnTextEdit.setText(ScanTest.EFN);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(R.mipmap.ic_emo_im_happy, shadowOf(dialog).getIconId());
        // A 15-digit value that the dialog treats as invalid: OK turns off again and the icon
        // changes to the sad one.
        host.activity.efnTextEdit.setText("802760012345674");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(R.mipmap.ic_emo_im_sad_red, shadowOf(dialog).getIconId());
        host.activity.efnTextEdit.setText(ScanTest.EFN);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no session chosen and no row to attach the EFN to, confirming plays the alarm and
        // adds no row.
        AppHost.waitFor(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), "alarm");
        assertEquals(0, host.rows());

        host.chooseSession("103");
        scanRows("4711");
        host.menu(R.id.manualEfn);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        host.activity.efnTextEdit.setText(ScanTest.EFN);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The EFN is stored on the barcodes-table record behind the newest row, found through its
        // id, and its command becomes "appendEFN".
        AppHost.waitFor(() -> "appendEFN".equals(MainActivity.barcodeTable.getById(host.row(0).getId()).getCommand()), "efn stored");
        assertEquals(ScanTest.EFN, MainActivity.barcodeTable.getById(host.row(0).getId()).getEFN());
    }

    @Test
    public void withEfnModeNoneTheEfnEntryIsHidden() throws Exception {
        start("config;*;efnmode;none");
        assertFalse(openMenu().findItem(R.id.manualEfn).isVisible());
    }

    @Test
    public void deleteDataAsksFirst() throws Exception {
        start();
        host.chooseSession("103");
        scanRows("4711", "4712");
        // Waiting for this statistics text makes sure both scans have been handled before the
        // delete entry is picked.
        AppHost.waitFor(() -> host.text(R.id.tv_scanned).equals("Statistik: 0/0/2/2"), "uploaded");
        host.menu(R.id.deleteData);
        // Cancel leaves both rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, host.rows());
        host.menu(R.id.deleteData);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test reads getCount with three empty strings as the count of all stored rows.
        AppHost.waitFor(() -> MainActivity.barcodeTable.getCount("", "", "") == 0, "deleted");
        assertEquals(0, host.rows());
        AppHost.waitFor(() -> host.text(R.id.tv_scanned).equals("Statistik: 0/0/0/0"), "statistics " + host.text(R.id.tv_scanned));
    }

    @Test
    public void debugVolumeAndTimerLoggingEntriesToggle() throws Exception {
        start();
        View status = host.activity.findViewById(R.id.textViewStatus);
        // The status view stays hidden outside debug mode, yet it still collects log lines
        // (theConnectionButtonFollowsTheScanner reads it while hidden).
        assertEquals(View.GONE, status.getVisibility());
        Menu menu = openMenu();
        // The timer-logging entry is shown only in debug mode.
        assertFalse(menu.findItem(R.id.mTimerLogging).isVisible());
        assertEquals("Debug-Modus", menu.findItem(R.id.mDebug).getTitle().toString());
        host.menu(R.id.mDebug);
        assertEquals(View.VISIBLE, status.getVisibility());
        menu = openMenu();
        assertTrue(menu.findItem(R.id.mTimerLogging).isVisible());
        assertEquals("Normaler Modus", menu.findItem(R.id.mDebug).getTitle().toString());

        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("Lautstärke niedrig", menu.findItem(R.id.mHighVolume).getTitle().toString());
        host.menu(R.id.mHighVolume);
        // The low setting is integer arithmetic on the maximum: for a maximum of 7, 7 / 3 = 2 and
        // 2 * 2 = 4.
        assertEquals(max / 3 * 2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("Lautstärke hoch", openMenu().findItem(R.id.mHighVolume).getTitle().toString());

        AppHost.waitFor(() -> host.text(R.id.textViewStatus).contains("uploading none barcodes"), "timer logging");
        host.menu(R.id.mTimerLogging);
        assertEquals("Timer-Protokoll an", openMenu().findItem(R.id.mTimerLogging).getTitle().toString());
        Thread.sleep(1000);
        AppHost.idle();
        // split with limit -1 keeps trailing empty parts, so the length is always the number of
        // matches plus one, even when the text ends with a match.
        int lines = host.text(R.id.textViewStatus).split("uploading none", -1).length;
        Thread.sleep(2500);
        AppHost.idle();
        // An unchanged count 2.5 s later shows that the timer no longer writes its line once
        // logging is off.
        assertEquals(lines, host.text(R.id.textViewStatus).split("uploading none", -1).length);

        host.menu(R.id.mDebug);
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void aLongPressAuthorizesOrDeletesAScan() throws Exception {
        start();
        // In session 101, 4712 is a participant without a booking and 4713 is unknown, so neither
        // row starts as allowed.
        host.chooseSession("101");
        scanRows("4712", "4713");
        AppHost.waitFor(() -> host.server.uploads.size() == 2, "uploads");
        host.unlock();
        // The newest scan is at the top, so row 1 is 4712; menu entry 0 authorizes it, which
        // uploads an authorize command and turns the row green.
        longPress(1, 0);
        AppHost.waitFor(() -> host.server.uploads.size() == 3, "authorize upload");
        assertEquals("authorize 4712", host.server.uploads.get(2).get("command") + " " + host.server.uploads.get(2).get("barcode"));
        AppHost.waitFor(() -> "#00C853".equals(host.row(1).getbgColor()), "allowed");

        // Entry 1 deletes the top row, 4713: the row leaves the list at once, and a delete command
        // is uploaded afterwards.
        longPress(0, 1);
        assertEquals(1, host.rows());
        AppHost.waitFor(() -> host.server.uploads.size() == 4, "delete upload");
        assertEquals("delete 4713", host.server.uploads.get(3).get("command") + " " + host.server.uploads.get(3).get("barcode"));
    }

    @Test
    public void theConnectionButtonFollowsTheScanner() throws Exception {
        start();
        assertEquals(R.drawable.my_connected, imageOf(R.id.myScannerConnectionButton));
        ScannerInfo imager = new ScannerInfo("2D Barcode Imager");
        // The app gets the disconnect for the built-in imager as EMDK would report it, and the
        // button shows the disconnected icon.
        host.activity.onConnectionChange(imager, BarcodeManager.ConnectionState.DISCONNECTED);
        AppHost.waitFor(() -> imageOf(R.id.myScannerConnectionButton) == R.drawable.my_disconnected, "released");

        host.activity.onConnectionChange(imager, BarcodeManager.ConnectionState.CONNECTED);
        AppHost.waitFor(() -> imageOf(R.id.myScannerConnectionButton) == R.drawable.my_connected, "reconnected");
        host.chooseSession("103");
        scanRows("4711");
        AppHost.waitFor(() -> host.server.uploads.size() == 1, "upload after reconnect");

        host.unlock();
        host.activity.findViewById(R.id.myScannerConnectionButton).performClick();
        // Tapping the button reopens EMDK: two "EMDK open success" lines (split length 3) and the
        // unexpected-close line show a full close and reopen.
        AppHost.waitFor(() -> host.text(R.id.textViewStatus).split("EMDK open success", -1).length == 3, "EMDK re-opened");
        assertTrue(host.text(R.id.textViewStatus).contains("EMDK closed unexpectedly"));
        AppHost.waitFor(() -> imageOf(R.id.myScannerConnectionButton) == R.drawable.my_connected, "scanner waiting again");
    }

    @Test
    public void backTwiceExits() throws Exception {
        start();
        host.unlock();
        host.activity.onBackPressed();
        // The first press only warns; startApp clears the static flag, so the warning shows
        // although an earlier test may have pressed back.
        assertEquals("Zum Beenden nochmals Zurück drücken", ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.isFinishing());
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());
        // Finishing also clears both static timers.
        assertNull(MainActivity.uploadFreshBarcodesTimer);
        assertNull(MainActivity.getS2BatteryTimer);
    }

    @Test
    public void scrollButtonsScanButtonAndBattery() throws Exception {
        start();
        host.chooseSession("103");
        // The static upload timer is cancelled before the twelve scans, so no uploads run while
        // the rows are added.
        MainActivity.uploadFreshBarcodesTimer.cancel();
        // "10" + i gives the barcodes 100 to 109, 1010 and 1011: twelve distinct rows, at
        // positions 0 to 11.
        for (int i = 0; i < 12; i++) scanRows("10" + i);
        ListView lv = MainActivity.barcodeDisplayListView;
        host.activity.findViewById(R.id.btnBottom).performClick();
        AppHost.idle();
        assertEquals(11, lv.getSelectedItemPosition());
        host.activity.findViewById(R.id.btnTop).performClick();
        AppHost.idle();
        assertEquals(0, lv.getSelectedItemPosition());

        host.activity.findViewById(R.id.btnScan).performClick();
        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The scan button makes the device vibrate for 30 ms.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        // The 80 comes from AppHost.device(DEVICE_ID, 80), which sends a battery broadcast with
        // level 80 out of 100.
        assertEquals("Akku: 80", host.text(R.id.tv_kdcbatt));
    }
}
