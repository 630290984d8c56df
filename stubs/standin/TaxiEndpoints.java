package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Part of the app-server stand-in (see AppServer): ordering a taxi (TransportesActivity). The
 * taxi controller (/taxi): the free taxis near a point, filtered by category and features; an
 * order for one of them; its status, which moves on at each poll (see ServerState.TaxiOrder);
 * the client's cancellation; the drivers' photos. The screen's other addresses also resolve to
 * this server (CipherUtil): the directions (/json with origin and destination: the time the taxi
 * needs to reach the pickup point), the geocoder (/json with latlng: the nearest known address)
 * and the countries (/alpha?codes=: a country's default location). The cards the screen offers
 * for paying come from the card list (WalletEndpoints).
 */
public class TaxiEndpoints {

    /** How far from the pickup point taxis are listed, in metres (the app's defaultRadius). */
    static final double RADIUS = 5000;
    /** How far a taxi drives between two status polls, in metres. */
    static final double STEP = 500;
    /** How close to a known address a point must be to get it from the geocoder, in metres. */
    static final double PLACE_RANGE = 300;
    /** The speed the directions assume, in metres per minute (30 km/h in town). */
    static final double SPEED = 500;

    static void register(AppServer server) {
        server.register("/taxi/listTaxies", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                final double lat = Double.parseDouble(call.str("lat"));
                final double lng = Double.parseDouble(call.str("lng"));
                List<ServerState.Taxi> near = new ArrayList<ServerState.Taxi>();
                for (ServerState.Taxi t : call.state.taxis) {
                    if (t.order == null && ServerState.distance(lat, lng, t.lat, t.lng) <= RADIUS
                            && (call.str("cat") == null || Integer.parseInt(call.str("cat")) == t.category)
                            && (call.str("f_bebe") == null || t.baby == 1)
                            && (call.str("f_mascotas") == null || t.pets == 1)
                            && (call.str("f_minusvalidos") == null || t.adapted == 1)) {
                        near.add(t);
                    }
                }
                Collections.sort(near, new Comparator<ServerState.Taxi>() {
                    @Override
                    public int compare(ServerState.Taxi x, ServerState.Taxi y) {
                        return Double.compare(ServerState.distance(lat, lng, x.lat, x.lng),
                                ServerState.distance(lat, lng, y.lat, y.lng));
                    }
                });
                JsonArray list = new JsonArray();
                for (ServerState.Taxi t : near) {
                    list.add(taxiJson(t, lat, lng));
                }
                JsonObject r = AppServer.ok();
                r.addProperty("servicio", 0);
                r.add("taxis", list);
                return r;
            }
        });
        server.register("/taxi/orderTaxi", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                ServerState.Taxi taxi = null;
                for (ServerState.Taxi t : call.state.taxis) {
                    if (String.valueOf(t.id).equals(call.str("idtaxi"))) {
                        taxi = t;
                    }
                }
                if (taxi == null || taxi.order != null) {
                    return AppServer.ko(3, "El taxi ya no está disponible");
                }
                String card = call.str("idt");
                if (card != null && cardOf(a, card) == null) {
                    return AppServer.ko(4, "La tarjeta no es válida");
                }
                ServerState.TaxiOrder o = new ServerState.TaxiOrder();
                o.id = call.state.newId();
                o.account = a;
                o.taxi = taxi;
                o.lat = Double.parseDouble(call.str("lat"));
                o.lng = Double.parseDouble(call.str("lng"));
                o.address = call.str("address");
                o.observations = call.str("obs");
                o.cardId = card;
                taxi.order = o;
                call.state.taxiOrders.put(o.id, o);
                JsonObject r = AppServer.ok();
                r.addProperty("servicio", o.id);
                return r;
            }
        });
        server.register("/taxi/serviceStatusCli", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                ServerState.TaxiOrder o = orderOf(call, a);
                if (o == null) {
                    // not an order of the taxi screen: a ride paid in the app, as its receipt asks
                    return PaymentEndpoints.rideStatus(call, a);
                }
                advance(o);
                JsonObject info = new JsonObject();
                info.addProperty("idServicio", o.id);
                info.addProperty("servicioStatus", o.status);
                info.addProperty("nombreTaxista", o.taxi.driver);
                info.addProperty("movilTaxista", o.taxi.phone);
                info.addProperty("matriculaTaxista", o.taxi.plate);
                info.addProperty("cocheTaxista", o.taxi.brand + " " + o.taxi.model);
                info.addProperty("licenciaTaxista", o.taxi.licence);
                info.addProperty("latitudTaxista", o.taxi.lat);
                info.addProperty("longitudTaxista", o.taxi.lng);
                JsonObject r = AppServer.ok();
                r.add("infoservicio", info);
                return r;
            }
        });
        server.register("/taxi/clienteCancelaServicio", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                ServerState.TaxiOrder o = orderOf(call, a);
                if (o == null) {
                    return AppServer.ko(3, "No existe el servicio");
                }
                if (o.status != 10 && o.status != 20) {
                    return AppServer.ko(4, "El servicio ya no se puede cancelar");
                }
                o.status = 11;
                o.taxi.order = null;
                return AppServer.ok();
            }
        });
        // A driver's photo (taxiJson's imgPerfil): the driver's name and licence on a portrait.
        server.register("/taxi/avatar/", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                for (ServerState.Taxi t : call.state.taxis) {
                    if (String.valueOf(t.id).equals(call.leaf())) {
                        return AppServer.picture(160, 200, 0x37474F, t.driver, t.licence);
                    }
                }
                return AppServer.ko(3, "El taxi no existe");
            }
        });
        // The geocoder (latlng) and the directions (origin, destination, key): both GET /json.
        server.register("/json", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                return call.query.containsKey("latlng") ? geocode(call) : directions(call);
            }
        });
        server.register("/alpha", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                JsonArray list = new JsonArray();
                String codes = call.query.get("codes");
                for (String code : (codes == null ? "" : codes).split("[,;]")) {
                    double[] at = call.state.countries.get(code.trim().toUpperCase(Locale.ROOT));
                    if (at != null) {
                        JsonObject c = new JsonObject();
                        c.addProperty("alpha2Code", code.trim().toUpperCase(Locale.ROOT));
                        JsonArray latlng = new JsonArray();
                        latlng.add(at[0]);
                        latlng.add(at[1]);
                        c.add("latlng", latlng);
                        list.add(c);
                    }
                }
                return list;
            }
        });
    }

    /** The order named by idServicio, if it is the account's. */
    static ServerState.TaxiOrder orderOf(AppServer.Call call, ServerState.Account a) {
        ServerState.TaxiOrder o = null;
        try {
            o = call.state.taxiOrders.get(Long.parseLong(call.str("idServicio")));
        } catch (RuntimeException e) {
            return null;
        }
        return o != null && o.account == a ? o : null;
    }

    /** One poll's worth of the service: the driver answers, drives, picks up, arrives. */
    static void advance(ServerState.TaxiOrder o) {
        ServerState.Taxi t = o.taxi;
        o.polls++;
        if (o.status == 10) {
            if (o.polls == 1) {
                return;
            }
            o.status = t.answer;
            if (o.status != 20) {
                t.order = null;
            }
            return;
        }
        if (o.status == 20) {
            double left = ServerState.distance(t.lat, t.lng, o.lat, o.lng);
            if (left <= STEP) {
                t.lat = o.lat;
                t.lng = o.lng;
                o.status = 50;
            } else {
                t.lat += (o.lat - t.lat) * STEP / left;
                t.lng += (o.lng - t.lng) * STEP / left;
            }
        } else if (o.status == 50) {
            o.status = 60;
            t.order = null;
        }
    }

    static JsonObject taxiJson(ServerState.Taxi t, double lat, double lng) {
        JsonObject j = new JsonObject();
        j.addProperty("idtaxi", t.id);
        j.addProperty("distancia", ServerState.distance(lat, lng, t.lat, t.lng) / 1000.0);
        j.addProperty("lat", t.lat);
        j.addProperty("lng", t.lng);
        j.addProperty("licencia", t.licence);
        j.addProperty("matricula", t.plate);
        j.addProperty("conductor", t.driver);
        j.addProperty("marca", t.brand);
        j.addProperty("modelo", t.model);
        j.addProperty("tlf", t.phone);
        j.addProperty("rating", t.rating);
        j.addProperty("imgPerfil", System.getProperty("pellavo.server.url", "") + "/taxi/avatar/" + t.id + ".png");
        j.addProperty("pagoTPV", true);
        j.addProperty("numPlazasMax", 4);
        j.addProperty("admitePerros", t.pets);
        j.addProperty("adaptadoMinusvalidos", t.adapted);
        j.addProperty("tipoServicioTaxi", t.category);
        return j;
    }

    static ServerState.Card cardOf(ServerState.Account a, String id) {
        for (ServerState.Card c : a.cards) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** The known address nearest the point, within PLACE_RANGE; none (ZERO_RESULTS) otherwise. */
    static JsonElement geocode(AppServer.Call call) {
        String[] at = call.query.get("latlng").split(",");
        double lat = Double.parseDouble(at[0]);
        double lng = Double.parseDouble(at[1]);
        ServerState.Place best = null;
        for (ServerState.Place p : call.state.places) {
            double d = ServerState.distance(lat, lng, p.lat, p.lng);
            if (d <= PLACE_RANGE && (best == null || d < ServerState.distance(lat, lng, best.lat, best.lng))) {
                best = p;
            }
        }
        JsonArray results = new JsonArray();
        if (best != null) {
            JsonObject r = new JsonObject();
            r.addProperty("formatted_address", best.address);
            results.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("status", best != null ? "OK" : "ZERO_RESULTS");
        return o;
    }

    /** One route of one leg: the straight distance at SPEED; none without an API key. */
    static JsonElement directions(AppServer.Call call) {
        JsonObject o = new JsonObject();
        JsonArray routes = new JsonArray();
        String key = call.query.get("key");
        if (key == null || key.trim().isEmpty()) {
            o.add("routes", routes);
            o.addProperty("status", "REQUEST_DENIED");
            return o;
        }
        String[] from = call.query.get("origin").split(",");
        String[] to = call.query.get("destination").split(",");
        double metres = ServerState.distance(Double.parseDouble(from[0]), Double.parseDouble(from[1]),
                Double.parseDouble(to[0]), Double.parseDouble(to[1]));
        int minutes = Math.max(1, (int) Math.round(metres / SPEED));
        JsonObject duration = new JsonObject();
        duration.addProperty("value", minutes * 60);
        duration.addProperty("text", minutes >= 60 ? (minutes / 60) + " h " + (minutes % 60) + " min" : minutes + " min");
        JsonObject distance = new JsonObject();
        distance.addProperty("value", (int) metres);
        distance.addProperty("text", String.format(Locale.ROOT, "%.1f km", metres / 1000));
        JsonObject leg = new JsonObject();
        leg.add("duration", duration);
        leg.add("distance", distance);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        routes.add(route);
        o.add("routes", routes);
        o.addProperty("status", "OK");
        return o;
    }
}
