/*
 * Shows an invite-to-the-app menu built from the share targets available on the device.
 * displayShare shows a spinner, builds the option list and dialog on a pool thread, then shows the
 * dialog after dismissing the spinner. Each choice sends fixed invite text from string resources.
 * The email text also carries the session user's "name". The list that getOptions returns is also
 * used by the click handler to map a position back to its Actions value.
 */
package it.drabevan.gogojobo.components.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.generic.IntentHelper;
import it.drabevan.gogojobo.helpers.generic.PackageHelpers;

import java.util.ArrayList;
import java.util.List;

public class MyInviteDialog {

    public enum Actions {EMAIL, FB, TW, GP, WHATSAPP, SMS}

    /**
     * Row order is FB, TW, EMAIL, SMS, WHATSAPP, with FB, TW and WHATSAPP present only if their
     * packages are installed. GP is never added.
     */
    private static List<Pair<String, Actions>> getOptions(Activity act)
    {
        List<Pair<String, Actions>> options = new ArrayList<>();
        if (PackageHelpers.isAppInstalled(act, AppConfig.FB_PACKAGE))
            options.add( new Pair<>(act.getString(R.string.sharefb), Actions.FB) );
        if (PackageHelpers.isAppInstalled(act, AppConfig.TW_PACKAGE))
            options.add( new Pair<>(act.getString(R.string.sharetw), Actions.TW) );
        // EMAIL and SMS are always added, so the list always holds at least two rows.
        options.add( new Pair<>(act.getString(R.string.shareemail), Actions.EMAIL) );
        options.add( new Pair<>(act.getString(R.string.sharesms), Actions.SMS) );
        if (PackageHelpers.isAppInstalled(act, AppConfig.WHATSAPP_PACKAGE))
            options.add( new Pair<>(act.getString(R.string.sharewhats), Actions.WHATSAPP) );
        return options;
    }


    @SuppressLint("InflateParams")
    public static void displayShare(final Activity act)
    {
        new AsyncTask<Void, Void, AlertDialog.Builder>() {

            ProgressDialog prgDia;
            private List<Pair<String, Actions>> options;

            @Override
            protected void onPreExecute()
            {
                prgDia = new ProgressDialog(act);
                prgDia.setMessage(act.getString(R.string.loading));
                prgDia.setIndeterminate(true);
                prgDia.show();
            }

            @Override
            protected AlertDialog.Builder doInBackground(Void... params)
            {
                // Stored in the task's field so that onClick, which runs later, can resolve the
                // tapped position.
                options = MyInviteDialog.getOptions(act);
                return new AlertDialog.Builder(act)
                .setCancelable(true)
                .setSingleChoiceItems(new ArrayAdapter<Pair<String, Actions>>(act,
                                        android.R.layout.simple_list_item_1, android.R.id.text1, options)
                                {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent)
                                    {
                                        View view = super.getView(position, convertView, parent);
                                        ((TextView) view.findViewById(android.R.id.text1)).setText( getItem(position).first );
                                        return view;
                                    }
                                },
                        -1,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // The tapped position goes through options because missing apps
                                // shift the rows. For example, with only the TW package installed,
                                // position 0 is TW and position 1 is EMAIL.
                                switch (options.get(which).second)
                                {
                                    case EMAIL:
                                        // Builds a mailto: URI with no recipient, so the mail app
                                        // opens with only the subject and body filled in.
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append("mailto:");
                                        buffer.append("?");
                                        // Uri.encode percent-escapes the text, so a subject such
                                        // as "Hi & bye" becomes "Hi%20%26%20bye" and cannot break
                                        // the query into extra parameters.
                                        buffer.append("subject=" + Uri.encode(act.getString(R.string.invite_email_subj)));
                                        buffer.append("&");
                                        // The body resource is formatted with the session user's
                                        // "name" as its only argument.
                                        buffer.append("body=" + Uri.encode(act.getString(R.string.invite_email,
                                                              SessionHelper.getCurrentUser().getString("name"))));
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(buffer.toString()));
                                        // A chooser lets the user pick among the mail apps, titled
                                        // with the invite button's label.
                                        act.startActivity(Intent.createChooser(emailIntent, act.getString(R.string.job_list_bt_invite)));
                                        break;
                                    case SMS:
                                        // An empty recipient leaves the number for the user to
                                        // fill in, with the short invite text as the body.
                                        IntentHelper.sendSMS(act, "", act.getString(R.string.invite_short_2));
                                        break;
                                    case FB:
                                        // Builds a Facebook SDK link share with the download link,
                                        // a title, the short invite text and a logo image URL,
                                        // then shows the SDK share dialog from this activity.
                                        ShareLinkContent content = new ShareLinkContent.Builder()
                                            .setContentUrl(Uri.parse(act.getString(R.string.dl_direct_link)))
                                            .setContentTitle(act.getString(R.string.fb_link_placeholder))
                                            .setContentDescription(act.getString(R.string.invite_short_1))
                                            .setImageUrl(Uri.parse(act.getString(R.string.logo_url)))
                                        .build();
                                        ShareDialog.show(act, content);
                                        break;
                                    case TW:
                                        // A plain-text ACTION_SEND pinned to the TW package goes
                                        // straight to that app, with no chooser.
                                        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                                        tweetIntent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.invite_short_1));
                                        tweetIntent.setType("text/plain");
                                        tweetIntent.setPackage(AppConfig.TW_PACKAGE);
                                        act.startActivity(tweetIntent);
                                        break;
                                    case WHATSAPP:
                                        // Same plain-text send as TW but pinned to the WHATSAPP
                                        // package and using the second short invite text.
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.invite_short_2));
                                        sendIntent.setType("text/plain");
                                        sendIntent.setPackage(AppConfig.WHATSAPP_PACKAGE);
                                        act.startActivity(sendIntent);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                )
                .setNeutralButton(R.string.abort, null);
            }

            @Override
            protected void onPostExecute(AlertDialog.Builder result)
            {
                prgDia.dismiss();
                // The builder is never null here, because the list always has at least the EMAIL
                // and SMS rows.
                result.create().show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
