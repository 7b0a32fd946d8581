/*
 * Shows the applications received for one job in a pull-to-refresh list, loads further pages as
 * the user scrolls to the end, and lets the job owner open an applicant's profile, contact them or
 * accept them. Every load runs in the single task slot `as`. A pull refresh and a page load each
 * start only when that slot is empty, and onPause cancels whatever it holds. `currentPage` holds
 * the last page requested, or -1 once paging has stopped. onResume either fetches the job first,
 * which then fills the header and starts the first refresh, or refreshes or reattaches the list
 * directly.
 */
package it.drabevan.gogojobo.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseObject;
import com.parse.ParseUser;

import it.drabevan.gogojobo.QbChatActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.chat.utils.Constants.FragmentToLoad;
import it.drabevan.gogojobo.components.dialogs.ContactDialog;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.helpers.ActionsHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

import java.util.Collections;
import java.util.List;

public class ApplicationListFragment extends GenericFragment {
	/**
	 * Lowest app version an applicant must have installed for the call button to open the chat; a
	 * lower version, or a failed version lookup, shows the contact dialog instead.
	 */
	public static final double FIRST_PUBLISHED_APP_VERSION_WITH_CHAT_FUNCTION =  1.3;

	/**
	 * The job may be a reference whose data is not loaded yet; onResume checks isDataAvailable and
	 * fetches it in that case.
	 */
	public static ApplicationListFragment createInstance(ParseObject job) {
		ApplicationListFragment frg = new ApplicationListFragment();
		frg.jobObj = job;
		return frg;
	}

