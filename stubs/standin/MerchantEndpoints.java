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
                    j.addProperty("logo", System.getProperty("pellavo.server.url") + "/establecimientos/logo/" + m.id + ".png");
                    list.add(j);
                }
                JsonObject r = AppServer.ok();
                r.add("establecimientos", list);
                return r;
            }
        });
        // A merchant's logo (the list's "logo") and banner (listOfertas' "banner"): its name on its picture.
        AppServer.Endpoint picture = new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Merchant m = merchant(call.state, call.leaf());
                if (m == null) {
                    return AppServer.ko(3, "El comercio no existe");
                }
                return call.path.contains("/logo/") ? AppServer.picture(200, 200, 0x2E7D32, m.name)
                        : AppServer.picture(600, 300, 0x1B5E20, m.name, m.address);
            }
        };
        server.register("/establecimientos/logo/", picture);
        server.register("/establecimientos/banner/", picture);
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
        ServerState.Offer offer = Endpoints.offer(call.state, call.str("ido"));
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

    static ServerState.Merchant merchant(ServerState state, String id) {
        for (ServerState.Merchant m : state.merchants) {
            if (String.valueOf(m.id).equals(id)) {
                return m;
            }
        }
        return null;
    }
}
