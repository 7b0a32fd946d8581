// Not a Play services class: stands in for Google's GCM servers. Knows which app on this device each token
// (InstanceID.getToken) belongs to, and delivers a push to it as the broadcast GCM sends:
// action com.google.android.c2dm.intent.RECEIVE with the push data as extras, for the app's receiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class GcmServer {

    private static final Map<String, Context> apps = new HashMap<String, Context>();

    private GcmServer() {
    }

    public static synchronized void register(String token, Context context) {
        apps.put(token, context.getApplicationContext());
    }

    /**
     * A push to an unknown token is dropped.
     */
    public static void send(String token, Bundle data) {
        Context app;
        synchronized (GcmServer.class) {
            app = apps.get(token);
        }
        if (app == null) {
            return;
        }
        Intent intent = new Intent(GoogleCloudMessaging.ACTION_RECEIVE);
        intent.setPackage(app.getPackageName());
        intent.putExtras(data);
        app.sendBroadcast(intent);
    }
}
