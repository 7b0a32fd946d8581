// Stand-in for com.quickblox.chat.QBChat (QuickBlox Android SDK 2.x): a chat messages are sent through.
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public abstract class QBChat {

    public abstract void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException;
}
