/*
 * Reads every line of stubs/eventserver/event-data.txt as one data line for the server and starts
 * the app for a device whose serial comes from the system property "device" (DEMO-PHONE if unset),
 * with battery 87. Once the first toast appears, it prints the main screen's texts, and it stops
 * the host in finally whatever happens.
 */
package de.renvozo.hs_cmezert;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Launcher, not a test: starts the event server stand-in with stubs/eventserver/event-data.txt and
 * the app on it, then prints what the main screen shows. mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.startServer(Files.readAllLines(Paths.get("stubs/eventserver/event-data.txt")).toArray(new String[0]));
        host.device(System.getProperty("device", "DEMO-PHONE"), 87);
        try {
            host.startApp();
            // The first toast marks start-up as far enough along for the screen texts to be
            // printed.
            AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "session list toast");
            System.out.println("==== main screen (device serial " + MainActivity.deviceSerial + ") ====");
            System.out.println("session title: " + host.text(R.id.tv_sessiontitle));
            System.out.println("room:          " + host.text(R.id.tv_room));
            System.out.println("start time:    " + host.text(R.id.tv_starttime));
            System.out.println("statistics:    " + host.text(R.id.tv_scanned));
            System.out.println("battery:       " + host.text(R.id.tv_kdcbatt));
            System.out.println("toast:         " + ShadowToast.getTextOfLatestToast());
            System.out.println("status view:" + host.text(R.id.textViewStatus));
        } finally {
            // Stops the app and the server even when waiting or printing fails.
            host.stop();
        }
    }
}
