/*
 * Shows the entry screen with three choices: email login, email signup, or Facebook login through
 * ParseFacebookUtils. Every click first destroys any existing session, so each path starts logged
 * out. The Facebook path shows a progress dialog and starts the Parse Facebook login with this
 * fragment; onActivityResult forwards the result to ParseFacebookUtils, and fbLoginCallback then
 * runs. The callback routes by profile completeness and regulation acceptance before it opens
 * MainActivity. The progress dialog is held in a field shared by the show and hide helpers.
 */
package it.drabevan.gogojobo.fragments.first;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import it.drabevan.gogojobo.MainActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.App;
import it.drabevan.gogojobo.data.FacebookHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.UserPictureHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

import java.util.logging.Logger;

public class LoginFragment extends Fragment {
    private static final Logger LOGGER = Logger.getLogger(LoginFragment.class.getCanonicalName());

    /**
     * Non-null only while the Facebook login dialog is up; showFBProgress and hideFBProgress rely
     * on this to be safe to call repeatedly.
     */
    private ProgressDialog prgFBDia;

    // CONTROLS
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SessionHelper.destroySession();

            switch (v.getId()) {
                case R.id.btAlreadyUser:
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new LoginEmailFragment(), null);
                    break;

                case R.id.btEmailSignup:
                    UserPictureHelper.deleteTemp(getActivity());
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), SignupFragment.createInstance(), null);
                    break;

                case R.id.btFacebookConnect:
                    UserPictureHelper.deleteTemp(getActivity());
                    showFBProgress();
                    // This fragment is passed as the caller, and the result must reach
                    // onActivityResult below for fbLoginCallback to be invoked.
                    ParseFacebookUtils.logInWithReadPermissionsInBackground(LoginFragment.this, FacebookHelper.FB_LOGIN_PERMISSIONS, fbLoginCallback);
                    break;
            }
        }
    };

    // FBCALLBACK
    private LogInCallback fbLoginCallback = new LogInCallback() {
        @Override
        public void done(ParseUser user, ParseException err) {
            hideFBProgress();

            // The activity is read once and can be null if the fragment was detached during the
            // login; only the MainActivity branch checks it.
            final FragmentActivity activity = getActivity();

            // A null user means the login failed or was not completed; the err value is not
            // inspected, and every failure gets the same toast.
            if (user != null) {

                // Gestione LifeCycle presa a seguito del LogIn: Inizializzazione app
                SessionHelper.initSession();

                // Controllo completezza profilo
                if (!SessionHelper.isProfileComplete()) {
                    // Vai a controllo mancanze
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), SignupLiteFragment.createInstance(SignupLiteFragment.SignupType.FROM_FB), null);
                } else if (!SessionHelper.isRegulationAccepted()) {
                    // Vai a privacy
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new PolicyFragment(), null);
                } else if (activity != null) {
                    // Esegue la login
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                }

            } else {
                // The application context from App.get() is used so the toast does not depend on
                // the fragment still having an activity.
                Toast.makeText(App.get(), R.string.facebook_login_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };


    // METHODS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Life Cycle
        View root = inflater.inflate(R.layout.login_selector_fragment, container, false);

        // Assigns button listeners
        int[] buttonIDs = new int[] {R.id.btFacebookConnect, R.id.btEmailSignup, R.id.btAlreadyUser};
        for (int id : buttonIDs) {
            root.findViewById(id).setOnClickListener(buttonListener);
        }

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This forwarding completes the Parse Facebook login and leads to fbLoginCallback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);

        // On cancel the dialog is hidden here too; because hideFBProgress nulls the field, a later
        // call from the callback does nothing.
        if (requestCode == FacebookHelper.FACEBOOK_REQ_CODE && resultCode == Activity.RESULT_CANCELED) {
            hideFBProgress();
        }
    }

    private void showFBProgress() {
        // The null check keeps a second tap from stacking another dialog over the first.
        if (prgFBDia == null) {
            prgFBDia = new ProgressDialog(getActivity());
            prgFBDia.setIndeterminate(true);
            prgFBDia.setCancelable(false);
            prgFBDia.setMessage(getString(R.string.facebook_login_prog));
            prgFBDia.show();
        }
    }

    private void hideFBProgress() {
        if (prgFBDia != null) {
            // Any exception from dismiss is printed, and the finally block still clears the field,
            // so the next showFBProgress builds a new dialog.
            try {
                prgFBDia.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                prgFBDia = null;
            }
        }
    }
}
