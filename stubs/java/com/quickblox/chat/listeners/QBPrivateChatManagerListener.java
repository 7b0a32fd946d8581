// Stand-in for com.quickblox.chat.listeners.QBPrivateChatManagerListener (QuickBlox Android SDK 2.x): told of every
// new one-to-one chat, made here (createdLocally) or by a message from another user.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

public interface QBPrivateChatManagerListener {

    void chatCreated(QBPrivateChat privateChat, boolean createdLocally);
}
