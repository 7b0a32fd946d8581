/*
 * Shows the user's notifications as a paged list with pull-to-refresh and load-more on scroll. The
 * field as holds the single running load; both listeners start a task only when it is null, each
 * task clears it when done, and onPause cancels it. currentPage tracks the last page requested,
 * with -1 meaning no more pages. A refresh reloads page 0 and replaces the adapter, while
 * scrolling appends the next page to it. onResume starts the first load while no adapter exists.
 */
package it.drabevan.gogojobo.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseObject;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.components.UserPlaceholderDrawable;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.NotificationHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NotificationListFragment extends GenericFragment {

	/**
	 * Index of the last requested page, or -1 once a short page or an error ends paging.
	 */
	private int currentPage = 0;
	/**
	 * Stays null until the first non-empty refresh, and onResume relies on that to trigger the
	 * initial load.
	 */
	private ArrayAdapter<ParseObject> notAdp;
	/**
	 * Holds whichever refresh or page task is running, so the two never overlap.
	 */
	private AsyncTask<Void, Void, List<ParseObject>> as;

	private PullToRefreshBase.OnRefreshListener<ListView> notificationsRefresher = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(
				final PullToRefreshBase<ListView> refreshView) {
			// A pull while any load is running is ignored.
			if (as == null) {

				as = new AsyncTask<Void, Void, List<ParseObject>>() {

					@Override
					protected void onPreExecute() {
						refreshView.setRefreshing(true);
					}

					@Override
					protected List<ParseObject> doInBackground(Void... params) {
						currentPage = 0;
						// Called with true here and with false when loading further pages.
						return ParseHelper.getNotification(currentPage, true);

					}

					@Override
					protected void onPostExecute(
							List<ParseObject> result) {

						if (getView() != null) {
							if (result != null) {
								if (result.size() > 0) {

									((PullToRefreshListView) getView()
											.findViewById(R.id.lvContents))
											.setAdapter(notAdp = createAdapter(result));
									SessionHelper.setNotificationCheck();

									// Pages hold up to 10 items: 7 results set -1 and stop paging,
									// while exactly 10 leave page 0 so the next scroll requests
									// page 1.
									if (result.size() < 10)
										currentPage = -1;

								} else {
									// An empty first page swaps the list for the no-notifications
									// box.
									getView().findViewById(R.id.lvContents)
											.setVisibility(View.GONE);
									getView().findViewById(R.id.boxNoNot)
											.setVisibility(View.VISIBLE);
								}
							} else {
								Toast.makeText(getActivity(),
										R.string.server_error,
										Toast.LENGTH_LONG).show();
							}

							refreshView.onRefreshComplete();
							as = null;
						}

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

	@SuppressLint("InflateParams")
	private PullToRefreshBase.OnLastItemVisibleListener lastScrollListener = new PullToRefreshBase.OnLastItemVisibleListener() {

		@Override
		public void onLastItemVisible() {
			// Loads more only while pages remain and no other task is running.
			if (currentPage != -1 && as == null) {

				as = new AsyncTask<Void, Void, List<ParseObject>>() {

					private View footerV;

					@Override
					protected void onPreExecute() {
						// Each task is a new instance, so the progress footer is inflated at the
						// start of every page load.
						if (footerV == null)
							footerV = LayoutInflater.from(getActivity())
									.inflate(R.layout.list_progress, null,
											false);
						((PullToRefreshListView) getView().findViewById(
								R.id.lvContents)).getRefreshableView()
								.addFooterView(footerV);
						// Incremented on the UI thread before the background call reads it; after
						// page 0 this requests page 1.
						++currentPage;
					}

					@Override
					protected List<ParseObject> doInBackground(Void... params) {
						return ParseHelper.getNotification(currentPage, false);
					}

					@Override
					protected void onPostExecute(List<ParseObject> results) {
						if (results != null) {
							notAdp.addAll(results);
							notAdp.notifyDataSetChanged();
							if (results.size() < 10)
								currentPage = -1;
						} else {
							Toast.makeText(getActivity(),
									R.string.server_error, Toast.LENGTH_LONG)
									.show();
							// An error also stops paging; only a refresh, which resets the page to
							// 0, enables it again.
							currentPage = -1;
						}
						((PullToRefreshListView) getView().findViewById(
								R.id.lvContents)).getRefreshableView()
								.removeFooterView(footerV);
						as = null;
					}

					@Override
					protected void onCancelled() {
						// A page cancelled by onPause is requested again by the next scroll.
						--currentPage;
						if (getView() != null)
							((PullToRefreshListView) getView().findViewById(
									R.id.lvContents)).getRefreshableView()
									.removeFooterView(footerV);
					}
				};
				as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ParseObject item = (ParseObject) parent.getItemAtPosition(position);
			// The row is redrawn after the read flag changes, because getView derives the
			// activated state from "read".
			ParseHelper.readNotification(item);
			notAdp.notifyDataSetChanged();
			NotificationHelper.dispatchNotification(getActivity(),
					getFragmentManager(), item);
		}
	};

	private View.OnClickListener buttonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the back button is handled; other ids do nothing.
			switch (v.getId()) {
			case R.id.btBack:
				getActivity().onBackPressed();
				break;
			}
		}
	};

	// ///////////////
	// / INIT
	// ///////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.notification_list_fragment,
				container, false);

		root.findViewById(R.id.btBack).setOnClickListener(buttonListener);

		// Setup PTR
		ExtraHelper.setPTRLabels(root.findViewById(R.id.lvContents));
		((PullToRefreshListView) root.findViewById(R.id.lvContents))
				.setOnItemClickListener(itemListener);
		((PullToRefreshListView) root.findViewById(R.id.lvContents))
				.setOnRefreshListener(notificationsRefresher);
		((PullToRefreshListView) root.findViewById(R.id.lvContents))
				.setOnLastItemVisibleListener(lastScrollListener);

		return root;
	}

	private ArrayAdapter<ParseObject> createAdapter(List<ParseObject> items) {
		// The base adapter writes the item's text into txtTextUp, and getView then overwrites it
		// with the formatted text.
		return new ArrayAdapter<ParseObject>(getActivity(),
				R.layout.notification_list_item, R.id.txtTextUp, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = super.getView(position, convertView, parent);
				ParseObject item = getItem(position);

				// Unread rows are shown as activated so the row layout can style them differently.
				view.setActivated(!item.getBoolean("read"));

				String author;
				if (item.getParseUser("sender") != null) {

					// The sender's full name is cut to at most 50 characters, ellipsis included.
					author = StringUtils.abbreviate(
							ExtraHelper.getCompleteName(item
									.getParseUser("sender")), 50);

					// The remote picture is loaded only when the sender has a profile file;
					// otherwise a placeholder is built from the user.
					if (item.getParseUser("sender").getParseFile(
							"profilepicture") != null)
						ImageLoader.getInstance().displayImage(
								ExtraHelper.getProfilePicture(item
										.getParseUser("sender")),
								(ImageView) view.findViewById(R.id.imgPicture));
					else
						((ImageView) view.findViewById(R.id.imgPicture))
								.setImageDrawable(new UserPlaceholderDrawable(
										getActivity(), item
												.getParseUser("sender")));

				} else {
					// Notifications without a sender show a default name and the app's
					// notification icon.
					author = getString(R.string.notification_default_sender);
					((ImageView) view.findViewById(R.id.imgPicture))
							.setImageResource(R.drawable.ic_gogojobo_notifiche);
				}

				((TextView) view.findViewById(R.id.txtTextUp)).setText(Html.fromHtml("<b>" + 
						author + "</b> " + item.getString("text")));
				((TextView) view.findViewById(R.id.txtTextDown)).setText(ExtraHelper
						.forgeFriendlyTimestamp(getActivity(), item
								.getCreatedAt().getTime()));

				// The second line shows a relative time computed from the object's creation time.
				return view;
			}
		};
	}

	// /////////////////
	// /// LIFECYCLE
	// /////////////////

	@Override
	public void onResume() {
		// The list loads only while no adapter exists, so returning to the fragment keeps what is
		// already loaded.
		super.onResume();

		// Init PTR
		if (notAdp == null)
			ExtraHelper.initPTR(notificationsRefresher, getView().findViewById(
					R.id.lvContents));

	}

	@Override
	public void onPause() {
		super.onPause();

		if (as != null) {
			// Cancelling runs the task's onCancelled instead of onPostExecute, and clearing the
			// field lets the next pull or scroll start a new task.
			as.cancel(true);
			as = null;
		}

	}
}
