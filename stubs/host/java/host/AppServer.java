/*
 * Stand-in for the app's own server: a small HTTP server on loopback with the endpoints this
 * version calls, answering in the {code, data, msg} envelope that OkHttp3Manager.parse reads
 * (code 1 is success). A request without the login token it was started with gets code 401.
 * It issues STS credentials for its OssServer, fresh file ids, and records uploads only after
 * checking that the object is in OSS with the given MD5.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class AppServer {

    public final OssServer oss = new OssServer();
    public final String appUrl;
    /** Uploads recorded by my_upload/upload/oss/sync, as the app sent them. */
    public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    /** Lines posted to the buried-point log. */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    /** How long issued OSS credentials last. */
    public volatile long credentialMillis = 15 * 60 * 1000;
    private final String token;
    private final AtomicLong nextId = new AtomicLong(1000);

    public AppServer(String token) throws IOException {
        this.token = token;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/my/", exchange -> {
            try {
                JSONObject reply = token.equals(exchange.getRequestHeaders().getFirst("token"))
                        ? handle(exchange.getRequestURI().getPath().substring(4), exchange)
                        : envelope(401, null, "not logged in");
                byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
        appUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/my/";
    }

    private JSONObject handle(String api, HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        JSONObject body = exchange.getRequestMethod().equals("POST")
                ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        if (api.equals("my_utime/oss/init")) {
            String keyId = "STS." + UUID.randomUUID();
            String secret = UUID.randomUUID().toString();
            String securityToken = UUID.randomUUID().toString();
            long expiration = System.currentTimeMillis() + credentialMillis;
            oss.credentials.put(keyId, new String[]{secret, securityToken, String.valueOf(expiration)});
            return envelope(1, new JSONObject().put("accessKeyId", keyId).put("accessKeySecret", secret)
                    .put("securityToken", securityToken).put("expiration", expiration)
                    .put("endpoint", oss.endpoint).put("bucket", "album").put("region", "local")
                    .put("filePath", "album/" + param(query, "albumId")), null);
        }
        if (api.startsWith("my_upload/file/fileId/")) {
            JSONArray ids = new JSONArray();
            for (int i = Integer.parseInt(api.substring(api.lastIndexOf('/') + 1)); i > 0; i--) {
                ids.put(String.valueOf(nextId.incrementAndGet()));
            }
            return envelope(1, ids, null);
        }
        if (api.equals("my_upload/upload/oss/sync")) {
            JSONObject file = body.getJSONObject("userFileBo");
            if (!inOss(file)) {
                return envelope(0, null, "object not in OSS: " + file.optString("path"));
            }
            uploads.add(body);
            return envelope(1, new JSONObject().put("cosUrl", oss.endpoint + "/album/" + file.getString("path"))
                    .put("legal", true), null);
        }
        if (api.equals("my_utime/data/buried/point/log")) {
            logs.add(body);
            return envelope(1, null, null);
        }
        return envelope(404, null, "no api " + api);
    }

    private boolean inOss(JSONObject file) throws Exception {
        byte[] object = oss.objects.get("album/" + file.optString("path"));
        return object != null && hex(MessageDigest.getInstance("MD5").digest(object)).equalsIgnoreCase(file.optString("md5"));
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static JSONObject envelope(int code, Object data, String msg) throws Exception {
        return new JSONObject().put("code", code).put("data", data == null ? JSONObject.NULL : data)
                .put("msg", msg == null ? JSONObject.NULL : msg);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
