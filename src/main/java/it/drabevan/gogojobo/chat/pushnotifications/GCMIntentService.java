/*
 * Handles an incoming GCM intent that has extras by posting a system notification and sending a
 * local broadcast. When the sender can be resolved to a Parse user, the notification opens the
 * chat screen with that user; otherwise it opens the dialog list. The QuickBlox user id is parsed
 * from the extras and resolved through QuickBlox and then Parse. If any step of that resolution
 * fails, the service falls back to the dialog list.
 */
package it.drabevan.gogojobo.chat.pushnotifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.parse.ParseUser;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import it.drabevan.gogojobo.QbChatActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.chat.utils.Constants.FragmentToLoad;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;

/**
 * Service to handle all GCM messages.
 *
 */
public class GCMIntentService extends IntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();

    /**
     * A single fixed id, so each new notification replaces the one that was shown before.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;

    public GCMIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent without extras, or one of an unlisted type, posts nothing; the wakeful
        // completion below still runs.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                processNotification("Send error: ", extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED_MESSAGES.equals(messageType)) {
                processNotification("Deleted messages on server: ", extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                processNotification("Received: ", extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Reached on every path through this method, after any notification has been posted.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * The messageType argument is passed in from each branch but is not used in the body.
     */
    private void processNotification(String messageType, Bundle extras) {
        notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        String message = extras.getString("message");
        String parseUserId = null;
        ParseUser user = null;
        // Remains 0 when user_id is missing or not numeric; Integer.parseInt(null) also throws
        // NumberFormatException, so a missing key is caught the same way.
        int qbUserId = 0;
        String qbDialogId = extras.getString("dialog_id");

        try {
            qbUserId = Integer.parseInt(extras.getString("user_id"));
            QBUser qbUser = QBUsers.getUser(qbUserId);
            parseUserId = qbUser.getLogin();
            user = ParseHelper.getUser(parseUserId);
        } catch (QBResponseException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, QbChatActivity.class);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TASK replaces any existing
        // task, and NO_HISTORY keeps the chat activity out of the back stack once it is left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("message", message);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        // A non-null login means the QuickBlox lookup succeeded, so the title and the chat target
        // are set only in that case.
        if (parseUserId != null) {
            intent.putExtra("FRAGMENT_TO_LOAD", FragmentToLoad.CHAT_FRAGMENT);
            intent.putExtra("OPPONENT_PARSE_ID", parseUserId);
            mBuilder.setContentTitle(ExtraHelper.getCompleteName(user));
        } else {
            intent.putExtra("FRAGMENT_TO_LOAD", FragmentToLoad.DIALOGS_FRAGMENT);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and overwrites
        // its extras with this message's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentText(message)
                .setTicker("New gogojobo message")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        // Lets open screens react inside the app; qbusr may be 0 and qbdialogid may be null when
        // those extras were absent or unusable.
        Intent intentNewPush = new Intent("new-push-event");
        intentNewPush.putExtra("message", message);
        intentNewPush.putExtra("qbusr", qbUserId);
        intentNewPush.putExtra("qbdialogid", qbDialogId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentNewPush);
    }

}
