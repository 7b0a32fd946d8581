// Stand-in for com.quickblox.chat.model.QBDialog (QuickBlox Android SDK 2.x): a conversation, its occupants and
// its last message.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QBDialog implements Serializable {

    private String id;
    private QBDialogType type;
    private ArrayList<Integer> occupantsIds = new ArrayList<Integer>();
    private String lastMessage;
    private long lastMessageDateSent;

    /**
     * The dialog id given by the server; null for a dialog not created yet.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Nothing reads a private dialog's name.
     */
    public void setName(String name) {
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public List<Integer> getOccupants() {
        return occupantsIds;
    }

    public void setOccupantsIds(ArrayList<Integer> occupantsIds) {
        this.occupantsIds = occupantsIds;
    }

    /**
     * Body of the last message; null while the dialog has none.
     */
    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * In seconds; 0 while the dialog has no message.
     */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }
}
