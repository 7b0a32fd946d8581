/*
 * Shares a job on Facebook while showing only a blocking progress dialog, then leaves the screen.
 * Internal users go through a share dialog whose result arrives through a CallbackManager. Other
 * users go through a permission check: if write permission is missing it is requested, then the
 * story is posted directly. Every path ends in the one PublishCallback, which closes the dialog,
 * shows a toast on failure and navigates away. onActivityResult must forward results for both the
 * permission request and the share dialog.
 */
package it.drabevan.gogojobo.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.widget.ShareDialog;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.FacebookHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

public class NewJobPublishFBFragment extends GenericFragment {

	/**
	 * Set only by createInstance; it is not written to the arguments Bundle.
	 */
	private ParseObject job;
	/**
	 * Chooses where the user goes after publishing: back when true, to NewJobPublishedFragment
	 * when false.
	 */
	private boolean isEdit;
	/**
	 * Created in onActivityCreated and cancelled by the callback; the null check there covers a
	 * callback arriving before creation.
	 */
	private ProgressDialog prgDia;
	/**
	 * Non-null only on the share-dialog path, so onActivityResult forwards to it only then.
	 */
	private CallbackManager cbManager;

	public interface PublishCallback {
		public void onPublished(boolean result);
	}

	/**
	 * Single exit point for every publishing path; a failed publish still navigates away after the
	 * error toast.
	 */
	private PublishCallback callback = new PublishCallback() {

		@Override
		public void onPublished(boolean result) {

			if (prgDia != null)
				prgDia.cancel();

			if (!result) {
				Toast.makeText(getActivity(), R.string.server_error,
						Toast.LENGTH_SHORT).show();
			}

			if (isEdit) {
				getActivity().onBackPressed();
			} else {
				FragmentHelpers.swapCurrentFragment(getFragmentManager(),
						new NewJobPublishedFragment());
			}

		}
	};

	// /////////
	// / INIT
	// ////////

	public static Fragment createInstance(ParseObject job, boolean isEdit) {
		// Fields are assigned directly on the new instance rather than passed as arguments.
		NewJobPublishFBFragment frg = new NewJobPublishFBFragment();
		frg.isEdit = isEdit;
		frg.job = job;
		return frg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Empty placeholder view, since the progress dialog is the only visible UI.
		return new View(getActivity());
	}

	// ///////////
	// // CB
	// ///////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results carrying the Facebook request code go to Parse's handler, and every result also
		// reaches cbManager when it exists.
		if (requestCode == FacebookHelper.FACEBOOK_REQ_CODE)
			ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);

		if (cbManager != null)
			cbManager.onActivityResult(requestCode, resultCode, data);

	}

	// ///////////
	// /// LIFECYCLE
	// //////////

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Shown before either branch starts, and not cancelable, so it stays up for the whole
		// asynchronous flow.
		prgDia = new ProgressDialog(getActivity());
		prgDia.setIndeterminate(true);
		prgDia.setCancelable(false);
		prgDia.setMessage(getString(R.string.custom_fb_prog));
		prgDia.show();

		// Check status
		if (SessionHelper.isInternalUser())
			startStandaloneSharing();
		else
			checkWritePermissions();

	}

	// //////////
	// // FBHELPER requests
	// //////////

	private void checkWritePermissions() {
		// The result has three states: true posts, false asks for permission, and null is reported
		// as a failure.
		FacebookHelper.checkWritePermAsync(new FacebookHelper.FBHelperCallback() {

			@Override
			public void onResult(Boolean result) {

				if (result != null) {

					if (result)
						startDirectPost();
					else
						startWriteRequest();
				} else {
					callback.onPublished(false);
				}

			}
		});
	}

	private void startWriteRequest() {
		// This fragment is passed so that the permission screen's result comes back through
		// onActivityResult.
		FacebookHelper.requestWritePermAsync(this,
				new FacebookHelper.FBHelperCallback() {

					@Override
					public void onResult(Boolean result) {

						if (result)
							startDirectPost();
						else
							callback.onPublished(false);

					}
				});
	}

	private void startDirectPost() {
		FacebookHelper.directPostCustomStory(job, new FacebookHelper.FBHelperCallback() {

			@Override
			public void onResult(Boolean result) {

				// A missing result counts as published
				if (result == null)
					callback.onPublished(true);
				else
					callback.onPublished(result);

			}
		});
	}

	private void startStandaloneSharing() {
		ShareOpenGraphContent content = FacebookHelper
				.forgeShareableCustomStory(job);
		ShareDialog dia = new ShareDialog(this);
		// Created before show so that onActivityResult can route the dialog's result to the
		// registered callback.
		cbManager = CallbackManager.Factory.create();
		dia.registerCallback(cbManager, new FacebookCallback<Sharer.Result>() {

			@Override
			public void onSuccess(Sharer.Result result) {
				callback.onPublished(true);
			}

			@Override
			public void onError(FacebookException error) {
				callback.onPublished(false);
			}

			@Override
			public void onCancel() {
				// A cancelled share is reported as success, so the user moves on without an error
				// toast.
				callback.onPublished(true);
			}
		});
		dia.show(content);

	}

}
