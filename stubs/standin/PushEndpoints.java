package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;


/**
 * Part of the app-server stand-in (see AppServer): what the push and background jobs call.
 * - /clienteController/updateRegID: the device's push token (field "ter", {"regid"} ciphered
 *   under the session key), kept with the account; ec 69 when the account has since signed in
 *   on another terminal (the app then logs out).
 * - /tarjetasController/cardImage?idt=: a PNG drawn from the card (alias and last digits), the
 *   front image that the card list (WalletEndpoints) gives each card, for the Wear sync.
 */
public class PushEndpoints {

    static void register(final AppServer server) {
        server.register("/clienteController/updateRegID", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                String terminal = call.str("t") != null ? call.str("t") : call.terminal;
                if (!a.terminalId.equals(terminal)) {
                    // The user signed in on another device since: this one's session is over.
                    JsonObject r = AppServer.ok();
                    r.addProperty("ec", 69);
                    r.addProperty("ed", "Sesión iniciada en otro dispositivo");
                    return r;
                }
                String regid;
                try {
                    regid = new com.google.gson.JsonParser()
                            .parse(AppServer.decrypt(a.sessionKey, call.str("ter")))
                            .getAsJsonObject().get("regid").getAsString();
                } catch (RuntimeException e) {
                    return AppServer.ko(3, "Identificador de registro no válido");
                }
                a.regId = regid;
                return AppServer.ok();
            }
        });
        server.register("/tarjetasController/cardImage", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) throws Exception {
                for (ServerState.Account a : call.state.accountsByEmail.values()) {
                    for (ServerState.Card c : a.cards) {
                        if (c.id.equals(call.query.get("idt"))) {
                            return AppServer.picture(320, 200, 0x1E88E5, c.alias,
                                    "**** " + c.pan.substring(c.pan.length() - 4));
                        }
                    }
                }
                return AppServer.ko(3, "No existe la tarjeta");
            }
        });
    }

    static String sha1(String text) throws Exception {
        return AppServer.hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
    }
}
