/*
 * Adds a next_action string to the code, sub-code and message held by ResponseData. The
 * constructor passes those three to the parent unchanged and stores next_action as given.
 */
package com.pellavo.paythunderexpress.model;

public class BaseModel extends ResponseData{

    private String next_action = null;

    public BaseModel(int code, int sub_code, String msg, String next_action) {
        super(code, sub_code, msg);
        this.next_action = next_action;
    }

    public String getNext_action() {
        return next_action;
    }

    public void setNext_action(String next_action) {
        this.next_action = next_action;
    }
}
