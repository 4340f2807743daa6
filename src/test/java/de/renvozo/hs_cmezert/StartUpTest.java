/*
 * Robolectric tests of the app's start-up. They check what the main screen shows first, how config
 * lines from the event server are picked by device id and written to the ini file, and where the
 * version file and the database end up. They also check that a project with one session gets it
 * chosen, and which toast appears when the session list server cannot be reached. Tests start the
 * server and the app separately when the port or files must be known first.
 */
package de.renvozo.hs_cmezert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void mainScreenShowsNotYetChosenSessionAndStatistics() throws Exception {
        host.start(AppHost.demoData());
        assertEquals("Noch nicht gewählt", host.text(R.id.tv_sessiontitle));
        assertEquals("Bitte Session auswählen", host.text(R.id.tv_room));
        assertEquals("Statistik: 0/0/0/0", host.text(R.id.tv_scanned));
        assertEquals("Akku: 80", host.text(R.id.tv_kdcbatt));
    }

    @Test
    public void startUpTakesThisDevicesConfigAndTheSessionList() throws Exception {
        // The server starts before its data is set, so its port can go into the session list URL.
        host.startServer();
        String sessionListUrl = "http://127.0.0.1:" + host.server.getPort() + "/demo/SessionList?Event=CME";
        // Lines for DEVICE_ID apply and OTHER's efnmode none is ignored, so efnMode ends up as
        // only and the texts are English.
        host.setData(AppHost.demoData("config;" + AppHost.DEVICE_ID + ";language;en", "config;OTHER;efnmode;none",
                "config;" + AppHost.DEVICE_ID + ";efnmode;only", "config;" + AppHost.DEVICE_ID + ";sessionlisturl;" + sessionListUrl));
        host.device(AppHost.DEVICE_ID, 80);
        host.startApp();
        // The ini written at start-up holds the tn URL on this server's port.
        String ini = new String(Files.readAllBytes(new File(AppHost.appDir(), "HS_CMEZERT.ini").toPath()), StandardCharsets.UTF_8);
        assertTrue(ini, ini.contains("tnurl=http://127.0.0.1:" + host.server.getPort() + "/demo/tn"));
        assertEquals("demo", MainActivity.actualProject);
        assertEquals(sessionListUrl, MainActivity.sessionListUrl);
        assertEquals("only", MainActivity.efnMode);
        assertEquals("Not yet chosen", host.text(R.id.tv_sessiontitle));
        assertEquals("Statistics: 0/0/0/0", host.text(R.id.tv_scanned));
        // local_version.txt holds exactly 758, with no line end.
        assertEquals("758", new String(Files.readAllBytes(new File(AppHost.appDir(), "local_version.txt").toPath())));
        // The database lives at the app's database path, not in the app directory.
        assertTrue(host.activity.getDatabasePath("HS_CMEZERT.db").isFile());
        assertFalse(new File(AppHost.appDir(), "HS_CMEZERT.db").exists());
        assertEquals("demo", MainActivity.currentConfigTable.getCurrentProject());
        AppHost.waitFor(() -> ShadowToast.showedToast("Session list updated"), "session list toast");
        // After the session list toast, four sessions are stored for demo.
        assertEquals(4, MainActivity.sessionTable.countSessionsForProject("demo"));
    }

    @Test
    public void aProjectWithOneSessionIsChosenAtStart() throws Exception {
        host.startServer("config;*;actualproject;solo", "session;solo;201;Solo Talk;Raum 1;" + AppHost.day(1, "10:00"));
        host.device(AppHost.DEVICE_ID, 80);
        host.startApp();
        // After the first start has stored the single session, a restart chooses it.
        AppHost.waitFor(() -> MainActivity.sessionTable.countSessionsForProject("solo") == 1, "session list");
        host.stopApp();
        host.startApp();
        AppHost.waitFor(() -> host.text(R.id.tv_sessiontitle).equals("Solo Talk"), "session switch");
        assertEquals("Raum 1", host.text(R.id.tv_room));
        assertEquals(AppHost.day(1, "10:00").substring(0, 16), host.text(R.id.tv_starttime));
        assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.imageView2).getVisibility());
    }

    @Test
    public void anUnreachableSessionServerIsReported() throws Exception {
        // A port nothing listens on, so the connection is refused.
        int port = AppHost.closedPort();
        // The data is only a comment line: the server sends no config, so the ini written below
        // stays in force.
        host.startServer("# no config for any device: the ini on the phone stays");
        host.device(AppHost.DEVICE_ID, 80);
        AppHost.appDir().mkdirs();
        // The ini points the session list at the closed port.
        Files.write(new File(AppHost.appDir(), "HS_CMEZERT.ini").toPath(),
                ("sessionlisturl=http://127.0.0.1:" + port + "/demo/sessionlist\nactualproject=demo\n").getBytes());
        host.startApp();
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "toast");
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast reports the failure with the connection error's message.
        assertEquals("Sessionliste nicht aktualisiert: Connection refused", toast);
        assertEquals("Noch nicht gewählt", host.text(R.id.tv_sessiontitle));
        assertFalse(MainActivity.sessionTable.countSessionsForProject("demo") > 0);
    }
}
