// Stand-in for com.quickblox.chat.QBGroupChatManager (QuickBlox Android SDK 2.x): only dialog creation is used.
package com.quickblox.chat;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class QBGroupChatManager {

    QBGroupChatManager() {
    }

    /**
     * The signed-in user is added to the occupants. Two users have one private dialog: asking again gives the one
     * they have.
     */
    public void createDialog(final QBDialog dialog, QBEntityCallback<QBDialog> callback) {
        LocalServer.perform(new LocalServer.Request<QBDialog>() {
            @Override
            public QBDialog run() throws QBResponseException {
                return LocalServer.createDialog(dialog);
            }
        }, callback);
    }
}
