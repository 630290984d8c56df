package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the app-server stand-in (see AppServer): the payment side. A merchant's terminal (a
 * test or the start harness, ServerState.addPayOperation) asks an account to pay or to pair a card;
 * the app finds the operation (currentOP, getOP), lists the cards it can pay with (listCS) and
 * answers it (pt_auth to pay or cancel, pt_vinc to pair) signed with the PIN key and the mPIN:
 * s1 = hash(u + ido + idt + d + pinKey), s2 = hash(pinKey + s1 + u + mPIN or fingerprint key).
 * It also links napkin-holder terminals (vinculaServilletero) and turns a web payment's data
 * into an operation (AppProcessPaymentRequest).
 */
public class PaymentEndpoints {

    static void register(AppServer server) {
        server.register("/clienteController/currentOP", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                ServerState.PayOperation last = null;
                for (ServerState.PayOperation o : call.state.payOperations) {
                    if (o.email.equals(a.email) && "P".equals(o.status)) {
                        last = o;
                    }
                }
                if (last == null) {
                    return AppServer.ko(3, "No hay ninguna operación pendiente");
                }
                JsonObject r = AppServer.ok();
                r.addProperty("op", AppServer.encrypt(a.sessionKey, operationJson(call.state, a, last).toString()));
                return r;
            }
        });
        server.register("/clienteController/getOP", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                String id = call.str("op.id") != null ? call.str("op.id") : call.str("idTpv");
                ServerState.PayOperation o = id == null ? null : call.state.payOperation(id);
                if (o == null || !"P".equals(o.status)) {
                    return AppServer.ko(3, "La operación no existe o ya no está pendiente");
                }
                // An operation of a shop's terminal (APDU/TPV) is for whoever brings the phone.
                o.email = a.email;
                JsonObject r = AppServer.ok();
                r.addProperty("op", AppServer.encrypt(a.sessionKey, operationJson(call.state, a, o).toString()));
                return r;
            }
        });
        server.register("/clienteController/pt_auth", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                return answer(call, "111");
            }
        });
        server.register("/clienteController/pt_vinc", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                return answer(call, "222");
            }
        });
        // The bank's page for a card not in the wallet: a form (number, expiry, CVV) posted back
        // here; a card that passes the bank's checks pays the operation.
        server.register("/tarjetasController/pagoWeb", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) throws Exception {
                java.util.Map<String, String> form = AppServer.parseQuery(call.body);
                String id = form.containsKey("ido") ? form.get("ido") : call.query.get("ido");
                ServerState.PayOperation o = id == null ? null : call.state.payOperation(id);
                if (o == null || !"P".equals(o.status)) {
                    return CardEndpoints.page("Operación no disponible", "La operación no existe o ya no está pendiente.");
                }
                String title = o.merchant + ": " + o.amount + " " + o.currency;
                if (form.containsKey("pan")) {
                    String pan = form.get("pan").replaceAll("[\\s-]", "");
                    String error = CardEndpoints.cardError(pan, form.get("mes"), form.get("ano"), form.get("cvv"));
                    if (error != null) {
                        return CardEndpoints.page("Pago rechazado", error);
                    }
                    paid(call.state, call.state.accountsByEmail.get(o.email), o, pan, null);
                    return CardEndpoints.page("Pago realizado", title + ". Pagado con la tarjeta **** "
                            + pan.substring(pan.length() - 4) + ".");
                }
                return ChatEndpoints.html("<title>Pago con tarjeta</title></head><body><h1>Pago con tarjeta</h1><p>"
                        + ChatEndpoints.escape(title) + ". Introduce los datos de tu tarjeta.</p>"
                        + "<form method=\"post\" action=\"/tarjetasController/pagoWeb\">"
                        + "<input type=\"hidden\" name=\"ido\" value=\"" + o.id + "\">"
                        + "<p>Número <input name=\"pan\"></p><p>Caducidad <input name=\"mes\" size=\"2\"> / "
                        + "<input name=\"ano\" size=\"2\"></p><p>CVV <input name=\"cvv\" size=\"4\"></p>"
                        + "<button type=\"submit\">Pagar</button></form>");
            }
        });
        server.register("/clienteController/sendRating", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                JsonObject r = new JsonObject();
                ServerState.Account a = call.state.session(call);
                ServerState.TaxiRide ride = a == null ? null : ride(call.state, a, call.str("service.id"));
                String rate = call.str("service.rate");
                if (ride == null || rate == null || !rate.matches("[0-5]")) {
                    r.addProperty("status_code", 1);
                    r.addProperty("status_msg", a == null ? "Sesión no válida" : "Valoración no válida");
                    return r;
                }
                ride.rating = Integer.parseInt(rate);
                ride.opinion = call.str("service.opinion");
                r.addProperty("status_code", 0);
                r.addProperty("status_msg", "OK");
                return r;
            }
        });
        server.register("/hologram/vinculaServilletero", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                String terminal = call.str("idterholo");
                if (terminal == null || !terminal.matches("[0-9A-Za-z]{4,}")) {
                    return AppServer.ko(3, "Terminal no válido");
                }
                if (!a.linkedTerminals.add(terminal)) {
                    return AppServer.ko(4, "Este terminal ya está vinculado");
                }
                return AppServer.ok();
            }
        });
    }

    /** Pays/pairs (ua OK, signed) or cancels (ua KO) a pending operation of the account. */
    static JsonElement answer(AppServer.Call call, String code) {
        ServerState.Account a = call.state.session(call);
        if (a == null) {
            return AppServer.ko(2, "Sesión no válida");
        }
        String id = call.str("ido");
        ServerState.PayOperation o = id == null ? null : call.state.payOperation(id);
        if (o == null || !o.email.equals(a.email) || !code.equals(o.code)) {
            return AppServer.ko(3, "La operación no existe");
        }
        if (!"P".equals(o.status)) {
            return AppServer.ko(4, "La operación ya no está pendiente");
        }
        if ("KO".equals(call.str("ua"))) {
            o.status = "KO";
            return AppServer.ok();
        }
        String card = call.str("idt");
        if ("111".equals(code) && (card == null || card.length() == 0)) {
            // A card not in the wallet: the bank's page takes it (ec 1 and its url).
            JsonObject r = AppServer.ok();
            r.addProperty("ec", 1);
            r.addProperty("url", System.getProperty("pellavo.server.url")
                    + "/tarjetasController/pagoWeb?ido=" + o.id);
            return r;
        }
        ServerState.Card found = a.card(card);
        if (found == null || found.type > 1) {
            return AppServer.ko(5, "Tarjeta no válida");
        }
        String s1 = AppServer.md5(a.email + o.id + card + str(call.str("d")) + a.pinKey);
        String secret = "fingerprint".equals(call.str("UVM")) ? a.fingerprintPin : a.mpin;
        if (!s1.equals(call.str("s1")) || secret == null
                || !AppServer.md5(a.pinKey + s1 + a.email + secret).equals(call.str("s2"))) {
            return AppServer.ko(7777, "El mPIN no es correcto");
        }
        if ("111".equals(code)) {
            paid(call.state, a, o, found.pan, found);
        } else {
            o.status = "OK";
            o.card = card;
        }
        return AppServer.ok();
    }

    /**
     * A payment made with the card (its number; the wallet's card, or null for one typed on the
     * bank's page): the operation is paid, recorded in the account's history and the card's
     * operations, and its receipt push queued.
     */
    static void paid(ServerState state, ServerState.Account a, ServerState.PayOperation o, String pan, ServerState.Card card) {
        o.status = "OK";
        o.card = card == null ? pan : card.id;
        int cents = (int) Math.round(Double.parseDouble(o.amount.replace(',', '.')) * 100);
        ServerState.Operation op = state.addOperation(a, o.merchant, o.type + " en " + o.merchant, cents,
                o.date.substring(0, 10), o.date.substring(11, 16));
        op.type = o.type;
        op.pan = "**** " + pan.substring(pan.length() - 4);
        if (card != null) {
            card.operations.add(WalletEndpoints.operation(card, o.merchant, op.description, -cents, o.type));
        }
        a.pushes.add(receipt(o));
    }

    /** The "cop" push of a paid operation (its "datos"): the receipt, and the ride to rate. */
    /** The status of a ride paid in the app (/taxi/serviceStatusCli, for a ride that is no order). */
    static JsonElement rideStatus(AppServer.Call call, ServerState.Account a) {
        ServerState.TaxiRide ride = ride(call.state, a, call.str("idServicio"));
        if (ride == null) {
            return AppServer.ko(3, "El servicio no existe");
        }
        JsonObject info = new JsonObject();
        info.addProperty("idServicio", ride.id);
        info.addProperty("servicioStatus", ride.rating < 0 ? 4 : 5);
        info.addProperty("nombreTaxista", ride.driver);
        info.addProperty("matriculaTaxista", ride.plate);
        info.addProperty("licenciaTaxista", ride.licence);
        info.addProperty("cocheTaxista", ride.car);
        JsonObject r = AppServer.ok();
        r.add("infoservicio", info);
        return r;
    }

    static JsonObject receipt(ServerState.PayOperation o) {
        JsonObject j = new JsonObject();
        j.addProperty("to", "cop");
        j.addProperty("com", o.merchant);
        j.addProperty("ido", o.id);
        j.addProperty("top", o.type);
        j.addProperty("imp", o.amount);
        j.addProperty("fec", o.date);
        j.addProperty("mo", o.currency);
        j.addProperty("obs", o.notes);
        j.addProperty("op.status", "3");
        j.addProperty("auth.code", AppServer.md5(o.id + o.card).substring(0, 6).toUpperCase());
        j.addProperty("auth.date", o.date.substring(0, 10));
        j.addProperty("auth.hour", o.date.substring(11));
        if (o.ride != null) {
            j.addProperty("service.id", o.ride.id);
        }
        return j;
    }

    /** The operation as the app reads it (PagarActivityNEW, LoadingActivity, the pushes). */
    static JsonObject operationJson(ServerState state, ServerState.Account a, ServerState.PayOperation o) {
        JsonObject j = new JsonObject();
        j.addProperty("ido", o.id);
        j.addProperty("com", o.merchant);
        j.addProperty("imp", o.amount);
        j.addProperty("mon", o.currency);
        j.addProperty("mo", o.currency);
        j.addProperty("to", o.type);
        j.addProperty("fec", o.date);
        j.addProperty("obs", o.notes);
        j.addProperty("codc", o.code);
        j.addProperty("u", a.email);
        // The cards it may be paid with (bank and prepaid): "id=alias=last digits", joined by "-".
        StringBuilder tar = new StringBuilder();
        for (ServerState.Card c : a.cards) {
            if (c.type > 1) {
                continue;
            }
            tar.append(tar.length() == 0 ? "" : "-").append(c.id).append('=').append(c.alias)
                    .append('=').append(c.pan.substring(c.pan.length() - 4));
        }
        j.addProperty("tar", tar.toString());
        return j;
    }

    /**
     * The push the server sends the account's device for an operation (codc "111" pay, "222"
     * pair): its fields at the top level of the message data, for the host to deliver.
     */
    public static java.util.Map<String, String> push(ServerState state, ServerState.PayOperation o) {
        ServerState.Account a = state.accountsByEmail.get(o.email);
        java.util.Map<String, String> data = new java.util.LinkedHashMap<String, String>();
        for (java.util.Map.Entry<String, JsonElement> e : operationJson(state, a, o).entrySet()) {
            data.put(e.getKey(), e.getValue().getAsString());
        }
        data.put("to", o.type);
        data.put("em", a.email);
        data.put("idt_holo", o.tpvId == null ? "" : o.tpvId);
        return data;
    }

    static ServerState.TaxiRide ride(ServerState state, ServerState.Account a, String id) {
        for (ServerState.TaxiRide r : state.taxiRides) {
            if (String.valueOf(r.id).equals(id) && r.email.equals(a.email)) {
                return r;
            }
        }
        return null;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
