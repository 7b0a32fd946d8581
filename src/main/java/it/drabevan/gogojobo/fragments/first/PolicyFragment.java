/*
 * Shows the terms of use and the privacy document in two tabs and saves the user's acceptance.
 * onActivityCreated starts two parallel downloads through ParseHelper.readExtra; each swaps a
 * progress view for its content when done. The tasks are kept in fields so onDestroyView can
 * cancel whichever is still pending. Tabs switch by button or by swiping, both through
 * tabListener. Saving writes the acceptance flags to the current user, then sends an unverified
 * user to email login and the wait screen or opens MainActivity; backing out asks for confirmation
 * and drops the session.
 */
package it.drabevan.gogojobo.fragments.first;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import it.drabevan.gogojobo.MainActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.SwipeFrameLayout;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

/**
 * Implements FragmentBackListener so that a back press routed to onBack gets the same confirmation
 * as the on-screen back button.
 */
public class PolicyFragment extends Fragment implements AppConfig.FragmentBackListener {

    // CONTROLS
    private View.OnClickListener tabListener = new View.OnClickListener() {
        // Each tab button's tag names the id of its content frame. The clicked tab is selected and
        // its frame shown; the other tab is deselected and its frame made INVISIBLE. Tapping
        // btTab2, for instance, leaves only btTab2 selected and only its tagged frame visible.
        @Override
        public void onClick(View v) {
            int[] tabIDs = new int[] {R.id.btTab1, R.id.btTab2};
            for (int id : tabIDs) {
                getView().findViewById(id).setSelected(id == v.getId());
                getView().findViewById(getIdFromTag(getView().findViewById(id).getTag())).setVisibility(id == v.getId() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btButton: savePolicy();
                    break;

                case R.id.btBack:   preBack();
                    break;
            }
        }
    };

    /**
     * Holds the terms download only while it runs, so onDestroyView can cancel it; asPriv does the
     * same for the privacy document.
     */
    private AsyncTask<Void, Void, String> asCond;
    private AsyncTask<Void, Void, String> asPriv;

    // METHODS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Life Cycle
        View root = inflater.inflate(R.layout.policy_fragment, container, false);

        // Assigna i listener delle tabs
        int[] tabIDs = new int[] {R.id.btTab1, R.id.btTab2};
        for (int id : tabIDs) {
            root.findViewById(id).setOnClickListener(tabListener);
        }

        // Assign dei listener per i pulsanti
        int[] buttonIDs = new int[] {R.id.btButton, R.id.btBack};
        for (int id : buttonIDs) {
            root.findViewById(id).setOnClickListener(buttonListener);
        }

        // Assign dei listener per gli swipes
        ((SwipeFrameLayout)root.findViewById(R.id.frameTab1)).setOnSwipeCallback(new SwipeFrameLayout.SwipeCallback() {
            // Swiping left on the first tab's frame opens the second tab, and the right swipe does
            // nothing; the second frame mirrors this, with a right swipe returning to the first
            // tab.
            @Override
            public void onSwipeLeft() {
                tabListener.onClick(getView().findViewById(R.id.btTab2));
            }
            @Override public void onSwipeRight() {}
        });
        ((SwipeFrameLayout)root.findViewById(R.id.frameTab2)).setOnSwipeCallback(new SwipeFrameLayout.SwipeCallback() {
            @Override
            public void onSwipeRight() {
                tabListener.onClick(getView().findViewById(R.id.btTab1));
            }
            @Override public void onSwipeLeft() {}
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Esecuzione tasks parallele per scarico condizioni e privacy
        asCond = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // The content is hidden and the spinner shown until onPostExecute reverses both.
                getView().findViewById(R.id.contentTab1).setVisibility(View.GONE);
                getView().findViewById(R.id.prgTab1).setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                return ParseHelper.readExtra("condizioni_duso");
            }

            @Override
            protected void onPostExecute(String result) {
                getView().findViewById(R.id.prgTab1).setVisibility(View.GONE);
                getView().findViewById(R.id.contentTab1).setVisibility(View.VISIBLE);

                // The downloaded text is HTML and is rendered with Html.fromHtml; a null result
                // shows the server error message in place of the document.
                if (result != null) {
                    ((TextView) getView().findViewById(R.id.lblCondizioniText)).setText(Html.fromHtml(result));
                } else {
                    ((TextView) getView().findViewById(R.id.lblCondizioniText)).setText(R.string.server_error);
                }

                // Cleared when done, so onDestroyView does not cancel a finished task.
                asCond = null;
            }
        };
        // Both downloads run on the thread pool, so they proceed in parallel rather than one after
        // the other.
        asCond.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        asPriv = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                getView().findViewById(R.id.contentTab2).setVisibility(View.GONE);
                getView().findViewById(R.id.prgTab2).setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                return ParseHelper.readExtra("privacy_doc");
            }

