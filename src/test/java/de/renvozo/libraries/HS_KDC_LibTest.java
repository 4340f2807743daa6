/*
 * Tests HS_KDC_Lib by bonding a scanner device and starting a thread that splits the bytes the
 * library writes into commands and answers each one. The tests then compare the message codes the
 * library posts to a main-looper Handler and the commands it sent. setUp resets the library's
 * statics by reflection, and tearDown shuts the library down and interrupts the scanner thread.
 * waitFor advances the main looper while polling, because the library's messages reach the lists
 * only as that looper runs.
 */
package de.renvozo.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * HS_KDC_Lib as a caller uses it. The KDC scanner is played through Robolectric's Bluetooth shadows:
 * a bonded "KDC" device, and the RFCOMM socket's streams, on which a thread reads the commands and
 * answers as the scanner does.
 */
@RunWith(RobolectricTestRunner.class)
public class HS_KDC_LibTest {
    private static final String MAC = "00:19:01:AA:BB:CC";
    /**
     * The lists are copy-on-write because commands is filled by the scanner thread while the test
     * thread reads it.
     */
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private final List<String> barcodes = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final Handler caller = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
            // A barcode message carries its bytes in obj and their count in arg1, read as
            // ISO-8859-1 text: the code, a tab, then the scan time.
            if (msg.what == HS_KDC_Lib.MESSAGE_BARCODE_AVAILABLE) barcodes.add(new String((byte[]) msg.obj, 0, msg.arg1, StandardCharsets.ISO_8859_1));
        }
    };
    private Context context;
    private HS_KDC_Lib lib;
    private BluetoothSocket socket;
    /**
     * Volatile because the test sets these and the scanner thread reads them when it answers N or
     * D.
     */
    private volatile int storedBarcodes;
    private volatile boolean badChecksum;
    private Thread scanner;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Fixes the ANDROID_ID that the library appends to the adapter name, as "_S2SERIAL" in
        // withoutPairedScannerTheCallerIsTold.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "S2SERIAL");
        MyUtils.init(context, false);
        // a new process: the library's statics start anew
        for (String name : new String[] {"ScannerAddress", "connectedDevice", "mChatService", "BatteryTimestamp"}) setStatic(name, null);
        setStatic("commandIsActive", false);
        setStatic("lastCommand", "");
        // The answer to M sets this serial again.
        HS_KDC_Lib.kdcSerialnumber = "";
    }

    private static void setStatic(String name, Object value) throws Exception {
        // A name that HS_KDC_Lib does not declare makes this throw NoSuchFieldException.
        Field f = HS_KDC_Lib.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void tearDown() throws Exception {
        // The library is shut down first, then the scanner thread, which is a daemon, is
        // interrupted.
        if (lib != null) lib.shutdownAndExit();
        if (scanner != null) scanner.interrupt();
    }

    private void pairScanner() throws Exception {
        // Two bonded devices, a KDC410 and a headset; the tests expect traffic with the KDC one.
        BluetoothDevice kdc = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(kdc).setName("KDC410");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(List.of(kdc, headset)));
        // The test plays the scanner on this socket's shadow streams.
        socket = kdc.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls for up to 20 s, advancing the main looper 10 ms per round so posted messages reach
        // caller, and fails with an AssertionError naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /**
     * Commands with fixed text; no entry is a prefix of another, so at most one matches at a
     * position.
     */
    private static final String[] FIXED = {"GML0#", "GML1#", "GML2#", "GML3#", "GML4#", "GML5#", "GNS0", "GNS1", "GMC0", "GMB0", "GMB1",
        "GS1", "GS0", "bTS0", "w1#", "U4#", "W", "M", "B", "N", "V", "D", "E"};

    /** Splits what the scanner received into its commands. */
    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            int end = -1;
            // GMT runs to and including its carriage return, as in "GMTHallo\r"; C takes 7
            // characters; p runs to its '#', as in "p0#".
            if (s.startsWith("GMT", i)) end = s.indexOf('\r', i) + 1;
            else if (s.charAt(i) == 'C') end = i + 7;
            else if (s.charAt(i) == 'p') end = s.indexOf('#', i) + 1;
            else for (String f : FIXED) if (s.startsWith(f, i)) { end = i + f.length(); break; }
            // A missing terminator makes indexOf return -1 and end 0, so both unknown and
            // unterminated commands fail here.
            if (end <= i) throw new AssertionError("unknown command in " + s.substring(i));
            out.add(s.substring(i, end));
            i = end;
        }
        return out;
    }

    /** A barcode record as the scanner sends it in wedge mode, taken at 17.12.2026 14:30:05, then '@'. */
    static byte[] wedgeFrame(String barcode, boolean goodChecksum) {
        // Seven header bytes come before the barcode; for "4711", barcodeLength is 11 and the
        // frame 17 bytes: the barcode in 7-10, date and time in 11-14, the checksum in 15 and '@'
        // in 16.
        int barcodeLength = 7 + barcode.length();
        byte[] f = new byte[barcodeLength + 6];
        f[0] = 0x03;
        // wedgeLength is barcodeLength + 4 (15 for "4711"), written big-endian over three bytes;
        // barcodeLength takes two.
        int wedgeLength = barcodeLength + 4;
        f[1] = (byte) (wedgeLength >> 16); f[2] = (byte) (wedgeLength >> 8); f[3] = (byte) wedgeLength;
        f[4] = (byte) (barcodeLength >> 8); f[5] = (byte) barcodeLength;
        f[6] = 6;
        System.arraycopy(barcode.getBytes(StandardCharsets.US_ASCII), 0, f, 7, barcode.length());
        // Packs date and time into 16 bits each: 26·1024 + 12·64 + 17·2 + 1 = 27427 and 2·4096 +
        // 30·64 + 5 = 10117, each written high byte first.
        int date = (26 << 10) | (12 << 6) | (17 << 1) | 1, time = (2 << 12) | (30 << 6) | 5;
        f[barcodeLength] = (byte) (date >> 8); f[barcodeLength + 1] = (byte) date;
        f[barcodeLength + 2] = (byte) (time >> 8); f[barcodeLength + 3] = (byte) time;
        int sum = 0;
        // Sums bytes 1 to barcodeLength+3 as unsigned values, leaving out the leading 0x03.
        for (int i = 1; i < barcodeLength + 4; i++) sum += f[i] & 0xFF;
        // -sum makes those bytes and the checksum add up to 0 mod 256; -sum+1 leaves them 1 off,
        // which the tests expect the library to reject.
        f[barcodeLength + 4] = (byte) (goodChecksum ? -sum : -sum + 1);
        f[barcodeLength + 5] = '@';
        return f;
    }

    /** The scanner's side of the link: records each command and answers it. */
    private void startScanner() {
        scanner = new Thread(() -> {
            try {
                // The sink yields what the library writes; the feeder supplies what the library
                // reads.
                InputStream in = shadowOf(socket).getOutputStreamSink();
                OutputStream out = shadowOf(socket).getInputStreamFeeder();
                byte[] buf = new byte[256];
                int n;
                // One read can hold several commands, so each chunk is split and every command is
                // answered in turn.
                while ((n = in.read(buf)) != -1) {
                    for (String cmd : split(new String(buf, 0, n, StandardCharsets.ISO_8859_1))) {
                        commands.add(cmd);
                        // M answers the serial KDC0012345, B a battery of 75, N the stored count
                        // in two bytes, p a frame for STORED plus its index, D a 4711 frame whose
                        // checksum follows badChecksum, and anything else a bare '@'.
                        if (cmd.equals("M")) out.write("KDC0012345@".getBytes(StandardCharsets.US_ASCII));
                        else if (cmd.equals("B")) out.write(new byte[] {0, 0, 0, 75, '@'});
                        else if (cmd.equals("N")) out.write(new byte[] {0, 0, (byte) (storedBarcodes >> 8), (byte) storedBarcodes, '@'});
                        else if (cmd.startsWith("p")) out.write(wedgeFrame("STORED" + cmd.substring(1, cmd.length() - 1), true));
                        else if (cmd.equals("D")) out.write(wedgeFrame("4711", !badChecksum));
                        else out.write('@');
                        // Flushes after each answer so the library can read it before the next
                        // command.
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // link closed
            }
        });
        // A daemon thread, so one still blocked in read cannot keep the JVM alive.
        scanner.setDaemon(true);
        scanner.start();
    }

    private void connectAndInit() throws Exception {
        pairScanner();
        startScanner();
        lib = new HS_KDC_Lib(caller, context, false);
        // bTS0 is the last start-up command, so its arrival means set-up is finished; clearing
        // leaves only commands the test causes.
        waitFor(() -> commands.contains("bTS0"), "start-up commands");
        commands.clear();
    }

    private List<String> commandsAfter(Runnable call, String last) throws InterruptedException {
        commands.clear();
        call.run();
        waitFor(() -> commands.contains(last), last);
        List<String> sent = new ArrayList<>(commands);
        // Drops every W, so the comparison sees only the commands of the calls made.
        sent.removeIf("W"::equals);
        return sent;
    }

    @Test
    public void withoutBluetoothTheCallerIsTold() {
        // With no Bluetooth, the caller gets MESSAGE_NO_BLUETOOTH_AVAILABLE and no other message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        lib = new HS_KDC_Lib(caller, context, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(HS_KDC_Lib.MESSAGE_NO_BLUETOOTH_AVAILABLE), messages);
    }

    @Test
    public void withoutPairedScannerTheCallerIsTold() {
        // With no device bonded, the caller gets no-paired-device, then not-connected; the adapter
        // is still renamed to the device name plus the ANDROID_ID.
        lib = new HS_KDC_Lib(caller, context, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(HS_KDC_Lib.MESSAGE_NO_PAIRED_DEVICE, HS_KDC_Lib.MESSAGE_DEVICE_NOT_CONNECTED), messages);
        assertEquals(HS_KDC_Lib.getDeviceName() + "_S2SERIAL", BluetoothAdapter.getDefaultAdapter().getName());
    }

    @Test
    public void onConnectTheScannerIsSetUpCommandByCommand() throws Exception {
        pairScanner();
        startScanner();
        lib = new HS_KDC_Lib(caller, context, false);
        waitFor(() -> commands.contains("bTS0"), "start-up commands");
        // The start-up order; the C command is compared by its letter here and by its 7-character
        // length below.
        assertEquals(List.of("GNS0", "w1#", "U4#", "M", "C", "B", "GNS1", "bTS0"),
                commands.stream().map(c -> c.startsWith("C") ? "C" : c).collect(java.util.stream.Collectors.toList()));
        assertEquals(7, commands.get(4).length());
        assertTrue(messages.contains(HS_KDC_Lib.MESSAGE_SCANNER_INIT_COMPLETE));
        waitFor(() -> messages.contains(HS_KDC_Lib.MESSAGE_BATTERY_DISPLAY), "battery");
        // The serial is the M answer without its '@', and the battery is the B answer's last data
        // byte, 75.
        assertEquals("KDC0012345", HS_KDC_Lib.kdcSerialnumber);
        assertEquals(75, HS_KDC_Lib.BatteryValue);
    }

    @Test
    public void aWedgeBarcodeReachesTheCallerOnlyWithAGoodChecksum() throws Exception {
        pairScanner();
        // a barcode the scanner sends as the link opens, before any command went out
        shadowOf(socket).getInputStreamFeeder().write(wedgeFrame("0815", true));
        startScanner();
        lib = new HS_KDC_Lib(caller, context, false);
        waitFor(() -> commands.contains("bTS0") && barcodes.size() == 1, "start-up commands and first barcode");
        // The barcode reaches the caller as the code, a tab and the time decoded from the frame's
        // date and time bytes.
        assertEquals("0815\t2026:12:17/14:30:05", barcodes.get(0));
        barcodes.clear();
        // The scan button sends D, which is answered with a good 4711 frame.
        lib.scanbuttonPressed();
        waitFor(() -> barcodes.size() == 1, "barcode");
        assertEquals("4711\t2026:12:17/14:30:05", barcodes.get(0));
        // ACTIVE_SCAN_OK is posted before the barcode message.
        assertTrue(messages.indexOf(HS_KDC_Lib.MESSAGE_ACTIVE_SCAN_OK) < messages.lastIndexOf(HS_KDC_Lib.MESSAGE_BARCODE_AVAILABLE));

        messages.clear();
        // From here on, the answer to D has a bad checksum.
        badChecksum = true;
        lib.scanbuttonPressed();
        waitFor(() -> messages.contains(HS_KDC_Lib.MESSAGE_ALARM), "alarm");
        // Waits and idles once more so that a late barcode or scan-ok message would be caught.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, barcodes.size());
        assertFalse(messages.contains(HS_KDC_Lib.MESSAGE_ACTIVE_SCAN_OK));
    }

    @Test
    public void commandsReachTheScannerAsWritten() throws Exception {
        connectAndInit();
        // The calls map to commands as follows: green LED on/off GML1#/GML0#, red GML3#/GML2#,
        // both GML5#/GML4#, error/success beep GMB0/GMB1, displayed text after GMT ended by \r,
        // clear GMC0, lock/unlock GNS0/GNS1.
        assertEquals(List.of("GML1#", "GML0#", "GML3#", "GML2#", "GML5#", "GML4#", "GMB0", "GMB1", "GMTHallo\r", "GMC0", "GNS0", "GNS1"),
                commandsAfter(() -> {
                    lib.green_LED_on(); lib.green_LED_off(); lib.red_LED_on(); lib.red_LED_off(); lib.both_LED_on(); lib.both_LED_off();
                    lib.error_beep(); lib.success_beep(); lib.displayMessage("Hallo"); lib.clearScreen();
                    lib.lockScanButton(); lib.unLockScanButton();
                }, "GNS1"));
        assertEquals(List.of("GNS0"), commandsAfter(lib::beginActiveMode, "GNS0"));
        assertEquals(List.of("GNS1"), commandsAfter(lib::endActiveMode, "GNS1"));
        // Serial number M, firmware version V, battery B.
        assertEquals(List.of("M", "V", "B"), commandsAfter(() -> {
            lib.GetKdcSerialNumber(); lib.getFWVersion(); lib.myGetKDCBattery();
        }, "B"));
    }

    @Test
    public void normalSynchronizeFetchesEachStoredBarcode() throws Exception {
        // The N answer reports 2 stored barcodes.
        storedBarcodes = 2;
        connectAndInit();
        lib.NormalSynchronize();
        waitFor(() -> messages.contains(HS_KDC_Lib.MESSAGE_INIT_COMPLETE), "sync complete");
        List<String> sent = new ArrayList<>(commands);
        // Sync order: W, N for the count, GS1, one p command per stored barcode, GS0, then E.
        assertEquals(List.of("W", "N", "GS1", "p0#", "p1#", "GS0", "E"), sent);
        // Each p answer reaches the caller as a barcode with the frame's time.
        assertEquals(List.of("STORED0\t2026:12:17/14:30:05", "STORED1\t2026:12:17/14:30:05"), barcodes);

        // more stored barcodes than 1024: all their commands are queued at once
        storedBarcodes = 1100;
        commands.clear();
        lib.NormalSynchronize();
        // Waits only until the second record command arrives.
        waitFor(() -> commands.contains("p1#"), "record by record sync of 1100");
    }

    @Test
    public void aFailedOrDroppedLinkIsReportedAndShutdownStopsIt() throws Exception {
        pairScanner();
        socket.close(); // the scanner does not answer: connect fails
        lib = new HS_KDC_Lib(caller, context, false);
        // A failed connect is reported as MESSAGE_UNABLE_TO_CONNECT.
        waitFor(() -> messages.contains(HS_KDC_Lib.MESSAGE_UNABLE_TO_CONNECT), "unable to connect");
        lib.shutdownAndExit();
        // Clears the shadow devices so pairScanner can bond a new device with a socket that is
        // open.
        ShadowBluetoothDevice.reset();

        // Running setUp again resets the statics and the ANDROID_ID for the second half.
        setUp();
        connectAndInit();
        // Ending the stream the library reads from drops the link.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> messages.contains(HS_KDC_Lib.MESSAGE_CONNECTION_LOST), "connection lost");

        // After shutdown, nothing is expected to reach the scanner, not even clearScreen's GMC0
        // within the second waited.
        lib.shutdownAndExit();
        lib.clearScreen();
        Thread.sleep(1000);
        assertEquals(Collections.emptyList(), commands);
    }
}
