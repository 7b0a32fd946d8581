// Stand-in for com.quickblox.users.QBUsers (QuickBlox Android SDK 2.x): sign-up, sign-in and user look-ups against
// the in-process server (com.quickblox.chat.LocalServer). The synchronous calls block no longer than the look-up.
package com.quickblox.users;

import com.quickblox.chat.LocalServer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class QBUsers {

    /**
     * Creates the user (login and password); the login must be free.
     */
    public static QBUser signUp(QBUser user) throws QBResponseException {
        return LocalServer.signUp(user);
    }

    /**
     * The user becomes the signed-in user of this process.
     */
    public static QBUser signIn(QBUser user) throws QBResponseException {
        return LocalServer.signIn(user);
    }

    public static QBUser getUser(int id) throws QBResponseException {
        return LocalServer.getUser(id);
    }

    /**
     * Ids of missing users are left out.
     */
    public static void getUsersByIDs(final Collection<Integer> usersIds, final QBPagedRequestBuilder requestBuilder,
                                     QBEntityCallback<ArrayList<QBUser>> callback) {
        LocalServer.perform(new LocalServer.Request<ArrayList<QBUser>>() {
            @Override
            public ArrayList<QBUser> run() throws QBResponseException {
                return LocalServer.getUsers(usersIds, requestBuilder.getPage(), requestBuilder.getPerPage());
            }
        }, callback);
    }
}
