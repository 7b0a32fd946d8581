/*
 * Sends QuickBlox chat messages and releases the chat; both calls may throw XMPP errors from the
 * Smack library.
 */
package it.drabevan.gogojobo.chat.core;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public interface Chat {
    void sendMessage(QBChatMessage qbChatMessage) throws XMPPException, SmackException.NotConnectedException;

    void release() throws XMPPException;
}
