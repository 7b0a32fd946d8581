/*
 * Callback that receives a newly arrived QuickBlox chat message.
 */
package it.drabevan.gogojobo.chat.core;

import com.quickblox.chat.model.QBChatMessage;

public interface NewMessageListener {
    void onNewMessage(QBChatMessage chatMessage);
}
