/*
 * Handles the email login screen. One button listener reads the email and password fields and runs
 * the login on a background AsyncTask behind a non-cancelable progress dialog. It then routes the
 * user by session state in a fixed order: email verification, then profile completeness, then
 * regulation acceptance; only when all three pass does it open MainActivity. The recovery button
 * instead hands the typed email to PasswordRecoveryStartFragment through its arguments.
 * onCreateView and onResume both set the window's soft input mode; onResume runs later, so
 * ADJUST_RESIZE is the mode in effect while the screen is shown.
 */
package it.drabevan.gogojobo.fragments.first;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import it.drabevan.gogojobo.MainActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

import java.util.Locale;

public class LoginEmailFragment extends Fragment {
    // CONTROLS
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        // One listener serves all three buttons registered in onCreateView and branches on the id
        // of the clicked view.
        @SuppressLint("DefaultLocale")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btBack:   getActivity().onBackPressed();
                    break;

                case R.id.btPwdRecovery: {
                    // Passa l'email inserita al recupero password
                    Fragment frg = new PasswordRecoveryStartFragment();
                    Bundle args = new Bundle();
                    // The key "email" is the one PasswordRecoveryStartFragment reads in
                    // onActivityCreated to prefill its field; the text is passed as typed, not
                    // lowercased.
                    args.putString("email", ((EditText)getView().findViewById(R.id.edEmail)).getText().toString());
                    frg.setArguments(args);
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), frg, null);
                    break;
                }

                case R.id.btLogin:
                    // Do Login

                    // Estrazione parametri di input
                    final String email = ExtraHelper.getEdContent(getView(), R.id.edEmail).toLowerCase(Locale.ROOT);
                    final String pwd = ((EditText)getView().findViewById(R.id.edPassword)).getText().toString();

                    // Controllo dei parametri di Input
                    if (email.isEmpty() || pwd.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.login_incomplete_data, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Login
                    new AsyncTask<Void, Void, Boolean>() {
                        // The task is started with execute(), which uses AsyncTask's default
                        // serial executor, so it runs after any task already queued there.
                        private ProgressDialog prgDia;

                        @Override
                        protected void onPreExecute() {
                            prgDia = new ProgressDialog(getActivity());
                            prgDia.setIndeterminate(true);
                            prgDia.setCancelable(false);
                            prgDia.setMessage(getString(R.string.login_prog));
                            prgDia.show();
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // The result is read as three states in onPostExecute: true opens the
                            // routing below, false shows the wrong-credentials toast, and null
                            // shows the server error toast.
                            return SessionHelper.doEmailLogin(email, pwd);
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            prgDia.dismiss();

                            // A null view means the fragment left the screen while the login ran,
                            // so no navigation or toast is attempted.
                            if (getView() != null) {
                                if (result != null) {
                                    if (result) {
                                        // An unverified account is logged out again before the
                                        // wait screen is shown, so the session does not stay open
                                        // until the email is confirmed.
                                        if (!SessionHelper.isEmailVerified()) {
                                            // Invia alla schermata di attesa mail con logout... solo se NON EMAILVERIFIED
                                            SessionHelper.destroySession();
                                            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new SignupEndFragment(), null);
                                        } else if (!SessionHelper.isProfileComplete()) {
                                            // Invia al completamento profilo
                                            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), SignupFragment.createInstance(), null);
                                        } else if (!SessionHelper.isRegulationAccepted()) {
                                            // Privacy
                                            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new PolicyFragment(), null);
                                        } else {
                                            // Esegue la login
                                            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                                            // Finishing this activity after starting MainActivity
                                            // removes the login screens from the task, so back
                                            // from MainActivity does not return here.
                                            getActivity().finish();
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), R.string.login_email_wrong, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }.execute();
                    break;
            }
        }
    };

    // METHODS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Life Cycle
        View root = inflater.inflate(R.layout.login_email_fragment, container, false);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Assigns button listeners
        int[] buttonIDs = new int[] {R.id.btLogin, R.id.btPwdRecovery, R.id.btBack};
        for (int id : buttonIDs) {
            root.findViewById(id).setOnClickListener(buttonListener);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
