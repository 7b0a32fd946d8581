/*
 * Wraps one QuickBlox private chat with one opponent. The constructor reuses the chat the manager
 * already holds for that id, or creates one with this object as its listener, so incoming messages
 * reach the callback's showMessage. sendMessage reports success or failure to the callback.
 * release must be called when the chat is no longer needed, so this object stops receiving
 * messages.
 */
package it.drabevan.gogojobo.chat.core;

import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * The one-to-one chat with one opponent: sends through it and hands every incoming message to the callback.
 * Needs the chat login.
 */
public class PrivateChatImpl implements Chat, QBMessageListener<QBPrivateChat> {

    private static final String TAG = PrivateChatImpl.class.getSimpleName();

    private ShowMessaggeCallback callback;
    private QBPrivateChat privateChat;

    public PrivateChatImpl(ShowMessaggeCallback callback, Integer opponentID) {
        this.callback = callback;

        QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        // An existing chat gets this object as a further message listener, and no duplicate chat
        // is created.
        privateChat = privateChatManager.getChat(opponentID);
        if (privateChat == null) {
            // Passing this at creation registers it as the listener, so it is not added a second
            // time.
            privateChat = privateChatManager.createChat(opponentID, this);
        } else {
            privateChat.addMessageListener(this);
        }
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        // On failure the callback is told before the exception is rethrown, so the caller still
        // sees it. processMessageSent runs only when sending did not throw.
        try {
            privateChat.sendMessage(message);
        } catch (XMPPException | SmackException.NotConnectedException e) {
            callback.processMessageFailed(privateChat, message);
            throw e;
        }
        callback.processMessageSent(privateChat, message);
    }

    @Override
    public void release() {
        // The manager keeps the chat, so without this call it would keep calling a stale callback.
        privateChat.removeMessageListener(this);
    }

    @Override
    public void processMessage(QBPrivateChat chat, QBChatMessage chatMessage) {
        callback.showMessage(chatMessage);
    }

    @Override
    public void processError(QBPrivateChat chat, QBChatException error, QBChatMessage originChatMessage) {
        // Errors are only logged; the callback is not told.
        Log.w(TAG, "processError: " + error.getLocalizedMessage());
    }
}
