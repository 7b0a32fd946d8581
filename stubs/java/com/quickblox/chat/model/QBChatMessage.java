// Stand-in for com.quickblox.chat.model.QBChatMessage (QuickBlox Android SDK 2.x): a chat message.
package com.quickblox.chat.model;

public class QBChatMessage {

    private String body;
    private Integer senderId;
    private long dateSent;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Set by the server; null on a message this device is sending.
     */
    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    /**
     * In seconds.
     */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    /**
     * The app only asks with "save_to_history" to keep the message, which the server does with every message.
     */
    public void setProperty(String name, String value) {
    }
}
