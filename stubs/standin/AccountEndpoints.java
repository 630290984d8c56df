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
                r.addProperty("pk", a.pinKey);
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

    static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }
}
