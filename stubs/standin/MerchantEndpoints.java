package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the app-server stand-in (see AppServer): the merchants list (VerComerciosActivityNEW)
 * and the user's favourite offers (FavoritoActivity; the favourites list itself is listOfertas
 * with fav 1, in Endpoints).
 */
public class MerchantEndpoints {

    static void register(AppServer server) {
        // "merchants.list": every merchant, nearest first when the user's place is given.
        server.register("/establecimientos/list", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                List<ServerState.Merchant> merchants = new ArrayList<ServerState.Merchant>(call.state.merchants);
                if (call.str("lat") != null && call.str("lon") != null) {
                    final double lat = Double.parseDouble(call.str("lat"));
                    final double lon = Double.parseDouble(call.str("lon"));
                    Collections.sort(merchants, new Comparator<ServerState.Merchant>() {
                        @Override
                        public int compare(ServerState.Merchant x, ServerState.Merchant y) {
                            return Double.compare(ServerState.distance(lat, lon, x.lat, x.lng),
                                    ServerState.distance(lat, lon, y.lat, y.lng));
                        }
                    });
                }
                JsonArray list = new JsonArray();
                for (ServerState.Merchant m : merchants) {
                    JsonObject j = new JsonObject();
                    j.addProperty("id", m.id);
                    j.addProperty("n", m.name);
                    j.addProperty("t", m.phone);
                    j.addProperty("d", m.address);
                    j.addProperty("ad", m.description);
                    j.addProperty("lt", m.lat);
                    j.addProperty("lg", m.lng);
                    list.add(j);
                }
                JsonObject r = AppServer.ok();
                r.add("establecimientos", list);
                return r;
            }
        });
        // "fav.add" / "fav.delete": the offer ido joins or leaves the account's favourites.
        server.register("/ofertas/addFavorito", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                return favourite(call, true);
            }
        });
        server.register("/ofertas/deleteFavorito", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                return favourite(call, false);
            }
        });
    }

    static JsonObject favourite(AppServer.Call call, boolean add) {
        ServerState.Account a = call.state.session(call);
        if (a == null) {
            return AppServer.ko(2, "Sesión no válida");
        }
        String ido = call.str("ido");
        ServerState.Offer offer = null;
        for (ServerState.Offer o : call.state.offers) {
            if (String.valueOf(o.id).equals(ido)) {
                offer = o;
            }
        }
        if (offer == null) {
            return AppServer.ko(3, "La oferta no existe");
        }
        if (add) {
            a.favourites.add(offer.id);
        } else if (!a.favourites.remove(offer.id)) {
            return AppServer.ko(4, "La oferta no está en tus favoritos");
        }
        return AppServer.ok();
    }
}
