/*
 * Lets the signed-in user edit name, surname, gender, birthday, phone and profile picture, and
 * also change the password or log out. onCreateView wires every button to one shared click
 * listener. onActivityCreated fills the form from the current Parse user and locks most fields for
 * non-internal users. onResume shows the picked temporary picture, the stored picture, or a
 * placeholder. Gender and birthday live as tags on their labels (gender key and Date); saveData
 * reads those tags and the text fields in a background task, and runs only after checkData passes.
 */
package it.drabevan.gogojobo.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;

import it.drabevan.gogojobo.FirstActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.DatePickerFragment;
import it.drabevan.gogojobo.components.UserPlaceholderDrawable;
import it.drabevan.gogojobo.data.App;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.fragments.first.SignupFragment;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.UserPictureHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;
import it.drabevan.gogojobo.helpers.generic.HardwareHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

public class EditProfileFragment extends GenericFragment {
    /**
     * One listener for all buttons, dispatching on view id; onCreateView attaches it to every id
     * in clickableIds.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btBack:
                    getActivity().onBackPressed();
                break;
                // The button and the picture itself both open the picture selector; its result
                // returns through onActivityResult.
                case R.id.btEditPicture:
                case R.id.imgPicture:
                     UserPictureHelper.displaySelector(EditProfileFragment.this);
                break;
                case R.id.btGender:
                    // Make dialog
                    final AlertDialog.Builder genderBuilder = new AlertDialog.Builder(getActivity());
                    // Each row shows the pair's second value while the first is what gets saved;
                    // -1 opens the dialog with no row checked.
                    genderBuilder.setSingleChoiceItems(new ArrayAdapter<Pair<String, String>>(getActivity(), android.R.layout.simple_dropdown_item_1line, AppConfig.GENDERS) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            Pair<String, String> item = getItem(position);
                            ((TextView)view.findViewById(android.R.id.text1)).setText(item.second);
                            return view;
                        }
                    }, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes GENDERS directly because the adapter lists the pairs
                            // in that order; the label shows the text and its tag keeps the key
                            // read by saveData.
                            Pair<String, String> item = AppConfig.GENDERS.get(which);
                            ((TextView)getView().findViewById(R.id.lblGender)).setText(item.second);
                            getView().findViewById(R.id.lblGender).setTag(item.first);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.abort, null).create().show();
                break;
                case R.id.btBirthday:
                    // Make picker
                    DatePickerFragment frg = DatePickerFragment.createInstance((Date)getView().findViewById(R.id.lblBirthday).getTag(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker dp, int year, int month, int day) {
                            // Fix
                            Date dt = new Date();
                            // The Date constructor takes years since 1900 and a 0-based month,
                            // matching DatePicker's month, and gives local midnight; for example,
                            // year 1990, month 0, day 15 gives 15 January 1990 00:00.
                            dt.setTime(new Date(year - 1900, month, day, 0, 0, 0).getTime());
                            // The tag keeps the Date for saveData; the label only shows it
                            // formatted with AppConfig.DATE_FORMAT.
                            getView().findViewById(R.id.lblBirthday).setTag(dt);
                            ((TextView)getView().findViewById(R.id.lblBirthday)).setText(DateFormat.format(AppConfig.DATE_FORMAT, dt));
                        }
                    });
                    frg.show(getFragmentManager(), "birthdayPicker");
                break;
                case R.id.btChangePwd:
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new ChangePasswordFragment(), null);
                break;
                case R.id.btSalva:
                    // checkData shows its own feedback, and nothing is sent unless it returns
                    // true.
                    if (checkData()) {
                        saveData();
                    }
                break;
                case R.id.btLogout:
                    // Session destroy
                    new AsyncTask<Void, Void, Boolean>() {
                        private ProgressDialog prgDia;

                        @Override
                        protected void onPreExecute() {
                            prgDia = new ProgressDialog(getActivity());
                            prgDia.setIndeterminate(true);
                            prgDia.setMessage(getString(R.string.logout_prog));
                            prgDia.setCancelable(false);
                            prgDia.show();
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            SessionHelper.destroySession();
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            prgDia.dismiss();
                            // Direct: riavvio Activity di start
                            if (getActivity() != null) {
                                Intent i = new Intent(getActivity(), FirstActivity.class);
                                i.putExtra("bypassSplash", true);
                                getActivity().startActivity(i);
                                getActivity().finish();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout
        View root = inflater.inflate(R.layout.myprofile_form_fragment, container, false);

        // Setting
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // ATTACCO LISTENER BOTTONI
        int[] clickableIds = new int[] {
                R.id.btBack,
                R.id.btEditPicture,
                R.id.imgPicture,
                R.id.btGender,
                R.id.btBirthday,
                R.id.btChangePwd,
                R.id.btSalva,
                R.id.btLogout
        };
        // Every id must exist in myprofile_form_fragment, because findViewById would return null
        // for a missing one.
        for (int id : clickableIds)
        {
            root.findViewById(id).setOnClickListener(buttonListener);
        }

        // Return
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check result
        super.onActivityResult(requestCode, resultCode, data);
        // onResume runs after this result is delivered, so a picture picked here is shown there
        // when UserPictureHelper.availableTemp reports it.
        UserPictureHelper.onResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * Controlla se i dati inseriti sono validi e nel caso restituisce TRUE, altrimenti FALSE
     * @return TRUE se i dati sono validi, altrimenti FALSE
     */
    private boolean checkData()
    {
        // Uses the signup form's validation on this fragment's view, so both forms must share the
        // checked field ids.
        return SignupFragment.checkData(getActivity(), getView());
    }

