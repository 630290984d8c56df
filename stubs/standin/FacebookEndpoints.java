package standin;

import com.facebook.FacebookSdk;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Facebook's sign-in service (Graph), which can't be had here; part of the app-server
 * stand-in (see AppServer). An HTTPS server on 127.0.0.1 that answers the Facebook SDK's Graph
 * "me" request for the access tokens it issued (ServerState.facebookUsers) with that user's fields,
 * those asked for; a token it did not issue gets Graph's error (OAuthException 190) and no data,
 * as does any other Graph call (the SDK's app settings and events).
 * It points the SDK at itself with FacebookSdk.setFacebookDomain("localhost:<port>"): Graph's
 * address becomes https://graph.localhost:<port>, a name the test JVM's hosts file
 * (stubs/standin/hosts, set in pom.xml) gives 127.0.0.1. Its certificate, graph-server.p12 beside
 * this file (password "standin"), is made for that name, and the JVM's https connections trust it.
 */
public class FacebookEndpoints {

    static void register(final AppServer server) {
        try {
            KeyStore keys = AppServer.keys("stubs/standin/graph-server.p12");
            HttpsServer https = AppServer.https(keys);
            https.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    Map<String, String> query = AppServer.parseQuery(exchange.getRequestURI().getRawQuery());
                    JsonObject answer;
                    synchronized (server.state) {
                        ServerState.FacebookUser user = server.state.facebookUsers.get(query.get("access_token"));
                        if (!exchange.getRequestURI().getPath().matches("(/v[0-9.]+)?/me")) {
                            answer = error(100, "Unsupported request: " + exchange.getRequestURI().getPath());
                        } else if (user == null) {
                            answer = error(190, "Invalid OAuth access token.");
                        } else {
                            answer = me(user, query.get("fields"));
                        }
                    }
                    AppServer.respond(exchange, answer.has("error") ? 400 : 200, answer.toString());
                }
            });
            https.start();
            FacebookSdk.setFacebookDomain("localhost:" + https.getAddress().getPort());
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("graph", keys.getCertificate(keys.aliases().nextElement()));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            // The SDK's connections (URL.openConnection) are Android's HttpURLConnection, which is
            // OkHttp's: the JDK's refuses the SDK's chunked GET, which Android's sends. So https
            // URLs open through OkHttp here, trusting the stand-in's certificate. Set once a JVM.
            final OkUrlFactory android = new OkUrlFactory(new OkHttpClient().setSslSocketFactory(tls.getSocketFactory()));
            try {
                URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                    @Override
                    public URLStreamHandler createURLStreamHandler(String protocol) {
                        return "https".equals(protocol) ? android.createURLStreamHandler(protocol) : null;
                    }
                });
            } catch (Error alreadySet) {
                // a server started earlier in this JVM set it, with the same certificate
            }
        } catch (Exception e) {
            throw new IllegalStateException("Facebook stand-in: " + e, e);
        }
    }

    /** The user's fields that the request asks for ("fields"; Graph's default is id and name). */
    static JsonObject me(ServerState.FacebookUser user, String fields) {
        JsonObject me = new JsonObject();
        me.addProperty("id", user.id);
        for (String field : (fields == null ? "name" : fields).split(",")) {
            String f = field.trim();
            if (f.equals("name")) {
                me.addProperty("name", user.firstName + " " + user.lastName);
            } else if (f.equals("first_name")) {
                me.addProperty("first_name", user.firstName);
            } else if (f.equals("last_name")) {
                me.addProperty("last_name", user.lastName);
            } else if (f.equals("email") && user.email != null) {
                me.addProperty("email", user.email);
            } else if (f.equals("birthday")) {
                me.addProperty("birthday", user.birthday);
            } else if (f.equals("gender")) {
                me.addProperty("gender", user.gender);
            }
        }
        return me;
    }

    static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", "OAuthException");
        e.addProperty("code", code);
        JsonObject answer = new JsonObject();
        answer.add("error", e);
        return answer;
    }
}
