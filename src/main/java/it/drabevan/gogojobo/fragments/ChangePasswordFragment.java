/*
 * Form for changing the signed-in user's password. It first checks the input locally, then
 * verifies the current password and sets the new one on a background thread behind a progress
 * dialog. The result is reported by toast, and a successful change leaves the screen.
 */
package it.drabevan.gogojobo.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.generic.HardwareHelper;

public class ChangePasswordFragment extends GenericFragment {
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btButton:
					if (verifyData()) {
						// The values are read on the main thread, before the task starts, because
						// the background step cannot touch views.
						final String currPwd = getEdContent(R.id.edCurrentPassword), pwd = getEdContent(R.id.edPassword);
						new AsyncTask<Void, Void, Boolean>() {
							private ProgressDialog prgDia;

							@Override
							protected void onPreExecute() {
								HardwareHelper.closeKeyboard(getView());
								prgDia = new ProgressDialog(getActivity());
								prgDia.setIndeterminate(true);
								prgDia.setMessage(getString(R.string.password_change_prog));
								prgDia.show();
							}

							@Override
							protected Boolean doInBackground(Void... params) {
								// Thanks to &&, the change is attempted only after the current
								// password checks out, and a false result from either step shows
								// the wrong-current-password message.
								return SessionHelper.verifyCurrentPassword(currPwd) && SessionHelper.changePassword(pwd);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								// The screen is gone (left or rotated); its dialog went with it or was
								// cancelled.
								if (getActivity() == null) return;
								if (result != null) {
									if (result) {
										Toast.makeText(getActivity(), R.string.password_change_ok, Toast.LENGTH_SHORT).show();
										getActivity().onBackPressed();
									} else
										Toast.makeText(getActivity(), R.string.password_change_nocurrent, Toast.LENGTH_SHORT).show();
								} else
									Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
								// The dialog is dismissed only after the toast, and only while the
								// fragment is still attached.
								prgDia.dismiss();
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				break;
				case R.id.btBack:
					getActivity().onBackPressed();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.changepwd_form_fragment, container, false);
		// Both buttons share one listener that switches on the view id.
		for (int viewId : new int[] {R.id.btButton, R.id.btBack})
			root.findViewById(viewId).setOnClickListener(buttonListener);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resizing keeps the password fields above the soft keyboard.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Runs the checks in order and reports only the first failure; for example, an empty current
	 * password is reported even when the two new passwords differ.
	 */
	private boolean verifyData() {
		boolean valid = false;
		String currPwd = getEdContent(R.id.edCurrentPassword), pwd = getEdContent(R.id.edPassword);
		if (currPwd.length() == 0)
			Toast.makeText(getActivity(), R.string.password_change_nocurrent, Toast.LENGTH_SHORT).show();
		else if (pwd.length() < AppConfig.PWD_MIN_LENGTH)
			Toast.makeText(getActivity(), getString(R.string.password_change_minlength, AppConfig.PWD_MIN_LENGTH), Toast.LENGTH_SHORT).show();
		else if (!pwd.equals(getEdContent(R.id.edPassword2)))
			Toast.makeText(getActivity(), R.string.password_change_nomatch, Toast.LENGTH_SHORT).show();
		else
			valid = true;
		return valid;
	}

	/**
	 * Reads from the fragment's current view, so it works only while that view exists.
	 */
	private String getEdContent(int viewId) {
		return ((EditText)getView().findViewById(viewId)).getText().toString();
	}
}
