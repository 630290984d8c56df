/*
 * Carries the outcome of a payment call: the code, sub_code and message passed up to ResponseData,
 * plus nine string values, among them an operation id, a url, a next action and an authorization
 * code, date and hour. The class only stores and returns these values. Because every field is a
 * String, any parsing of dates, hours or codes happens in the callers.
 */
package com.pellavo.paythunderexpress.model;

public class PayModel extends ResponseData {
    private String id_operation;
    private String id_tarjeta;
    private String result;
    private String ec;
    private String url;
    private String next_action;
    private String auth_code;
    private String auth_date;
    private String auth_hour;


    /**
     * The parameter order differs from the field order. next_action comes right after message and
     * before id_operation, and the three auth values come last, after url. Since all nine are
     * Strings, swapping any two of them compiles silently.
     */
    public PayModel(int code, int sub_code, String message, String next_action, String id_operation, String id_tarjeta, String result, String ec, String url, String auth_code, String auth_date, String auth_hour) {
        super(code, sub_code, message);

        this.id_operation=id_operation;
        this.id_tarjeta=id_tarjeta;
        this.result=result;
        this.ec=ec;
        this.url=url;
        this.next_action=next_action;
        this.auth_code=auth_code;
        this.auth_date=auth_date;
        this.auth_hour=auth_hour;
    }

    public String getId_operation() {
        return id_operation;
    }

    public void setId_operation(String id_operation) {
        this.id_operation = id_operation;
    }

    public String getId_tarjeta() {
        return id_tarjeta;
    }

    public void setId_tarjeta(String id_tarjeta) {
        this.id_tarjeta = id_tarjeta;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getEc() {
        return ec;
    }

    public void setEc(String ec) {
        this.ec = ec;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNext_action() {
        return next_action;
    }

    public void setNext_action(String next_action) {
        this.next_action = next_action;
    }

    public String getAuth_code() {
        return auth_code;
    }

    public void setAuth_code(String auth_code) {
        this.auth_code = auth_code;
    }

    public String getAuth_date() {
        return auth_date;
    }

    public void setAuth_date(String auth_date) {
        this.auth_date = auth_date;
    }

    public String getAuth_hour() {
        return auth_hour;
    }

    public void setAuth_hour(String auth_hour) {
        this.auth_hour = auth_hour;
    }
}
