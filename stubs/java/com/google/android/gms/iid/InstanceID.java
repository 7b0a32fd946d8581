// Stand-in for com.google.android.gms.iid.InstanceID (Google Play services): one token per install, sender and
// scope, kept in the app's own SharedPreferences and made known to GcmServer so pushes reach this app.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmServer;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES = "com.google.android.gms.iid";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Blocking in the real library; the same token on every call until the app's data is wiped.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(key, token).commit();
        }
        GcmServer.register(token, context);
        return token;
    }
}
