/*
 * Shows a paged list of job posts fetched from Parse, filtered by the user's stored or
 * argument-supplied categories and radius and by the device location. On resume it first routes
 * new users to the welcome or start page; otherwise it resets the screen, refreshes the
 * notification badge and loads preferences in the background, then registers for a location fix.
 * The first fix either saves the argument preferences and then loads, or loads directly. The field
 * as is the single slot shared by initial load, pull-to-refresh and paging, so only one job query
 * runs at a time; onPause cancels it and clears it. Row buttons carry their job as the view tag,
 * which commandListener reads to open profiles, share, apply or withdraw.
 */
package it.drabevan.gogojobo.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import it.drabevan.gogojobo.QbChatActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.chat.utils.Constants.FragmentToLoad;
import it.drabevan.gogojobo.components.dialogs.MyInviteDialog;
import it.drabevan.gogojobo.components.dialogs.PriceDialog;
import it.drabevan.gogojobo.data.AppConfig;
import it.drabevan.gogojobo.data.GTagHelper;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.ActionsHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;
import it.drabevan.gogojobo.helpers.generic.LocationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Needed because the paging footer is inflated with a null parent.
 */
@SuppressLint("InflateParams")
public class JobListFragment extends GenericFragment {

    /**
     * Argument key for the category object ids passed to newInstance and read back in onCreate.
     */
    public static final String SELECTED_CATEGORIES_IDS = "selectedCategoriesIds";

    /**
     * Argument key for the radius in km; -1 or AppConfig.MAX_DISTANCE_RADIUS_KM_PLUS_ONE both mean
     * no distance limit.
     */
    public static final String RADIUS = "radius";

    /**
     * When true, the next onResume shows the progress panel and forgets currentLocation; after a
     * successful load it takes the value of bypassLoc.
     */
    private boolean firstLoading = true;

    private ArrayAdapter<ParseObject> jobAdapter = null;

    /**
     * The one in-flight job query, shared by loadData, lastScrollListener and jobsRefresher; each
     * checks it is null before starting and clears it when done, so requests never overlap.
     */
    private AsyncTask<Void, Void, List<ParseObject>> as;

    /**
     * Badge count task, kept so onPause can cancel it.
     */
    private AsyncTask<Void, Void, Integer> asNot;

    /**
     * Zero-based page index of the last page requested, or -1 once no more pages should be fetched
     * because a page came back with fewer than 10 jobs or failed.
     */
    private int currentPage = 0;

    /**
     * Stays null until locU receives a fix; every job query and savePreferences read it.
     */
    private Location currentLocation;

    /**
     * Set to true by setPreferencesInUI when the radius means no limit, passed to every getJobList
     * call and reset to false in onResume.
     */
    private boolean bypassLoc = false;

    /**
     * The user's UserPreference object from SessionHelper, or a new one created in savePreferences
     * when none exists.
     */
    private ParseObject mPreferences;

    private ArrayList<String> mSelectedCategories;

    private int mSelectedRadius;

    /**
     * Makes the argument preferences be written at most once per fragment instance, even though
     * locU can fire again after each resume.
     */
    private boolean mPreferencesSaved;

    private TextView mTextViewPreferedCategories;

    private TextView mTextViewPreferedDistance;

    /**
     * Unread chat counter, incremented by mPushReceiver.
     */
    private TextView mUnreadMessageCount;

