/*
 * Stand-in for freeads' two remote services, which cannot be reached from here: the packages API
 * (POST /test/getpackages/) and the hits API (POST /production/update), on 127.0.0.1:8765, with
 * GET /icons/<file> serving the icons in stubs/icons that the data file links. The apps come from
 * stubs/packages.json, or from the file that the system property freeads.standin.packages names.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStandIn {

    public static final int PORT = 8765;

    private static final Map<String, Integer> hits = new HashMap<>();

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/test/getpackages/", api(ApiStandIn::packages));
        server.createContext("/production/update", api(ApiStandIn::hit));
        server.createContext("/icons/", exchange -> {
            Path icon = Paths.get("stubs", exchange.getRequestURI().getPath());
            if (Files.isRegularFile(icon)) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                reply(exchange, 200, Files.readAllBytes(icon));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private interface Api {
        byte[] answer(String body) throws IOException, JSONException;
    }

    /** answers a POST with what the API makes of its body; a body that it cannot read gets 400 */
    private static HttpHandler api(Api api) {
        return exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                reply(exchange, 200, api.answer(body));
            } catch (JSONException e) {
                reply(exchange, 400, new byte[0]);
            }
        };
    }

    /** every app of the data file but the caller's own; errorCode 1 and no apps for a body without packagename */
    private static byte[] packages(String body) throws IOException, JSONException {
        String caller;
        try {
            caller = new JSONObject(body).getString("packagename");
        } catch (JSONException e) {
            return result(1, new JSONArray());
        }
        String file = System.getProperty("freeads.standin.packages", "stubs/packages.json");
        JSONArray apps = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        JSONArray payload = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            if (!apps.getJSONObject(i).getString("packageName").equals(caller)) {
                payload.put(apps.getJSONObject(i));
            }
        }
        return result(0, payload);
    }

    private static byte[] result(int errorCode, JSONArray payload) throws JSONException {
        JSONObject result = new JSONObject().put("errorCode", errorCode).put("payload", payload);
        return new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** counts one tap on an app and answers the app's new count */
    private static byte[] hit(String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        String packagename = request.getString("packagename");
        int count;
        synchronized (hits) {
            count = hits.merge(packagename, 1, Integer::sum);
        }
        System.out.println("hits API stand-in: " + packagename + " tapped in " + request.getString("callingAppPackageName")
                + " (uuId " + request.getString("uuId") + "), " + count + " hit(s) now");
        return new JSONObject().put("packagename", packagename).put("hits", count).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
