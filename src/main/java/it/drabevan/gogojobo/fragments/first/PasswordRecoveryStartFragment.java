/*
 * Starts password recovery for an email, prefilled from the "email" argument when the fragment was
 * opened from the email login screen. The submit button runs an AsyncTask that first asks
 * SessionHelper for the account's user type and requests a recovery only for type 10. The
 * background step folds both answers into one Integer, which onPostExecute maps to a screen change
 * or a toast. The codes used are: 10 recovery started, -10 recovery request failed, 5 Facebook
 * account, -1 not found, and null for a server error.
 */
package it.drabevan.gogojobo.fragments.first;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;
import it.drabevan.gogojobo.helpers.generic.HardwareHelper;

public class PasswordRecoveryStartFragment extends Fragment {

    // CONTROLS
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btBack:
                    getActivity().onBackPressed();
                    break;

                // The email is read on the UI thread before the task starts, since doInBackground
                // must not touch views. The task runs on THREAD_POOL_EXECUTOR, so it does not wait
                // behind tasks queued with execute().
                case R.id.btButton:
                    // Estrazione dati
                    final String email = ((EditText)getView().findViewById(R.id.edEmail)).getText().toString();

                    // Chiamata al server per cambio password
                    new AsyncTask<Void, Void, Integer>() {
                        private ProgressDialog prgDia;

                        @Override
                        protected void onPreExecute() {
                            HardwareHelper.closeKeyboard(getView());
                            prgDia = new ProgressDialog(getActivity());
                            prgDia.setIndeterminate(true);
                            prgDia.setCancelable(false);
                            prgDia.setMessage(getString(R.string.password_forgotten_prog));
                            prgDia.show();
                        }

                        @Override
                        protected Integer doInBackground(Void... params) {
                            // A null type becomes the server error toast. For example, type 10
                            // with a failing doPasswordRecovery returns -10 and also shows
                            // server_error, while type 5 is returned as is and shows the Facebook
                            // message.
                            final Integer userType = SessionHelper.getUserType(email);

                            if (userType == null) {
                                return null;
                            } else if (userType == 10) {
                                // Utente interno: avvia il recupero password
                                return SessionHelper.doPasswordRecovery(email) ? 10 : -10;
                            } else {
                                // Any type other than 10 is passed through unchanged for
                                // onPostExecute to interpret.
                                return userType;
                            }
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            // The dialog is dismissed before branching, so every result closes it.
                            prgDia.dismiss();

                            if (result != null) {
                                switch (result) {
                                    case 10:
                                        // E' tutto OK! Visto che l'utente è interno cambio schermata per cambiare password
                                        FragmentHelpers.changeFragment(getFragmentManager(), new PasswordRecoveryEndFragment(), null);
                                        break;

                                    case 5: // FACEBOOK
                                        // Eseguire il recupero password da Facebook
                                        Toast.makeText(getActivity(), R.string.password_forgotten_email_from_fb, Toast.LENGTH_SHORT).show();
                                        break;

                                    case -1: // NON TROVATO
                                        // Segnalare che l'email indicata non è stata trovata ne sulla piattaforma Facebook ne sul DB Interno
                                        Toast.makeText(getActivity(), R.string.password_forgotten_email_not_found, Toast.LENGTH_SHORT).show();
                                        break;

                                    case -10: // RECUPERO FALLITO
                                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        }
    };

    // METHODS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Life Cycle
        View root = inflater.inflate(R.layout.pwd_recovery_start_fragment, container, false);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Assigns button listeners
        int[] buttonIDs = new int[] {R.id.btButton, R.id.btBack};
        for (int id : buttonIDs) {
            root.findViewById(id).setOnClickListener(buttonListener);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so this ADJUST_RESIZE replaces the ADJUST_PAN set
        // there while the screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so getView is available here; a missing "email" key falls
        // back to an empty field.
        super.onActivityCreated(savedInstanceState);

        // Inizializzazione campi
        if (getArguments() != null) {
            ((EditText)getView().findViewById(R.id.edEmail)).setText(getArguments().getString("email", ""));
        }

    }
}
