package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the app-server stand-in (see AppServer): the user's coupons (MisCuponesActivity), prize
 * codes (CompruebaPremioActivity), the operations history (MyOperationsActivity) and inviting
 * friends (FriendsActivity).
 */
public class OfferEndpoints {

    /** Operations per page of the history. */
    static final int PAGE = 10;

    static void register(AppServer server) {
        // "coupons.list": the account's coupons, each with the offer it comes from.
        server.register("/clienteController/listCoupons", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                JsonArray list = new JsonArray();
                for (ServerState.Coupon c : a.coupons) {
                    JsonObject offer = Endpoints.offerJson(c.offer);
                    if (c.expiration != null) {
                        offer.addProperty("t_expiration", c.expiration);
                    }
                    JsonObject j = new JsonObject();
                    j.add("oferta", offer);
                    j.addProperty("label", c.label);
                    j.addProperty("type", c.type);
                    j.addProperty("url", c.url);
                    list.add(j);
                }
                JsonObject r = AppServer.ok();
                r.add("cupones", list);
                return r;
            }
        });
        // "checkCode": tc is a prize code; tcr 1 wins (with the coupon), 0 does not, unknown is KO.
        server.register("/ticket/checkCode", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                String code = call.str("tc") == null ? "" : call.str("tc").trim().toUpperCase();
                ServerState.PrizeCode prize = call.state.prizeCodes.get(code);
                if (prize == null) {
                    return AppServer.ko(5, "El código " + code + " no existe");
                }
                JsonObject r = AppServer.ok();
                r.addProperty("tcr", prize.wins ? "1" : "0");
                r.addProperty("tcr_desc", prize.description);
                if (prize.wins) {
                    r.addProperty("tcr_url", prize.url);
                    r.addProperty("title", prize.title);
                    r.addProperty("cad", prize.expiration);
                    r.addProperty("com", prize.merchant.name);
                    r.addProperty("address", prize.merchant.address);
                    r.addProperty("telefono", prize.merchant.phone);
                }
                return r;
            }
        });
        // "my.operations.done": a page of the history, newest first, after from_ido when given;
        // ops ciphered under the session key.
        server.register("/clienteController/getOperations", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                String from = call.str("from_ido");
                int start = 0;
                if (from != null && !from.isEmpty()) {
                    start = a.operations.size();
                    for (int i = 0; i < a.operations.size(); i++) {
                        if (String.valueOf(a.operations.get(i).ido).equals(from)) {
                            start = i + 1;
                        }
                    }
                }
                JsonArray ops = new JsonArray();
                for (int i = start; i < a.operations.size() && i < start + PAGE; i++) {
                    ServerState.Operation o = a.operations.get(i);
                    JsonObject j = new JsonObject();
                    j.addProperty("ido", o.ido);
                    j.addProperty("idt", o.ido);
                    j.addProperty("pan", o.pan);
                    j.addProperty("com", o.merchant);
                    j.addProperty("d", o.description);
                    j.addProperty("f", o.date);
                    j.addProperty("h", o.hour);
                    j.addProperty("u", a.email);
                    j.addProperty("st", 1);
                    j.addProperty("imp", o.amount);
                    j.addProperty("div", o.currency);
                    j.addProperty("tipo", o.type);
                    j.addProperty("url", o.url);
                    ops.add(j);
                }
                JsonObject r = AppServer.ok();
                r.addProperty("ops", AppServer.encrypt(a.sessionKey, ops.toString()));
                return r;
            }
        });
        // An operation's detail page (Operation.url).
        server.register("/operaciones/ver/", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                for (ServerState.Account a : call.state.accountsByEmail.values()) {
                    for (ServerState.Operation o : a.operations) {
                        if (String.valueOf(o.ido).equals(call.leaf())) {
                            return CardEndpoints.page(o.merchant, o.description + ", " + o.date + " " + o.hour
                                    + ": " + String.format("%d,%02d", o.amount / 100, o.amount % 100) + " "
                                    + o.currency + ", tarjeta " + o.pan + ".");
                        }
                    }
                }
                return CardEndpoints.page("Operación no encontrada", "La operación no existe.");
            }
        });
        // "enrollFriends": the chosen contacts (n name, e email, m mobile) are invited.
        server.register("/clienteController/enrollFriends", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                JsonArray contacts = call.msg.has("contacts") ? call.msg.getAsJsonArray("contacts") : new JsonArray();
                if (contacts.size() == 0) {
                    return AppServer.ko(6, "No has elegido ningún contacto");
                }
                for (JsonElement e : contacts) {
                    JsonObject c = e.getAsJsonObject();
                    a.friends.add(new String[]{text(c, "n"), text(c, "e"), text(c, "m")});
                }
                return AppServer.ok();
            }
        });
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }
}