    /**
     * Packs the ids and radius into arguments so they survive recreation; onCreate reads them back
     * into mSelectedCategories and mSelectedRadius.
     */
    public static JobListFragment newInstance(ArrayList<String> selectedCategoriesIds, int radius) {
        Bundle args = new Bundle();
        args.putStringArrayList(SELECTED_CATEGORIES_IDS, selectedCategoriesIds);
        args.putInt(RADIUS, radius);

        JobListFragment fragment = new JobListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the stored preferences with the argument ones, then reloads. Its background step
     * clears the old category relation, maps the selected ids to cached category objects, saves
     * location, radius and categories, and refreshes the session cache. Runs only from locU, so
     * currentLocation is set by then.
     */
    private void savePreferences() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                initUI();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // With no stored preference a fresh object is created; otherwise every existing
                // category is removed from the relation and saved first, so the new set replaces
                // the old instead of adding to it.
                if (mPreferences == null) {
                    mPreferences = new ParseObject("UserPreference");
                } else {

                    try {
                        final ParseRelation<ParseObject> relation = mPreferences.getRelation("category");
                        final List<ParseObject> categories = relation.getQuery().find();
                        for (ParseObject c : categories) {
                            relation.remove(c);
                        }
                        mPreferences.save();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

                // Ids with no match in the cached list are dropped; an id listed twice adds its
                // object twice.
                final List<ParseObject> list = SessionHelper.getJobCategoryList();
                final ArrayList<ParseObject> listToSend = new ArrayList<>();
                for (String id : mSelectedCategories) {
                    for (ParseObject parseObject : list) {
                        if (parseObject.getObjectId().equals(id)) {
                            listToSend.add(parseObject);
                        }
                    }
                }

                ParseHelper.savePreferneces(mPreferences, ParseHelper.PGeoPointfromLocation(currentLocation),
                        mSelectedRadius, listToSend);
                // Reloads the session's cached preferences so later reads see what was just saved.
                SessionHelper.initPreferences();
                mPreferencesSaved = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Loading only after the save makes the query run against the new preferences.
                loadData();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mSelectedCategories stays null, so getPreferences shows the stored
        // preferences instead.
        if (getArguments() != null) {
            mSelectedCategories = getArguments().getStringArrayList(SELECTED_CATEGORIES_IDS);
            mSelectedRadius = getArguments().getInt(RADIUS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.job_list_fragment, container, false);
        mTextViewPreferedCategories = (TextView) root.findViewById(R.id.textView_jobList_preference_categories);
        mTextViewPreferedDistance = (TextView) root.findViewById(R.id.textView_jobList_preference_km);

        mUnreadMessageCount = (TextView) root.findViewById(R.id.txtView_unreadMessageCount);


        for (int buttonId : new int[]{R.id.btAddJob, R.id.btNotifications, R.id.btMyProfile}) {
            root.findViewById(buttonId).setOnClickListener(menuListener);
        }

        // These two buttons belong to the empty-result panel.
        for (int buttonId : new int[]{R.id.btInvite, R.id.btGoToFilters}) {
            root.findViewById(buttonId).setOnClickListener(emptyListener);
        }

        // Its onRefresh triggers a full reload from page 0, and reaching the last row asks for the
        // next page.
        ExtraHelper.setPTRLabels(root.findViewById(R.id.lvContents));

        // Set a listener to be invoked when the list should be refreshed.
        ((PullToRefreshListView) root.findViewById(R.id.lvContents)).setOnRefreshListener(jobsRefresher);
        ((PullToRefreshListView) root.findViewById(R.id.lvContents)).setOnLastItemVisibleListener(lastScrollListener);

        final View filterView = root.findViewById(R.id.tabBarFiltriContainer);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), FiltersFragment.newInstance(), null);
            }
        });


        // Opens the chat screen on its conversation list.
        root.findViewById(R.id.btMessages).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QbChatActivity.class);
                intent.putExtra("FRAGMENT_TO_LOAD", FragmentToLoad.DIALOGS_FRAGMENT);
                startActivity(intent);

            }

        });

        return root;
    }

    /**
     * Looks up category objects for the argument ids and shows them together with the argument
     * radius.
     */
    private void setupPreferencesUI(ArrayList<String> selectedCategories, int selectedRadius) {
        List<ParseObject> selectedCategoriesObject = ParseHelper.getCategoriesWithIds(selectedCategories);
        setPreferencesInUI(selectedRadius, getStringFromCategories2(selectedCategoriesObject));
    }

    /**
     * Joins category titles with commas, e.g. titles Garden and Cleaning give "Garden, Cleaning";
     * null or empty gives the all-categories label.
     */
    @NonNull
    private String getStringFromCategories(List<ParseObject> categories) {
        String s;
        if (categories == null || categories.size() == 0) {
            s = getString(R.string.dashboard_all_categories);
        } else {
            s = "";
            for (int i = 0; i < categories.size(); i++) {
                final ParseObject o = categories.get(i);
                s += o.get("title");
                if (categories.size() > 1 && i < categories.size() - 1) {
                    s += ", ";
                }
            }
        }
        return s;
    }

    /**
     * Short summary for the filter bar: null or empty gives the all-categories label, one category
     * its title, more a count plus label, e.g. three give "3 " followed by the
     * dashboard_n_categories text.
     */
    @NonNull
    private String getStringFromCategories2(List<ParseObject> categories) {
        String s;
        if (categories == null || categories.size() == 0) {
            s = getString(R.string.dashboard_all_categories);
        } else {
            if (categories.size() == 1) {
                s = categories.get(0).get("title").toString();
            } else {
                s = categories.size() + " " + getString(R.string.dashboard_n_categories);
            }

        }
        return s;
    }

    /**
     * Besides updating both labels, this sets bypassLoc to true for an unlimited radius; it never
     * sets it back to false, which only onResume does.
     */
    private void setPreferencesInUI(int selectedRadius, String s) {
        mTextViewPreferedCategories.setText(s);
        String text;
        if (selectedRadius == -1 || selectedRadius == AppConfig.MAX_DISTANCE_RADIUS_KM_PLUS_ONE) {
            text = getString(R.string.filter_distance_all);
            bypassLoc = true;
        } else {
            // A limited radius is shown as a km label, e.g. 25 becomes the distance_label_km text
            // formatted with 25.
            text = String.format(getString(R.string.distance_label_km), selectedRadius);
        }
        mTextViewPreferedDistance.setText(text);
    }

    /**
     * Resets the badge to "0" and unselected, counts unseen notifications in the background, then
     * shows the count capped at "9+" (12 shows "9+") and selects the badge when above zero. The
     * result is skipped if the view is gone.
     */
    private void loadNotificationsBadge() {
        asNot = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                ((TextView) getView().findViewById(R.id.btNotifications)).setText("0");
                getView().findViewById(R.id.btNotifications).setSelected(false);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return ParseHelper.getUnseenNotificationCount();
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (getView() != null) {
                    getView().findViewById(R.id.btNotifications).setSelected(result > 0);
                    ((TextView) getView().findViewById(R.id.btNotifications)).setText(result > 9 ? "9+" : String
                            .valueOf(result));
                }
            }
        };
        asNot.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads page 0 and replaces the list; does nothing while another job query is in flight. It is
     * the only caller that passes true as the last getJobList argument.
     */
    private void loadData() {
        if (as == null) {
            as = new AsyncTask<Void, Void, List<ParseObject>>() {
                @Override
                protected void onPreExecute() {
                    initUI();
                }

                @Override
                protected List<ParseObject> doInBackground(Void... params) {
                    // A fresh load always restarts paging at page 0.
                    currentPage = 0;
                    return ParseHelper.getJobList(mPreferences, currentLocation, bypassLoc, currentPage, true);
                }

                @Override
                protected void onPostExecute(List<ParseObject> result) {
                    if (getView() != null) {
                        getView().findViewById(R.id.frProgress).setVisibility(View.GONE);
                        if (result != null) {
                            // With a distance limit the empty message names the limited search and
                            // the filters button is shown; without one the button is hidden.
                            if (result.size() == 0) {
                                GTagHelper.recordEvent(getActivity(), "job_list", "list", "empty");
                                getView().findViewById(R.id.frEmpty).setVisibility(View.VISIBLE);
                                ((TextView) getView().findViewById(R.id.lblEmpty))
                                        .setText(bypassLoc ? R.string.job_list_empty : R.string.job_list_empty_50);
                                getView().findViewById(R.id.btGoToFilters).setVisibility(
                                        bypassLoc ? View.INVISIBLE : View.VISIBLE);
                            } else {
                                // Page size is 10, so a shorter page ends paging, e.g. 7 jobs set
                                // currentPage to -1 and scrolling to the end fetches nothing more.
                                if (result.size() < 10) {
                                    currentPage = -1;
                                }
                                GTagHelper.recordEvent(getActivity(), "job_list", "list", "load");
                                ((PullToRefreshListView) getView().findViewById(R.id.lvContents))
                                        .setAdapter(jobAdapter = createAdapter(result));
                                // With no distance limit the next resume rebuilds the list from
                                // scratch; otherwise it keeps this adapter.
                                firstLoading = bypassLoc;
                                getView().findViewById(R.id.lvContents).setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A null result means the query failed, so both empty-panel buttons
                            // are hidden and a server error is shown.
                            getView().findViewById(R.id.frEmpty).setVisibility(View.VISIBLE);
                            ((TextView) getView().findViewById(R.id.lblEmpty)).setText(R.string.server_error);
                            getView().findViewById(R.id.btGoToFilters).setVisibility(View.INVISIBLE);
                            getView().findViewById(R.id.btInvite).setVisibility(View.INVISIBLE);
                        }
                        as = null;
                    }
                }
            };

            as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds the row adapter over the given list; paging later appends to this same adapter. Each
     * row is filled from its job and gets the job as tag on its clickable parts so commandListener
     * can act on it.
     */
    private ArrayAdapter<ParseObject> createAdapter(List<ParseObject> items) {
        return new ArrayAdapter<ParseObject>(getActivity(), R.layout.job_list_item, R.id.txtTitle, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                final ParseObject item = getItem(position);
                // The job's poster, shown in the user box and used as the chat opponent.
                final ParseUser user = item.getParseUser("boss");

                ExtraHelper.populateUserBox(view, user, false);

                ((TextView) view.findViewById(R.id.txtTime)).setText(ExtraHelper.forgeFriendlyTimestamp(
                        getActivity(), item.getCreatedAt().getTime()));
                ((TextView) view.findViewById(R.id.txtTitle)).setText(item.getParseObject("category").getString(
                        "title"));
                ((TextView) view.findViewById(R.id.txtPlace)).setText(item.getString("location"));
                ((TextView) view.findViewById(R.id.txtText)).setText(item.getString("text"));

                ((TextView) view.findViewById(R.id.txtOffer)).setText(String.valueOf(item.getInt("price")));
                ((TextView) view.findViewById(R.id.txtDistance)).setText(ExtraHelper.forgeDistance(getContext(),
                        item.getParseGeoPoint("geolocation")));

                // Exactly one of Confirm or Abort is visible, depending on whether the current
                // user has applied to this job.
                view.findViewById(R.id.btConfirm).setVisibility(ParseHelper.iAmApplied(item) ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.btAbort).setVisibility(ParseHelper.iAmApplied(item) ? View.VISIBLE : View.GONE);

                view.findViewById(R.id.boxUser).setTag(item);
                view.findViewById(R.id.boxUser).setOnClickListener(commandListener);

                // Opens a chat directly with the job's poster, identified by the poster's Parse
                // object id.
                view.findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), QbChatActivity.class);
                        intent.putExtra("FRAGMENT_TO_LOAD", FragmentToLoad.CHAT_FRAGMENT);
                        intent.putExtra("OPPONENT_PARSE_ID", user.getObjectId());
                        startActivity(intent);
                    }

                });

                view.findViewById(R.id.btConfirm).setTag(item);
                view.findViewById(R.id.btConfirm).setOnClickListener(commandListener);
                view.findViewById(R.id.btAbort).setTag(item);
                view.findViewById(R.id.btAbort).setOnClickListener(commandListener);

                view.findViewById(R.id.btShare).setTag(item);
                view.findViewById(R.id.btShare).setOnClickListener(commandListener);

                return view;
            }
        };
    }

    /**
     * A user who has not seen the tutorial gets WelcomeFragment; one who has seen it but not the
     * welcome gets StartPageFragment; both branches mark the welcome done and skip loading. Only
     * the last branch loads jobs.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!SessionHelper.isTutorialShowed()) {

            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new WelcomeFragment(), null);
            SessionHelper.setWelcomeDone();

        } else if (!SessionHelper.getWelcomeDone()) {

            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new StartPageFragment(), null);
            SessionHelper.setWelcomeDone();

        } else {
            loadNotificationsBadge();

            // Locations
            if (!LocationHelper.isLocationFixed() || bypassLoc) {
                firstLoading = true;
                jobAdapter = null;
                bypassLoc = false;
            }
            if (firstLoading) {
                getView().findViewById(R.id.lvContents).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.frEmpty).setVisibility(View.GONE);
                getView().findViewById(R.id.frProgress).setVisibility(View.VISIBLE);
                // Clearing the location makes the load wait for a fresh fix from locU.
                currentLocation = null;
            } else {

                getView().findViewById(R.id.frEmpty).setVisibility(View.GONE);
                getView().findViewById(R.id.frProgress).setVisibility(View.GONE);
                getView().findViewById(R.id.lvContents).setVisibility(View.VISIBLE);

                // Reattaches the kept adapter because the list view may have been recreated.
                if (jobAdapter != null) {
                    ((PullToRefreshListView) getView().findViewById(R.id.lvContents)).setAdapter(jobAdapter);
                }

                // Queued on the UI thread so the pull-to-refresh setup runs after onResume
                // returns.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ExtraHelper.initPTR(jobsRefresher, getView().findViewById(R.id.lvContents));
                    }
                });
            }
            // List
            initUI();
            getPreferences();

            // Balanced by the unregister in onPause.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPushReceiver,
                    new IntentFilter("new-push-event"));
        }
    }

    /**
     * Refreshes the session's cached preferences in the background, then, if still attached, shows
     * either the argument preferences or the stored ones and registers locU. The job load
     * therefore waits for both preferences and a location fix.
     */
    private void getPreferences() {

        final AsyncTask<Void, Void, Void> retrievePreferences = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                SessionHelper.initPreferences();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (getView() != null) {
                    mPreferences = SessionHelper.getUserPreferences();
                    if (mSelectedCategories == null) {
                        setupPreferencesUI(mPreferences);
                    } else {
                        setupPreferencesUI(mSelectedCategories, mSelectedRadius);
                    }
                    LocationHelper.registerLocationUpdate(locU, getActivity());
                }

            }
        };
        // Runs on AsyncTask's default serial executor, unlike the other tasks here.
        retrievePreferences.execute();
    }

    /**
     * Picks the searching label in priority order: an argument radius from 1 up to but not
     * including the max-plus-one value, then the generic label for any unlimited case, then the
     * stored radius. E.g. no arguments and a stored radius of 30 gives the job_list_searching_50
     * text formatted with 30. It then shows the progress panel and swaps the filter bar for a hint
     * when no categories were ever set.
     */
    private void initUI() {
        View v = getView();
        if (v != null) {

            int radiusFromPreferences = ParseHelper.getRadiusFromPreferences(mPreferences);

            String s;
            if (mSelectedRadius > 0 && mSelectedRadius < AppConfig.MAX_DISTANCE_RADIUS_KM_PLUS_ONE) {
                s = String.format(getString(R.string.job_list_searching_50), mSelectedRadius);
            } else if (bypassLoc || mSelectedRadius == -1 || radiusFromPreferences == -1) {
                s = getString(R.string.job_list_searching);
            } else {
                s = String.format(getString(R.string.job_list_searching_50), radiusFromPreferences);
            }

            ((TextView) v.findViewById(R.id.lblJobSearching)).setText(s);

            v.findViewById(R.id.lvContents).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.frEmpty).setVisibility(View.GONE);
            v.findViewById(R.id.frProgress).setVisibility(View.VISIBLE);

            if (neverSetCategories()) {
                v.findViewById(R.id.tabBarFiltri).setVisibility(View.GONE);
                v.findViewById(R.id.tabBarFiltriMessage).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.tabBarFiltri).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tabBarFiltriMessage).setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when there is neither a stored preference nor an argument category list.
     */
    private boolean neverSetCategories() {
        return mPreferences == null && mSelectedCategories == null;
    }

    private void setupPreferencesUI(ParseObject preferences) {
        List<ParseObject> categories = ParseHelper.getCategoriesFromPreferences(preferences);
        int radius = ParseHelper.getRadiusFromPreferences(preferences);
        setPreferencesInUI(radius, getStringFromCategories2(categories));
    }

    /**
     * When the last row becomes visible, fetches the next page unless paging has ended or a query
     * is in flight. A progress footer is shown while it runs and the results are appended to
     * jobAdapter, which exists by then because paging follows a shown list.
     */
    private PullToRefreshBase.OnLastItemVisibleListener lastScrollListener = new PullToRefreshBase.OnLastItemVisibleListener() {
        @Override
        public void onLastItemVisible() {
            if (currentPage != -1 && as == null) {
                as = new AsyncTask<Void, Void, List<ParseObject>>() {
                    // Each page request is a new task instance, so the footer is inflated once per
                    // request.
                    private View footerV;

                    @Override
                    protected void onPreExecute() {
                        if (footerV == null) {
                            footerV = LayoutInflater.from(getActivity()).inflate(R.layout.list_progress, null, false);
                        }
                        ((PullToRefreshListView) getView().findViewById(R.id.lvContents)).getRefreshableView()
                                .addFooterView(footerV);
                    }

                    @Override
                    protected List<ParseObject> doInBackground(Void... params) {
                        // Incremented before the query, e.g. with page 0 shown the first scroll to
                        // the end requests page 1.
                        currentPage++;
                        return ParseHelper.getJobList(mPreferences, currentLocation, bypassLoc, currentPage, false);
                    }

                    @Override
                    protected void onPostExecute(List<ParseObject> result) {
                        if (result != null) {
                            GTagHelper.recordEvent(getActivity(), "job_list", "list", "page");
                            jobAdapter.addAll(result);
                            jobAdapter.notifyDataSetChanged();
                            if (result.size() < 10) {
                                currentPage = -1;
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
                            // After a failed page no further pages are requested until a full
                            // reload resets currentPage.
                            currentPage = -1;
                        }
                        ((PullToRefreshListView) getView().findViewById(R.id.lvContents)).getRefreshableView()
                                .removeFooterView(footerV);
                        as = null;
                    }
                };

                as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    private OnClickListener emptyListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btGoToFilters:
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), FiltersFragment.newInstance(), null);
                    break;
                case R.id.btInvite:
                    MyInviteDialog.displayShare(getActivity());
                    break;
            }
        }
    };

    /**
     * Handles only the first non-null fix: it stores it and unregisters so one resume triggers one
     * load. Argument categories not yet saved are saved first, which then loads; an empty or
     * absent list loads directly with the stored preferences.
     */
    private LocationHelper.LocationUpdates locU = new LocationHelper.LocationUpdates() {
        @Override
        public void onUpdateLocation(Location newLoc) {
            if (newLoc != null) {
                currentLocation = newLoc;
                LocationHelper.unregisterLocationUpdate(locU);
                if (mSelectedCategories != null && mSelectedCategories.size() > 0 && !mPreferencesSaved) {
                    savePreferences();
                } else {
                    loadData();
                }
            }
        }
    };

    /**
     * Pull-to-refresh reloads page 0 and replaces the adapter; a refresh started while another
     * query is running is ignored. A failed refresh keeps the current list and shows a toast, and
     * the indicator is cleared only while the view exists.
     */
    private PullToRefreshBase.OnRefreshListener<ListView> jobsRefresher = new PullToRefreshBase.OnRefreshListener<ListView>() {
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
                        return ParseHelper.getJobList(mPreferences, currentLocation, bypassLoc, currentPage, false);
                    }

                    @Override
                    protected void onPostExecute(List<ParseObject> result) {
                        if (getView() != null) {
                            if (result != null) {
                                if (result.size() == 0) {
                                    GTagHelper.recordEvent(getActivity(), "job_list", "list", "empty");
                                    getView().findViewById(R.id.lvContents).setVisibility(View.INVISIBLE);
                                    getView().findViewById(R.id.frEmpty).setVisibility(View.VISIBLE);
                                    ((TextView) getView().findViewById(R.id.lblEmpty)).setText(bypassLoc ? R.string.job_list_empty
                                            : R.string.job_list_empty_50);
                                    getView().findViewById(R.id.btGoToFilters).setVisibility(
                                            bypassLoc ? View.INVISIBLE : View.VISIBLE);
                                } else {
                                    GTagHelper.recordEvent(getActivity(), "job_list", "list", "load");
                                    ((PullToRefreshListView) getView().findViewById(R.id.lvContents))
                                            .setAdapter(jobAdapter = createAdapter(result));
                                    if (result.size() < 10) {
                                        currentPage = -1;
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                            refreshView.onRefreshComplete();
                            as = null;
                        }
                    }
                };

                as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Reads the job from the clicked view's tag, set in createAdapter, and routes by button:
     * poster profile, share, apply with a price, or withdraw.
     */
    private OnClickListener commandListener = new OnClickListener() {
        @SuppressLint("InflateParams")
        @Override
        public void onClick(View v) {
            final ParseObject job = (ParseObject) v.getTag();

            switch (v.getId()) {
                case R.id.boxUser:
                    // Any exception while opening the profile is only printed.
                    try {
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                UserProfileFragment.createInstance(job.getParseUser("boss"),
                                        ParseHelper.iAmApplied(job)), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.btShare:
                    ActionsHelper.standardShare(getActivity(), job);
                    break;
                case R.id.btConfirm:
                    PriceDialog.displayPriceDialog(getActivity(), R.layout.application_dialog, R.string.appl_confirm_bt,
                            String.valueOf(job.getInt("price")), new PriceDialog.PriceDialogListener() {
                                @Override
                                public boolean onPriceCheck(int price) {

                                    // Accepted prices run from 1 to 999, e.g. 0 shows the minimum
                                    // toast and 1000 the maximum toast; returning false rejects
                                    // the value.
                                    if (price < 1) {
                                        Toast.makeText(getActivity(), R.string.appl_price_min, Toast.LENGTH_SHORT)
                                                .show();
                                        return false;
                                    }

                                    if (price > 999) {
                                        Toast.makeText(getActivity(), R.string.appl_price_max, Toast.LENGTH_SHORT)
                                                .show();
                                        return false;
                                    }

                                    return true;
                                }

                                @Override
                                public void onPriceInvalid() {
                                    Toast.makeText(getActivity(), R.string.appl_price_invalid, Toast.LENGTH_SHORT)
                                            .show();
                                }

                                @Override
                                public void onPriceSet(int value) {
                                    // The application is only sent when displayFeedbackLock
                                    // returns false.
                                    if (!ExtraHelper.displayFeedbackLock(getActivity())) {
                                        ActionsHelper.addApplication(getActivity(), job, value,
                                                new ActionsHelper.ActionCallback() {
                                                    @Override
                                                    public void onResult(boolean ok) {
                                                        // Calls iAmApplied(job, true) whatever the outcome;
                                                        // success just redraws the rows, while failure
                                                        // triggers a full refresh through jobsRefresher.
                                                        ParseHelper.iAmApplied(job, true);
                                                        if (ok) {
                                                            jobAdapter.notifyDataSetChanged();
                                                        } else {
                                                            jobsRefresher.onRefresh(((PullToRefreshListView) getView()
                                                                    .findViewById(R.id.lvContents)));
                                                        }
                                                    }
                                                });
                                    }
                                }

                            });
                    break;

                case R.id.btAbort:
                    // On the same pattern as applying: success redraws the rows, failure refreshes
                    // the whole list.
                    ActionsHelper.remApplication(getActivity(), job, new ActionsHelper.ActionCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            ParseHelper.iAmApplied(job, true);
                            if (ok) {
                                jobAdapter.notifyDataSetChanged();
                            } else {
                                jobsRefresher.onRefresh(((PullToRefreshListView) getView().findViewById(
                                        R.id.lvContents)));
                            }
                        }
                    });
                    break;

            }
        }
    };

    private OnClickListener menuListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btAddJob:
                    // Posting a new job is subject to the same displayFeedbackLock check as
                    // applying.
                    if (!ExtraHelper.displayFeedbackLock(getActivity())) {
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), NewJobFragment
                                .createNewInstance(), null);
                    }
                    break;
                case R.id.btNotifications:
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new NotificationListFragment(), null);
                    break;
                case R.id.btMyProfile:
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new MyProfileFragment(), null);
                    break;
            }
        }
    };

    /**
     * Stops location updates and push events, then cancels any running tasks. Cancelling stops
     * onPostExecute, which normally clears as, so as must be cleared here or every later load
     * would be skipped.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocationHelper.unregisterLocationUpdate(locU);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPushReceiver);
        if (as != null) {
            as.cancel(true);
            as = null;
        }
        if (asNot != null) {
            asNot.cancel(true);
            asNot = null;
        }
    }

    /**
     * Each "new-push-event" broadcast adds one to the unread counter; text that is not a number
     * counts as 0, so the counter then shows 1.
     */
    private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (mUnreadMessageCount != null) {
                int currentMessageCount = 0;
                try {
                    currentMessageCount = Integer.parseInt(mUnreadMessageCount.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                mUnreadMessageCount.setText(String.valueOf(++currentMessageCount));

            }
        }
    };



}
