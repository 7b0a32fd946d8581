// Stand-in for com.parse.ParseFacebookUtils (ParseFacebookUtils for the Facebook SDK 4.x), the
// bridge from a Facebook log-in to a Parse user; Facebook is a sign-in service that can't be
// reached here. Only called members. No Facebook screen opens: the stand-in's Facebook account
// (com.facebook.StandInAccount) grants the asked permissions, becomes the current AccessToken,
// and the Parse user is signed in (or linked) on the Parse server with authData
// {id, access_token}, which the server's stand-in auth adapter (stubs/server/facebook-auth.js)
// accepts. Callbacks arrive on the main thread, as with the real library.
package com.parse;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.StandInAccount;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import bolts.Task;

public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";

    private ParseFacebookUtils() {
    }

    /** The stand-in needs no set-up. */
    public static void initialize(Context context) {
    }

    public static Task<ParseUser> logInWithReadPermissionsInBackground(Fragment fragment, Collection<String> permissions, LogInCallback callback) {
        AccessToken token = grant(permissions, false);
        return ParseTaskUtils.callbackOnMainThreadAsync(ParseUser.logInWithInBackground(AUTH_TYPE, authData(token)), callback);
    }

    public static Task<Void> linkWithPublishPermissionsInBackground(ParseUser user, Fragment fragment, Collection<String> permissions, SaveCallback callback) {
        AccessToken token = grant(permissions, true);
        return ParseTaskUtils.callbackOnMainThreadAsync(user.linkWithInBackground(AUTH_TYPE, authData(token)), callback);
    }

    /** No Facebook activity was started, so no result is the stand-in's. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The account's token with the asked permissions (added to those the current token of the same
     * account already has, when keepGranted), made the current AccessToken.
     */
    private static AccessToken grant(Collection<String> permissions, boolean keepGranted) {
        Set<String> granted = new HashSet<String>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (keepGranted && current != null && current.getUserId().equals(StandInAccount.getId()))
            granted.addAll(current.getPermissions());
        AccessToken token = new AccessToken(StandInAccount.getToken(), StandInAccount.getId(), granted);
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    private static Map<String, String> authData(AccessToken token) {
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", token.getUserId());
        authData.put("access_token", token.getToken());
        return authData;
    }
}
