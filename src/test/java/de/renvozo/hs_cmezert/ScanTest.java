/*
 * Robolectric tests that start the app on demo event data through AppHost, feed it scanned codes,
 * and check what MainActivity stores in barcodeTable, lists in its rows and shows on screen. The
 * tests read and set MainActivity's static fields directly: they read the table, cancel the
 * fresh-upload timer and shorten the error retry interval. Because those fields are static, a test
 * that changes one restores it itself. Each test starts its host, and tearDown stops it after
 * every test, passed or failed. Uploads go to host.server, whose recorded request parameters the
 * upload tests compare field by field.
 */
package de.renvozo.hs_cmezert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import de.renvozo.libraries.MyUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Value scanned as an EFN in the EFN tests and compared with the EFN field that the table
     * stores.
     */
    static final String EFN = "802760012345673";
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Starts the host on AppHost.demoData built with the given extra data lines, such as
     * "config;*;efnmode;only" to change one setting.
     */
    private void start(String... extra) throws Exception {
        host.start(AppHost.demoData(extra));
    }

    @Test
    public void aScanWithoutSessionIsDiscardedWithAlarm() throws Exception {
        start();
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every shadowed media player reports a 500 ms duration and no preparation delay, so the
        // alarm sound can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Collects each player's shadow as it is created; the list is copy-on-write so the
        // condition below can stream it while players are still being added.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host.scan("4711");
        // With no session chosen, the alarm shows up as a player reaching STARTED.
        AppHost.waitFor(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), "alarm");
        // The rejected scan leaves no stored barcode and no listed row.
        assertEquals(0, MainActivity.barcodeTable.getCount("", "", ""));
        assertEquals(0, host.rows());
    }

    @Test
    public void aScanIsStoredAndListedWithTheParticipant() throws Exception {
        start();
        // Loads booking and participant data from the menu; both toasts must appear before
        // scanning, so the scans can find their participants.
        host.menu(R.id.getTnData);
        host.menu(R.id.getTnAtrData);
        AppHost.waitFor(() -> ShadowToast.showedToast("Buchungsdaten aktualisiert") && ShadowToast.showedToast("Teilnehmerdaten aktualisiert"), "tn data");
        // Stops background upload so the three scans keep status "none" and can be counted by
        // getBarcodesWithStatus below.
        MainActivity.uploadFreshBarcodesTimer.cancel();
        host.chooseSession("103");
        // "*4711*" is expected back as 4711 and the URL's bc parameter as 4712, as the row
        // assertions show.
        host.scanAndWait("*4711*", 1);
        host.scanAndWait("https://cme.example/check?bc=4712&x=1", 2);
        host.scanAndWait("9999", 3);

        // Rows list the newest scan first, so row 0 is 9999 and row 2 the first scan.
        BarcodeDisplayItem unknown = host.row(0), max = host.row(1), erika = host.row(2);
        // A barcode with no participant shows n/a in every name field.
        assertEquals("9999 n/a n/a n/a n/a", unknown.getBarcode() + " " + unknown.getSalutation() + " " + unknown.getTitle() + " " + unknown.getFirstname() + " " + unknown.getLastname());
        // Max has an empty title, hence the two spaces after Herr.
        assertEquals("4712 Herr  Max Beispiel", max.getBarcode() + " " + max.getSalutation() + " " + max.getTitle() + " " + max.getFirstname() + " " + max.getLastname());
        assertEquals("4711 Frau Dr. Erika Muster", erika.getBarcode() + " " + erika.getSalutation() + " " + erika.getTitle() + " " + erika.getFirstname() + " " + erika.getLastname());

        List<BarcodeTableItem> stored = MainActivity.barcodeTable.getBarcodesWithStatus("demo", "none");
        assertEquals(3, stored.size());
        BarcodeTableItem first = MainActivity.barcodeTable.getById(erika.getId());
        // The stored record keeps session 103, kind authorized, command upload, phone battery 80
        // and the device id as scanner serial.
        assertEquals("4711 103 authorized upload 80 " + AppHost.DEVICE_ID, first.getBarcode() + " " + first.getSession() + " " + first.getKind() + " "
                + first.getCommand() + " " + first.getPhonebattery() + " " + first.getScannerserial());
        // The row's timestamp is the stored database timestamp turned into display form by
        // MyUtils.db2datetime.
        assertEquals(erika.getTimestamp(), MyUtils.db2datetime(first.getTimestamp()));
        assertEquals("unauthorized", MainActivity.barcodeTable.getById(max.getId()).getKind());
        // With three scans stored and none uploaded, the first statistics number is 3 and the
        // others are 0.
        assertEquals("Statistik: 3/0/0/0", host.text(R.id.tv_scanned));
    }

    @Test
    public void aSessionScanSwitchesTheSession() throws Exception {
        start();
        host.chooseSession("101");
        host.scanAndWait("4711", 1);
        // A #SEID:...# code switches the current session instead of being stored; in the demo
        // data, 104 is Abschluss in Saal B.
        host.scan("#SEID:104#");
        AppHost.waitFor(() -> host.text(R.id.tv_sessiontitle).equals("Abschluss"), "switch");
        assertEquals("Saal B", host.text(R.id.tv_room));
        // The screen shows the first 16 characters of AppHost.day's value for day 2 at 14:00.
        assertEquals(AppHost.day(2, "14:00").substring(0, 16), host.text(R.id.tv_starttime));
        // After the switch, no row of the 4711 scan from session 101 is listed.
        for (int i = 0; i < host.rows(); i++) assertTrue(!host.row(i).getBarcode().equals("4711"));

        AtomicInteger tones = new AtomicInteger();
        // Counts every chunk of audio data written to an AudioTrack, which is how the error tone
        // is detected.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tones.incrementAndGet());
        // An unknown session id keeps Abschluss current and is reported with a red toast and a
        // tone.
        host.scan("#SEID:999#");
        AppHost.waitFor(() -> ShadowToast.showedToast("Session nicht gefunden"), "toast");
        // Reading the background tint needs the toast to carry a view.
        assertEquals(Color.RED, ShadowToast.getLatestToast().getView().getBackgroundTintList().getDefaultColor());
        assertTrue(tones.get() > 0);
        assertEquals("Abschluss", host.text(R.id.tv_sessiontitle));
    }

    @Test
    public void anEfnIsAttachedToThePreviousScan() throws Exception {
        start();
        host.chooseSession("103");
        // Without the timer, the 4711 scan stays unuploaded, so the EFN scan that follows can turn
        // the same record's command into appendEFN.
        MainActivity.uploadFreshBarcodesTimer.cancel();
        host.scanAndWait("4711", 1);
        host.scan(EFN);
        // The EFN scan adds no row; row 0 is still 4711, and its stored command is polled until it
        // becomes appendEFN.
        AppHost.waitFor(() -> MainActivity.barcodeTable.getById(host.row(0).getId()).getCommand().equals("appendEFN"), "efn");
        BarcodeTableItem item = MainActivity.barcodeTable.getById(host.row(0).getId());
        assertEquals(EFN + " appendEFN", item.getEFN() + " " + item.getCommand());
        // There is still one record with status none: the EFN was attached, not stored as a new
        // scan.
        assertEquals(1, MainActivity.barcodeTable.getBarcodesWithStatus("demo", "none").size());
        assertEquals(View.VISIBLE, efnIcon(0));
        // 4712 becomes row 0 and carries no EFN, so the icon at position 0 is gone.
        host.scanAndWait("4712", 2);
        assertEquals(View.GONE, efnIcon(0));
    }

    @Test
    public void withEfnModeOnlyTheScanIsTheEfn() throws Exception {
        // With efnmode only, an EFN scanned with no barcode before it is itself stored as the
        // row's EFN, and the row shows the icon.
        start("config;*;efnmode;only");
        host.chooseSession("103");
        host.scanAndWait(EFN, 1);
        assertEquals(EFN, MainActivity.barcodeTable.getById(host.row(0).getId()).getEFN());
        assertEquals(View.VISIBLE, efnIcon(0));
    }

    @Test
    public void withEfnModeNoneNoRowShowsTheIcon() throws Exception {
        // With efnmode none, the EFN is a plain second scan: it becomes row 0 with an empty EFN
        // field, and 4711 at row 1 gets no EFN either.
        start("config;*;efnmode;none");
        host.chooseSession("103");
        host.scanAndWait("4711", 1);
        host.scanAndWait(EFN, 2);
        assertEquals("", MainActivity.barcodeTable.getById(host.row(0).getId()).getEFN());
        assertEquals(View.GONE, efnIcon(0));
        assertEquals(View.GONE, efnIcon(1));
    }

    private int efnIcon(int position) {
        ListView list = MainActivity.barcodeDisplayListView;
        // Builds the row view for the position from the adapter, with no recycled view, and reads
        // the EFN icon's visibility.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.bdlEfnView).getVisibility();
    }

    @Test
    public void scansAreUploadedAndTheAnswerShown() throws Exception {
        start();
        host.chooseSession("103");
        AtomicInteger tones = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tones.incrementAndGet());
        host.scan("4711");
        // task by task, so that the sync icon is seen between the upload's show and hide
        boolean syncShown = false;
        // Runs until the server has an upload and the main looper is idle, or until 15 s pass; it
        // sleeps 5 ms while idle so background threads can work.
        long end = System.currentTimeMillis() + 15000;
        while ((host.server.uploads.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            syncShown |= host.activity.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE;
        }
        assertTrue(syncShown);
        // No participant data was loaded in this test, so the last name and the green background
        // come from the server's answer to the upload.
        AppHost.waitFor(() -> "Muster".equals(host.row(0).getLastname()) && "#00C853".equals(host.row(0).getbgColor()), "upload answer");
        // After the upload, the last two statistics numbers become 1.
        AppHost.waitFor(() -> host.text(R.id.tv_scanned).equals("Statistik: 0/0/1/1"), "statistics");
        assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.imageView1).getVisibility());
        Map<String, String> up = host.server.uploads.get(0);
        // One string compares the upload parameters phonename, scannerid, sessionid, barcode,
        // scannerbattery, phonebattery, command, kind and efn; kind goes up as unauthorized and
        // efn is empty.
        assertEquals("4711|" + AppHost.DEVICE_ID + "|103|4711|80|80|upload|unauthorized|", up.get("phonename") + "|" + up.get("scannerid") + "|"
                + up.get("sessionid") + "|" + up.get("barcode") + "|" + up.get("scannerbattery") + "|" + up.get("phonebattery") + "|"
                + up.get("command") + "|" + up.get("kind") + "|" + up.get("efn"));
        assertEquals(host.row(0).getTimestamp(), up.get("barcodetime"));
        assertEquals("#000000:#C8E6C9", host.row(0).gettextColor());
        // A green answer plays no tone.
        assertEquals(0, tones.get());
        // One upload attempt leaves the retry counter at 1.
        assertEquals(1, MainActivity.barcodeTable.getById(host.row(0).getId()).getRetryCounter());

        host.scan("4712");
        // The answer for 4712 has the red background, a 0, 300, 200 ms vibration pattern and a
        // tone.
        AppHost.waitFor(() -> host.server.uploads.size() == 2 && "#D50000".equals(host.row(0).getbgColor()), "second upload");
        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {0, 300, 200}, shadowOf(vibrator).getPattern());
        assertTrue(tones.get() > 0);
    }

    @Test
    public void aFailedUploadIsRetriedByTheErrorTimer() throws Exception {
        // This field is static, so it is set before start and restored to 60 in finally for the
        // tests that follow.
        MainActivity.errorBarcodesUploadFrequency = 3;
        try {
            start();
            host.chooseSession("103");
            int port = host.server.getPort();
            // With the server stopped, the upload fails and the record gets status error, which
            // the second statistics number counts.
            host.server.stop();
            host.scan("4711");
            AppHost.waitFor(() -> MainActivity.barcodeTable.getCount("error", "demo", "") == 1, "error status");
            AppHost.waitFor(() -> host.text(R.id.tv_scanned).equals("Statistik: 0/1/0/0"), "statistics");
            // A new server on the same port and data file lets the error timer's retry succeed.
            host.server = new eventserver.EventServer(port, host.dataFile);
            AppHost.waitFor(() -> MainActivity.barcodeTable.getCount("uploaded", "demo", "103") == 1, "retry");
            assertEquals(1, host.server.uploads.size());
            // The counter includes at least the failed attempt and the successful retry.
            assertTrue(MainActivity.barcodeTable.getById(host.row(0).getId()).getRetryCounter() >= 2);
        } finally {
            MainActivity.errorBarcodesUploadFrequency = 60;
        }
    }
}
