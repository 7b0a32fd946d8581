/*
 * Callbacks that display a chat message and report whether a message in a private chat was sent or
 * failed.
 */
package it.drabevan.gogojobo.chat.core;

import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBChatMessage;

public interface ShowMessaggeCallback {
    void showMessage(QBChatMessage chatMessage);
    void processMessageSent(QBPrivateChat privateChat, QBChatMessage chatMessage);
    void processMessageFailed(QBPrivateChat privateChat, QBChatMessage chatMessage);
}
