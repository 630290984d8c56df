package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the app-server stand-in (see AppServer): the endpoints of the start (menus and the
 * offers near the user). Each area of the app adds its own endpoint class to registerAll.
 */
public class Endpoints {

    static void registerAll(AppServer server) {
        server.register("/clienteController/getMenus", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                JsonArray menus = new JsonArray();
                for (ServerState.Menu m : call.state.menus) {
                    JsonObject o = new JsonObject();
                    o.addProperty("menu", m.menu);
                    o.addProperty("url", m.url);
                    o.addProperty("img", m.img);
                    menus.add(o);
                }
                JsonObject r = AppServer.ok();
                r.addProperty("menus", AppServer.encrypt(a.sessionKey, menus.toString()));
                return r;
            }
        });
        server.register("/establecimientos/listOfertas", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                // Near the user (lat, lon, range), or all when no place is given; one merchant's
                // (ide, the merchant page, with its banner); the user's favourites only (fav 1,
                // FavoritoActivity), which alone need a session.
                boolean near = call.str("lat") != null && call.str("lon") != null;
                double lat = near ? Double.parseDouble(call.str("lat")) : 0;
                double lon = near ? Double.parseDouble(call.str("lon")) : 0;
                double range = call.str("range") == null ? 10000 : Double.parseDouble(call.str("range"));
                String merchant = call.str("ide");
                boolean onlyFavourites = "1".equals(call.str("fav"));
                if (a == null && onlyFavourites) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                if (merchant != null && MerchantEndpoints.merchant(call.state, merchant) == null) {
                    return AppServer.ko(3, "El comercio no existe");
                }
                JsonArray list = new JsonArray();
                for (ServerState.Offer o : call.state.offers) {
                    ServerState.Merchant m = o.merchant;
                    boolean fav = a != null && a.favourites.contains(o.id);
                    if ((!near || ServerState.distance(lat, lon, m.lat, m.lng) <= range)
                            && (merchant == null || merchant.equals(String.valueOf(m.id)))
                            && (fav || !onlyFavourites)) {
                        JsonObject j = offerJson(o);
                        j.addProperty("fav", fav ? 1 : 0);
                        list.add(j);
                    }
                }
                JsonObject r = AppServer.ok();
                r.add("ofertas", list);
                r.addProperty("numTotal", list.size());
                if (merchant != null) {
                    r.addProperty("banner", System.getProperty("pellavo.server.url") + "/establecimientos/banner/" + merchant + ".png");
                }
                return r;
            }
        });
        // An offer's page (Offer.url): its name, merchant and price.
        server.register("/ofertas/ver/", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Offer o = offer(call.state, call.leaf());
                if (o == null) {
                    return CardEndpoints.page("Oferta no encontrada", "La oferta ya no existe.");
                }
                return CardEndpoints.page(o.name, o.merchant.name + ", " + o.merchant.address + ": "
                        + o.price + " € (antes " + o.oldPrice + " €).");
            }
        });
        // An offer's picture, for the SDK's offers (SdkOfferEndpoints).
        server.register("/ofertas/img/", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Offer o = offer(call.state, call.leaf());
                if (o == null) {
                    return AppServer.ko(3, "La oferta no existe");
                }
                return AppServer.picture(400, 200, 0xE65100, o.name, o.merchant.name, o.price + " €");
            }
        });
        PaymentEndpoints.register(server);
        MerchantEndpoints.register(server);
        CardEndpoints.register(server);
        OfferEndpoints.register(server);
        TaxiEndpoints.register(server);
        ChatEndpoints.register(server);
        PushEndpoints.register(server);
        AccountEndpoints.register(server);
        WantEndpoints.register(server);
        SdkOfferEndpoints.register(server);
        FacebookEndpoints.register(server);
        WalletEndpoints.register(server);
    }

    static JsonObject offerJson(ServerState.Offer o) {
        JsonObject j = new JsonObject();
        j.addProperty("ido", o.id);
        j.addProperty("nombre", o.name);
        j.addProperty("price", o.price);
        j.addProperty("oldprice", o.oldPrice);
        j.addProperty("type", o.type);
        j.addProperty("mname", o.merchant.name);
        j.addProperty("address", o.merchant.address);
        j.addProperty("codComercio", String.valueOf(o.merchant.id));
        j.addProperty("lat", o.merchant.lat);
        j.addProperty("lng", o.merchant.lng);
        j.addProperty("valoracion", o.rating);
        if (o.url != null) {
            j.addProperty("url", o.url);
        }
        return j;
    }

    static ServerState.Offer offer(ServerState state, String id) {
        for (ServerState.Offer o : state.offers) {
            if (String.valueOf(o.id).equals(id)) {
                return o;
            }
        }
        return null;
    }
}
