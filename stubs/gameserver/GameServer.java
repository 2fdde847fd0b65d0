// Stand-in for the game's own server (not reachable from here): a local HTTP server (the JDK's
// com.sun.net.httpserver) that records every request and serves the endpoints the app calls.
// start() also routes every https URL opened in this JVM to it, path and query unchanged, since the
// app's hosts (api.studio.example, pay.game.example, cdn.game.example) resolve nowhere.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    public static final String CDN = "https://cdn.game.example";
    /** Each request: its form and query fields, with "path". */
    public static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** pb_log's answer for each order; 2 (no such order) for the others. */
    public static final Map<String, Integer> orderStatus = new ConcurrentHashMap<>();
    /** Files served by path, such as "/files/1.zip". */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Resource versions the version check knows: {version, file path}. */
    public static final List<String[]> versions = Collections.synchronizedList(new ArrayList<String[]>());
    /** File path of a whole package that must be installed first, or null. */
    public static volatile String apk;
    private static final Set<String> devices = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", GameServer::handle);
            server.start();
        }
        System.setProperty("gameserver.port", String.valueOf(server.getAddress().getPort()));
        if (System.getProperty("gameserver.routed") == null) {
            System.setProperty("gameserver.routed", "true");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("gameserver.port"), url.getFile()).openConnection();
                }
            });
        }
    }

    /** Clears the state of earlier tests; of the requests, those of this install's device stay. */
    public static void reset(String device) {
        requests.removeIf(request -> !device.equals(request.get("device")));
        orderStatus.clear();
        files.clear();
        versions.clear();
        devices.clear();
        apk = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new TreeMap<>();
        int code = 200;
        Object answer;
        try {
            parse(exchange.getRequestURI().getRawQuery(), fields);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
            fields.put("path", path);
            requests.add(fields);
            switch (path) {
                case "/index.php/Login/platform_login":
                    JSONObject query = new JSONObject(fields.getOrDefault("query", "{}"));
                    answer = query.has("uid") && query.has("session")
                            ? new JSONObject().put("ret", 1).put("member_id", "m_" + query.getString("uid"))
                            : new JSONObject().put("ret", 0).put("msg", "no uid or session");
                    break;
                case "/index.php/Pay/pb_log":
                    answer = orderStatus.getOrDefault(fields.get("order_id"), 2);
                    break;
                case "/index.php/Version/check":
                    JSONArray list = new JSONArray();
                    for (String[] version : versions) {
                        if (compareVersions(version[0], fields.get("version")) > 0) {
                            list.put(file(version[1]).put("version", version[0]));
                        }
                    }
                    answer = new JSONObject().put("list", list).putOpt("apk", apk == null ? null : file(apk));
                    break;
                case "/index.php/Device/check":
                    answer = new JSONObject().put("ret", 1).put("exist", devices.contains(fields.get("device")) ? 1 : 0);
                    break;
                case "/index.php/Device/register":
                    devices.add(fields.get("device"));
                    answer = new JSONObject().put("ret", 1);
                    break;
                case "/index.php/Behaviour/upload":
                case "/index.php/Role/create":
                    answer = new JSONObject().put("ret", 1);
                    break;
                default:
                    answer = files.get(path);
                    if (answer == null) {
                        code = 404;
                        answer = "not found";
                    }
            }
        } catch (Exception e) {
            code = 500;
            answer = e.toString();
        }
        byte[] body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject file(String path) throws Exception {
        return new JSONObject().put("url", CDN + path).put("size", files.containsKey(path) ? files.get(path).length : 0);
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            into.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
