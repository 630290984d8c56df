package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the app-server stand-in (see AppServer): the SDK's offer server (OfferTask), on its own
 * HTTPS port with the certificate the app pins (assets/certs/cert.pem; its key is
 * offer-server.p12 beside this file). A beacon's offer is the offer whose merchant is the
 * beacon's major and whose id is its minor. The request's signatures are checked: a bad one is
 * answered 403, a beacon without an offer 404. The address is published as pellavo.offer.url.
 * On the app server itself, the base address answers ProductOfferSync's product request.
 */
public class SdkOfferEndpoints {
    public static final String OFFER_URL_PROPERTY = "pellavo.offer.url";

    static void register(final AppServer server) {
        // ProductOfferSync (an offer pushed by sound, "pt.req.sound"): a form post to the server's
        // base address whose three fields carry blanked names; in order: the merchant, the
        // product (the offer's id) and the SHA-1 of both.
        server.register("/", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) throws Exception {
                if (call.body == null || call.body.isEmpty()) {
                    return AccountEndpoints.faqPage();
                }
                String[] fields = call.body.split("&");
                String[] values = new String[3];
                for (int i = 0; i < 3 && i < fields.length; i++) {
                    values[i] = URLDecoder.decode(fields[i].substring(fields[i].indexOf('=') + 1), "UTF-8");
                }
                if (values[2] == null || !sha1(values[0] + values[1]).equals(values[2])) {
                    return AppServer.ko(403, "Firma no válida");
                }
                for (ServerState.Offer o : call.state.offers) {
                    if (String.valueOf(o.merchant.id).equals(values[0]) && String.valueOf(o.id).equals(values[1])) {
                        JsonObject j = new JsonObject();
                        j.addProperty("name", o.name);
                        j.addProperty("description", o.name + " en " + o.merchant.name);
                        j.addProperty("price", o.price);
                        j.addProperty("img", server.getUrl() + "/ofertas/img/" + o.id + ".png");
                        return j;
                    }
                }
                return AppServer.ko(404, "Sin oferta");
            }
        });
        try {
            HttpsServer https = AppServer.https(AppServer.keys("stubs/standin/offer-server.p12"));
            https.createContext("/index.php", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    Map<String, String> form = parseForm(exchange.getRequestBody());
                    int status = 200;
                    String body;
                    synchronized (server.state) {
                        ServerState state = server.state;
                        String f = sha1(form.get("major") + form.get("minor") + form.get("proximity")
                                + form.get("rssi") + form.get("uuid"));
                        String sign = sha1(form.get("App.package") + form.get("ts") + f + state.apiKey);
                        ServerState.Offer offer = null;
                        for (ServerState.Offer o : state.offers) {
                            if (String.valueOf(o.merchant.id).equals(form.get("major"))
                                    && String.valueOf(o.id).equals(form.get("minor"))) {
                                offer = o;
                            }
                        }
                        if (!f.equals(form.get("f")) || !sign.equals(form.get("sign_api"))) {
                            status = 403;
                            body = "Firma no válida";
                        } else if (offer == null) {
                            status = 404;
                            body = "Sin oferta";
                        } else {
                            JsonObject j = new JsonObject();
                            j.addProperty("product_id", offer.id);
                            j.addProperty("name", offer.name);
                            j.addProperty("price", offer.price);
                            j.addProperty("img", server.getUrl() + "/ofertas/img/" + offer.id + ".png");
                            j.addProperty("op_type", String.valueOf(offer.type));
                            j.addProperty("com", offer.merchant.id);
                            j.addProperty("pro", offer.id);
                            j.addProperty("timer", 86400);
                            j.addProperty("major", offer.merchant.id);
                            j.addProperty("minor", offer.id);
                            j.addProperty("description", offer.name + " en " + offer.merchant.name);
                            j.addProperty("url", offer.url);
                            body = j.toString();
                        }
                    }
                    AppServer.respond(exchange, status, status == 200 ? "application/json" : "text/plain",
                            body.getBytes("UTF-8"));
                }
            });
            https.start();
            System.setProperty(OFFER_URL_PROPERTY, "https://127.0.0.1:" + https.getAddress().getPort());
        } catch (Exception e) {
            throw new IllegalStateException("offer server: " + e, e);
        }
    }

    static Map<String, String> parseForm(InputStream in) throws IOException {
        StringBuilder raw = new StringBuilder();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            raw.append(new String(buf, 0, n, "UTF-8"));
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : raw.toString().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static String sha1(String text) {
        try {
            return AppServer.hex(MessageDigest.getInstance("SHA1").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
