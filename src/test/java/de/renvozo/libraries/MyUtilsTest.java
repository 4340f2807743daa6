/*
 * Tests the MyUtils helpers and the myPrefs store under Robolectric, with the Android environment
 * simulated in the JVM. The tests cover the EFN check, the conversions between the dotted and
 * database date formats and their fallbacks, the compression round trip, downloads from a local
 * HttpServer, the device serial kept on storage, and prefs saved to and reloaded from a file. All
 * file checks resolve against Environment.getExternalStorageDirectory(). Downloads go to "dl", and
 * the serial and prefs files go to "HS_CMEZERT".
 */
package de.renvozo.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {

    @Test
    public void isEfnNeedsPrefixLengthAndLuhn() {
        // This 15-digit number passes the Luhn check. Doubling every second digit from the right
        // gives a digit sum of 50, which is divisible by 10.
        assertTrue(MyUtils.isEFN("802760012345673"));
        // Only the check digit differs, so the sum becomes 51 and the Luhn check fails.
        assertFalse(MyUtils.isEFN("802760012345674"));
        // The same digits without the check digit, so the number is one digit too short.
        assertFalse(MyUtils.isEFN("80276001234567"));
        // The Luhn sum is still 50 here: the first digit drops by 1 and the check digit rises by
        // 1. Only the prefix makes this number fail.
        assertFalse(MyUtils.isEFN("702760012345674"));
        assertFalse(MyUtils.isEFN(null));
    }

    @Test
    public void dateConversionsAndTheirFallbacks() {
        assertEquals("2026-12-18 09:30:00", MyUtils.datetime2db("18.12.2026 09:30:00"));
        assertEquals("18.12.2026 09:30:00", MyUtils.db2datetime("2026-12-18 09:30:00"));
        assertEquals("2026-12-18", MyUtils.date2db("18.12.2026"));
        assertEquals("18.12.2026", MyUtils.db2date("2026-12-18"));
        assertEquals("18.12.2026 09:30", MyUtils.datetimeNoSec("18.12.2026 09:30:00"));
        // Input that cannot be parsed does not throw. Each converter returns the start of the
        // epoch in its own output format.
        assertEquals("1970-01-01 00:00:00", MyUtils.datetime2db(""));
        assertEquals(MyUtils.emptyDate, MyUtils.db2datetime("soon"));
        assertEquals("01.01.1970", MyUtils.db2date(""));
        assertEquals("01.01.1970 00:00", MyUtils.datetimeNoSec("x"));
        // The second argument is the later time, so 09:31:30 minus 09:30:00 gives 90 seconds.
        assertEquals(90, MyUtils.diffInSeconds("2026-12-18 09:30:00", "2026-12-18 09:31:30"));
    }

    @Test
    public void compressedStringsComeBackUnchanged() throws Exception {
        // This is 20 copies of a 45-character line, 900 characters in all. The repetition gives
        // the compressor something to shrink.
        String text = "Teilnehmer 4711; Saal A; 18.12.2026 09:30:00\n".repeat(20);
        String packed = MyUtils.compressString(text);
        // The packed form holds no line breaks, even though the input has 20 of them.
        assertFalse(packed.contains("\n"));
        assertTrue(packed.length() < text.length());
        assertEquals(text, MyUtils.uncompressString(packed));
        // Non-ASCII letters must survive the round trip unchanged.
        String umlauts = "Prüfung Ärztin Öl; ".repeat(10);
        assertEquals(umlauts, MyUtils.uncompressString(MyUtils.compressString(umlauts)));
    }

    @Test
    public void downloadFileReplacesOnlyWithACompleteDirectDownload() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = path.equals("/file") ? "new content".getBytes(StandardCharsets.UTF_8) : new byte[0];
            if (path.equals("/moved")) ex.getResponseHeaders().add("Location", "/file");
            // A length of -1 makes HttpServer send no body. So /empty and /moved answer without
            // content, and only /file carries its 11 bytes.
            ex.sendResponseHeaders(path.equals("/moved") ? 302 : 200, path.equals("/file") ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File dir = new File(Environment.getExternalStorageDirectory(), "dl");
            File target = new File(dir, "data.txt");

            // The folder "/dl" is taken relative to external storage, which is where target
            // points.
            assertTrue(MyUtils.downloadFile(base + "/file", "/dl", "data.txt", 2000, 2000));
            assertEquals("new content", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
            // The temporary file used during the download is gone once it succeeds.
            assertFalse(new File(dir, "tmp_data.txt").exists());

            // Known content, so the next three failures can be shown to leave the file untouched.
            Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
            assertFalse(MyUtils.downloadFile(base + "/empty", "/dl", "data.txt", 2000, 2000));
            // The 302 is not followed, so the call fails instead of fetching /file.
            assertFalse(MyUtils.downloadFile(base + "/moved", "/dl", "data.txt", 2000, 2000));
            // Nothing listens on port 1, so the connection fails.
            assertFalse(MyUtils.downloadFile("http://127.0.0.1:1/file", "/dl", "data.txt", 2000, 2000));
            assertEquals("old", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
            assertFalse(new File(dir, "tmp_data.txt").exists());
        } finally {
            // The server is stopped in finally, so its port and thread are freed even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void theSerialNumberFallsBackToTheStoredFile() throws Exception {
        MyUtils.init(RuntimeEnvironment.getApplication(), false);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "FIRST-ID");
        assertEquals("FIRST-ID", MyUtils.getSerialNumber());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "OTHER-ID");
        // After the ANDROID_ID changes, the first stored value still wins.
        assertEquals("FIRST-ID", MyUtils.getSerialNumber());
        File stored = new File(Environment.getExternalStorageDirectory(), "HS_CMEZERT/deviceserial.txt");
        // The file holds exactly the ID, with no trailing line break.
        assertEquals("FIRST-ID", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void myPrefsKeepsPairsInTheGivenFolder() {
        // The folder must exist beforehand. The last case shows that saving into a missing folder
        // does not succeed.
        new File(Environment.getExternalStorageDirectory(), "HS_CMEZERT").mkdirs();
        myPrefs prefs = new myPrefs("/HS_CMEZERT/", "prefs.txt");
        assertEquals("none", prefs.get("scanner", "none"));
        prefs.put("scanner", "KDC410");
        prefs.put("volume", "high");
        // put only changes memory; saved() stays false until saveToFile runs.
        assertFalse(prefs.saved());
        prefs.saveToFile();
        assertTrue(prefs.saved());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "HS_CMEZERT/prefs.txt").isFile());

        // A fresh instance reads its values back from the file written above.
        myPrefs again = new myPrefs("/HS_CMEZERT/", "prefs.txt");
        assertEquals("KDC410", again.get("scanner", "none"));
        assertEquals("high", again.get("volume", "low"));

        myPrefs nowhere = new myPrefs("/no-such-folder/", "prefs.txt");
        nowhere.put("scanner", "KDC410");
        nowhere.saveToFile();
        // The failed save throws nothing out of saveToFile and is seen only through saved().
        assertFalse(nowhere.saved());
    }
}
