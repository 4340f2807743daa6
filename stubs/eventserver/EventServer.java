// Stand-in for the event's HTTP server (device config, session list, participants, bookings,
// barcode proxy), which cannot be had here. Every answer is computed from the data file and the
// request. Run on its own: java stubs/eventserver/EventServer.java <port> <data file>
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Data file: one record a line, fields split by ';', '#' starts a comment. Projects match without
 * regard to case, as the app lower-cases its ini.
 * <pre>
 * config;&lt;device id or *&gt;;&lt;ini key&gt;;&lt;value&gt;     actualproject, efnmode, language (a device's own line wins)
 * session;&lt;project&gt;;&lt;id&gt;;&lt;title&gt;;&lt;room&gt;;&lt;start dd.MM.yyyy HH:mm:ss&gt;
 * tn;&lt;project&gt;;&lt;barcode&gt;;&lt;last name&gt;;&lt;first name&gt;;&lt;salutation&gt;;&lt;title&gt;
 * tnatr;&lt;project&gt;;&lt;barcode&gt;;&lt;session id&gt;          the participant is booked for that session
 * </pre>
 * URLs: /cmezert_getDeviceConfig.php?deviceid=..., and per project /&lt;project&gt;/sessionlist,
 * /&lt;project&gt;/tn, /&lt;project&gt;/tnatr and /&lt;project&gt;/barcodeproxy?PhoneName=...&amp;Barcode=...
 */
public class EventServer {
    private final HttpServer server;
    private final Path dataFile;
    /** Each barcode upload's parameters (lower-case keys) and its project, in the order received. */
    public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());

    public EventServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        EventServer s = new EventServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("event server stand-in on http://127.0.0.1:" + s.getPort() + "/ with " + args[1]);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = null;
        try {
            String path = ex.getRequestURI().getPath().toLowerCase();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            List<String[]> data = readData();
            String[] parts = path.replaceAll("^/+", "").split("/");
            if (path.endsWith("/cmezert_getdeviceconfig.php")) {
                body = deviceConfig(data, query.getOrDefault("deviceid", ""));
            } else if (parts.length == 2) {
                String project = parts[0];
                switch (parts[1]) {
                    case "sessionlist": body = sessionList(data, project); break;
                    case "tn": body = tnList(data, project); break;
                    case "tnatr": body = tnAtrList(data, project); break;
                    case "barcodeproxy": body = barcodeProxy(data, project, query); break;
                    default: break;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private List<String[]> readData() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            rows.add(line.split(";", -1));
        }
        return rows;
    }

    private static List<String[]> rows(List<String[]> data, String kind, String project) {
        List<String[]> result = new ArrayList<>();
        for (String[] r : data) {
            if (r[0].equals(kind) && (project == null || r[1].equalsIgnoreCase(project))) result.add(r);
        }
        return result;
    }

    /** The ini for one device: its project's URLs on this server, then the '*' and the device's own settings. */
    private String deviceConfig(List<String[]> data, String deviceId) {
        Map<String, String> ini = new LinkedHashMap<>();
        for (String[] r : rows(data, "config", null)) {
            if (r[1].equals("*")) ini.put(r[2], r[3]);
        }
        for (String[] r : rows(data, "config", null)) {
            if (r[1].equalsIgnoreCase(deviceId)) ini.put(r[2], r[3]);
        }
        if (!ini.containsKey("actualproject")) return null;
        String base = "http://127.0.0.1:" + getPort() + "/" + ini.get("actualproject").toLowerCase() + "/";
        StringBuilder sb = new StringBuilder();
        sb.append("sessionlisturl=").append(base).append("sessionlist\n");
        sb.append("staticurl=").append(base).append("barcodeproxy?\n");
        sb.append("tnurl=").append(base).append("tn\n");
        sb.append("tnatrurl=").append(base).append("tnatr\n");
        for (Map.Entry<String, String> e : ini.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return sb.toString();
    }

    private String sessionList(List<String[]> data, String project) {
        List<String> items = new ArrayList<>();
        for (String[] r : rows(data, "session", project)) {
            items.add(json("id", r[2], "titel", r[3], "venue", r[4], "starttime", r[5]));
        }
        return "{\"SessionList\":[" + String.join(",", items) + "]}";
    }

    private String tnList(List<String[]> data, String project) {
        List<String> items = new ArrayList<>();
        String[] keys = {"BARCODE", "NACHNAME", "VORNAME", "ANREDE", "TITEL"};
        for (String[] r : rows(data, "tn", project)) {
            // a record's missing trailing fields are left out of its object
            List<String> keyValues = new ArrayList<>(List.of("PROJECT", project));
            for (int i = 2; i < r.length && i - 2 < keys.length; i++) Collections.addAll(keyValues, keys[i - 2], r[i]);
            items.add(json(keyValues.toArray(new String[0])));
        }
        return "{\"TNList\":[" + String.join(",", items) + "]}";
    }

    private String tnAtrList(List<String[]> data, String project) {
        List<String> items = new ArrayList<>();
        for (String[] r : rows(data, "tnatr", project)) {
            items.add(json("PROJECT", project, "BARCODE", r[2], "SESSIONID", r[3]));
        }
        return "{\"TNATRList\":[" + String.join(",", items) + "]}";
    }

    /** Records an upload and tells the app who it is and whether that participant may enter the session. */
    private String barcodeProxy(List<String[]> data, String project, Map<String, String> q) {
        String barcode = q.getOrDefault("barcode", "");
        String session = q.getOrDefault("sessionid", "");
        String command = q.getOrDefault("command", "");
        String[] tn = null;
        for (String[] r : rows(data, "tn", project)) {
            if (r[2].equals(barcode)) tn = r;
        }
        boolean booked = false;
        for (String[] r : rows(data, "tnatr", project)) {
            if (r[2].equals(barcode) && r[3].equals(session)) booked = true;
        }
        boolean allowed = booked || command.equals("authorize");
        Map<String, String> upload = new HashMap<>(q);
        upload.put("project", project);
        uploads.add(upload);
        System.out.println("upload project=" + project + " command=" + command + " barcode=" + barcode
                + " session=" + session + " kind=" + q.get("kind") + " efn=" + q.get("efn")
                + " -> " + (allowed ? "allowed" : "not allowed"));
        return "NAME=" + (tn == null ? "" : tn[3]) + "\n"
                + "VORNAME=" + (tn == null ? "" : tn[4]) + "\n"
                + "TITEL=" + (tn == null ? "" : tn[6]) + "\n"
                + "ANREDE=" + (tn == null ? "" : tn[5]) + "\n"
                + "STATUS=" + (allowed ? "1" : "0") + "\n"
                + "TEXTCOLOR=" + (allowed ? "#000000:#C8E6C9" : "#FFFFFF:#B71C1C") + "\n"
                + "BGCOLOR=" + (allowed ? "#00C853" : "#D50000") + "\n"
                + "DOBEEP=" + (allowed ? "0" : "1") + "\n"
                + "DOVIBRATE=" + (allowed ? "" : "300,200,2") + "\n"
                + "RENVOZO: Barcode processed!\n";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).toLowerCase(),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String json(String... keyValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(keyValues[i]).append("\":\"")
                    .append(keyValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }
}