	/**
	 * Shared by refresh, paging and the job fetch; each task sets it back to null when it
	 * finishes, and onPause cancels and clears it.
	 */
	private AsyncTask<Void, Void, List<ParseObject>> as = null;
	private ParseObject jobObj;
	private ArrayAdapter<ParseObject> applApd = null;
	/**
	 * A refresh resets this to 0, and each page load adds one before it requests the page.
	 */
	private int currentPage = 0;
	/**
	 * Reloads from page 0 and replaces the whole adapter, which drops any pages appended by
	 * scrolling.
	 */
	private PullToRefreshBase.OnRefreshListener<ListView> applsRefresher = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
			if (as == null) {
				as = new AsyncTask<Void, Void, List<ParseObject>>() {

					@Override
					protected void onPreExecute() {
						refreshView.setRefreshing(true);
					}

					@Override
					protected List<ParseObject> doInBackground(Void... params) {
						currentPage = 0;
						return ParseHelper.getApplicationList(jobObj, currentPage, true);
					}

					@Override
					protected void onPostExecute(List<ParseObject> result) {
						if (result != null) {
							((PullToRefreshListView)getView().findViewById(R.id.lvContents)).setAdapter(applApd = createAdapter(result));
							if (result.size() < 10)
								currentPage = -1;
						} else
							Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
						refreshView.onRefreshComplete();
						as = null;
					}

					@Override
					protected void onCancelled() {
						// A refresh cancelled by onPause still closes the pull indicator.
						refreshView.onRefreshComplete();
					}
				};
				as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves the back button and every row; the row buttons carry their
			// application object as the view tag set in createAdapter.
			switch (v.getId()) {
				case R.id.btBack:
					getActivity().onBackPressed();
				break;
				case R.id.boxUser:
					ParseObject nom = (ParseObject)v.getTag();
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), UserProfileFragment.createInstance(nom.getParseUser("jobber"), false), null);
				break;
				case R.id.btCall:
					final ParseUser parseUser = ((ParseObject)v.getTag()).getParseUser("jobber");
					final String qbId = parseUser.getString("qbloxid");
					// The chat opens only when the applicant's "qbloxid" is present, non-empty and
					// not "undefined", and their installed version is at least the chat minimum;
					// every other outcome shows the contact dialog.
					ParseHelper.getInstalledAppVerisonForUser(parseUser, new ParseHelper.Callback<Double>() {
						@Override
						public void onSuccess(Double appVerison) {
							if(qbId!=null && !qbId.isEmpty() && !qbId.equals("undefined")
									&& appVerison >= FIRST_PUBLISHED_APP_VERSION_WITH_CHAT_FUNCTION) {
								Intent intent = new Intent(getActivity(), QbChatActivity.class);
								intent.putExtra("FRAGMENT_TO_LOAD", FragmentToLoad.CHAT_FRAGMENT);
								intent.putExtra("OPPONENT_PARSE_ID", parseUser.getObjectId());
								startActivity(intent);
							} else {
								ContactDialog.displayContactDialog(getActivity(),
										((ParseObject)v.getTag()).getParseUser("jobber"));
							}
						}

						@Override
						public void onFailure() {
							ContactDialog.displayContactDialog(getActivity(),
									((ParseObject)v.getTag()).getParseUser("jobber"));
						}
					});
				break;
				case R.id.btAccept:
					// On success the screen is replaced by the user's own profile on its second
					// tab; on failure the list is refreshed to show the current state of the
					// applications.
					ActionsHelper.setApplication(getActivity(), jobObj, (ParseObject)v.getTag(), new ActionsHelper.ActionCallback() {
						@Override
						public void onResult(boolean ok) {
							if (ok)
								FragmentHelpers.swapCurrentFragment(getFragmentManager(), MyProfileFragment.createInstance(R.id.btTab2));
							else
								applsRefresher.onRefresh((PullToRefreshBase<ListView>)getView().findViewById(R.id.lvContents));
						}
					});
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.application_list_fragment, container, false);
		root.findViewById(R.id.btBack).setOnClickListener(buttonListener);
		// Without loaded job data the header stays empty until fetchJob fills it.
		if (jobObj != null && jobObj.isDataAvailable())
			initHeader(root);
		ExtraHelper.setPTRLabels(root.findViewById(R.id.lvContents));
		((PullToRefreshListView)root.findViewById(R.id.lvContents)).setOnRefreshListener(applsRefresher);
		((PullToRefreshListView)root.findViewById(R.id.lvContents)).setOnLastItemVisibleListener(lastScrollListener);
		return root;
	}

	/**
	 * Needs the job's "category" object to be loaded, since its title is read here.
	 */
	private void initHeader(View root) {
		((TextView)root.findViewById(R.id.txtTitle)).setText(jobObj.getParseObject("category").getString("title"));
		((TextView)root.findViewById(R.id.lblPrice)).setText(R.string.mypage_offerti);
		((TextView)root.findViewById(R.id.txtPrice)).setText(String.valueOf(jobObj.getInt("price")));
		((TextView)root.findViewById(R.id.txtText)).setText(jobObj.getString("text"));
	}

	/**
	 * Loads the job by id behind a blocking progress dialog. On success it fills the header and
	 * starts the first refresh; on a null job it shows an error and leaves the screen.
	 */
	private void fetchJob() {
		as = new AsyncTask<Void, Void, List<ParseObject>>() {
			private ProgressDialog prgDia;

			@Override
			protected void onPreExecute() {
				prgDia = new ProgressDialog(getActivity());
				prgDia.setMessage(getString(R.string.loading));
				prgDia.setIndeterminate(true);
				prgDia.show();
			}

			@Override
			protected List<ParseObject> doInBackground(Void... params) {
				// jobObj is set only in onPostExecute, so a fetch cancelled by onPause keeps the
				// job to fetch again on resume.
				return Collections.singletonList(ParseHelper.getJob(jobObj.getObjectId(), true));
			}

			@Override
			protected void onPostExecute(List<ParseObject> result) {
				prgDia.dismiss();
				as = null;
				jobObj = result.get(0);
				if (jobObj != null) {
					initHeader(getView());
					ExtraHelper.initPTR(applsRefresher, getView().findViewById(R.id.lvContents));
				} else {
					Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
					getActivity().onBackPressed();
				}
			}

			@Override
			protected void onCancelled() {
				prgDia.dismiss();
			}
		};
		as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * R.id.txtPrice is the adapter's default text view; getView then overwrites it with the
	 * applicant's "offer".
	 */
	private ArrayAdapter<ParseObject> createAdapter(List<ParseObject> results) {
		return new ArrayAdapter<ParseObject>(getActivity(), R.layout.application_list_item, R.id.txtPrice, results) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view =  super.getView(position, convertView, parent);
				// Rows are recycled, so the tag and the listener of each button are set again for
				// every position.
				ParseObject item = getItem(position);
				ExtraHelper.populateUserBox(view, item.getParseUser("jobber"), true);
				((TextView)view.findViewById(R.id.lblPrice)).setText(R.string.mypage_richiesti);
				((TextView)view.findViewById(R.id.txtPrice)).setText(String.valueOf(item.getInt("offer")));
				view.findViewById(R.id.boxUser).setTag(item);
				view.findViewById(R.id.boxUser).setOnClickListener(buttonListener);
				view.findViewById(R.id.btCall).setTag(item);
				view.findViewById(R.id.btCall).setOnClickListener(buttonListener);
				view.findViewById(R.id.btAccept).setTag(item);
				view.findViewById(R.id.btAccept).setOnClickListener(buttonListener);

				return view;
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loaded job with no adapter yet: first load. Loaded job with an adapter kept from before:
		// reattach it without a network call. Job not loaded: fetch it first.
		if (jobObj.isDataAvailable()) {
			if (applApd == null)
				ExtraHelper.initPTR(applsRefresher, getView().findViewById(R.id.lvContents));
			else
				((PullToRefreshListView)getView().findViewById(R.id.lvContents)).setAdapter(applApd);
		} else
			fetchJob();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (as != null) {
			as.cancel(true);
			as = null;
		}
	}

	@SuppressLint("InflateParams")
	private PullToRefreshBase.OnLastItemVisibleListener lastScrollListener = new PullToRefreshBase.OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			// Paging stops once the last page is reached, and it also waits while any other task
			// occupies the slot.
			if (currentPage != -1 && as == null) {
				as = new AsyncTask<Void, Void, List<ParseObject>>() {
					private View footerV;

					@Override
					protected void onPreExecute() {
						// A progress footer shows while the page loads; onPostExecute or
						// onCancelled removes it.
						if (footerV == null)
							footerV = LayoutInflater.from(getActivity()).inflate(R.layout.list_progress, null, false);
						((PullToRefreshListView)getView().findViewById(R.id.lvContents)).getRefreshableView().addFooterView(footerV);
						// The counter moves before the request; for example, after a refresh left
						// it at 0, this load requests page 1.
						currentPage++;
					}

					@Override
					protected List<ParseObject> doInBackground(Void... params) {
						return ParseHelper.getApplicationList(jobObj, currentPage, false);
					}

					@Override
					protected void onPostExecute(List<ParseObject> results) {
						if (results != null) {
							// Appends to the adapter created by the last refresh.
							applApd.addAll(results);
							applApd.notifyDataSetChanged();
							if (results.size() < 10)
								currentPage = -1;
						} else {
							Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
							// A failed page also stops paging until the next pull refresh resets
							// the counter.
							currentPage = -1;
						}
						((PullToRefreshListView)getView().findViewById(R.id.lvContents)).getRefreshableView().removeFooterView(footerV);
						as = null;
					}

					@Override
					protected void onCancelled() {
						// A page cancelled by onPause is requested again by the next scroll.
						currentPage--;
						if (getView() != null)
							((PullToRefreshListView)getView().findViewById(R.id.lvContents)).getRefreshableView().removeFooterView(footerV);
					}
				};
				as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};
}
