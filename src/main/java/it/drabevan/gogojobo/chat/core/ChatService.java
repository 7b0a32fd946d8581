package it.drabevan.gogojobo.chat.core;

import android.os.Bundle;

import com.parse.ParseUser;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The QuickBlox chat of the signed-in user. A QuickBlox user's login (and password) is the Parse objectId of its
 * user, and the Parse user's "qbloxid" holds the QuickBlox id.
 */
public class ChatService {

    private static ChatService instance;

    private Map<Integer, QBUser> dialogsUsers = Collections.synchronizedMap(new HashMap<Integer, QBUser>());

    public static synchronized ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    private ChatService() {
    }

    /**
     * Blocking, so not on the main thread. Signs the Parse user in to QuickBlox (creating its QuickBlox user the
     * first time), keeps "qbloxid" up to date and logs in to the chat. Returns false on any failure.
     */
    public boolean login(ParseUser parseUser) {
        if (parseUser == null) {
            return false;
        }
        try {
            String login = parseUser.getObjectId();
            QBUser user = new QBUser(login, login);
            QBUser qbUser;
            try {
                qbUser = QBUsers.signIn(user);
            } catch (QBResponseException e) {
                QBUsers.signUp(user);
                qbUser = QBUsers.signIn(user);
            }
            qbUser.setPassword(login);

            String qbId = String.valueOf(qbUser.getId());
            if (!qbId.equals(parseUser.getString("qbloxid"))) {
                parseUser.put("qbloxid", qbId);
                parseUser.save();
            }

            QBChatService chatService = QBChatService.getInstance();
            if (chatService.isLoggedIn() && !chatService.getUser().getId().equals(qbUser.getId())) {
                chatService.logout();
            }
            if (!chatService.isLoggedIn()) {
                chatService.login(qbUser);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null while nobody is logged in to the chat.
     */
    public QBUser getCurrentUser() {
        return QBChatService.getInstance().getUser();
    }

    /**
     * Occupants of the loaded dialogs, by QuickBlox id.
     */
    public Map<Integer, QBUser> getDialogsUsers() {
        return dialogsUsers;
    }

    public void addDialogsUsers(List<QBUser> newUsers) {
        for (QBUser user : newUsers) {
            dialogsUsers.put(user.getId(), user);
        }
    }

    /**
     * The occupant that is not the current user; -1 when there is none.
     */
    public Integer getOpponentIDForPrivateDialog(QBDialog dialog) {
        Integer opponentID = -1;
        for (Integer userID : dialog.getOccupants()) {
            if (!userID.equals(getCurrentUser().getId())) {
                opponentID = userID;
                break;
            }
        }
        return opponentID;
    }

    public void addConnectionListener(ConnectionListener listener) {
        QBChatService.getInstance().addConnectionListener(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        QBChatService.getInstance().removeConnectionListener(listener);
    }

    /**
     * The private dialogs, newest last message first. Their occupants are in getDialogsUsers() before the callback
     * is called (on the main thread).
     */
    public void getDialogs(final QBEntityCallback<ArrayList<QBDialog>> callback) {
        QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
        customObjectRequestBuilder.setLimit(100);
        customObjectRequestBuilder.sortDesc("last_message_date_sent");

        QBChatService.getChatDialogs(QBDialogType.PRIVATE, customObjectRequestBuilder,
                new QBEntityCallback<ArrayList<QBDialog>>() {
                    @Override
                    public void onSuccess(final ArrayList<QBDialog> dialogs, final Bundle args) {
                        Set<Integer> usersIDs = new HashSet<>();
                        for (QBDialog dialog : dialogs) {
                            usersIDs.addAll(dialog.getOccupants());
                        }
                        if (usersIDs.isEmpty()) {
                            callback.onSuccess(dialogs, args);
                            return;
                        }

                        QBPagedRequestBuilder requestBuilder = new QBPagedRequestBuilder();
                        requestBuilder.setPage(1);
                        requestBuilder.setPerPage(usersIDs.size());

                        QBUsers.getUsersByIDs(usersIDs, requestBuilder, new QBEntityCallback<ArrayList<QBUser>>() {
                            @Override
                            public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                                addDialogsUsers(users);
                                callback.onSuccess(dialogs, args);
                            }

                            @Override
                            public void onError(QBResponseException errors) {
                                callback.onError(errors);
                            }
                        });
                    }

                    @Override
                    public void onError(QBResponseException errors) {
                        callback.onError(errors);
                    }
                });
    }

    /**
     * Registers with the private chats of the user logged in to the chat.
     */
    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        QBChatService.getInstance().getPrivateChatManager().addPrivateChatManagerListener(listener);
    }

    /**
     * Unregisters from the private chats of the user logged in to the chat, if any.
     */
    public void removePrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        if (privateChatManager != null) {
            privateChatManager.removePrivateChatManagerListener(listener);
        }
    }
}
