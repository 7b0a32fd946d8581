/*
 * Builds and shows a list of actions the signed-in user may take on a Parse job object, and
 * reports the picked one through ActionDialogListener. displayActionDialog shows a spinner,
 * computes the options off the main thread with getOptions, then shows the built AlertDialog in
 * onPostExecute. The chosen Actions value goes to the callback, which carries out the action. The
 * options list is shared between the background step and the click handler.
 */
package it.drabevan.gogojobo.components.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.ParseObject;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;

import java.util.ArrayList;
import java.util.List;

public class ActionDialog {

    public enum Actions {EDIT, SHARE, REVOKEAPPL, DELETEJOB, DELETEAPPL, REJOB}

    public interface ActionDialogListener
    {
        void onActionPicked(Actions code);
    }

    /**
     * Walks the job's fields in a fixed order, adding labelled options. For example, a boss
     * looking at an open job with no "applicationaccepted" and three applications gets [DELETEJOB,
     * SHARE].
     */
    private static List<Pair<String, Actions>> getOptions(Activity act, ParseObject job)
    {
        List<Pair<String, Actions>> options = new ArrayList<>();
        try
        {
            // This branch applies when the job's "boss" has the same id as the session user; every
            // other user can only reach DELETEAPPL.
            if (job.getParseUser("boss").hasSameId(SessionHelper.getCurrentUser())) {
                if (!job.getBoolean("closed"))
                {
                    if (job.getParseObject("applicationaccepted") != null) {
                        // REVOKEAPPL is offered only while no feedback has been received or left
                        // for the job, both queried with false.
                        if (!ParseHelper.isFeedbackReceived(job, false) &&
                            !ParseHelper.isFeedbackLeaved(job, false)) {
                            options.add( new Pair<>(act.getString(R.string.rev_candidatura), Actions.REVOKEAPPL) );
                        }
                    } else {
                        // EDIT appears only when the application count is exactly 0, so a job that
                        // has any applicant can still be removed or shared but not edited.
                        if (ParseHelper.getApplicationCount(job, false) == 0) {
                            options.add( new Pair<>(act.getString(R.string.edit), Actions.EDIT) );
                        }
                        options.add( new Pair<>(act.getString(R.string.rem_job), Actions.DELETEJOB) );
                        options.add( new Pair<>(act.getString(R.string.share), Actions.SHARE) );
                    }
                } else {
                    options.add( new Pair<>(act.getString(R.string.repub_job), Actions.REJOB) );
                    options.add( new Pair<>(act.getString(R.string.rem_job), Actions.DELETEJOB) );
                }
            } else {
                // DELETEAPPL needs an accepted application whose "jobber" is not the session user.
                if (job.getParseObject("applicationaccepted") != null &&
                        !job.getParseObject("applicationaccepted").getParseUser("jobber").hasSameId(SessionHelper.getCurrentUser()) ) {
                    options.add( new Pair<>(act.getString(R.string.rem_candidatura), Actions.DELETEAPPL) );
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        // If any lookup throws, the trace is printed and the options gathered so far are returned,
        // which can be an empty list.
        return options;
    }

    @SuppressLint("InflateParams")
    public static void displayActionDialog(final Activity act, final ParseObject job, final ActionDialogListener callback)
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
                options = ActionDialog.getOptions(act, job);
                // An empty list yields null, so onPostExecute only dismisses the spinner and shows
                // no dialog.
                if (options.size() == 0)
                    return null;
                // The -1 below means no row starts checked.
                return new AlertDialog.Builder(act)
                        .setCancelable(true)
                        .setSingleChoiceItems(new ArrayAdapter<Pair<String, Actions>>(act,
                                android.R.layout.simple_list_item_1, android.R.id.text1, options) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // The default adapter would print the Pair itself, so the row text
                                // is replaced with its string half.
                                View view = super.getView(position, convertView, parent);
                                ((TextView) view.findViewById(android.R.id.text1)).setText( getItem(position).first );
                                return view;
                            }
                        }, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                                // The list position maps back through the same options list to its
                                // Actions value.
                                callback.onActionPicked(options.get(which).second);
                            }
                        })
                        .setNeutralButton(R.string.abort, null);
            }

            @Override
            protected void onPostExecute(AlertDialog.Builder result)
            {
                // The spinner is closed whether or not a dialog follows.
                prgDia.dismiss();
                if (result!=null)
                    result.create().show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
