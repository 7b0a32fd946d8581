// Not a QuickBlox SDK class: stands in for the QuickBlox servers (REST API and chat server) behind the stand-in SDK
// classes of com.quickblox.*. Holds users, the signed-in user of this process, dialogs, messages and push
// subscriptions in memory for the whole process. A message always goes to the dialog's history and last message,
// to the recipient's private chats on this process, and as a GCM push to the recipient's subscriptions.
package com.quickblox.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmServer;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.SmackException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as the server endpoints through static synchronized methods over shared maps and counters,
 * so that calls from any thread see one consistent state. The SDK classes wrap a server method in
 * a Request and hand it to perform, which runs it on the calling thread and posts only the answer
 * or error to the main thread. Dialog and subscription calls need an earlier signIn, because they
 * read sessionUserId and fail without it. Users, dialogs and messages leave through the copy
 * methods, and users leave without their password. sendPrivateMessage creates the private dialog
 * if it is missing and stores the message under the lock. It then delivers the message outside the
 * lock, through the recipient's QBPrivateChatManager on the main thread and through GcmServer.
 */
public final class LocalServer {

    /**
     * One request to the server; its answer or error goes to a QBEntityCallback.
     */
    public interface Request<T> {
        T run() throws QBResponseException;
    }

    private static final int DEFAULT_LIMIT = 100;

    private static final Map<Integer, QBUser> users = new LinkedHashMap<Integer, QBUser>();
    private static final Map<String, QBDialog> dialogs = new LinkedHashMap<String, QBDialog>();
    private static final Map<String, List<QBChatMessage>> messages = new HashMap<String, List<QBChatMessage>>();
    private static final Map<Integer, Subscription> subscriptions = new LinkedHashMap<Integer, Subscription>();
    private static final Map<Integer, QBPrivateChatManager> privateChatManagers =
            new HashMap<Integer, QBPrivateChatManager>();
    private static int lastUserId;
    private static int lastSubscriptionId;
    private static Integer sessionUserId;

    private static final class Subscription {
        final int userId;
        final String deviceUdid;
        final String registrationId;

        Subscription(int userId, String deviceUdid, String registrationId) {
            this.userId = userId;
            this.deviceUdid = deviceUdid;
            this.registrationId = registrationId;
        }
    }

    private LocalServer() {
    }

