package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the app-server stand-in (see AppServer): "I want" (IWantActivity). The code of an
 * offer's QR answers that offer's page; a wish is kept for the account.
 */
public class WantEndpoints {

    static void register(final AppServer server) {
        // "want" with code: the offer whose QR carries the code.
        server.register("/ofertas/quiero", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                String code = call.str("code");
                for (ServerState.Offer o : call.state.offers) {
                    if (o.code != null && o.code.equals(code)) {
                        JsonObject r = AppServer.ok();
                        r.addProperty("url", o.url);
                        return r;
                    }
                }
                return AppServer.ko(20, "Código de oferta no válido");
            }
        });
        // "want" with desire: the wish (words joined by commas) is kept for the account.
        server.register("/clienteController/quiero", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                String desire = call.str("desire");
                if (desire == null || desire.length() == 0) {
                    return AppServer.ko(21, "Escribe lo que quieres");
                }
                a.wishes.add(desire);
                return AppServer.ok();
            }
        });
    }
}
