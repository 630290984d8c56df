package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;

/**
 * Part of the app-server stand-in (see AppServer): enrolling a bank card. The app has no JSON
 * call for it: NuevaTarjeta hands the card to NuevaTarjetaWEB, whose WebView POSTs the form
 * telefono&alias&pan&cvv&mes&ano&mail&terminal to /tarjetasController/validateTarjeta (the bank's
 * form). The server checks the account (terminal and mail) and the card, keeps it, answers with
 * the page the WebView shows, and queues the "cvt" push (card validated, res "0" or not) that the
 * app's push handlers turn into the card list; the host delivers it as extra "datos".
 */
public class CardEndpoints {

    static void register(AppServer server) {
        server.register("/tarjetasController/validateTarjeta", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) throws java.io.IOException {
                call.query.putAll(AppServer.parseQuery(call.body));
                JsonObject who = new JsonObject();
                who.addProperty("t", call.query.get("terminal"));
                who.addProperty("u", call.query.get("mail"));
                ServerState.Account a = call.state.session(
                        new AppServer.Call(call.path, null, null, who, call.query, call.state));
                if (a == null) {
                    return page("Sesión no válida", "Inicia sesión en la aplicación y vuelve a intentarlo.");
                }
                String alias = trim(call.query.get("alias"));
                String pan = trim(call.query.get("pan")).replaceAll("[\\s-]", "");
                String month = trim(call.query.get("mes"));
                String year = trim(call.query.get("ano"));
                String error = check(a, alias, pan, month, year, trim(call.query.get("cvv")));
                JsonObject push = new JsonObject();
                push.addProperty("to", "cvt");
                push.addProperty("at", alias);
                push.addProperty("tar", pan.length() >= 4 ? "**** " + pan.substring(pan.length() - 4) : "");
                push.addProperty("edm", month);
                push.addProperty("eda", year);
                if (error != null) {
                    push.addProperty("res", "1");
                    push.addProperty("idt", "");
                    a.pushes.add(push);
                    return page("No se pudo añadir la tarjeta", error);
                }
                ServerState.Card card = new ServerState.Card();
                card.id = String.valueOf(call.state.newId());
                card.alias = alias;
                card.pan = pan;
                card.month = month;
                card.year = year;
                a.cards.add(card);
                push.addProperty("res", "0");
                push.addProperty("idt", card.id);
                a.pushes.add(push);
                return page("Tarjeta añadida", "La tarjeta " + alias + " (**** "
                        + pan.substring(pan.length() - 4) + ") ya está en tu cartera.");
            }
        });
    }

    /** What is wrong with the card, or null: number (Luhn), expiry, CVV, alias, already there. */
    static String check(ServerState.Account a, String alias, String pan, String month, String year, String cvv) {
        String error = cardError(pan, month, year, cvv);
        if (error != null) {
            return error;
        }
        if (alias.length() == 0) {
            return "Falta el alias de la tarjeta.";
        }
        for (ServerState.Card c : a.cards) {
            if (c.pan.equals(pan)) {
                return "Esta tarjeta ya está en tu cartera.";
            }
        }
        return null;
    }

    /** What the bank finds wrong with the card, or null: number (Luhn), expiry, CVV. */
    static String cardError(String pan, String month, String year, String cvv) {
        month = trim(month);
        year = trim(year);
        if (!pan.matches("\\d{12,19}") || !luhn(pan)) {
            return "El número de tarjeta no es válido.";
        }
        if (!month.matches("\\d{2}") || !year.matches("\\d{2}")
                || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            return "La fecha de caducidad no es válida.";
        }
        Calendar now = Calendar.getInstance();
        if ((2000 + Integer.parseInt(year)) * 100 + Integer.parseInt(month)
                < now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1) {
            return "La tarjeta está caducada.";
        }
        if (!trim(cvv).matches("\\d{3,4}")) {
            return "El CVV no es válido.";
        }
        return null;
    }

    static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int n = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                n *= 2;
                if (n > 9) {
                    n -= 9;
                }
            }
            sum += n;
        }
        return sum % 10 == 0;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** An HTML answer: AppServer sends a body that starts with "<" as text/html. */
    static JsonElement page(String title, String text) {
        final String html = "<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(text)
                + "</p></body></html>";
        return new JsonElement() {
            @Override
            public JsonElement deepCopy() {
                return this;
            }

            @Override
            public String toString() {
                return html;
            }
        };
    }
}
