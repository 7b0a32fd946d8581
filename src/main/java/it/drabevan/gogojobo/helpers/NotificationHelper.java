/*
 * Turns a notification's "action" string, "type:arg1:arg2", into navigation. Some types only
 * switch to a fragment; others first load the referenced Job and its related objects off the UI
 * thread through loadAsync, then choose a screen or toast in onLoaded. LoadCallback splits that
 * work: onBackground runs on a worker thread and onLoaded runs on the UI thread with its result.
 */
package it.drabevan.gogojobo.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.parse.ParseObject;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.fragments.ApplicationListFragment;
import it.drabevan.gogojobo.fragments.JobListFragment;
import it.drabevan.gogojobo.fragments.MyProfileFragment;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

import java.util.ArrayList;
import java.util.Arrays;

public class NotificationHelper {

	/**
	 * onBackground may block on network fetches; returning null is treated as a server error by
	 * the implementations below.
	 */
	public interface LoadCallback {
		public ParseObject onBackground();
		public void onLoaded(ParseObject result);
	}

	/**
	 * Builds an unfetched Job pointer from an id only; fetch() or the ParseHelper calls must load
	 * its data.
	 */
	private static ParseObject fakeJob(String objId) {
		return ParseObject.createWithoutData("Job", objId);
	}

	public static void dispatchNotification(final Context ctx, final FragmentManager frgMgr, final ParseObject notification) {
		// push handling
		if (notification.getString("action") != null) {
			// payload[0] selects the case and payload[1] carries the job id; "new_jobs" also needs
			// payload[2]. An action of an unknown type does nothing.
			final String[] payload = notification.getString("action").split(":");
			if ("accepted_application".equals(payload[0])) {
				// new feedback pending
				FragmentHelpers.swapCurrentFragment(frgMgr, MyProfileFragment.createInstance(R.id.btTab1));
			} else if ("rejected_application".equals(payload[0])) {
				// new feedback pending
				FragmentHelpers.swapCurrentFragment(frgMgr, MyProfileFragment.createInstance(R.id.btTab1));
			} else if ("expired_job".equals(payload[0])) {
				// new feedback pending
				FragmentHelpers.swapCurrentFragment(frgMgr, MyProfileFragment.createInstance(R.id.btTab2));
			} else if ("new_application".equals(payload[0])) {
				// new application
				NotificationHelper.loadAsync(ctx, new LoadCallback() {

					@Override
					public ParseObject onBackground() {
						ParseObject ret = null;
						try {
							ret = NotificationHelper.fakeJob(payload[1]).fetch();
							// If the sender no longer has an application on the job, the
							// notification object itself is returned as a marker; onLoaded tells
							// the two cases apart by class name.
							if (ParseHelper.isApplied(ret, notification.getParseUser("sender"), true)) {
								ret.getParseObject("category").fetch();
								ret.getParseObject("boss").fetch();
								// The accepted application and its jobber are fetched only when
								// present, because jobs without one have no object to load.
								if (ret.getParseObject("applicationaccepted") != null) {
									ret.getParseObject("applicationaccepted").fetch();
									ret.getParseObject("applicationaccepted").getParseUser("jobber").fetch();
								}
							} else {
								ret = notification;
							}
						} catch (Exception e) {
							e.printStackTrace();
							ret = null;
						}
						return ret;
					}

					@Override
					public void onLoaded(ParseObject result) {
						if (result != null) {
							// A Job result whose application is already accepted only gets a
							// toast; otherwise application data is requested for a fresh pointer
							// before the list fragment opens.
							if (result.getClassName().equals("Job")) {
								if (result.getParseObject("applicationaccepted") == null) {
									ParseHelper.getApplicationCount(NotificationHelper.fakeJob(payload[1]), true);
									ParseHelper.getApplicationList(NotificationHelper.fakeJob(payload[1]), 0, true);
									FragmentHelpers.swapCurrentFragment(frgMgr, ApplicationListFragment.createInstance(NotificationHelper.fakeJob(payload[1])));
								} else
									Toast.makeText(ctx, R.string.appl_already_set, Toast.LENGTH_SHORT).show();
							} else
								Toast.makeText(ctx, R.string.appl_removed, Toast.LENGTH_SHORT).show();
						} else
							Toast.makeText(ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
					}
				});
			} else if ("new_feedback".equals(payload[0])) {
				NotificationHelper.loadAsync(ctx, new LoadCallback() {

					@Override
					public ParseObject onBackground() {
						ParseObject ret = null;
						try {
							ret = NotificationHelper.fakeJob(payload[1]).fetch();
							ret.getParseObject("category").fetch();
							ret.getParseObject("boss").fetch();
							if (ret.getParseObject("applicationaccepted") != null) {
								ret.getParseObject("applicationaccepted").fetch();
								ret.getParseObject("applicationaccepted").getParseUser("jobber").fetch();
							}
						} catch (Exception e) {
							e.printStackTrace();
							ret = null;
						}
						return ret;
					}

					@Override
					public void onLoaded(ParseObject result) {
						if (result != null) {
							ParseHelper.getFeedbackReceived(NotificationHelper.fakeJob(payload[1]), true);
							// The profile opens on btTab2 when the current user is the job's boss
							// and on btTab1 otherwise.
							FragmentHelpers.swapCurrentFragment(frgMgr, MyProfileFragment.createInstance((result.getParseUser("boss").hasSameId(SessionHelper.getCurrentUser())) ? R.id.btTab2 : R.id.btTab1));
						} else
							Toast.makeText(ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
					}
				});
			} else if ("new_jobs".equals(payload[0])) {
				// payload[1] holds comma-separated ids and payload[2] must parse as an int, or
				// parseInt throws.
				FragmentHelpers.swapCurrentFragment(frgMgr, JobListFragment.newInstance(new ArrayList<String>(Arrays.asList(payload[1].split(","))), Integer.parseInt(payload[2])));
			}
		}
	}

	private static void loadAsync(final Context ctx, final LoadCallback callback) {
		new AsyncTask<Void, Void, ParseObject>() {

			private ProgressDialog prgDia;

			@Override
			protected void onPreExecute() {
				prgDia = new ProgressDialog(ctx);
				prgDia.setIndeterminate(true);
				prgDia.setMessage(ctx.getString(R.string.loading));
				// The dialog cannot be cancelled, so the user waits until onLoaded has run and
				// chosen a screen or toast.
				prgDia.setCancelable(false);
				prgDia.show();
			}

			@Override
			protected ParseObject doInBackground(Void... params) {
				return callback.onBackground();
			}

			@Override
			protected void onPostExecute(ParseObject result) {
				prgDia.dismiss();
				callback.onLoaded(result);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
