/*
 * Shares a Parse job through whichever share targets exist on the device. displayShare shows a
 * spinner, builds the option list and single-choice dialog on a pool thread, then swaps the
 * spinner for the dialog. Only the EMAIL and FB choices read the job: the email body uses its
 * "location" and "text" plus the session user's "name", and the FB description uses its "text".
 * SMS, TW and WHATSAPP send fixed resource text. The options list fills the adapter and later maps
 * the tapped position to its Actions value.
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
import com.parse.ParseObject;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.generic.IntentHelper;
import it.drabevan.gogojobo.helpers.generic.PackageHelpers;

import java.util.ArrayList;
import java.util.List;

public class MyShareDialog {

    public enum Actions {EMAIL, FB, TW, GP, WHATSAPP, SMS}

    /**
     * Same rules as the invite menu: FB, TW and WHATSAPP only when installed, EMAIL and SMS
     * always, and GP never.
     */
    private static List<Pair<String, Actions>> getOptions(Activity act)
    {
        List<Pair<String, Actions>> options = new ArrayList<>();
        if (PackageHelpers.isAppInstalled(act, AppConfig.FB_PACKAGE))
            options.add( new Pair<>(act.getString(R.string.sharefb), Actions.FB) );
        if (PackageHelpers.isAppInstalled(act, AppConfig.TW_PACKAGE))
            options.add( new Pair<>(act.getString(R.string.sharetw), Actions.TW) );
        options.add( new Pair<>(act.getString(R.string.shareemail), Actions.EMAIL) );
        options.add( new Pair<>(act.getString(R.string.sharesms), Actions.SMS) );
        if (PackageHelpers.isAppInstalled(act, AppConfig.WHATSAPP_PACKAGE))
            options.add( new Pair<>(act.getString(R.string.sharewhats), Actions.WHATSAPP) );
        return options;
    }


    @SuppressLint("InflateParams")
    public static void displayShare(final Activity act, final ParseObject job)
    {
        new AsyncTask<Void, Void, AlertDialog.Builder>() {

            ProgressDialog prgDia;
            // Written in doInBackground and read by onClick once the dialog is visible.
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
                options = MyShareDialog.getOptions(act);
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
                                // The position is resolved through options, since rows vary with
                                // the installed apps.
                                switch (options.get(which).second)
                                {
                                    case EMAIL:
                                        // A mailto: URI with no recipient, carrying the
                                        // URI-encoded subject and body as query parameters.
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append("mailto:");
                                        buffer.append("?");
                                        buffer.append("subject=" + Uri.encode(act.getString(R.string.share_text_email_subj)));
                                        buffer.append("&");
                                        // The format arguments are, in order, the job's
                                        // "location", its raw "text" value and the session user's
                                        // "name".
                                        buffer.append("body=" + Uri.encode(act.getString(R.string.share_text_email,
                                                            job.getString("location"),
                                                            job.get("text"),
                                                            SessionHelper.getCurrentUser().getString("name"))));
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(buffer.toString()));
                                        // The chooser is titled with the share_title resource.
                                        act.startActivity(Intent.createChooser(emailIntent, act.getString(R.string.share_title)));
                                        break;
                                    case SMS:
                                        // No recipient and a fixed text that does not mention this
                                        // job.
                                        IntentHelper.sendSMS(act, "", act.getString(R.string.share_text_sms));
                                        break;
                                    case FB:
                                        // This is the only share besides email that includes the
                                        // job: its "text" is formatted into the link description.
                                        ShareLinkContent content = new ShareLinkContent.Builder()
                                            .setContentUrl(Uri.parse(act.getString(R.string.dl_direct_link)))
                                            .setContentTitle(act.getString(R.string.fb_link_placeholder))
                                            .setContentDescription(act.getString(R.string.share_text_fb, job.getString("text")))
                                            .setImageUrl(Uri.parse(act.getString(R.string.logo_url)))
                                        .build();
                                        ShareDialog.show(act, content);
                                        break;
                                    case TW:
                                        // A plain-text send pinned to the TW package, with a fixed
                                        // text.
                                        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                                        tweetIntent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.share_text_tw));
                                        tweetIntent.setType("text/plain");
                                        tweetIntent.setPackage(AppConfig.TW_PACKAGE);
                                        act.startActivity(tweetIntent);
                                        break;
                                    case WHATSAPP:
                                        // The same kind of pinned plain-text send for the WHATSAPP
                                        // package, with its own fixed text.
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.share_text_whapp));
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
                // Never null, since EMAIL and SMS are always in the list.
                result.create().show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