    /**
     * Salva i dati inseriti sul server e torna alla schermata precedente. Assicurarsi di aver chiamato {@link #checkData()} prima di chiamare questo metodo.
     */
    private void saveData()
    {
        // The dialog is non-cancelable, so the user cannot act on the form while the update runs;
        // success or failure, the screen is left afterwards.
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog prgDia;

            @Override
            protected void onPreExecute() {
                HardwareHelper.closeKeyboard(getView());
                prgDia = new ProgressDialog(getActivity());
                prgDia.setIndeterminate(true);
                prgDia.setMessage(getString(R.string.myprofile_update_prog));
                prgDia.setCancelable(false);
                prgDia.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Salvo dati testuali
                Map<String, Object> userData = new HashMap<>();
                // capitalizeFully lowercases each word and then capitalizes it, so "mARIO dE
                // rOSSI" is saved as "Mario De Rossi".
                userData.put("name", WordUtils.capitalizeFully(ExtraHelper.getEdContent(getView(), R.id.edName)));
                userData.put("surname", WordUtils.capitalizeFully(ExtraHelper.getEdContent(getView(), R.id.edSurname)));
                // Gender is sent as the pair key and birthday as the Date, both taken from the
                // label tags, not from the shown text.
                userData.put("gender", getView().findViewById(R.id.lblGender).getTag());
                userData.put("birthday", getView().findViewById(R.id.lblBirthday).getTag());
                userData.put("mobilephone", ExtraHelper.getEdContent(getView(), R.id.edMobilephone));

                // The picture is sent only when a temporary one exists, so an unchanged picture is
                // not uploaded again.
                if (UserPictureHelper.availableTemp(getActivity()))
                    userData.put("profilepicture", UserPictureHelper.getTemp(getActivity()));

                // API invoke
                SessionHelper.updateProfile(userData);

                // The map is handed over through updateProfile(userData) first; success means the
                // no-argument updateProfile call returns 0.
                return SessionHelper.updateProfile() == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The screen is gone (rotated), and its dialog with it.
                if (getActivity() == null) return;
                // A failure only shows a toast; the fragment goes back in both cases.
                prgDia.dismiss();
                if (!result) {
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
                getActivity().onBackPressed();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the form from the current Parse user; the view exists here because onCreateView has
     * returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Parent
        super.onActivityCreated(savedInstanceState);
        // Carico dati
        ParseUser cUser = SessionHelper.getCurrentUser();
        // Nome
        ((EditText)getView().findViewById(R.id.edName)).setText(cUser.getString("name"));
        // Cognome
        ((EditText)getView().findViewById(R.id.edSurname)).setText(cUser.getString("surname"));
        // Sesso
        Pair<String, String> gender = AppConfig.getGender(cUser.getString("gender"));
        ((TextView)getView().findViewById(R.id.lblGender)).setText(gender.second);
        // Seeding the tags means gender and birthday are sent by saveData even when the user
        // doesn't touch them.
        getView().findViewById(R.id.lblGender).setTag(gender.first);
        // Nascita
        ((TextView)getView().findViewById(R.id.lblBirthday)).setText(DateFormat.format(AppConfig.DATE_FORMAT, cUser.getDate("birthday")));
        getView().findViewById(R.id.lblBirthday).setTag(cUser.getDate("birthday"));
        // Telefono
        ((EditText)getView().findViewById(R.id.edMobilephone)).setText(cUser.getString("mobilephone"));
        // Email
        ((TextView)getView().findViewById(R.id.txtEmail)).setText(cUser.getString("email"));

        // SE l'utente è social NON può cambiare password: disabilito tutto
        if (!SessionHelper.isInternalUser()) {
            // For users that are not internal, name, surname, picture, birthday and gender become
            // inert and the password rows are hidden. Phone, save and logout stay active.
            getView().findViewById(R.id.edName).setEnabled(false);
            getView().findViewById(R.id.edSurname).setEnabled(false);
            getView().findViewById(R.id.imgPicture).setOnClickListener(null);
            getView().findViewById(R.id.btBirthday).setOnClickListener(null);
            getView().findViewById(R.id.btGender).setOnClickListener(null);
            getView().findViewById(R.id.btEditPicture).setVisibility(View.GONE);
            getView().findViewById(R.id.btChangePwd).setVisibility(View.GONE);
            getView().findViewById(R.id.rowDChangePwd).setVisibility(View.GONE);
        }
    }

    /**
     * Overrides the ADJUST_PAN mode set in onCreateView each time the fragment resumes.
     */
    @Override
    public void onResume() {
        // Resume
        super.onResume();

        // Setting
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Carico immagine profilo
        if (UserPictureHelper.availableTemp(getActivity())) {
            // A temporary picture takes precedence over the stored one; it is shown with the
            // options from App.UILnoCacheConfig, given the profilo_ignoto drawable.
            ImageLoader.getInstance().displayImage(UserPictureHelper.getTempPath(getActivity()), ((ImageView)getView().findViewById(R.id.imgPicture)), App.UILnoCacheConfig(getResources().getDrawable(R.drawable.profilo_ignoto)));
        }
        else if (SessionHelper.hasProfilePicture()) {
            // Without a temporary picture, the stored picture is loaded; otherwise a placeholder
            // drawable built from the current user is shown.
            ImageLoader.getInstance().displayImage(ExtraHelper.getProfilePicture(SessionHelper.getCurrentUser()), (ImageView)getView().findViewById(R.id.imgPicture));
        }
        else {
            ((ImageView)getView().findViewById(R.id.imgPicture)).setImageDrawable(new UserPlaceholderDrawable(getActivity(), SessionHelper.getCurrentUser()));
        }
    }
}
