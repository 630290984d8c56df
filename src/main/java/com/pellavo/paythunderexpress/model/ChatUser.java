/*
 * Realm-persisted record of a chat contact, keyed by name. It holds a phone number, the time of
 * the last interaction, an availability flag and a reference to the latest ChatMessage. The
 * one-argument constructor derives all of these from a single message.
 */
package com.pellavo.paythunderexpress.model;

import io.realm.RealmObject;

import java.util.Date;

public class ChatUser extends RealmObject {
    /**
     * Primary key: Realm keeps one stored ChatUser per name, so users built from messages with the
     * same user value refer to the same record.
     */
    @io.realm.annotations.PrimaryKey
    private String name;
    private String phoneNumber;
    private Date lastInteraction;
    private boolean lastChatAvailable;
    private ChatMessage lastChatMessage;

    /**
     * Realm needs this public no-argument constructor to create instances when it reads them back.
     */
    public ChatUser() {
    }

    /**
     * Takes name and lastInteraction from the message's user and timestamp, sets the phone number
     * to an empty string and marks the chat available. A null message throws NullPointerException
     * at the first getter call.
     */
    public ChatUser(ChatMessage lastChatMessage) {
        this.name = lastChatMessage.getUser();
        this.phoneNumber = "";
        this.lastChatAvailable = true;
        this.lastChatMessage = lastChatMessage;
        this.lastInteraction = lastChatMessage.getTimestamp();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Date getLastInteraction() {
        return lastInteraction;
    }

    public void setLastInteraction(Date lastInteraction) {
        this.lastInteraction = lastInteraction;
    }

    public boolean isLastChatAvailable() {
        return lastChatAvailable;
    }

    public void setLastChatAvailable(boolean lastChatAvailable) {
        this.lastChatAvailable = lastChatAvailable;
    }

    public ChatMessage getLastChatMessage() {
        return lastChatMessage;
    }

    public void setLastChatMessage(ChatMessage lastChatMessage) {
        this.lastChatMessage = lastChatMessage;
    }
}
