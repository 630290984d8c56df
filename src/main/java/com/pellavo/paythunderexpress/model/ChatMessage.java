package com.pellavo.paythunderexpress.model;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm model of one chat message: the chat user it belongs to, its text and time, whether it is
 * the user's own, and its notified, sent and delivered flags.
 */
public class ChatMessage extends RealmObject {
    private String user;
    private String message;
    private Date timestamp;
    private int terminalID;
    private boolean mine;
    private boolean notified;
    private boolean sent;
    private boolean delivered;

    /**
     * Realm creates instances through this public no-argument constructor, so it must stay.
     */
    public ChatMessage() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getTerminalID() {
        return terminalID;
    }

    public void setTerminalID(Integer terminalID) {
        this.terminalID = terminalID;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }
}
