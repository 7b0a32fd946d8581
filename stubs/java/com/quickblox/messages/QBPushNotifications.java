// Stand-in for com.quickblox.messages.QBPushNotifications (QuickBlox Android SDK 2.x): push subscriptions of the
// signed-in user, kept by the in-process server (com.quickblox.chat.LocalServer), which pushes chat messages to
// them through GCM (com.google.android.gms.gcm.GcmServer).
package com.quickblox.messages;

import com.quickblox.chat.LocalServer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

public class QBPushNotifications {

    /**
     * Answers the created subscription, with its id.
     */
    public static void createSubscription(final QBSubscription subscription,
                                          QBEntityCallback<ArrayList<QBSubscription>> callback) {
        LocalServer.perform(new LocalServer.Request<ArrayList<QBSubscription>>() {
            @Override
            public ArrayList<QBSubscription> run() throws QBResponseException {
                ArrayList<QBSubscription> created = new ArrayList<QBSubscription>();
                created.add(LocalServer.createSubscription(subscription));
                return created;
            }
        }, callback);
    }

    public static void deleteSubscription(int subscriptionId) throws QBResponseException {
        LocalServer.deleteSubscription(subscriptionId);
    }
}
