// Stand-in for com.quickblox.chat.QBChatService (QuickBlox Android SDK 2.x): the chat login of this process, its
// private chats and the dialog requests, over the in-process server (LocalServer).
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBChatService {

    private static QBChatService instance;

    private volatile QBUser user;
    private final QBGroupChatManager groupChatManager = new QBGroupChatManager();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    /**
     * Blocking. The user needs its id and password.
     */
    public void login(QBUser user) throws XMPPException, IOException, SmackException {
        LocalServer.checkChatLogin(user);
        this.user = user;
    }

    public void logout() throws SmackException.NotConnectedException {
        if (user == null) {
            throw new SmackException.NotConnectedException();
        }
        user = null;
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosed();
        }
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /**
     * The user logged in to the chat, or null.
     */
    public QBUser getUser() {
        return user;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * The private chats of the logged-in user; null when nobody is logged in.
     */
    public QBPrivateChatManager getPrivateChatManager() {
        QBUser current = user;
        return current == null ? null : LocalServer.getPrivateChatManager(current.getId());
    }

    public QBGroupChatManager getGroupChatManager() {
        return groupChatManager;
    }

    /**
     * Dialogs of the signed-in user of this type.
     */
    public static void getChatDialogs(final QBDialogType type, final QBRequestGetBuilder requestBuilder,
                                      QBEntityCallback<ArrayList<QBDialog>> callback) {
        LocalServer.perform(new LocalServer.Request<ArrayList<QBDialog>>() {
            @Override
            public ArrayList<QBDialog> run() throws QBResponseException {
                return LocalServer.getDialogs(type, requestBuilder.getLimit(), requestBuilder.getSortDesc());
            }
        }, callback);
    }

    /**
     * History of a dialog of the signed-in user, oldest first unless sorted otherwise.
     */
    public static void getDialogMessages(final QBDialog dialog, final QBRequestGetBuilder requestBuilder,
                                         QBEntityCallback<ArrayList<QBChatMessage>> callback) {
        LocalServer.perform(new LocalServer.Request<ArrayList<QBChatMessage>>() {
            @Override
            public ArrayList<QBChatMessage> run() throws QBResponseException {
                return LocalServer.getDialogMessages(dialog.getId(), requestBuilder.getLimit(),
                        requestBuilder.getSortDesc());
            }
        }, callback);
    }
}
