/*
 * Extends the code, sub-code and message held by ResponseData with seven strings: terminalId,
 * telefono, telefono_cc, sk, ski, next_action and pin_key. Each of the seven defaults to null, and
 * the constructor stores whatever it is given without checks.
 */
package com.pellavo.paythunderexpress.model;

public class LoginHttpModel extends ResponseData{

    private String terminalId = null;
    private String telefono = null;
    private String telefono_cc = null;
    private String sk = null;
    private String ski = null;

    private String next_action = null;

    private String pin_key = null;


    /**
     * Some constructor parameter names differ from the fields: terminalID goes to terminalId,
     * session_key to sk and session_key_id to ski. The parameter order also differs from the field
     * declarations, with next_action placed between telefono_cc and session_key. All seven are
     * Strings, so a misplaced argument compiles but ends up in the wrong field.
     */
    public LoginHttpModel(int code, int subCode, String message, String terminalID,String telefono, String telefono_cc, String next_action, String session_key, String session_key_id, String pin_key) {
        super(code, subCode, message);
        this.terminalId = terminalID;
        this.telefono = telefono;
        this.telefono_cc = telefono_cc;
        this.next_action = next_action;
        this.sk = session_key;
        this.ski = session_key_id;
        this.pin_key = pin_key;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getSki() {
        return ski;
    }

    public void setSki(String ski) {
        this.ski = ski;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getNext_action() {
        return next_action;
    }

    public void setNext_action(String next_action) {
        this.next_action = next_action;
    }

    public String getTelefono_cc() {
        return telefono_cc;
    }

    public void setTelefono_cc(String telefono_cc) {
        this.telefono_cc = telefono_cc;
    }

    public String getPin_key() {
        return pin_key;
    }

    public void setPin_key(String pin_key) {
        this.pin_key = pin_key;
    }
}
