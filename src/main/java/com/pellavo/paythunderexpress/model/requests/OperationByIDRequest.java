/*
 * Carries an action name, a user and a message, either as given or built by setMessage from four
 * values. The four-argument setMessage puts them into a JSON object under the keys u, d, idt and
 * ido, and replaces msg with CryptoUtils.encrypt of that JSON text. The empty constructor starts
 * every field as an empty string rather than null.
 */
package com.pellavo.paythunderexpress.model.requests;

import android.util.Log;

import com.pellavo.paythunderexpress.util.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationByIDRequest {
    private String action;
    private String user;
    private String msg;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMessage() {
        return msg;
    }

    public String getUser(){ return user; }

    public void setUser(String user){
        this.user = user;
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    /**
     * A failing put is only logged, and encryption still runs on whatever keys were added. With
     * org.json, a null value removes its key, so a null argument leaves that key out of the JSON.
     */
    public void setMessage(String usr, String fecha, String idt, String ido) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("u", usr);
            obj.put("d", fecha);
            obj.put("idt", idt);
            obj.put("ido", ido);
        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
        }
        // Overwrites any earlier message with the encrypted JSON text.
        this.msg = CryptoUtils.encrypt(obj.toString());
    }

    public OperationByIDRequest(String action,
            String user, String msg){
        this.action = action;
        this.user = user;
        this.msg = msg;
    }

    public OperationByIDRequest(){
        this.action = "";
        this.user = "";
        this.msg = "";
    }
}
