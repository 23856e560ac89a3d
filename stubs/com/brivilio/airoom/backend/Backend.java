package com.brivilio.airoom.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on loopback that
 * answers what HttpRequest.action sends, POST <action URL>?<type> with a JSON body, as
 * {"result": {...}} computed from the request and from backend.json in its folder, and serves the
 * release files of that folder.
 * - GetConfig: index_url from the data ("" when it has none).
 * - CheckNewVersion: a "new" release when the app's app_version_code is below the latest app
 *   release's version_code, or else when its theme_version is older than the latest theme release's
 *   theme_version; no "new" otherwise.
 */
public class Backend {
    private static final String[] RELEASE_FIELDS =
        {"title", "desc", "version", "remind_title", "remind_word", "force_update", "no_remind"};

    private final File mDir;
    private final HttpServer mServer;

    /**
     * Starts serving the folder on 127.0.0.1; port 0 takes a free one.
     */
    public Backend(File dir, int port) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/a.php", this::action);
        mServer.createContext("/files/", this::file);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getActionUrl() {
        return "http://127.0.0.1:" + getPort() + "/a.php";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void action(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(mDir, "backend.json").toPath()), StandardCharsets.UTF_8));
            String type = exchange.getRequestURI().getQuery();
            JSONObject result = new JSONObject();
            if ("GetConfig".equals(type)) {
                result.put("index_url", data.optString("index_url", ""));
            } else if ("CheckNewVersion".equals(type)) {
                JSONObject app = data.getJSONObject("app");
                JSONObject theme = data.getJSONObject("theme");
                if (request.optInt("app_version_code") < app.getInt("version_code")) {
                    result.put("new", release("app", app));
                } else if (compareVersions(request.optString("theme_version"), theme.getString("theme_version")) < 0) {
                    result.put("new", release("theme", theme));
                }
            } else {
                send(exchange, 404, "unknown type: " + type);
                return;
            }
            send(exchange, 200, new JSONObject().put("result", result).toString());
        } catch (JSONException e) {
            send(exchange, 400, e.getMessage());
        }
    }

    private JSONObject release(String type, JSONObject latest) throws JSONException {
        String file = latest.getString("file");
        JSONObject release = new JSONObject()
            .put("type", type)
            .put("download_url", "http://127.0.0.1:" + getPort() + "/files/" + file)
            .put("download_filename", file)
            .put("filesize", new File(mDir, file).length());
        for (String field : RELEASE_FIELDS) {
            release.put(field, latest.opt(field));
        }
        if (!latest.has("version")) release.put("version", latest.opt("theme_version"));
        return release;
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(mDir, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "no such file");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * Compares dotted versions part by part as numbers, so "1.2" is older than "1.10"; a missing
     * or non-numeric part counts as 0.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
