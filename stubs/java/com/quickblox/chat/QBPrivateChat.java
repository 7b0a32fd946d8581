// Stand-in for com.quickblox.chat.QBPrivateChat (QuickBlox Android SDK 2.x): the one-to-one chat of the user it
// belongs to with one participant, over the in-process server (LocalServer).
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBPrivateChat extends QBChat {

    private final int ownerId;
    private final int participant;
    private final List<QBMessageListener<QBPrivateChat>> messageListeners =
            new CopyOnWriteArrayList<QBMessageListener<QBPrivateChat>>();

    QBPrivateChat(int ownerId, int participant) {
        this.ownerId = ownerId;
        this.participant = participant;
    }

    /**
     * QuickBlox id of the other user.
     */
    public int getParticipant() {
        return participant;
    }

    public void addMessageListener(QBMessageListener<QBPrivateChat> listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(QBMessageListener<QBPrivateChat> listener) {
        messageListeners.remove(listener);
    }

    /**
     * Keeps the message in the dialog's history and hands it to the participant; needs the chat login.
     */
    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        if (!QBChatService.getInstance().isLoggedIn()) {
            throw new SmackException.NotConnectedException();
        }
        LocalServer.sendPrivateMessage(ownerId, participant, message);
    }

    void receive(QBChatMessage message) {
        for (QBMessageListener<QBPrivateChat> listener : messageListeners) {
            listener.processMessage(this, message);
        }
    }
}