            @Override
            protected void onPostExecute(String result) {
                getView().findViewById(R.id.prgTab2).setVisibility(View.GONE);
                getView().findViewById(R.id.contentTab2).setVisibility(View.VISIBLE);

                if (result != null) {
                    ((TextView) getView().findViewById(R.id.lblPrivacyText)).setText(Html.fromHtml(result));
                } else {
                    ((TextView) getView().findViewById(R.id.lblPrivacyText)).setText(R.string.server_error);
                }

                asPriv = null;
            }
        };
        // The first tab is selected after both tasks start, so the terms view, with its spinner,
        // is what appears first.
        asPriv.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Seleziona la prima tab
        tabListener.onClick(getView().findViewById(R.id.btTab1));
    }

    /**
     * Resolves a tag holding an id name to its resource id in the app's package. A null tag gives
     * 0, and getIdentifier also returns 0 for an unknown name.
     */
    private int getIdFromTag(Object obj){
        if (obj != null) {
            return getResources().getIdentifier(obj.toString(), "id", getActivity().getPackageName());
        } else { return 0; }
    }

    /**
     * The No button only dismisses the dialog. Yes destroys the session in both branches; an
     * internal user then gets a fresh SignupFragment in place of this one, and any other user pops
     * this screen off the back stack.
     */
    private void preBack() {
        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.signup_abort))
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // GESTIONE DIVERSIFICATA: se sono dal login oppure dal signup
                        if (SessionHelper.isInternalUser()) {
                            // Torna al signup
                            SessionHelper.destroySession();
                            FragmentHelpers.swapCurrentFragment(getFragmentManager(), SignupFragment.createInstance());
                        } else {
                            // Distrugge la sessione e torna all'inizio
                            SessionHelper.destroySession();
                            getFragmentManager().popBackStackImmediate();
                        }
                    }
                }).create().show();
    }

    private void savePolicy() {
        // The checkbox is read on the UI thread before the task, since doInBackground cannot touch
        // views.
        final boolean privacyAccepted = ((CheckBox)getView().findViewById(R.id.chkPrivacy)).isChecked();
        // privacyaccepted follows the checkbox, while regulationaccepted is set true on every
        // save, so saving does not require the privacy box to be ticked.
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog prgDia;

            @Override
            protected void onPreExecute() {
                prgDia = new ProgressDialog(getActivity());
                prgDia.setIndeterminate(true);
                prgDia.setCancelable(false);
                prgDia.setMessage(getString(R.string.signup_prog));
                prgDia.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Cambio parametri nell'utente corrente
                SessionHelper.getCurrentUser().put("privacyaccepted", privacyAccepted);
                SessionHelper.getCurrentUser().put("regulationaccepted", true);

                // Update dell'utente
                // Only a result of 0 counts as success.
                return SessionHelper.updateProfile() == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // With no activity the screen was closed or turned meanwhile, and the dialog went
                // with it.
                if (getActivity() == null)
                    return;
                prgDia.dismiss();
                // doInBackground always returns the result of a comparison, never null, so
                // unboxing result here is sound.
                if (result) {
                    if (!SessionHelper.isEmailVerified()) {
                        // Invia alla schermata di attesa mail con logout... solo se NON EMAILVERIFIED

                        // Fa come la back stack, cancella tutti gli status e propone una login con dietro un EmailWait.
                        // E' come se il tizio passasse dalla login, cosa che deve fare (dopo essersi verificato).
                        FragmentHelpers.clearBackStack(getFragmentManager());

                        // After the stack is cleared, LoginEmailFragment is pushed beneath
                        // SignupEndFragment, so back from the wait screen lands on email login.
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new LoginEmailFragment(), null);
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new SignupEndFragment(), null);
                    } else {
                        // Esegue la login
                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                        // Finishing this activity after starting MainActivity removes the signup
                        // and login flow from the task.
                        getActivity().finish();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBack() {
        // Delegates to the back button handler, which shows the abort confirmation.
        buttonListener.onClick(getView().findViewById(R.id.btBack));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pending downloads are cancelled with interruption once their views are gone; a new view
        // starts them again in onActivityCreated.
        if (asCond != null) {
            // With cancel(true), onPostExecute is not called for that task, so a cancelled
            // download never touches the destroyed view.
            asCond.cancel(true);
            asCond = null;
        }

        if (asPriv != null) {
            asPriv.cancel(true);
            asPriv = null;
        }
    }
}
