package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that speaks the app's protocol. A request body is the signed envelope that
 * AppUtils.buildSignedRequest makes ({a, d, t, p, v, msg, s}); the server checks
 * s = MD5(msg + d + API key), decodes msg and hands it to the endpoint registered for the path.
 * Answers carry R ("OK"/"KO"), ec and ed, and the fields the app's response classes read; parts
 * that the app deciphers are ciphered under the session key. Its state lives in memory
 * (ServerState). Each area of the app adds its endpoints in its own class.
 */
public class AppServer {

    /** What an endpoint gets: the path, the action, the decoded message and the shared state. */
    public static class Call {
        public final String path;
        public final String action;
        public final String terminal;
        public final JsonObject msg;
        public final Map<String, String> query;
        public ServerState state;
        /** The request body as it came (a form post's fields, for calls that send no envelope). */
        public String body;

        Call(String path, String action, String terminal, JsonObject msg, Map<String, String> query,
             ServerState state) {
            this.path = path;
            this.action = action;
            this.terminal = terminal;
            this.msg = msg;
            this.query = query;
            this.state = state;
        }

        /** The last part of the path: the id of /ofertas/ver/<id>, the id of /ofertas/img/<id>.png. */
        public String leaf() {
            String leaf = path.substring(path.lastIndexOf('/') + 1);
            return leaf.endsWith(".png") ? leaf.substring(0, leaf.length() - 4) : leaf;
        }

        public String str(String name) {
            JsonElement e = msg == null ? null : msg.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /** One server call: returns the JSON answer (an object or an array). */
    public interface Endpoint {
        JsonElement handle(Call call) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    public ServerState state;

    public AppServer(String apiKey) throws IOException {
        this.state = new ServerState(apiKey);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        Endpoints.registerAll(this);
    }

    /** Starts a server on a free port and points the app at it (pellavo.server.url). */
    public static AppServer start(String apiKey) throws IOException {
        AppServer server = new AppServer(apiKey);
        server.http.start();
        System.setProperty("pellavo.server.url", server.getUrl());
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets everything it knows, as a new server would. */
    public void reset() {
        state = new ServerState(state.apiKey);
    }

    /** The key and certificate of an HTTPS stand-in: a PKCS12 file, password "standin". */
    static KeyStore keys(String file) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            keys.load(in, "standin".toCharArray());
        } finally {
            in.close();
        }
        return keys;
    }

    /** An HTTPS server on a free port of 127.0.0.1 that shows the certificate of those keys. */
    static HttpsServer https(KeyStore keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        return https;
    }

    public void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        int status = 200;
        String body;
        try {
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null && path.lastIndexOf('/') > 0) {
                // an address in a folder (/ofertas/ver/<id>): the endpoint registered for the folder
                endpoint = endpoints.get(path.substring(0, path.lastIndexOf('/') + 1));
            }
            if (endpoint == null) {
                status = 404;
                body = "{\"R\":\"KO\",\"ec\":404,\"ed\":\"No existe " + path + "\"}";
            } else {
                String raw = read(exchange.getRequestBody());
                if (raw.startsWith("m=")) {
                    // a form with the one field "m" that holds the envelope (forgotpass, changepass)
                    raw = java.net.URLDecoder.decode(raw.substring(2), "UTF-8");
                }
                JsonObject envelope = raw.trim().startsWith("{")
                        ? new JsonParser().parse(raw).getAsJsonObject() : null;
                JsonObject msg = null;
                String action = null;
                String terminal = null;
                if (envelope != null && envelope.has("msg")) {
                    String encoded = envelope.get("msg").getAsString();
                    String d = envelope.get("d").getAsString();
                    String s = envelope.has("s") ? envelope.get("s").getAsString() : "";
                    if (!md5(encoded + d + state.apiKey).equals(s)) {
                        body = ko(401, "Firma no válida").toString();
                        respond(exchange, 200, body);
                        return;
                    }
                    String text = new String(Base64.getMimeDecoder().decode(encoded), "UTF-8");
                    msg = new JsonParser().parse(text).getAsJsonObject();
                    action = envelope.has("a") ? envelope.get("a").getAsString() : null;
                    terminal = envelope.has("t") ? envelope.get("t").getAsString() : null;
                } else if (envelope != null) {
                    msg = envelope;
                }
                Call call = new Call(path, action, terminal, msg, query, state);
                call.body = raw;
                JsonElement answer;
                synchronized (state) {
                    answer = endpoint.handle(call);
                }
                if (answer instanceof Binary) {
                    respond(exchange, 200, ((Binary) answer).type, ((Binary) answer).data);
                    return;
                }
                body = answer.toString();
            }
        } catch (Exception e) {
            status = 500;
            body = ko(500, String.valueOf(e.getMessage())).toString();
        }
        respond(exchange, status, body);
    }

    /** An answer that is not JSON: the bytes of a file (an image) and their content type. */
    public static class Binary extends JsonElement {
        final String type;
        final byte[] data;

        public Binary(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        @Override
        public JsonElement deepCopy() {
            return this;
        }
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        respond(exchange, status,
                body.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
                body.getBytes("UTF-8"));
    }

    static void respond(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    // ---- answers ----

    /**
     * A picture the server hands out (a card's front, an offer's, a merchant's logo and banner, a
     * driver's photo): a PNG in one colour with its lines of text. Sent as application/octet-stream:
     * on this JVM URLConnection.getContent() turns image/* into an AWT image producer, where Android
     * hands the code the stream it reads (the SDK's notification picture).
     */
    public static Binary picture(int width, int height, int rgb, String... lines) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(java.awt.Color.WHITE);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 20, 40 + i * (height - 70) / Math.max(1, lines.length - 1));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Binary("application/octet-stream", out.toByteArray());
    }

    public static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("R", "OK");
        o.addProperty("ec", 0);
        return o;
    }

    public static JsonObject ko(int ec, String ed) {
        JsonObject o = new JsonObject();
        o.addProperty("R", "KO");
        o.addProperty("ec", ec);
        o.addProperty("ed", ed);
        return o;
    }

    // ---- the protocol's crypto, as the app's util.CryptoUtils does it ----

    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC/PKCS5, zero IV, key MD5(key text), hex: what CryptoUtils.decrypt reads. */
    public static String encrypt(String key, String text) {
        return crypt(Cipher.ENCRYPT_MODE, key, text);
    }

    public static String decrypt(String key, String hexText) {
        return crypt(Cipher.DECRYPT_MODE, key, hexText);
    }

    private static String crypt(int mode, String key, String text) {
        try {
            byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes("ISO-8859-1"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
            if (mode == Cipher.ENCRYPT_MODE) {
                return hex(cipher.doFinal(text.getBytes("UTF-8")));
            }
            byte[] raw = new byte[text.length() / 2];
            for (int i = 0; i < raw.length; i++) {
                raw[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher.doFinal(raw), "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException("cifrado no válido", e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
