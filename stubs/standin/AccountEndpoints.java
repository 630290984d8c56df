package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the app-server stand-in (see AppServer): the account. Log-in (password or Facebook),
 * pre-registration with its SMS code, mobile validation, passwords, the mPIN, the fingerprint and
 * the profile. Codes "sent by SMS" stay in ServerState.pendings, where the host (a test) reads them.
 */
public class AccountEndpoints {

    static final String CLI = "/clienteController";

    static void register(AppServer server) {
        server.register(CLI + "/login", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.accountsByEmail.get(lower(call.str("u")));
                if (call.str("fbid") != null) {
                    if (a == null) {
                        return AppServer.ko(100, "No hay ninguna cuenta con este Facebook");
                    }
                } else if (a == null || !passwordMatches(call, a, call.str("pwd"))) {
                    return AppServer.ko(1, "Usuario o contraseña incorrectos");
                }
                if (!a.confirmed) {
                    JsonObject r = AppServer.ok();
                    r.addProperty("ec", 3);
                    r.addProperty("ed", "Confirma tu móvil con el código que te enviamos por SMS");
                    return r;
                }
                if (call.str("regid") != null) {
                    a.regId = call.str("regid");
                }
                JsonObject r = AppServer.ok();
                r.addProperty("t", a.terminalId);
                r.addProperty("tf", a.phone);
                r.addProperty("tf_cc", a.phoneCc);
                r.addProperty("sk", a.sessionKey);
                r.addProperty("ski", "1");
                if (a.mpin != null) {
                    r.addProperty("pk", a.pinKey);
                }
                // What the user has pending: validate the phone, else define the mPIN.
                if (a.phone.isEmpty()) {
                    r.addProperty("a", "avt");
                } else if (a.mpin == null) {
                    r.addProperty("a", "adp");
                }
                r.addProperty("name", a.name);
                r.addProperty("tyc", System.getProperty("pellavo.server.url") + "/legal");
                return r;
            }
        });
        server.register(CLI + "/preregister", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                String email = lower(call.str("mail"));
                String password = call.str("pwd") == null ? null
                        : AppServer.decrypt(call.state.apiKey, call.str("pwd"));
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return AppServer.ko(4, "El correo no es válido");
                }
                if (password == null || password.length() == 0) {
                    return AppServer.ko(5, "Falta la contraseña");
                }
                ServerState.Account old = call.state.accountsByEmail.get(email);
                if (old != null && old.confirmed) {
                    JsonObject r = AppServer.ok();
                    r.addProperty("ec", 6);
                    r.addProperty("ed", "Ya existe una cuenta con este correo");
                    return r;
                }
                ServerState.Account a = call.state.addAccount(email,
                        call.str("nombre") == null ? "" : call.str("nombre"), password);
                a.surname = call.str("apellidos") == null ? "" : call.str("apellidos");
                a.birthDate = call.str("fecha_nacimiento") == null ? "" : call.str("fecha_nacimiento");
                a.sex = call.str("sexo") == null ? "" : call.str("sexo");
                a.regId = call.str("regid") == null ? "" : call.str("regid");
                a.phone = call.str("movil") == null ? "" : call.str("movil");
                a.phoneCc = call.str("movilCountryCode") == null ? "" : call.str("movilCountryCode");
                a.confirmed = false;
                ServerState.Pending p = call.state.addPending(a, a.phone, a.phoneCc);
                JsonObject r = AppServer.ok();
                r.addProperty("requestID", p.requestId);
                return r;
            }
        });
        server.register(CLI + "/confirmUser.Mobile", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Pending p = call.state.pendings.get(call.str("requestID"));
                if (p == null || !p.account.email.equals(lower(call.str("u")))) {
                    return AppServer.ko(7, "Solicitud no válida");
                }
                if (!AppServer.md5(p.requestId + p.code).equals(call.str("verificationCode"))) {
                    JsonObject r = AppServer.ok();
                    r.addProperty("ec", 8);
                    r.addProperty("ed", "El código no es correcto");
                    return r;
                }
                call.state.pendings.remove(p.requestId);
                p.account.confirmed = true;
                JsonObject r = AppServer.ok();
                r.addProperty("t", p.account.terminalId);
                return r;
            }
        });
        server.register(CLI + "/forgotpass", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                // The user proves the account with the birth date (yyyyMMdd); a new password
                // goes to the account's mail (kept in Account.mail for the host to read).
                ServerState.Account a = call.state.accountsByEmail.get(lower(call.str("u")));
                if (a == null || !birthDigits(a.birthDate).equals(call.str("d.birth"))) {
                    JsonObject r = AppServer.ok();
                    r.addProperty("ec", 9);
                    r.addProperty("ed", "El correo o la fecha de nacimiento no son correctos");
                    return r;
                }
                String password = call.state.randomHex(4);
                a.passwordMd5 = AppServer.md5(password);
                a.mail = "Tu nueva contraseña es " + password;
                JsonObject r = AppServer.ok();
                r.addProperty("ed", "Te hemos enviado una nueva contraseña a tu correo");
                return r;
            }
        });
        server.register(CLI + "/changepass", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                JsonObject r = new JsonObject();
                if (a == null) {
                    r.addProperty("status_code", 2);
                    r.addProperty("status_msg", "Sesión no válida");
                } else if (!passwordMatches(call, a, call.str("pwd")) || call.str("newpwd") == null) {
                    r.addProperty("status_code", 1);
                    r.addProperty("status_msg", "La contraseña actual no es correcta");
                } else {
                    a.passwordMd5 = AppServer.md5(AppServer.decrypt(call.state.apiKey, call.str("newpwd")));
                    r.addProperty("status_code", 0);
                    r.addProperty("status_msg", "Contraseña cambiada");
                }
                return r;
            }
        });
        server.register(CLI + "/validate.Mobile", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                if (call.str("m") == null || !call.str("m").matches("\\d{6,15}")) {
                    return AppServer.ko(10, "El número de móvil no es válido");
                }
                JsonObject r = AppServer.ok();
                r.addProperty("requestID", call.state.addPending(a, call.str("m"), call.str("m.cc")).requestId);
                return r;
            }
        });
        server.register(CLI + "/confirm.Mobile", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                ServerState.Pending p = call.state.pendings.get(call.str("requestID"));
                if (a == null || p == null || p.account != a) {
                    return AppServer.ko(7, "Solicitud no válida");
                }
                String code;
                try {
                    code = AppServer.decrypt(call.state.apiKey, call.str("verificationCode"));
                } catch (RuntimeException e) {
                    code = null;
                }
                if (!(p.requestId + p.code).equals(code)) {
                    return AppServer.ko(8, "El código no es correcto");
                }
                call.state.pendings.remove(p.requestId);
                a.phone = p.phone;
                a.phoneCc = p.phoneCc;
                return AppServer.ok();
            }
        });
        server.register(CLI + "/set.Mpin.1", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                ServerState.Pending p = call.state.addPending(a, a.phone, a.phoneCc);
                JsonObject r = AppServer.ok();
                r.addProperty("a", a.mpin == null ? "cnp" : "mep");
                r.addProperty("requestID", p.requestId);
                r.addProperty("regCode", AppServer.encrypt(a.sessionKey, p.code));
                return r;
            }
        });
        server.register(CLI + "/set.Mpin.2", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) throws Exception {
                ServerState.Account a = call.state.session(call);
                ServerState.Pending p = call.state.pendings.get(call.str("requestID"));
                if (a == null || p == null || p.account != a
                        || !AppServer.md5(p.requestId + p.code).equals(call.str("verificationCode"))) {
                    return AppServer.ko(7, "Solicitud no válida");
                }
                call.state.pendings.remove(p.requestId);
                String pin;
                if (a.mpin == null) {
                    pin = AppServer.decrypt(p.code, call.str("pin"));
                } else {
                    // A change: the key comes from the PIN key and the old PIN (GenerateMpinActivity).
                    String s1 = AppServer.md5(a.pinKey + p.code);
                    javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
                    mac.init(new javax.crypto.spec.SecretKeySpec(
                            java.util.Base64.getDecoder().decode(a.pinKey), "HmacSHA256"));
                    byte[] key = java.util.Arrays.copyOf(
                            mac.doFinal((a.email + p.code + a.mpin).getBytes("UTF-8")), 16);
                    if (!s1.equals(call.str("s1")) || !AppServer.md5(s1
                            + java.util.Base64.getEncoder().encodeToString(key)).equals(call.str("s2"))) {
                        JsonObject r = AppServer.ok();
                        r.addProperty("ec", 11);
                        r.addProperty("ed", "El mPIN actual no es correcto");
                        return r;
                    }
                    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
                    c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                            new javax.crypto.spec.IvParameterSpec(new byte[16]));
                    byte[] raw = new byte[call.str("pin").length() / 2];
                    for (int i = 0; i < raw.length; i++) {
                        raw[i] = (byte) Integer.parseInt(call.str("pin").substring(2 * i, 2 * i + 2), 16);
                    }
                    pin = new String(c.doFinal(raw), "UTF-8");
                }
                if (!pin.matches("\\d{4}")) {
                    return AppServer.ko(12, "El mPIN debe tener 4 cifras");
                }
                a.mpin = pin;
                JsonObject r = AppServer.ok();
                r.addProperty("pk", a.pinKey);
                return r;
            }
        });
        server.register(CLI + "/reset.mpin", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null || !AppServer.md5(a.pinKey + a.sessionKey + call.str("d")).equals(call.str("pin"))) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                a.mpin = null;
                a.fingerprint = false;
                return AppServer.ok();
            }
        });
        server.register(CLI + "/activate.fingerprint", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                if ("unregister.fpin".equals(call.action)) {
                    a.fingerprint = false;
                    return AppServer.ok();
                }
                String s1 = AppServer.md5(a.email + a.sessionKey + a.terminalId + call.str("d") + a.pinKey);
                if (a.mpin == null || !s1.equals(call.str("s1"))
                        || !AppServer.md5(a.pinKey + s1 + a.email + a.mpin).equals(call.str("s2"))) {
                    JsonObject r = AppServer.ok();
                    r.addProperty("ec", 11);
                    r.addProperty("ed", "El mPIN no es correcto");
                    return r;
                }
                a.fingerprint = true;
                JsonObject r = AppServer.ok();
                r.addProperty("fingerprint", AppServer.encrypt(a.sessionKey, a.mpin));
                return r;
            }
        });
        server.register(CLI + "/getProfileS", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                JsonObject p = a.profile.deepCopy();
                p.addProperty("nombre", a.name);
                p.addProperty("apellidos", a.surname);
                p.addProperty("sexo", a.sex);
                p.addProperty("fecha_nacimiento", a.birthDate);
                p.addProperty("mail", a.email);
                p.addProperty("telefono", a.phone);
                p.addProperty("telefonoCountryCode", a.phoneCc);
                for (String k : new String[] {"nif", "direccion", "ciudad", "provincia", "cp", "pais"}) {
                    if (!p.has(k)) {
                        p.addProperty(k, "");
                    }
                }
                JsonObject r = AppServer.ok();
                r.addProperty("profile", AppServer.encrypt(a.sessionKey, p.toString()));
                return r;
            }
        });
        server.register(CLI + "/updateProfileS", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                JsonObject p = new com.google.gson.JsonParser().parse(
                        AppServer.decrypt(a.sessionKey, call.str("profile"))).getAsJsonObject();
                if (!p.has("nombre") || p.get("nombre").getAsString().trim().length() == 0) {
                    return AppServer.ko(13, "El nombre no puede quedar vacío");
                }
                a.name = p.get("nombre").getAsString();
                a.surname = p.has("apellidos") ? p.get("apellidos").getAsString() : a.surname;
                a.sex = p.has("sexo") ? p.get("sexo").getAsString() : a.sex;
                a.birthDate = p.has("fecha_nacimiento") ? p.get("fecha_nacimiento").getAsString() : a.birthDate;
                for (String k : new String[] {"nif", "direccion", "ciudad", "provincia", "cp", "pais"}) {
                    if (p.has(k)) {
                        a.profile.add(k, p.get(k));
                    }
                }
                return AppServer.ok();
            }
        });
        // The legal text (the log-in's "tyc"); the base address's page is faqPage.
        server.register("/legal", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                return CardEndpoints.page("Condiciones de uso", "Condiciones generales del servicio.");
            }
        });
        server.register(CLI + "/viewEnrolledFriends", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.session(call);
                if (a == null) {
                    return AppServer.ko(2, "Sesión no válida");
                }
                JsonObject r = AppServer.ok();
                r.addProperty("url", System.getProperty("pellavo.server.url") + "/invitaciones?t=" + a.terminalId);
                return r;
            }
        });
        server.register("/invitaciones", new AppServer.Endpoint() {
            @Override
            public JsonElement handle(AppServer.Call call) {
                ServerState.Account a = call.state.accountsByTerminal.get(call.query.get("t"));
                if (a == null) {
                    return CardEndpoints.page("Sesión no válida", "Inicia sesión en la aplicación.");
                }
                StringBuilder b = new StringBuilder("<title>Mis invitaciones</title></head><body><h1>Mis invitaciones</h1><p>")
                        .append(ChatEndpoints.escape(a.name)).append(a.friends.isEmpty()
                                ? ", aún no has invitado a nadie.</p><ul>" : ", has invitado a:</p><ul>");
                for (String[] friend : a.friends) {
                    b.append("<li>").append(ChatEndpoints.escape(friend[0])).append(" (")
                            .append(ChatEndpoints.escape(friend[1].isEmpty() ? friend[2] : friend[1])).append(")</li>");
                }
                return ChatEndpoints.html(b.append("</ul>").toString());
            }
        });
    }

    /**
     * The password proof of a log-in: md5(d + md5(password)) from the login screen, or
     * encrypt(d + encrypt(password)) under the API key from the registration's auto-login.
     */
    static boolean passwordMatches(AppServer.Call call, ServerState.Account a, String pwd) {
        String d = call.str("d");
        if (pwd == null || d == null) {
            return false;
        }
        if (AppServer.md5(d + a.passwordMd5).equals(pwd)) {
            return true;
        }
        try {
            String text = AppServer.decrypt(call.state.apiKey, pwd);
            return text.startsWith(d) && AppServer.md5(
                    AppServer.decrypt(call.state.apiKey, text.substring(d.length()))).equals(a.passwordMd5);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A birth date d/m/yyyy as yyyyMMdd, as the recovery form sends it. */
    static String birthDigits(String date) {
        String[] p = date == null ? new String[0] : date.split("/");
        if (p.length != 3) {
            return "";
        }
        return p[2] + (p[1].length() < 2 ? "0" : "") + p[1] + (p[0].length() < 2 ? "0" : "") + p[0];
    }

    static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    /** The page of the server's base address (CipherUtil's setting) that the help screens load. */
    static JsonElement faqPage() {
        return CardEndpoints.page("Monedero Express", "Preguntas frecuentes y condiciones de uso.");
    }
}