    /**
     * Runs the request at once and posts its answer to the callback on the main thread.
     */
    public static <T> void perform(Request<T> request, final QBEntityCallback<T> callback) {
        T result = null;
        QBResponseException error = null;
        try {
            result = request.run();
        } catch (QBResponseException e) {
            error = e;
        }
        final T answer = result;
        final QBResponseException failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    callback.onSuccess(answer, new Bundle());
                }
            }
        });
    }

    //
    // Users
    //

    public static synchronized QBUser signUp(QBUser user) throws QBResponseException {
        if (user.getLogin() == null || user.getPassword() == null) {
            throw new QBResponseException("login and password are required");
        }
        if (findUserByLogin(user.getLogin()) != null) {
            throw new QBResponseException("login has already been taken");
        }
        QBUser stored = new QBUser(user.getLogin(), user.getPassword());
        stored.setId(++lastUserId);
        users.put(stored.getId(), stored);
        return copy(stored);
    }

    /**
     * The user becomes the signed-in user of this process.
     */
    public static synchronized QBUser signIn(QBUser user) throws QBResponseException {
        QBUser stored = findUserByLogin(user.getLogin());
        if (stored == null || !stored.getPassword().equals(user.getPassword())) {
            throw new QBResponseException("Unauthorized");
        }
        sessionUserId = stored.getId();
        return copy(stored);
    }

    public static synchronized QBUser getUser(int id) throws QBResponseException {
        QBUser stored = users.get(id);
        if (stored == null) {
            throw new QBResponseException("Entity you are looking for was not found");
        }
        return copy(stored);
    }

    /**
     * Pages start at 1.
     */
    public static synchronized ArrayList<QBUser> getUsers(Collection<Integer> ids, int page, int perPage) {
        ArrayList<QBUser> found = new ArrayList<QBUser>();
        for (QBUser stored : users.values()) {
            if (ids.contains(stored.getId())) {
                found.add(copy(stored));
            }
        }
        int from = Math.min(Math.max(page - 1, 0) * perPage, found.size());
        return new ArrayList<QBUser>(found.subList(from, Math.min(from + perPage, found.size())));
    }

    static synchronized void checkChatLogin(QBUser user) throws SmackException {
        QBUser stored = user.getId() == null ? null : users.get(user.getId());
        if (stored == null || !stored.getPassword().equals(user.getPassword())) {
            throw new SmackException("not-authorized");
        }
    }

    private static QBUser findUserByLogin(String login) {
        for (QBUser stored : users.values()) {
            if (stored.getLogin().equals(login)) {
                return stored;
            }
        }
        return null;
    }

    private static int signedInUserId() throws QBResponseException {
        if (sessionUserId == null) {
            throw new QBResponseException("Token is required");
        }
        return sessionUserId;
    }

    //
    // Dialogs and messages
    //

    static synchronized QBDialog createDialog(QBDialog dialog) throws QBResponseException {
        int me = signedInUserId();
        ArrayList<Integer> occupants = new ArrayList<Integer>();
        occupants.add(me);
        for (Integer id : dialog.getOccupants()) {
            if (!users.containsKey(id)) {
                throw new QBResponseException("Occupant " + id + " not found");
            }
            if (!occupants.contains(id)) {
                occupants.add(id);
            }
        }
        if (dialog.getType() != QBDialogType.PRIVATE || occupants.size() != 2) {
            throw new QBResponseException("A private dialog needs exactly one occupant besides you");
        }
        return copy(privateDialog(me, occupants.get(1)));
    }

    static synchronized ArrayList<QBDialog> getDialogs(QBDialogType type, Integer limit, String sortDesc)
            throws QBResponseException {
        int me = signedInUserId();
        ArrayList<QBDialog> found = new ArrayList<QBDialog>();
        for (QBDialog stored : dialogs.values()) {
            if (stored.getOccupants().contains(me) && (type == null || type == stored.getType())) {
                found.add(copy(stored));
            }
        }
        if ("last_message_date_sent".equals(sortDesc)) {
            sortDesc(found, new Comparator<QBDialog>() {
                @Override
                public int compare(QBDialog a, QBDialog b) {
                    return Long.compare(a.getLastMessageDateSent(), b.getLastMessageDateSent());
                }
            });
        }
        return limited(found, limit);
    }

    /**
     * Oldest first, or newest first when sorted by date_sent.
     */
    static synchronized ArrayList<QBChatMessage> getDialogMessages(String dialogId, Integer limit, String sortDesc)
            throws QBResponseException {
        QBDialog stored = dialogs.get(dialogId);
        if (stored == null || !stored.getOccupants().contains(signedInUserId())) {
            throw new QBResponseException("Entity you are looking for was not found");
        }
        ArrayList<QBChatMessage> found = new ArrayList<QBChatMessage>();
        for (QBChatMessage message : messages.get(dialogId)) {
            found.add(copy(message));
        }
        if ("date_sent".equals(sortDesc)) {
            sortDesc(found, new Comparator<QBChatMessage>() {
                @Override
                public int compare(QBChatMessage a, QBChatMessage b) {
                    return Long.compare(a.getDateSent(), b.getDateSent());
                }
            });
        }
        return limited(found, limit);
    }

    static synchronized String findPrivateDialogId(int userId, int otherId) {
        for (QBDialog stored : dialogs.values()) {
            if (stored.getOccupants().contains(userId) && stored.getOccupants().contains(otherId)) {
                return stored.getId();
            }
        }
        return null;
    }

    static synchronized QBPrivateChatManager getPrivateChatManager(int userId) {
        QBPrivateChatManager manager = privateChatManagers.get(userId);
        if (manager == null) {
            manager = new QBPrivateChatManager(userId);
            privateChatManagers.put(userId, manager);
        }
        return manager;
    }

    /**
     * Keeps the message in the private dialog of the two users (made when missing), then, on the main thread,
     * hands it to the recipient's private chats on this process, and pushes it to the recipient's subscriptions.
     */
    static void sendPrivateMessage(final int senderId, final int recipientId, QBChatMessage message) {
        final QBChatMessage stored = copy(message);
        stored.setSenderId(senderId);
        if (stored.getDateSent() == 0) {
            stored.setDateSent(System.currentTimeMillis() / 1000);
        }
        String dialogId;
        List<String> registrationIds = new ArrayList<String>();
        synchronized (LocalServer.class) {
            QBDialog dialog = privateDialog(senderId, recipientId);
            messages.get(dialog.getId()).add(stored);
            dialog.setLastMessage(stored.getBody());
            dialog.setLastMessageDateSent(stored.getDateSent());
            dialogId = dialog.getId();
            for (Subscription subscription : subscriptions.values()) {
                if (subscription.userId == recipientId && recipientId != senderId) {
                    registrationIds.add(subscription.registrationId);
                }
            }
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                QBPrivateChatManager manager;
                synchronized (LocalServer.class) {
                    manager = privateChatManagers.get(recipientId);
                }
                if (manager != null) {
                    manager.receive(senderId, copy(stored));
                }
            }
        });

        Bundle push = new Bundle();
        push.putString("message", stored.getBody());
        push.putString("user_id", String.valueOf(senderId));
        push.putString("dialog_id", dialogId);
        for (String registrationId : registrationIds) {
            GcmServer.send(registrationId, push);
        }
    }

    private static QBDialog privateDialog(int userId, int otherId) {
        String id = findPrivateDialogId(userId, otherId);
        if (id != null) {
            return dialogs.get(id);
        }
        QBDialog dialog = new QBDialog();
        dialog.setId(UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        dialog.setType(QBDialogType.PRIVATE);
        ArrayList<Integer> occupants = new ArrayList<Integer>();
        occupants.add(userId);
        occupants.add(otherId);
        dialog.setOccupantsIds(occupants);
        dialogs.put(dialog.getId(), dialog);
        messages.put(dialog.getId(), new ArrayList<QBChatMessage>());
        return dialog;
    }

    /**
     * Largest first; equal keys keep the later-stored item first.
     */
    private static <T> void sortDesc(List<T> list, Comparator<T> ascending) {
        Collections.reverse(list);
        Collections.sort(list, Collections.reverseOrder(ascending));
    }

    private static <T> ArrayList<T> limited(ArrayList<T> list, Integer limit) {
        int n = limit == null ? DEFAULT_LIMIT : limit;
        return n < list.size() ? new ArrayList<T>(list.subList(0, n)) : list;
    }

    //
    // Push subscriptions
    //

    /**
     * Subscribes the signed-in user; an older subscription of the same user and device is replaced.
     */
    public static synchronized QBSubscription createSubscription(QBSubscription subscription)
            throws QBResponseException {
        int me = signedInUserId();
        Iterator<Subscription> it = subscriptions.values().iterator();
        while (it.hasNext()) {
            Subscription stored = it.next();
            if (stored.userId == me && TextUtils.equals(stored.deviceUdid, subscription.getDeviceUdid())) {
                it.remove();
            }
        }
        subscription.setId(++lastSubscriptionId);
        subscriptions.put(subscription.getId(),
                new Subscription(me, subscription.getDeviceUdid(), subscription.getRegistrationID()));
        return subscription;
    }

    public static synchronized void deleteSubscription(int id) throws QBResponseException {
        if (subscriptions.remove(id) == null) {
            throw new QBResponseException("Entity you are looking for was not found");
        }
    }

    //
    // Copies: what leaves the server is never what it keeps
    //

    private static QBUser copy(QBUser user) {
        QBUser copy = new QBUser();
        copy.setId(user.getId());
        copy.setLogin(user.getLogin());
        return copy;
    }

    private static QBDialog copy(QBDialog dialog) {
        QBDialog copy = new QBDialog();
        copy.setId(dialog.getId());
        copy.setType(dialog.getType());
        copy.setOccupantsIds(new ArrayList<Integer>(dialog.getOccupants()));
        copy.setLastMessage(dialog.getLastMessage());
        copy.setLastMessageDateSent(dialog.getLastMessageDateSent());
        return copy;
    }

    private static QBChatMessage copy(QBChatMessage message) {
        QBChatMessage copy = new QBChatMessage();
        copy.setBody(message.getBody());
        copy.setSenderId(message.getSenderId());
        copy.setDateSent(message.getDateSent());
        return copy;
    }
}
