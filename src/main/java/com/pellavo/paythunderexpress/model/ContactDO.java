package com.pellavo.paythunderexpress.model;

/**
 * A phone-book contact shown in the invite list: name, number, email and whether it is ticked.
 */
public class ContactDO {
    private String name;
    private String contactNumber;
    private String email;
    private boolean is_selected;

    public ContactDO() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getIs_selected() {
        return is_selected;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }
}
