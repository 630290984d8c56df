package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the app-server stand-in (see AppServer): the chats with merchants and the pages of the
 * app's web containers. "viewChatWeb" gives the address of the user's chat page; that page lists
 * the user's chats, and a chat's page carries the meta "idchat" that ChatWeb reads with jsoup.
 * "sendMessage" (the native chat, answered as CommonResponse: status_code, status_msg) adds the
 * user's line to the chat named by "to", as the chat page's form does. A merchant's line queues
 * the "chat" push for the host to deliver. /web/page serves a container page (a menu item's or a
 * push's) with its links.
 */
public class ChatEndpoints {

    static void register(final AppServer server) {
        server.register("/chat/viewChatWeb", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                JsonObject r = AppServer.ok();
                r.addProperty("url", server.getUrl() + "/chat/web?" + pageKey(a));
                return r;
            }
        });
        server.register("/chat/sendMessage", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                ServerState.Chat chat = a == null ? null : chat(a, call.str("to"));
                String text = call.str("msg");
                JsonObject r = a == null ? AppServer.ko(2, "Sesión no válida")
                        : chat == null ? AppServer.ko(3, "Conversación no encontrada")
                        : text == null || text.trim().isEmpty() ? AppServer.ko(4, "Mensaje vacío") : AppServer.ok();
                if (r.get("ec").getAsInt() == 0) {
                    write(chat, true, text);
                }
                r.addProperty("status_code", r.get("ec").getAsInt());
                r.addProperty("status_msg", r.has("ed") ? r.get("ed").getAsString() : "OK");
                return r;
            }
        });
        // The user's chat list, or one chat (id) with its "idchat" meta; t and k name the user.
        server.register("/chat/web", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) throws Exception {
                ServerState.Account a = call.state.accountsByTerminal.get(call.query.get("t"));
                if (a == null || !pageKey(a).equals("t=" + a.terminalId + "&k=" + call.query.get("k"))) {
                    return html("<title>Sesión no válida</title></head><body><h1>Sesión no válida</h1>");
                }
                String id = call.query.get("id");
                if (id == null) {
                    StringBuilder b = new StringBuilder("<title>Tus chats</title></head><body><h1>Tus chats</h1><ul>");
                    for (ServerState.Chat c : a.chats) {
                        b.append("<li><a href=\"/chat/web?").append(pageKey(a)).append("&id=").append(c.id)
                                .append("\">").append(escape(c.merchant.name)).append("</a></li>");
                    }
                    return html(b.append("</ul>").toString());
                }
                ServerState.Chat c = chat(a, id);
                if (c == null) {
                    return html("<title>Conversación no encontrada</title></head><body><h1>Conversación no encontrada</h1>");
                }
                // The page's form posts the user's line ("texto") back here.
                String text = AppServer.parseQuery(call.body).get("texto");
                if (text != null && !text.trim().isEmpty()) {
                    write(c, true, text);
                }
                StringBuilder b = new StringBuilder("<meta name=\"idchat\" content=\"").append(c.id)
                        .append("\"><title>").append(escape(c.merchant.name))
                        .append("</title><script>function updateChat(){location.reload();}</script></head><body><h1>")
                        .append(escape(c.merchant.name)).append("</h1>");
                for (ServerState.ChatLine line : c.lines) {
                    b.append("<p class=\"").append(line.mine ? "yo" : "comercio").append("\">")
                            .append(escape(line.text)).append("</p>");
                }
                b.append("<form method=\"post\" action=\"/chat/web?").append(pageKey(a)).append("&id=").append(c.id)
                        .append("\"><input name=\"texto\"><button type=\"submit\">Enviar</button></form>");
                return html(b.append("<a href=\"tel:").append(c.merchant.phone).append("\">Llamar</a>").toString());
            }
        });
        server.register("/web/page", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                for (ServerState.Page p : call.state.pages) {
                    if (String.valueOf(p.id).equals(call.query.get("id"))) {
                        StringBuilder b = new StringBuilder("<title>").append(escape(p.title))
                                .append("</title></head><body><h1>").append(escape(p.title)).append("</h1><ul>");
                        for (String link : p.links) {
                            b.append("<li><a href=\"").append(link.replace("\"", "&quot;")).append("\">")
                                    .append(escape(link)).append("</a></li>");
                        }
                        return html(b.append("</ul>").toString());
                    }
                }
                return html("<title>Página no encontrada</title></head><body><h1>Página no encontrada</h1>");
            }
        });
    }

    /** The merchant writes in the chat: the line is kept and the "chat" push queued for the user. */
    public static JsonObject merchantWrites(AppServer server, ServerState.Account a, ServerState.Chat c, String text) {
        write(c, false, text);
        JsonObject push = new JsonObject();
        push.addProperty("to", "chat");
        push.addProperty("com", c.merchant.name);
        push.addProperty("m.body", text);
        push.addProperty("id_chat", String.valueOf(c.id));
        push.addProperty("url", server.getUrl() + "/chat/web?" + pageKey(a) + "&id=" + c.id);
        a.pushes.add(push);
        return push;
    }

    /** A line of the chat, the user's (mine) or the merchant's. */
    static void write(ServerState.Chat c, boolean mine, String text) {
        ServerState.ChatLine line = new ServerState.ChatLine();
        line.mine = mine;
        line.text = text;
        c.lines.add(line);
    }

    static ServerState.Chat chat(ServerState.Account a, String id) {
        for (ServerState.Chat c : a.chats) {
            if (String.valueOf(c.id).equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** The query that names the user on the chat pages: terminal and a key made from the session. */
    static String pageKey(ServerState.Account a) {
        return "t=" + a.terminalId + "&k=" + AppServer.md5(a.terminalId + a.sessionKey);
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** An HTML answer (head and body after the charset meta): AppServer sends it as text/html. */
    static JsonElement html(String headAndBody) {
        final String page = "<html><head><meta charset=\"utf-8\">" + headAndBody + "</body></html>";
        return new JsonElement() {
            @Override
            public JsonElement deepCopy() {
                return this;
            }

            @Override
            public String toString() {
                return page;
            }
        };
    }
}
