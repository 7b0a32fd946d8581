// Stand-in for com.quickblox.chat.QBPrivateChatManager (QuickBlox Android SDK 2.x): the one-to-one chats of one user
// and the listeners told of new ones.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBPrivateChatManager {

    private final int ownerId;
    private final Map<Integer, QBPrivateChat> chats = new ConcurrentHashMap<Integer, QBPrivateChat>();
    private final List<QBPrivateChatManagerListener> managerListeners =
            new CopyOnWriteArrayList<QBPrivateChatManagerListener>();

    QBPrivateChatManager(int ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * The chat with this participant, or null when there is none yet.
     */
    public QBPrivateChat getChat(int participantId) {
        return chats.get(participantId);
    }

    /**
     * listener may be null.
     */
    public QBPrivateChat createChat(int participantId, QBMessageListener<QBPrivateChat> listener) {
        QBPrivateChat chat = new QBPrivateChat(ownerId, participantId);
        if (listener != null) {
            chat.addMessageListener(listener);
        }
        chats.put(participantId, chat);
        for (QBPrivateChatManagerListener managerListener : managerListeners) {
            managerListener.chatCreated(chat, true);
        }
        return chat;
    }

    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        managerListeners.add(listener);
    }

    public void removePrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        managerListeners.remove(listener);
    }

    /**
     * A message from senderId to the owner: a new chat is made (and announced) first when there is none.
     */
    void receive(int senderId, QBChatMessage message) {
        QBPrivateChat chat = chats.get(senderId);
        if (chat == null) {
            chat = new QBPrivateChat(ownerId, senderId);
            chats.put(senderId, chat);
            for (QBPrivateChatManagerListener managerListener : managerListeners) {
                managerListener.chatCreated(chat, false);
            }
        }
        chat.receive(message);
    }
}
