/*
 * Stand-in for Aliyun OSS: a small object store on loopback that the real OSS SDK talks to. PUT
 * stores an object under bucket and key (path style, as the SDK sends to an IP endpoint) after
 * checking its Content-MD5 and the request's signature (OSS header signature, HMAC-SHA1) against
 * STS credentials that AppServer issued and that have not expired; GET returns it.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssServer {

    /** Issued credentials: access key id to {secret, security token, expiry in ms}. */
    final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    /** Stored objects by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    public final String endpoint;

    public OssServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "InternalError", e.toString());
            }
        });
        server.start();
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws Exception {
        String resource = exchange.getRequestURI().getPath();
        String name = resource.substring(1);
        // Reads need no credentials here; OSS checks signatures on reads from private buckets.
        if (exchange.getRequestMethod().equals("GET")) {
            byte[] object = objects.get(name);
            if (object == null) {
                reply(exchange, 404, "NoSuchKey", resource);
            } else {
                exchange.sendResponseHeaders(200, object.length);
                exchange.getResponseBody().write(object);
                exchange.close();
            }
            return;
        }
        // Any method but GET stores the body as an upload, where OSS deletes on DELETE and reads
        // metadata on HEAD.
        byte[] body = exchange.getRequestBody().readAllBytes();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] issued = authorization == null || !authorization.startsWith("OSS ") ? null
                : credentials.get(authorization.substring(4, authorization.lastIndexOf(':')));
        if (issued == null || !issued[1].equals(exchange.getRequestHeaders().getFirst("x-oss-security-token"))) {
            reply(exchange, 403, "InvalidAccessKeyId", "credentials not issued");
            return;
        }
        // The Date header isn't compared with the clock, unlike OSS, which rejects requests too
        // far off its time.
        if (Long.parseLong(issued[2]) <= System.currentTimeMillis()) {
            reply(exchange, 403, "SecurityTokenExpired", "credentials expired");
            return;
        }
        if (!authorization.substring(authorization.lastIndexOf(':') + 1).equals(sign(exchange, issued[0], resource))) {
            reply(exchange, 403, "SignatureDoesNotMatch", "signature");
            return;
        }
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        // A missing Content-MD5 fails here, though OSS checks that header only when it is sent.
        if (!md5.equals(exchange.getRequestHeaders().getFirst("Content-MD5"))) {
            reply(exchange, 400, "InvalidDigest", "Content-MD5");
            return;
        }
        objects.put(name, body);
        exchange.getResponseHeaders().add("ETag", "\"" + AppServer.hex(MessageDigest.getInstance("MD5").digest(body)).toUpperCase() + "\"");
        exchange.getResponseHeaders().add("x-oss-request-id", Integer.toHexString(objects.size()));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static String sign(HttpExchange exchange, String secret, String resource) throws Exception {
        StringBuilder text = new StringBuilder(exchange.getRequestMethod()).append('\n');
        for (String header : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            text.append(value == null ? "" : value).append('\n');
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String key = header.getKey().toLowerCase();
            if (key.startsWith("x-oss-")) {
                ossHeaders.put(key, header.getValue().get(0).trim());
            }
        }
        ossHeaders.forEach((key, value) -> text.append(key).append(':').append(value).append('\n'));
        // Only the path is signed; OSS also signs subresources from the query.
        text.append(resource);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static void reply(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>0</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }
}
