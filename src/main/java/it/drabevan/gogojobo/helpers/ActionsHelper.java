/*
 * Wraps the app's user actions on jobs and applications (share, revoke, confirm, add, withdraw an
 * application, delete a job) in UI flows. Share only opens a dialog; each other method runs one
 * ParseHelper call in an AsyncTask, showing an indeterminate ProgressDialog until it finishes.
 * Confirming, withdrawing and deleting first ask a yes/no AlertDialog, and "no" just closes it
 * without starting the task or calling back. Results come back through ActionCallback on the UI
 * thread, after the progress dialog is dismissed, and a server_error toast is shown on failure.
 */
package it.drabevan.gogojobo.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.parse.ParseObject;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.dialogs.MyShareDialog;
import it.drabevan.gogojobo.data.GTagHelper;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;

public class ActionsHelper {

	/**
	 * Receives the outcome of an action on the UI thread, from onPostExecute, so implementations
	 * may touch views directly.
	 */
	public interface ActionCallback {
		public void onResult(boolean success);
	}

	public static void standardShare(Activity act, ParseObject job) {
		MyShareDialog.displayShare(act, job);
	}

	/**
	 * Runs without confirmation: the progress dialog opens at once and the callback gets
	 * ParseHelper.revokeApplication's result.
	 */
	public static void revApplication(final Context ctx, final ParseObject job, final ActionCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog prgDia;

			@Override
			protected void onPreExecute() {
				prgDia = new ProgressDialog(ctx);
				prgDia.setIndeterminate(true);
				prgDia.setMessage(ctx.getString(R.string.rev_candidatura_prog));
				prgDia.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return ParseHelper.revokeApplication(job);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The dialog is dismissed before the callback runs, so a callback that opens its
				// own dialog or changes screen does not sit under the progress dialog.
				prgDia.dismiss();
				callback.onResult(result);
				if (!result)
					Toast.makeText(ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Only the positive button starts the task; ParseHelper.setApplication receives both the job
	 * and nom, and its boolean result goes to the callback.
	 */
	public static void setApplication(final Context ctx, final ParseObject job, final ParseObject nom, final ActionCallback callback) {
		new AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.appl_confirm_boss_alert)).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Void, Void, Boolean>() {

					private ProgressDialog prgDia;

					@Override
					protected void onPreExecute() {
						prgDia = new ProgressDialog(ctx);
						prgDia.setIndeterminate(true);
						prgDia.setMessage(ctx.getString(R.string.appl_confirm_prog));
						prgDia.show();
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						return ParseHelper.setApplication(job, nom);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						prgDia.dismiss();
						callback.onResult(result);
						if (!result)
							Toast.makeText(ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

		}).create().show();
	}

	/**
	 * Success here means ParseHelper.addApplication returned a non-null value; the offer is passed
	 * through unchanged.
	 */
	public static void addApplication(final Context ctx, final ParseObject job, final int offer, final ActionCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog prgDia;

			@Override
			protected void onPreExecute() {
				prgDia = new ProgressDialog(ctx);
				prgDia.setMessage(ctx.getString(R.string.appl_confirm_prog));
				prgDia.setIndeterminate(true);
				prgDia.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return ParseHelper.addApplication(job, offer) != null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				prgDia.dismiss();
				callback.onResult(result);
				if (!result) {
					Toast.makeText(ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
				} else {
					// The GTagHelper event is recorded only after a confirmed success, so failed
					// attempts are not counted.
					GTagHelper.recordEvent(ctx, "application", "action", "add");
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Withdraws the current user's application unless the job's accepted application already
	 * belongs to that user. The task result uses three states: 0 removed, -1 already accepted,
	 * null failed.
	 */
	public static void remApplication(final Context ctx, final ParseObject job, final ActionCallback callback) {
		new AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.appl_abort_alert)).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Void, Void, Integer>() {

					private ProgressDialog prgDia;

					@Override
					protected void onPreExecute() {
						prgDia = new ProgressDialog(ctx);
						prgDia.setIndeterminate(true);
						prgDia.setMessage(ctx.getString(R.string.appl_abort_prog));
						prgDia.show();
					}

					@Override
					protected Integer doInBackground(Void... params) {
						Integer ris = null;
						try {
							// The job is fetched again so the applicationaccepted check uses the
							// server state rather than a possibly stale local copy.
							job.fetch();
							if (job.getParseObject("applicationaccepted") == null) {
								ris = (ParseHelper.remApplication(job)) ? 0 : null;
							} else {
								job.getParseObject("applicationaccepted").fetch();
								if (!job.getParseObject("applicationaccepted").getParseUser("jobber").hasSameId(SessionHelper.getCurrentUser())) {
									ris = (ParseHelper.remApplication(job)) ? 0 : null;
								} else {
									ris = -1;
								}
							}
						} catch (Exception e) {
						}
						return ris;
					}

					@Override
					protected void onPostExecute(Integer result) {
						prgDia.dismiss();
						// In the -1 case only a toast is shown and the callback is never invoked,
						// so callers see neither success nor failure.
						if (result != null && result == -1)
							Toast.makeText(ctx, R.string.appl_already_accepted, Toast.LENGTH_SHORT).show();
						else if (result != null && result == 0) {
							GTagHelper.recordEvent(ctx, "application", "action", "remove");
							callback.onResult(true);
						} else {
							Toast.makeText(ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
							callback.onResult(false);
						}
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

		}).create().show();

	}

	/**
	 * After the yes button, ParseHelper.removeJob's boolean goes to the callback, and false also
	 * shows a server_error toast.
	 */
	public static void remJob(final Context ctx, final ParseObject job, final ActionCallback callback) {
		new AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.rem_job_alert)).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Void, Void, Boolean>() {

					private ProgressDialog prgDia;

					@Override
					protected void onPreExecute() {
						prgDia = new ProgressDialog(ctx);
						prgDia.setIndeterminate(true);
						prgDia.setMessage(ctx.getString(R.string.rem_job_prog));
						prgDia.show();
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						return ParseHelper.removeJob(job);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						prgDia.dismiss();
						callback.onResult(result);
						if (!result) {
							Toast.makeText(ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
						}
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

		}).create().show();
	}

}
