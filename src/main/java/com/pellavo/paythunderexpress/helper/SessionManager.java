package com.pellavo.paythunderexpress.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.SearchOffersActivity;
import com.pellavo.paythunderexpress.model.responses.LoginResponse;

/**
 * Stores login state in the private "preferences" file through one Editor that lives as long as
 * this object.
 */
public class SessionManager {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    int mode = Context.MODE_PRIVATE;

    public SessionManager(Context context){
        this.context = context;
        prefs = this.context.getSharedPreferences("preferences", mode);
        editor = prefs.edit();
    }

    /**
     * Guarda los datos del ultimo logueo
     */
    public void saveLogin(String usuario, LoginResponse loginResponse){
        // None of these values can be read through prefs until the commit at the end, which writes
        // them synchronously.
        editor.putBoolean("IsLoggedIn", true);
        editor.putBoolean("IsWaitingSMSCode", false);

        editor.putString("usuario", usuario);
        // The user name is also saved as the email, which getEmail and openChangePassword read.
        editor.putString("email", usuario);
        editor.putString("terminal_id", loginResponse.getT());
        editor.putString("sk", loginResponse.getSk());
        editor.putString("ski", loginResponse.getSki());
        editor.putBoolean("skip_onboarding_cards", false);
        editor.putBoolean("listening_for_offers", false);
        editor.putString("img", loginResponse.getImg());

        // When no pin key arrives, the previous "clave_pin" is kept rather than cleared.
        if(loginResponse.getPk() != null){
            editor.putString("clave_pin", loginResponse.getPk());
        }

        // The phone is saved only when the login response asks for phone validation ("avt").
        if(loginResponse.getA() != null && loginResponse.getA().equals("avt")){
            editor.putString("telefono", loginResponse.getTf());
            editor.putString("telefono.cc", loginResponse.getTf_cc());
        }

        editor.commit();
    }

    /**
     * Guarda un numero telefonico y su codigo de pais
     */
    public void savePhone(String phone, String phoneCc){
        editor.putString("telefono", phone);
        editor.putString("telefono.cc", phoneCc);
        editor.commit();
    }

    /**
     * Dirige a la pantalla principal
     */
    public void routeByLoginState(){
        // Both branches open SearchOffersActivity; for a logged-in user the card refresh flag is
        // also set.
        if(!this.isLoggedIn()){
            Intent intent = new Intent(context, SearchOffersActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else{

            ((ApplicationManager)context.getApplicationContext()).setCardsOutdated(true);

            Intent intent = new Intent(context, SearchOffersActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Establece la sesion de usuario en Cerrado.
     */
    public void clearSession(){
        // Only session fields are reset. usuario, email, terminal_id and the phone remain, so
        // getEmail and getTerminalId still return the last login.
        editor.putBoolean("IsLoggedIn", false);
        editor.putBoolean("IsWaitingSMSCode", false);

        editor.putString("sk", "");
        editor.putString("ski", "");
        editor.putString("clave_pin", "");
        editor.putString("img", "");

        editor.commit();
    }

    /**
     * Establece si se deberan o no mostrar las notificaciones de ofertas
     */
    public void setShowOffersNotifications(boolean show){
        editor.putBoolean("show_offers_notifications", show);
        editor.commit();
    }

    /**
     * Establece si se deberian o no escuchar ofertas
     */
    public void setListeningForOffers(boolean listening){
        editor.putBoolean("listening_for_offers", listening);
        editor.commit();
    }

    /**
     * Marca si se esta dando de alta una tarjeta en la web del banco
     */
    public void setAddingCard(boolean adding){
        editor.putBoolean("adding_card", adding);
        editor.commit();
    }

    /**
     * Marca si hay un pago en curso en la web del banco
     */
    public void setWebPaymentActive(boolean active){
        editor.putBoolean("web_payment_active", active);
        editor.commit();
    }

    /**
     * Si hay sesion levantada o no
     */
    public boolean isLoggedIn(){
        return prefs.getBoolean("IsLoggedIn", false);
    }

    /**
     * Indica si se esta esperando el codigo sms
     */
    public void setWaitingSmsCode(boolean waitingCodeSms){
        editor.putBoolean("IsWaitingSMSCode", waitingCodeSms);
        editor.commit();
    }

    /**
     * Si se deberan o no mostrar las notificaciones de ofertas
     */
    public boolean isShowOffersNotifications(){
        // Returns true when the value was never set.
        return prefs.getBoolean("show_offers_notifications", true);
    }

    /**
     * Obtiene el email guardado durante el ultimo logueo
     */
    public String getEmail(){
        return prefs.getString("email", "");
    }

    /**
     * Obtiene el terminal Id del ultimo logueo
     */
    public String getTerminalId(){
        return prefs.getString("terminal_id", "");
    }

    /**
     * Recupera si se deberia escuchar o no ofertas
     */
    public boolean isListeningForOffers(){
        // Returns true until saveLogin sets it to false or the settings save the user's choice.
        return prefs.getBoolean("listening_for_offers", true);
    }
}
