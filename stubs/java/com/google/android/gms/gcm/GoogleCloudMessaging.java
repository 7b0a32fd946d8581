// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM): the type of a received
// push and the GCM constants. Pushes themselves come from GcmServer.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED_MESSAGES = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_MESSAGE_TYPE = "message_type";

    /**
     * It holds no state, so any instance does.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Null for an intent that is not a received push; a push without a type is a message.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
