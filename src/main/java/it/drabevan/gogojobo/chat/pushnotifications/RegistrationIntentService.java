/*
 * Obtains a GCM registration token for this install and subscribes it to QuickBlox push
 * notifications when it differs from the token stored in the app's shared preferences. The token
 * and app version are saved first. The asynchronous subscription callback then either stores the
 * new subscription id or removes the saved token. unsubscribe reads that stored subscription id
 * back to delete the subscription.
 */
package it.drabevan.gogojobo.chat.pushnotifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.App;

import java.io.IOException;
import java.util.ArrayList;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    /**
     * Holds the token from the latest run; it is overwritten on every intent.
     */
    private String regId;
    /**
     * Keys into the app-wide preferences returned by getGCMPreferences.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_SUBSCRIPTION_ID = "subscription_id";

    /**
     * Subscribes only when a token was got and differs from the stored one. The token is stored
     * before the asynchronous subscription result arrives, and dropped again if it fails.
     */
    private void registerIfNecessary(){
        regId = getRegistrationId();
        String prevStoredRegistrationId = getRegIdFromSharedPreferences();
        // An empty token means getToken threw, so nothing is stored or subscribed in that case.
        if (!regId.isEmpty() && !regId.equals(prevStoredRegistrationId)) {
            storeRegistrationId(regId);
            subscribeToPushNotifications(regId);
        }
    }

    private String getRegistrationId() {
        InstanceID instanceID = InstanceID.getInstance(this);
        // Stays empty when getToken throws IOException, which registerIfNecessary treats as "no
        // token".
        String token = "";
        try {
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences() {
        // The same preferences object the rest of the app uses, so these keys share its namespace.
        return App.shPrefs;
    }

    private void subscribeToPushNotifications(String regID) {
        Log.d(TAG, "subscribing...");
        QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
        // Registers against QuickBlox's production push environment.
        subscription.setEnvironment(QBEnvironment.PRODUCTION);

        String deviceId;
        // The telephony device id is used when the device provides one; otherwise the secure
        // ANDROID_ID is used.
        final TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(mTelephony.getDeviceId() != null){
            deviceId = mTelephony.getDeviceId();
        }
        else{
            deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        }

        subscription.setDeviceUdid(deviceId);
        subscription.setRegistrationID(regID);
        QBPushNotifications.createSubscription(subscription, new QBEntityCallback<ArrayList<QBSubscription>>() {
            @Override
            public void onSuccess(ArrayList<QBSubscription> qbSubscriptions, Bundle bundle) {
                Log.d(TAG, "subscribed");
                // Only the first returned subscription's id is kept, and unsubscribe deletes that
                // id.
                getGCMPreferences().edit().putInt(PROPERTY_SUBSCRIPTION_ID, qbSubscriptions.get(0).getId()).commit();
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, e.getLocalizedMessage());
                // The next start subscribes again.
                getGCMPreferences().edit().remove(PROPERTY_REG_ID).commit();
            }
        });
    }

    /**
     * The app version is stored alongside the token under its own key.
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = App.get().getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns the empty string when no token is stored, which never equals a successfully fetched
     * token.
     */
    public static String getRegIdFromSharedPreferences(){
        return getGCMPreferences().getString(PROPERTY_REG_ID, "");
    }

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        registerIfNecessary();
    }

    /**
     * Deletes the subscription whose id was stored when it was created, if any.
     */
    public static void unsubscribe(){
        try {
            // 0 is the default for a missing key and means no subscription was recorded; the
            // deleteSubscription call runs on the caller's thread.
            int subscriptionId = getGCMPreferences().getInt(PROPERTY_SUBSCRIPTION_ID, 0);
            if (subscriptionId != 0)
                QBPushNotifications.deleteSubscription(subscriptionId);
        } catch (QBResponseException e) {
            e.printStackTrace();
        }
    }

}
