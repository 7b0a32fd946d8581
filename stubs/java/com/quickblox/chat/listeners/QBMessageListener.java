// Stand-in for com.quickblox.chat.listeners.QBMessageListener (QuickBlox Android SDK 2.x): incoming messages of a chat.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

public interface QBMessageListener<T extends QBChat> {

    void processMessage(T chat, QBChatMessage message);

    void processError(T chat, QBChatException error, QBChatMessage originMessage);
}
