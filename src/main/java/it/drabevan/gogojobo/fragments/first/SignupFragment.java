/*
 * Runs the signup form: it collects name, surname, gender, birthday, mobile phone, email, password
 * and an optional picture, validates them, and then creates or updates the account and profile on
 * a background thread. Gender and birthday are not read from label text but from view tags: the
 * gender code and a Date are stored on the labels, and the text shown is derived from them and
 * redrawn in onResume. A click on the submit button runs validation first, and saving starts only
 * if it passes. On success, control goes either to the policy screen or to MainActivity, depending
 * on whether the regulation has been accepted.
 */
package it.drabevan.gogojobo.fragments.first;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.gogojobo.MainActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.DatePickerFragment;
import it.drabevan.gogojobo.data.App;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.UserPictureHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;
import it.drabevan.gogojobo.helpers.generic.HardwareHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class SignupFragment extends Fragment {

    /**
     * One listener serves all six clickable views registered in onCreateView and branches on the
     * clicked view's id.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btButton:
                    // saveUser reads the gender and birthday tags without null checks, so it
                    // relies on checkData having already rejected missing values.
                    if (checkData())
                        saveUser();
                    break;

                case R.id.btBack:
                    getActivity().onBackPressed();
                    break;

                // The picture and its edit button open the same selector, and the chosen picture
                // comes back through onActivityResult.
                case R.id.imgPicture:
                case R.id.btEditPicture:
                    UserPictureHelper.displaySelector(SignupFragment.this);
                    break;

                // The dialog lists the gender pairs and stores the pair's first value as the
                // label's tag, while showing its second value as text; -1 means no item is
                // preselected.
                case R.id.btGender:
                    new AlertDialog.Builder(getActivity()).
                            setSingleChoiceItems(new ArrayAdapter<Pair<String, String>>(getActivity(), android.R.layout.simple_dropdown_item_1line, AppConfig.GENDERS) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    Pair<String, String> item = getItem(position);
                                    ((TextView) view.findViewById(android.R.id.text1)).setText(item.second);
                                    return view;
                                }
                            }, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is a position in the same AppConfig.GENDERS list that
                                    // backs the adapter, so it picks out the pair the user tapped.
                                    Pair<String, String> item = AppConfig.GENDERS.get(which);
                                    ((TextView) getView().findViewById(R.id.lblGender)).setText(item.second);
                                    getView().findViewById(R.id.lblGender).setTag(item.first);
                                    dialog.dismiss();
                                }
                            }).
                            setNegativeButton(R.string.abort, null).
                            create().show();
                    break;

                case R.id.btBirthday:
                    DatePickerFragment frg = DatePickerFragment.createInstance((Date)getView().findViewById(R.id.lblBirthday).getTag(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker dp, int year, int month, int day) {
                                    Date dt = new Date();
                                    // The deprecated Date constructor takes years since 1900 and a
                                    // 0-based month, as DatePicker supplies; for example, 1990, 4,
                                    // 15 gives Date(90, 4, 15, 12, 0, 0), which is 15 May 1990 at
                                    // 12:00 local time.
                                    dt.setTime(new Date(year-1900, month, day, 12,0,0).getTime());
                                    // The tag is the value that validation and saving use; the
                                    // label text is only its formatted display.
                                    getView().findViewById(R.id.lblBirthday).setTag(dt);
                                    ((TextView) getView().findViewById(R.id.lblBirthday)).setText(
                                            DateFormat.format(AppConfig.DATE_FORMAT, dt));
                                }
                            }
                    );
                    frg.show(getFragmentManager(), "birthdayPicker");
                    break;
            }
        }
    };


    public static Fragment createInstance() {
        return new SignupFragment();
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
     * Data validation
     */
    public static boolean checkData(Activity act, View root) {
        if (ExtraHelper.getEdContent(root, R.id.edName).isEmpty()) {
            Toast.makeText(act, R.string.myprofile_incomplete_data, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!isValidName(ExtraHelper.getEdContent(root, R.id.edName))) {
            Toast.makeText(act, R.string.myprofile_invalid_data, Toast.LENGTH_SHORT).show();
            return false;
        } else if (ExtraHelper.getEdContent(root, R.id.edSurname).isEmpty()) {
            Toast.makeText(act, R.string.myprofile_incomplete_data, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!isValidName(ExtraHelper.getEdContent(root, R.id.edSurname))) {
            Toast.makeText(act, R.string.myprofile_invalid_data, Toast.LENGTH_SHORT).show();
            return false;
        } else if (root.findViewById(R.id.lblGender).getTag() == null) {
            Toast.makeText(act, R.string.myprofile_incomplete_data, Toast.LENGTH_SHORT).show();
            return false;
        } else if (root.findViewById(R.id.lblBirthday).getTag() == null) {
            Toast.makeText(act, R.string.myprofile_incomplete_data, Toast.LENGTH_SHORT).show();
            return false;
        } else if (ExtraHelper.getAge((Date)root.findViewById(R.id.lblBirthday).getTag()) < 18) {
            Toast.makeText(act, R.string.myprofile_must_be_maggiorenne, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!ExtraHelper.getEdContent(root, R.id.edMobilephone).isEmpty() && !StringUtils.isNumeric(ExtraHelper.getEdContent(root, R.id.edMobilephone))) {
            Toast.makeText(act, R.string.myprofile_invalid_data, Toast.LENGTH_SHORT).show();
            return false;
        } else
            return true;
    }
    /**
     * Accepts only letters (Character.isLetter, so accented letters count), spaces and
     * apostrophes: "D'Angelo Rossi" passes and "Anna-Maria" fails on the hyphen. An empty string
     * returns true, which is why the callers check emptiness first.
     */
    private static boolean isValidName(CharSequence cs) {
        if (cs == null)
            return false;
        int sz = cs.length();
        for (int i=0;i<sz;i++) {
            if (!Character.isLetter(cs.charAt(i)) && cs.charAt(i) != ' ' && cs.charAt(i) != '\'')
                return false;
        }
        return true;
    }


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.signup_form_fragment, container, false);

        for (int iR : new int[] {R.id.btBack, R.id.btEditPicture, R.id.imgPicture, R.id.btGender, R.id.btBirthday, R.id.btButton})
            root.findViewById(iR).setOnClickListener(buttonListener);

		return root;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the picture selection result to UserPictureHelper; onResume, which follows, then
        // shows the temporary picture if one is available.
        UserPictureHelper.onResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * Reads every field on the UI thread into final locals before the AsyncTask starts, so
     * doInBackground never touches views.
     */
    private void saveUser() {
        final Map<String, Object> userData = new HashMap<>();
        // capitalizeFully lowercases each word and then capitalizes its first letter, so "mARIO de
        // luca" becomes "Mario De Luca".
        userData.put("name", WordUtils.capitalizeFully(ExtraHelper.getEdContent(getView(), R.id.edName)));
        userData.put("surname", WordUtils.capitalizeFully(ExtraHelper.getEdContent(getView(), R.id.edSurname)));
        userData.put("gender", getView().findViewById(R.id.lblGender).getTag());
        userData.put("birthday", getView().findViewById(R.id.lblBirthday).getTag());
        userData.put("mobilephone", ExtraHelper.getEdContent(getView(), R.id.edMobilephone));
        // The profilepicture key is added only when a temporary picture exists, so the profile map
        // can lack it.
        if (UserPictureHelper.availableTemp(getActivity()))
            userData.put("profilepicture", UserPictureHelper.getTemp(getActivity()));
        final String email = ExtraHelper.getEdContent(getView(), R.id.edEmail).toLowerCase(Locale.ROOT);
        final String pwd = ExtraHelper.getEdContent(getView(), R.id.edPassword);


        (new AsyncTask<Void, Void, Integer>() {
            // Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
            private ProgressDialog prgDia;

            @Override
            protected void onPreExecute() {
                HardwareHelper.closeKeyboard(getView());

                prgDia = new ProgressDialog(getActivity());
                prgDia.setIndeterminate(true);
                prgDia.setMessage(getString(R.string.signup_prog));
                // Not cancelable, so the user cannot leave the dialog while the request runs.
                prgDia.setCancelable(false);
                prgDia.show();
            }

            @SuppressLint("DefaultLocale")
            @Override
            protected Integer doInBackground(Void... params) {
                // With no active session, an account is created from the email and password;
                // otherwise the email is set on the current user. The map is then applied, and the
                // no-argument updateProfile returns the status code handled in onPostExecute.
                if (!SessionHelper.isSessionActive())
                    SessionHelper.doEmailInitSignup(email, pwd);
                else
                    SessionHelper.getCurrentUser().setEmail(email);

                SessionHelper.updateProfile(userData);

                return SessionHelper.updateProfile();
            }

            @Override
            protected void onPostExecute(Integer result) {
                // With no activity the screen was closed or turned meanwhile, and the dialog went
                // with it.
                if (getActivity() == null)
                    return;
                prgDia.dismiss();

                // 0 means success, 203 means the email is already registered, and any other value
                // is reported as a server error.
                if (result == 0) {
                    // If the regulation is not yet accepted, PolicyFragment replaces this one.
                    // Otherwise MainActivity starts and this activity finishes, so Back does not
                    // return to the form.
                    if (!SessionHelper.isRegulationAccepted())
                        FragmentHelpers.swapCurrentFragment(getFragmentManager(), new PolicyFragment());
                    else {
                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    }
                } else if (result == 203)
                    Toast.makeText(getActivity(), R.string.signup_email_taken, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }).execute();

    }


    /* //////////////////////////////////////////////////////////////////////////////////////////////
     * Data validation
     */
    private boolean checkData() {
        // Adds email and password checks to the shared static checks, which run first. The email
        // is checked only while its field is enabled, and the password only while boxPassword is
        // visible.
        if (checkData(getActivity(), getView())) {
            if (getView().findViewById(R.id.edEmail).isEnabled()) {
                if (ExtraHelper.getEdContent(getView(), R.id.edEmail).isEmpty()) {
                    Toast.makeText(getActivity(), R.string.myprofile_incomplete_data, Toast.LENGTH_SHORT).show();
                    return false;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(ExtraHelper.getEdContent(getView(), R.id.edEmail)).matches()) {
                    Toast.makeText(getActivity(), R.string.myprofile_invalid_data, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            if (getView().findViewById(R.id.boxPassword).getVisibility() == View.VISIBLE) {
                String pwd = ExtraHelper.getEdContent(getView(), R.id.edPassword);
                // Passwords shorter than AppConfig.PWD_MIN_LENGTH are rejected, and the toast
                // message includes that length.
                if (pwd.length() < AppConfig.PWD_MIN_LENGTH) {
                    Toast.makeText(getActivity(), getString(R.string.password_change_minlength, AppConfig.PWD_MIN_LENGTH), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            return true;
        } else
            return false;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen is paused.
        HardwareHelper.closeKeyboard(getView());
    }
    @Override
    public void onResume() {
        super.onResume();
        // Resize mode lets the form shrink above the keyboard so lower fields stay reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The label text is rebuilt from the stored tags. The gender code is mapped back to its
        // pair through AppConfig.getGender, and that pair's second value is shown.
        if (getView().findViewById(R.id.lblGender).getTag() != null) {
            Pair<String, String> item = AppConfig.getGender(getView().findViewById(R.id.lblGender).getTag().toString());
            ((TextView) getView().findViewById(R.id.lblGender)).setText(item.second);
        }
        if (getView().findViewById(R.id.lblBirthday).getTag() != null) {
            Date dt = (Date)getView().findViewById(R.id.lblBirthday).getTag();
            ((TextView)getView().findViewById(R.id.lblBirthday)).setText(DateFormat.format(AppConfig.DATE_FORMAT, dt));
        }


        // A temporary picture, if present, is loaded from its path through ImageLoader with the
        // config from App.UILnoCacheConfig, which is given the unknown-profile drawable. Otherwise
        // that drawable is shown directly.
        if (UserPictureHelper.availableTemp(getActivity()))
            ImageLoader.getInstance().displayImage(UserPictureHelper.getTempPath(getActivity()), (ImageView)getView().findViewById(R.id.imgPicture),
                    App.UILnoCacheConfig(getResources().getDrawable(R.drawable.profilo_ignoto)));
        else
            ((ImageView)getView().findViewById(R.id.imgPicture)).setImageResource(R.drawable.profilo_ignoto);

    }

}
