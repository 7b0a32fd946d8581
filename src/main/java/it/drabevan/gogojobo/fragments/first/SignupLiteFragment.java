/*
 * Shows a short signup form and, when the fragment is built with FROM_FB, fills it from the
 * signed-in Facebook profile. onCreateView reads the type from the arguments and wires the
 * buttons. onActivityCreated then fetches the profile in the background and shows the extra rows
 * for any email, gender or birthday it could not use. The chosen gender and birthday live as view
 * tags on lblGender and lblBirthday; the pickers write them, and checkData and saveUser read them
 * back. The submit button runs checkData and then saveUser, which signs up or updates the session
 * and opens either PolicyFragment or MainActivity.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import it.drabevan.gogojobo.MainActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.DatePickerFragment;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.FacebookHelper;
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
import org.json.JSONObject;

public class SignupLiteFragment extends Fragment {

    /**
     * FROM_FB is the only value, so the switches in onCreateView and onActivityCreated each have
     * exactly one real case.
     */
    public enum SignupType {
        FROM_FB
    }

    /**
     * Set in onCreateView, which Android calls before onActivityCreated, so the profile fetch
     * there always sees it.
     */
    private SignupType formType;

    /**
     * Builds the fragment; the type goes in its arguments, so a fragment the system re-creates
     * has it too
     * @param type the signup type
     * @return the fragment
     */
    public static Fragment createInstance(SignupType type) {
        SignupLiteFragment frg = new SignupLiteFragment();
        Bundle args = new Bundle();
        args.putSerializable("formType", type);
        frg.setArguments(args);
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        formType = (SignupType) getArguments().getSerializable("formType");
        View root = inflater.inflate(R.layout.signup_form_lite_fragment, container, false);

        // All four buttons share buttonListener, which tells them apart by view id.
        for (int viewId : new int[]{R.id.btBack, R.id.btGender, R.id.btBirthday, R.id.btButton})
            root.findViewById(viewId).setOnClickListener(buttonListener);

        switch (formType) {
            case FROM_FB:
                // The mobile phone rows are made visible only for the Facebook flow; checkData
                // accepts an empty phone.
                root.findViewById(R.id.rowMobilephone).setVisibility(View.VISIBLE);
                root.findViewById(R.id.rowDMobilephone).setVisibility(View.VISIBLE);
                break;
        }

        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        switch (formType) {
            case FROM_FB:
                // Kept for the picture's download, which can end after the screen has turned
                final Activity act = getActivity();
                // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so the
                // blocking Graph call does not wait behind AsyncTasks that are queued serially.
                new AsyncTask<Void, Void, Map<String, Object>>() {

                    private ProgressDialog prgDia;

                    @Override
                    protected void onPreExecute() {
                        // Not cancelable, so the form cannot be used until the profile arrives or
                        // the fragment backs out.
                        prgDia = new ProgressDialog(getActivity());
                        prgDia.setIndeterminate(true);
                        prgDia.setMessage(getString(R.string.signup_fb_init));
                        prgDia.setCancelable(false);
                        prgDia.show();
                    }

                    @Override
                    protected Map<String, Object> doInBackground(Void... params) {
                        // executeAndWait blocks this worker thread, and the fields parameter asks
                        // only for the six listed profile fields.
                        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), null);
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,first_name,last_name,gender,birthday,email");
                        request.setParameters(parameters);
                        GraphResponse response = request.executeAndWait();

                        JSONObject result = response.getJSONObject();
                        // No profile data (e.g. request failed)
                        if (result == null)
                            return null;

                        Map<String, Object> profile = new HashMap<>();
                        // optString gives "" for a missing key, so these entries are never null.
                        // Birthday is the only key left out when absent, so decodeBirthdate may
                        // get null.
                        profile.put("first_name", result.optString("first_name"));
                        profile.put("last_name", result.optString("last_name"));
                        profile.put("gender", result.optString("gender"));
                        if (result.has("birthday"))
                            profile.put("birthday", result.optString("birthday"));
                        profile.put("email", result.optString("email"));
                        profile.put("id", result.optString("id"));

                        // The picture is fetched here on the worker thread through the captured
                        // activity. The URL is FB_PICTURE_URL with the profile id formatted in.
                        // saveUser attaches a picture only when UserPictureHelper.availableTemp
                        // reports one.
                        UserPictureHelper.downloadImage(act, String.format(FacebookHelper.FB_PICTURE_URL, result.optString("id")));

                        return profile;
                    }

                    @SuppressLint("DefaultLocale")
                    @Override
                    protected void onPostExecute(Map<String, Object> result) {
                        // With no view the screen was closed or turned meanwhile; a turned one
                        // asks again.
                        if (getView() == null)
                            return;
                        // A null result means the Graph request gave no JSON. The else branch
                        // closes the dialog, backs out of the form and shows the server error
                        // toast.
                        if (result != null) {
                            ((EditText) getView().findViewById(R.id.edSurname)).setText(result.get("last_name").toString().trim());
                            ((EditText) getView().findViewById(R.id.edName)).setText(result.get("first_name").toString().trim());

                            // Email
                            if (result.get("email") != null && !result.get("email").toString().isEmpty())
                                ((EditText) getView().findViewById(R.id.edEmail)).setText(result.get("email").toString().trim());
                            else {
                                // With no email from Facebook, the email rows are shown so the
                                // user can type one.
                                getView().findViewById(R.id.rowEmail).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.rowDEmail).setVisibility(View.VISIBLE);
                            }

                            // Gender
                            Pair<String, String> gender = FacebookHelper.decodeGender(result.get("gender"));
                            // Only the code part of the decoded pair is kept, in the tag that
                            // checkData and saveUser read.
                            if (gender != null)
                                getView().findViewById(R.id.lblGender).setTag(gender.first);
                            else {
                                // When the gender cannot be decoded, the picker button is shown;
                                // until the user picks one, the null tag makes checkData fail.
                                getView().findViewById(R.id.btGender).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.rowDGender).setVisibility(View.VISIBLE);
                            }

                            // Birthdate
                            Date birthdate = FacebookHelper.decodeBirthdate(result.get("birthday"));
                            // The tag holds a Date, which checkData casts to compute the age.
                            if (birthdate != null)
                                getView().findViewById(R.id.lblBirthday).setTag(birthdate);
                            else {
                                getView().findViewById(R.id.btBirthday).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.rowDBirthday).setVisibility(View.VISIBLE);
                            }

                            prgDia.dismiss();
                        } else {
                            prgDia.dismiss();
                            // The activity goes back first, and the toast is shown on that same
                            // activity.
                            getActivity().onBackPressed();
                            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            default:

                break;
        }
    }

    private boolean checkData() {
        if (!checkData(getActivity(), getView()))
            return false;

        if (getView().findViewById(R.id.edEmail).isEnabled()) {
            if (ExtraHelper.getEdContent(getView(), R.id.edEmail).isEmpty()) {
                Toast.makeText(getActivity(), R.string.myprofile_incomplete_data, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(ExtraHelper.getEdContent(getView(), R.id.edEmail)).matches()) {
                Toast.makeText(getActivity(), R.string.myprofile_invalid_data, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    /**
     * The checks run in order, and only the first failing one shows a toast before returning
     * false. Gender and birthday are read from the view tags, and a null tag means no value was
     * chosen. An age under 18 is rejected. The mobile phone is optional, but if present it
     * must pass StringUtils.isNumeric, which accepts only digits, so "+" or spaces fail.
     */
    public static boolean checkData(Activity act, View root) {
        if (root.findViewById(R.id.lblGender).getTag() == null)
            Toast.makeText(act, R.string.myprofile_incomplete_data, Toast.LENGTH_SHORT).show();
        else if (root.findViewById(R.id.lblBirthday).getTag() == null)
                Toast.makeText(act, R.string.myprofile_incomplete_data, Toast.LENGTH_SHORT).show();
            else if (ExtraHelper.getAge((Date) root.findViewById(R.id.lblBirthday).getTag()) < 18)
                    Toast.makeText(act, R.string.myprofile_must_be_maggiorenne, Toast.LENGTH_SHORT).show();
                else if (!ExtraHelper.getEdContent(root, R.id.edMobilephone).isEmpty() && !StringUtils.isNumeric(ExtraHelper.getEdContent(root, R.id.edMobilephone)))
                        Toast.makeText(act, R.string.myprofile_invalid_data, Toast.LENGTH_SHORT).show();
                    else
                        return true;

        // Reached whenever any of the chained checks showed a toast.
        return false;
    }

    /**
     * Gathers the form into a map. Gender is the tag's code string and birthday is the tag's Date;
     * both are read after checkData has made them non-null.
     */
    private void saveUser() {
        Map<String, Object> userData = new HashMap<>();
        userData.put("name", ExtraHelper.getEdContent(getView(), R.id.edName));
        userData.put("surname", ExtraHelper.getEdContent(getView(), R.id.edSurname));
        userData.put("gender", getView().findViewById(R.id.lblGender).getTag());
        userData.put("birthday", getView().findViewById(R.id.lblBirthday).getTag());
        userData.put("mobilephone", ExtraHelper.getEdContent(getView(), R.id.edMobilephone));
        if (UserPictureHelper.availableTemp(getActivity()))
            userData.put("profilepicture", UserPictureHelper.getTemp(getActivity()));
        // Lowercasing with Locale.ROOT keeps the address the same whatever the device language,
        // for example a Turkish locale would otherwise turn "I" into a dotless "ı".
        final String email = ExtraHelper.getEdContent(getView(), R.id.edEmail).toLowerCase(Locale.ROOT);
        final String pwd = ExtraHelper.getEdContent(getView(), R.id.edPassword);

        // Uses plain execute(), the default serial executor, unlike the profile fetch.
        new AsyncTask<Void, Void, Integer>() {

            private ProgressDialog prgDia;

            @Override
            protected void onPreExecute() {
                HardwareHelper.closeKeyboard(getView());
                prgDia = new ProgressDialog(getActivity());
                prgDia.setIndeterminate(true);
                prgDia.setMessage(getString(R.string.signup_prog));
                prgDia.setCancelable(false);
                prgDia.show();
            }

            @SuppressLint("DefaultLocale")
            @Override
            protected Integer doInBackground(Void... params) {
                // Without an active session, doEmailInitSignup is called with the typed email and
                // password; with one, only the current user's email is changed.
                if (!SessionHelper.isSessionActive())
                    SessionHelper.doEmailInitSignup(email, pwd);
                else
                    SessionHelper.getCurrentUser().setEmail(email);

                // The map goes to the profile first, then the argument-less updateProfile returns
                // the status code handled in onPostExecute.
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

                // As the branches show, 0 leads on, 203 means the email is taken, and any other
                // code gets the generic server error toast.
                if (result == 0) {

                    // If the regulation is not yet accepted, PolicyFragment replaces this form;
                    // otherwise MainActivity starts.
                    if (!SessionHelper.isRegulationAccepted())
                        FragmentHelpers.swapCurrentFragment(getFragmentManager(), new PolicyFragment());
                    else {
                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                        // Finishing the host activity keeps Back from returning to the signup
                        // form.
                        getActivity().finish();
                    }
                } else if (result == 203)
                        Toast.makeText(getActivity(), R.string.signup_email_taken, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }

        }.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the fragment leaves the foreground.
        HardwareHelper.closeKeyboard(getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // ADJUST_RESIZE shrinks the window above the keyboard, so the lower form rows stay
        // reachable while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btBack:
                    getActivity().onBackPressed();
                    break;
                case R.id.btButton:
                    // saveUser runs only after every check passes; a failed check has already
                    // shown its own toast.
                    if (checkData())
                        saveUser();
                    break;
                case R.id.btGender:
                    // The single-choice dialog starts with no item checked (-1). The adapter
                    // overrides getView to show each pair's second element, since the plain
                    // ArrayAdapter would show the Pair's toString.
                    new AlertDialog.Builder(getActivity())
                            .setSingleChoiceItems(new ArrayAdapter<Pair<String, String>>(getActivity(), android.R.layout.simple_dropdown_item_1line, AppConfig.GENDERS) {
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
                                    // which indexes the same AppConfig.GENDERS list the adapter
                                    // shows, so item is the row that was tapped.
                                    Pair<String, String> item = AppConfig.GENDERS.get(which);

                                    ((TextView) getView().findViewById(R.id.lblGender)).setText(item.second);
                                    // The label shows the readable second element, while the tag
                                    // keeps the first, which is what gets validated and saved.
                                    getView().findViewById(R.id.lblGender).setTag(item.first);

                                    dialog.dismiss();
                                }

                            }).setNegativeButton(R.string.abort, null).create().show();
                    break;
                case R.id.btBirthday:
                    // The current tag, which is null before any choice, is passed as the picker's
                    // starting date.
                    DatePickerFragment frg = DatePickerFragment.createInstance((Date) getView().findViewById(R.id.lblBirthday).getTag(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker dp, int year, int month, int day) {
                            Date dt = new Date();
                            // The deprecated Date constructor takes years since 1900 and a
                            // zero-based month, which matches the picker's month. For example, 5
                            // March 1990 arrives as (1990, 2, 5) and becomes Date(90, 2, 5, 12, 0,
                            // 0). Noon keeps the day unchanged if the time later moves by a few
                            // hours.
                            dt.setTime(new Date(year - 1900, month, day, 12, 0, 0).getTime());
                            getView().findViewById(R.id.lblBirthday).setTag(dt);
                            ((TextView) getView().findViewById(R.id.lblBirthday)).setText(DateFormat.format(AppConfig.DATE_FORMAT, dt));
                        }

                    });
                    // Shown with the tag "birthdayPicker" in this fragment's fragment manager.
                    frg.show(getFragmentManager(), "birthdayPicker");
                    break;
            }

        }

    };

}
