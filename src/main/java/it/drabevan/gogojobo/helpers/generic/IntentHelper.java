/*
 * Builds intents for calling, email, SMS and the store page. The overloads that take an Activity
 * build the same intent through the one that returns it and start it immediately.
 */
package it.drabevan.gogojobo.helpers.generic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {
    /**
     * ACTION_CALL dials without asking the user and needs the CALL_PHONE permission; the number is
     * put into the tel: Uri exactly as given.
     */
    public static Intent callNumber(String number) {
        Intent myIntent = new Intent(Intent.ACTION_CALL);
        myIntent.setData(Uri.parse("tel:" + number));
        return myIntent;
    }

    public static void openEmail(Activity act, String email) {
        act.startActivity(openEmail(email, null));
    }

    public static void openEmail(Activity act, String email, String subject) {
        act.startActivity(openEmail(email, subject));
    }

    public static Intent openEmail(String email) {
        return openEmail(email, null);
    }

    /**
     * Uses a mailto: Uri with ACTION_VIEW; the subject extra is added only when non-null.
     */
    public static Intent openEmail(String email, String subject) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse("mailto:" + email));
        if (subject != null)
            myIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        return myIntent;
    }

    /**
     * Has no data Uri: the type selects the messaging app, and the recipient and text travel in
     * the address and sms_body extras.
     */
    public static Intent sendSMS(String phoneNumber, String text) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", phoneNumber);
        smsIntent.putExtra("sms_body", text);

        return smsIntent;
    }

    public static void sendSMS(Activity act, String phoneNumber, String text) {
        act.startActivity(sendSMS(phoneNumber, text));
    }

    /**
     * Opens the store page of this app, found by its own package name.
     */
    public static void openMarket(Activity act) {
        act.startActivity(openMarket(act.getPackageName()));
    }

    /**
     * If no installed app handles the market: scheme, startActivity throws
     * ActivityNotFoundException.
     */
    public static Intent openMarket(String packageName) {
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        return new Intent(Intent.ACTION_VIEW, marketUri);
    }
}
