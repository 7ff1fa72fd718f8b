// Stand-in for the SDK's ad server (the hosts in the NetworkTask subclasses' URLs), which can't be
// had here. A small JDK HTTP server on this machine: it logs each request (path and form fields)
// and answers each path with what the SDK's tasks parse, worked out from the posted fields.
// NetworkTask sends every request here when the system property m2m.server holds its url().
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M2MStubServer {

    /** Stores within this distance of the posted position are answered by /location/loc. */
    public static final double LOC_RADIUS_METERS = 10000;

    /** The proximity uuids handed out by /publisher/init. */
    public static final String[] PROXIMITY_UUIDS = {"b9407f30-f5f8-466e-aff9-25556b57fe6d"};

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> fields;

        Request(String method, String path, Map<String, String> fields) {
            this.method = method;
            this.path = path;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + fields;
        }
    }

    private static class Store {
        final String id;
        final String chain;
        final double lat;
        final double lon;

        Store(String id, String chain, double lat, double lon) {
            this.id = id;
            this.chain = chain;
            this.lat = lat;
            this.lon = lon;
        }
    }

    private final HttpServer server;
    private final List<Request> log = new CopyOnWriteArrayList<Request>();
    private final List<Store> stores = new CopyOnWriteArrayList<Store>();
    private final Map<String, JSONObject> nextAnswers = new ConcurrentHashMap<String, JSONObject>();

    private M2MStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        stores.add(new Store("1001", "Corner Grocer", 37.7749, -122.4194));
        stores.add(new Store("1002", "Bay Pharmacy", 37.7793, -122.4312));
        stores.add(new Store("2001", "Harbor Market", 40.7128, -74.0060));
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static M2MStubServer start(int port) throws IOException {
        M2MStubServer s = new M2MStubServer(port);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addStore(String id, String chain, double lat, double lon) {
        stores.add(new Store(id, chain, lat, lon));
    }

    /** The next request on path is answered with this instead of the usual answer. */
    public void answerNext(String path, JSONObject answer) {
        nextAnswers.put(path, answer);
    }

    public List<Request> requests() {
        return new ArrayList<Request>(log);
    }

    public List<Request> requests(String path) {
        List<Request> ret = new ArrayList<Request>();
        for (Request r : log) {
            if (r.path.equals(path)) ret.add(r);
        }
        return ret;
    }

    /** Waits up to millis for the count-th request on path; returns it, or null. */
    public Request await(String path, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            List<Request> rs = requests(path);
            if (rs.size() >= count) return rs.get(count - 1);
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> fields = parseForm(ex.getRequestURI().getRawQuery());
        fields.putAll(parseForm(body));
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), fields);
        log.add(r);
        System.out.println("[m2m-server] " + r);

        byte[] out;
        try {
            out = answer(r).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            out = e.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            ex.getResponseBody().write(out);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(Request r) throws JSONException {
        JSONObject next = nextAnswers.remove(r.path);
        if (next != null) return next;
        JSONObject ret = new JSONObject().put("status", new JSONObject().put("result", 1));
        JSONObject data = new JSONObject();
        switch (r.path) {
            case "/publisher/init": {
                String pubId = r.fields.get("pub_id");
                if (pubId == null || pubId.isEmpty()) {
                    return new JSONObject().put("status", new JSONObject().put("result", -1))
                            .put("error", new JSONObject().put("message", "pub_id is required"));
                }
                String uuid = String.valueOf(r.fields.get("uuid"));
                data.put("config", new JSONObject()
                        .put("foreground", 1).put("background", 1)
                        .put("init_interval", 600).put("monitor_expire_seconds", 30)
                        .put("demo_mode", flag(r, "demo_mode"))
                        .put("local_push_optin", flag(r, "enable_local_push"))
                        .put("geofence_optin", flag(r, "geofencing_enabled"))
                        .put("geofence_logged_reactions", "REFRESH,ENTER,EXIT"));
                data.put("instance", new JSONObject()
                        .put("id", "inst-" + sha1(uuid).substring(0, 12))
                        .put("signature", sha1("sign:" + uuid)));
                data.put("proximity_uuids", new JSONArray(PROXIMITY_UUIDS));
                break;
            }
            case "/location/loc": {
                double lat = Double.parseDouble(r.fields.getOrDefault("lat", "0"));
                double lon = Double.parseDouble(r.fields.getOrDefault("lon", "0"));
                JSONArray locations = new JSONArray();
                for (Store s : stores) {
                    if (distanceMeters(lat, lon, s.lat, s.lon) <= LOC_RADIUS_METERS) {
                        locations.put(new JSONObject().put("location_id", s.id).put("chain_name", s.chain)
                                .put("lat", String.valueOf(s.lat)).put("lon", String.valueOf(s.lon)));
                    }
                }
                data.put("locations", locations);
                break;
            }
            case "/location/notify":
            case "/i-beacon/notify":
                ret.put("actions", new JSONArray().put(new JSONObject().put("type", "decide")));
                break;
            case "/advertiser/decision": {
                String impression = r.fields.get("impression_id");
                data.put("fields", new JSONObject()
                        .put("title", "Offer nearby")
                        .put("message", impression == null || "null".equals(impression)
                                ? "A deal is waiting in store" : "Deal " + impression + " is waiting in store"));
                ret.put("actions", new JSONArray().put(new JSONObject()
                        .put("type", "local_push").put("title", "").put("message", "")));
                break;
            }
            default:
                return ret;
        }
        return ret.put("data", data);
    }

    private static int flag(Request r, String field) {
        return "1".equals(r.fields.get(field)) ? 1 : 0;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) return ret;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            ret.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return ret;
    }

    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
