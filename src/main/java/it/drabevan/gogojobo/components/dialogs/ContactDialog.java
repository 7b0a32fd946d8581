/*
 * Offers ways to reach a Parse user: phone call, SMS, an optional WHATSAPP entry, and email. The
 * option list is built synchronously and shown as a single-choice AlertDialog. A tap closes the
 * dialog and starts the matching intent with the user's "mobilephone" field or email address.
 */
package it.drabevan.gogojobo.components.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.ParseUser;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.helpers.generic.IntentHelper;
import it.drabevan.gogojobo.helpers.generic.PackageHelpers;

import java.util.ArrayList;
import java.util.List;

public class ContactDialog {

    public enum Actions {CALL, SMS, WHATSAPP, EMAIL}

    @SuppressLint("InflateParams")
    public static void displayContactDialog(final Activity act, final ParseUser user)
    {
        // Row order is CALL, SMS, WHATSAPP if present, then EMAIL.
        final List<Pair<String, Actions>> options = new ArrayList<>();
        options.add( new Pair<>(act.getString(R.string.call), Actions.CALL) );
        options.add( new Pair<>(act.getString(R.string.sendsms), Actions.SMS) );
        // Added only when the package named by AppConfig.WHATSAPP_PACKAGE is installed, so EMAIL
        // sits at position 2 or 3.
        if (PackageHelpers.isAppInstalled(act, AppConfig.WHATSAPP_PACKAGE))
            options.add( new Pair<>(act.getString(R.string.sendwhatsapp), Actions.WHATSAPP) );
        options.add( new Pair<>(act.getString(R.string.sendemail), Actions.EMAIL) );


        new AlertDialog.Builder(act)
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
                            // The position is looked up through options rather than used directly,
                            // because the rows shift when WHATSAPP is absent.
                            switch (options.get(which).second)
                            {
                                case CALL:
                                    // IntentHelper.callNumber returns the intent, and this
                                    // activity starts it.
                                    act.startActivity(IntentHelper.callNumber(user.getString("mobilephone")));
                                    break;
                                case EMAIL:
                                    IntentHelper.openEmail(act, user.getEmail());
                                    break;
                                case SMS:
                                    // The message body is left empty.
                                    IntentHelper.sendSMS(act, user.getString("mobilephone"), "");
                                    break;
                                case WHATSAPP:
                                    // An smsto: URI holding the phone number, sent with
                                    // ACTION_SENDTO and pinned to the WHATSAPP package, opens a
                                    // chat with that number in that app.
                                    Uri uri = Uri.parse("smsto:" + user.getString("mobilephone"));
                                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                                    i.setPackage(AppConfig.WHATSAPP_PACKAGE);
                                    act.startActivity(i);
                                    break;
                                // Every Actions value is handled above, so nothing reaches this
                                // branch.
                                default:
                                    break;
                            }
                        }
                }
        )
        .setNeutralButton(R.string.abort, null)
        .create()
        .show();
    }
}
