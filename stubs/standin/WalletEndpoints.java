package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Part of the app-server stand-in (see AppServer): the wallet. The user's cards (listed ciphered
 * under the session key, set as default, deleted, money sent from a prepaid card to another user),
 * a card's operations and actions, the loyalty and transport templates, adding a loyalty card
 * (typed or read from its MIFARE card, whose layout the server hands out ciphered) and the
 * user's audio keys with their sounds.
 */
public class WalletEndpoints {

    static void register(final AppServer server) {
        server.register("/tarjetasController/listCS", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                JsonArray list = new JsonArray();
                for (ServerState.Card c : a.cards) {
                    list.add(cardJson(a, c));
                }
                JsonObject r = AppServer.ok();
                r.addProperty("tarjetas", AppServer.encrypt(a.sessionKey, list.toString()));
                return r;
            }
        });
        server.register("/tarjetasController/default", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                ServerState.Card c = a == null ? null : a.card(String.valueOf(call.str("idt")));
                if (c == null) {
                    return status(a == null ? 2 : 3, a == null ? "Sesión no válida" : "No existe la tarjeta");
                }
                a.defaultCard = c.id;
                return status(0, "OK");
            }
        });
        server.register("/tarjetasController/delete", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                ServerState.Card c = a == null ? null : a.card(String.valueOf(call.str("idt")));
                if (c == null) {
                    return status(a == null ? 2 : 3, a == null ? "Sesión no válida" : "No existe la tarjeta");
                }
                a.cards.remove(c);
                if (c.id.equals(a.defaultCard)) {
                    a.defaultCard = null;
                }
                return status(0, "OK");
            }
        });
        server.register("/tarjetasController/sendMoney", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                ServerState.Card from = a.card(String.valueOf(call.str("idt")));
                if (from == null || from.type != 1) {
                    return AppServer.ko(3, "La tarjeta no admite traspasos");
                }
                long amount = call.str("amount") == null || !call.str("amount").trim().matches("\\d+")
                        ? 0 : Long.parseLong(call.str("amount").trim());
                if (amount <= 0 || amount > from.balance) {
                    return AppServer.ko(4, "Saldo insuficiente");
                }
                ServerState.Account to = null;
                if (call.str("receiverEmail") != null) {
                    to = call.state.accountsByEmail.get(call.str("receiverEmail"));
                } else if (call.str("phone") != null) {
                    for (ServerState.Account o : call.state.accountsByEmail.values()) {
                        if (o.phone.equals(call.str("phone"))
                                && ("+" + o.phoneCc).equals(call.str("phoneCC"))) {
                            to = o;
                        }
                    }
                }
                ServerState.Card into = null;
                for (ServerState.Card c : to == null ? a.cards.subList(0, 0) : to.cards) {
                    if (c.type == 1 && (into == null || c.id.equals(to.defaultCard))) {
                        into = c;
                    }
                }
                if (into == null || to == a) {
                    return AppServer.ko(5, "El destinatario no tiene una cartera donde recibir el dinero");
                }
                from.balance -= amount;
                into.balance += amount;
                from.operations.add(operation(from, "Monedero Express", "Traspaso a " + to.email, -amount, "T"));
                into.operations.add(operation(into, "Monedero Express", "Traspaso de " + a.email, amount, "R"));
                JsonObject r = AppServer.ok();
                r.add("tarjeta", cardJson(a, from));
                return r;
            }
        });
        server.register("/tarjetasController/listActions", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                ServerState.Card c = a == null ? null : a.card(String.valueOf(call.str("idt")));
                if (c == null) {
                    return AppServer.ko(a == null ? 2 : 3, a == null ? "Sesión no válida" : "No existe la tarjeta");
                }
                JsonArray list = new JsonArray();
                if (c.template != null) {
                    for (int i = 0; i < c.template.actions.size(); i++) {
                        ServerState.Menu m = c.template.actions.get(i);
                        JsonObject o = new JsonObject();
                        o.addProperty("ida", i + 1);
                        o.addProperty("texto", m.menu);
                        o.addProperty("texto_es", m.menu);
                        o.addProperty("texto_en", m.menu);
                        o.addProperty("url", m.url);
                        o.addProperty("img", m.img);
                        list.add(o);
                    }
                }
                JsonObject r = AppServer.ok();
                r.addProperty("acciones", AppServer.encrypt(a.sessionKey, list.toString()));
                return r;
            }
        });
        server.register("/clienteController/listOperations", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                ServerState.Card c = a == null ? null : a.card(String.valueOf(call.str("idt")));
                if (c == null) {
                    return AppServer.ko(a == null ? 2 : 3, a == null ? "Sesión no válida" : "No existe la tarjeta");
                }
                JsonArray ops = new JsonArray();
                for (JsonObject o : c.operations) {
                    ops.add(o);
                }
                JsonObject r = AppServer.ok();
                r.add("ops", ops);
                return r;
            }
        });
        server.register("/tarjetasController/listTtype", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                if (call.state.session(call) == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                int type = call.msg.has("type") ? call.msg.get("type").getAsInt() : 2;
                JsonArray list = new JsonArray();
                for (ServerState.Template t : call.state.templates) {
                    if (t.type == type) {
                        JsonObject o = templateJson(t);
                        o.addProperty("url_alta", t.urlAlta);
                        o.addProperty("addByQR", t.addByQR);
                        o.addProperty("addByText", t.addByText);
                        o.addProperty("addByMIFARE", t.addByMifare);
                        o.addProperty("allowDelete", true);
                        list.add(o);
                    }
                }
                JsonObject r = AppServer.ok();
                r.add("plantillas", list);
                return r;
            }
        });
        server.register("/tarjetasController/addLoyalty", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                ServerState.Template t = template(call.state, call.str("tem"));
                String code = call.str("code") == null ? "" : call.str("code").trim();
                if (t == null) {
                    return AppServer.ko(3, "No existe la tarjeta de fidelización");
                }
                if (!code.matches("\\d{4,20}")) {
                    return AppServer.ko(4, "El número de tarjeta no es válido");
                }
                for (ServerState.Card c : a.cards) {
                    if (c.template == t && code.equals(c.code)) {
                        return AppServer.ko(5, "Esta tarjeta ya está en tu cartera");
                    }
                }
                ServerState.Card card = new ServerState.Card();
                card.id = String.valueOf(call.state.newId());
                card.alias = t.name;
                card.pan = code;
                card.month = "";
                card.year = "";
                card.type = t.type;
                card.template = t;
                card.code = code;
                String saldo = call.str("saldo") == null ? "" : call.str("saldo").replaceAll("[^\\d]", "");
                card.balance = saldo.length() == 0 ? 0 : Long.parseLong(saldo);
                a.cards.add(card);
                return AppServer.ok();
            }
        });
        server.register("/tarjetasController/templateNFC", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                if (call.state.session(call) == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                ServerState.Template t = template(call.state, call.str("id_template"));
                if (t == null || !t.addByMifare) {
                    return AppServer.ko(3, "La tarjeta no se puede leer por NFC");
                }
                JsonObject r = AppServer.ok();
                r.add("template", templateJson(t));
                return r;
            }
        });
        server.register("/tarjetasController/cardNFC", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                if (call.state.session(call) == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                JsonArray list = new JsonArray();
                for (ServerState.Template t : call.state.templates) {
                    if (t.addByMifare) {
                        JsonObject o = new JsonObject();
                        o.addProperty("nombre", t.name);
                        o.addProperty("ref", t.company);
                        list.add(o);
                    }
                }
                JsonObject r = AppServer.ok();
                r.add("templates", list);
                return r;
            }
        });
        server.register("/tarjetasController/keysNFC", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                for (ServerState.Template t : call.state.templates) {
                    if (t.addByMifare && t.company.equals(call.str("company"))) {
                        JsonObject r = AppServer.ok();
                        r.addProperty("template_id", t.id);
                        r.addProperty("nfckeys", AppServer.encrypt(a.sessionKey, t.nfcKeys));
                        r.add("template", templateJson(t));
                        return r;
                    }
                }
                return AppServer.ko(3, "No hay claves para esta tarjeta");
            }
        });
        server.register("/keyController/listKeys", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                JsonArray list = new JsonArray();
                for (ServerState.Key k : a.keys) {
                    JsonObject o = new JsonObject();
                    o.addProperty("nameKey", k.name);
                    // The app downloads the key's sound from its code, a URL.
                    o.addProperty("codeKey", server.getUrl() + "/keyController/sound?code=" + k.code);
                    list.add(o);
                }
                JsonObject r = AppServer.ok();
                r.addProperty("llaves", AppServer.encrypt(a.sessionKey, list.toString()));
                return r;
            }
        });
        server.register("/keyController/sound", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                String code = call.query.get("code");
                for (ServerState.Account a : call.state.accountsByEmail.values()) {
                    for (ServerState.Key k : a.keys) {
                        if (k.code.equals(code)) {
                            return raw(wav(code));
                        }
                    }
                }
                return AppServer.ko(404, "No existe la llave");
            }
        });
    }

    /** A card as the app's card list (GenericCardModel) and CardModel read it. */
    static JsonObject cardJson(ServerState.Account a, ServerState.Card c) {
        JsonObject o = new JsonObject();
        o.addProperty("idTarjeta", c.id);
        o.addProperty("alias", c.alias);
        o.addProperty("pan", c.type == 0 && c.pan.length() > 4
                ? "**** " + c.pan.substring(c.pan.length() - 4) : c.pan);
        o.addProperty("cadM", c.month);
        o.addProperty("cadA", c.year);
        o.addProperty("type", c.type);
        o.addProperty("mon", 978);
        o.addProperty("saldoMon", String.valueOf(c.balance));
        o.addProperty("divisaMon", "EUR");
        o.addProperty("allowDelete", true);
        o.addProperty("isDefault", c.id.equals(a.defaultCard));
        // The front face: its picture, and for a loyalty card the template's name and the card's
        // code as a barcode with its text.
        JsonObject front = new JsonObject();
        front.addProperty("img", System.getProperty("pellavo.server.url") + "/tarjetasController/cardImage?idt=" + c.id);
        o.add("frontCard", front);
        if (c.code != null) {
            JsonArray data = new JsonArray();
            data.add(parameter("text", null, c.template.name, 5, 10));
            JsonObject code = parameter("barcode/text", "CODE_128", c.code, -1, 50);
            code.addProperty("width", 600);
            code.addProperty("height", 150);
            data.add(code);
            front.add("cardData", data);
        }
        return o;
    }

    private static JsonObject parameter(String type, String subtype, String value, int x, int y) {
        JsonObject p = new JsonObject();
        p.addProperty("name", type);
        p.addProperty("type", type);
        p.addProperty("subtype", subtype);
        p.addProperty("value", value);
        p.addProperty("x", x);
        p.addProperty("y", y);
        p.addProperty("size", 2);
        p.addProperty("fgcolor", "#FF000000");
        p.addProperty("bgcolor", "#FFFFFFFF");
        return p;
    }

    private static JsonObject templateJson(ServerState.Template t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("type", t.type);
        o.addProperty("name", t.name);
        o.addProperty("empresa", t.company);
        return o;
    }

    private static ServerState.Template template(ServerState state, String id) {
        for (ServerState.Template t : state.templates) {
            if (String.valueOf(t.id).equals(id)) {
                return t;
            }
        }
        return null;
    }

    static JsonObject operation(ServerState.Card c, String merchant, String detail, long cents, String type) {
        Date now = new Date();
        JsonObject o = new JsonObject();
        o.addProperty("idt", Integer.parseInt(c.id));
        o.addProperty("pan", c.pan);
        o.addProperty("com", merchant);
        o.addProperty("d", detail);
        o.addProperty("f", new SimpleDateFormat("dd/MM/yyyy").format(now));
        o.addProperty("h", new SimpleDateFormat("HH:mm").format(now));
        o.addProperty("st", 0);
        o.addProperty("imp", cents);
        o.addProperty("div", "EUR");
        o.addProperty("tipo", type);
        return o;
    }

    /** A ResponseCardList answer: status_code 0 or the error and its message. */
    private static JsonObject status(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", code);
        o.addProperty("status_sub_code", 0);
        o.addProperty("status_msg", message);
        return o;
    }

    /**
     * The key's sound: 8 kHz, 8-bit mono PCM, one tone a character of the code. Its bytes
     * stay below 0x80 (sizes are multiples of 256 plus 36, for codes under 128 characters), as
     * AppServer sends answers as UTF-8 text.
     */
    static String wav(String code) {
        int samples = 256 * code.length();
        StringBuilder sb = new StringBuilder("RIFF");
        le(sb, 36 + samples);
        sb.append("WAVEfmt ");
        le(sb, 16);
        sb.append((char) 1).append((char) 0).append((char) 1).append((char) 0);
        le(sb, 8000);
        le(sb, 8000);
        sb.append((char) 1).append((char) 0).append((char) 8).append((char) 0);
        sb.append("data");
        le(sb, samples);
        for (int i = 0; i < samples; i++) {
            int period = 2 + code.charAt(i / 256) % 8;
            sb.append((char) (i % period < period / 2 ? 0x10 : 0x70));
        }
        return sb.toString();
    }

    private static void le(StringBuilder sb, int n) {
        for (int i = 0; i < 4; i++) {
            sb.append((char) ((n >> (8 * i)) & 0xff));
        }
    }

    private static JsonElement raw(final String body) {
        return new JsonElement() {
            @Override
            public JsonElement deepCopy() {
                return this;
            }

            @Override
            public String toString() {
                return body;
            }
        };
    }
}
