/*
 * Shows the signed-in user's profile: a header with name, rating, review count and picture, and
 * two tabs. One tab lists the jobs the user applied to, from ParseHelper.getMyJobListAsJobber; the
 * other lists the jobs the user posted, from getMyJobListAsBoss. Each list gets its first page
 * from a task (loadAppls, loadJobs), and an EndlessScrollListener appends later pages to the same
 * adapter. Both paths share that list's page counter and task field, and a non-null task field
 * blocks a second load of the same list. Adapter rows store their ParseObject or ParseUser in
 * button tags, which the click listeners read to open other fragments, run ActionsHelper actions,
 * or contact a user. onPause cancels every running task, and onResume restarts any first-page load
 * whose spinner was left showing.
 */
package it.drabevan.gogojobo.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseObject;
import com.parse.ParseUser;

import it.drabevan.gogojobo.QbChatActivity;
import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.chat.utils.Constants.FragmentToLoad;
import it.drabevan.gogojobo.components.EndlessScrollListener;
import it.drabevan.gogojobo.components.SwipeFrameLayout;
import it.drabevan.gogojobo.components.UserPlaceholderDrawable;
import it.drabevan.gogojobo.components.dialogs.ActionDialog;
import it.drabevan.gogojobo.components.dialogs.ContactDialog;
import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.helpers.ActionsHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;
import it.drabevan.gogojobo.helpers.UserPictureHelper;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;
import it.drabevan.gogojobo.helpers.generic.LocationHelper;

import java.util.Collections;
import java.util.List;

public class MyProfileFragment extends GenericFragment {
    /**
     * Each adapter is replaced by every non-empty first page, and later pages are appended to it.
     * Each stays null until its list's first non-empty page arrives.
     */
    private ArrayAdapter<ParseObject> adpJobs, adpAppls;
    /**
     * Zero-based number of the last page requested for each list. It becomes -1 once a page of
     * fewer than 10 items, or a null page while paging, shows nothing more is left, and the scroll
     * listeners load nothing while it is -1.
     */
    private int currentPageJobs, currentPageAppls;
    /**
     * Running task for each list, shared by the first-page load and scroll paging. A non-null
     * value makes both paths skip. Each task clears it when done, and onPause clears it on
     * cancelling.
     */
    private AsyncTask<Void, Void, List<ParseObject>> asJobs, asAppls;
    /**
     * btTab1 loads the applications list and btTab2 the posted jobs list, as tabListener decides
     * by id.
     */
    private int selectedTab = R.id.btTab1;
    /**
     * Reload of the session user started by fetchAndRefreshHeader. It is non-null while running,
     * so when both lists finish loading close together only one reload starts.
     */
    private AsyncTask<Void, Void, List<ParseObject>> asUser;

    /**
     * The starting tab should be the id of one of the two tab buttons: onActivityCreated passes
     * the view with that id to tabListener, which loads a list only for those two ids.
     */
    public static MyProfileFragment createInstance(int selectedTab) {
        MyProfileFragment frg = new MyProfileFragment();
        frg.selectedTab = selectedTab;
        return frg;
    }

    /**
     * Pages the posted jobs list when the listener asks for more. It ignores the page and count it
     * is given and uses currentPageJobs, appending each fetched page of getMyJobListAsBoss to
     * adpJobs.
     */
    private EndlessScrollListener jobsLastListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore(int page, final int totalItemsCount, final FinishedLoadingCallback finishedLoading) {
            // Skips when the list has ended (-1) or any load of this list is running, so a fast
            // scroll cannot fetch the same page twice or append two pages at once.
            if (currentPageJobs != -1 && asJobs == null) {
                asJobs = new AsyncTask<Void, Void, List<ParseObject>>() {
                    private View footerV;

                    @Override
                    protected void onPreExecute() {
                        // The progress footer is inflated against lvJobs without attaching it,
                        // then added as a footer, so a spinner sits below the last row while the
                        // page loads.
                        footerV = LayoutInflater.from(getActivity()).inflate(R.layout.list_progress, (ViewGroup) getView().findViewById(R.id.lvJobs), false);
                        ((ListView) getView().findViewById(R.id.lvJobs)).addFooterView(footerV);
                        // Incremented on the UI thread before the request. With 10 items per page,
                        // a first page of 10 makes the next call fetch page 1.
                        currentPageJobs++;
                    }

                    @Override
                    protected List<ParseObject> doInBackground(Void... params) {
                        // Runs off the UI thread and reads the counter as onPreExecute left it;
                        // the result reaches onPostExecute on the UI thread.
                        return ParseHelper.getMyJobListAsBoss(currentPageJobs);
                    }

                    @Override
                    protected void onPostExecute(List<ParseObject> results) {
                        if (results != null) {
                            adpJobs.addAll(results);
                            adpJobs.notifyDataSetChanged();
                            // a page shorter than 10 items means there is nothing more to load
                            if (results.size() < 10) {
                                // For example, if page 2 returns 4 items, they are appended, the
                                // counter becomes -1 and the end is reported, and after that
                                // onLoadMore does nothing.
                                currentPageJobs = -1;
                                finishedLoading.notifyEndElements();
                            } else
                                finishedLoading.notifyFinishedLoading();
                        } else {
                            // A null page ends the list too: the counter goes to -1 and the end is
                            // reported, so later scrolls do not retry.
                            currentPageJobs = -1;
                            finishedLoading.notifyEndElements();
                        }
                        ((ListView) getView().findViewById(R.id.lvJobs)).removeFooterView(footerV);
                        // Cleared last, after the footer is removed, so the next onLoadMore can
                        // start the following page.
                        asJobs = null;
                    }

                    @Override
                    protected void onCancelled() {
                        // A page cancelled by onPause gives back its footer and its number, so the
                        // next scroll requests it again.
                        currentPageJobs--;
                        // Reporting a finished load rather than the end lets the listener ask for
                        // this page again. The footer is removed only if the view still exists,
                        // because the cancellation may be delivered after the fragment's view is
                        // gone.
                        finishedLoading.notifyFinishedLoading();
                        if (getView() != null)
                            ((ListView) getView().findViewById(R.id.lvJobs)).removeFooterView(footerV);
                    }
                };
                // Runs on the thread pool, so this fetch does not queue behind the other list's
                // tasks or the header reload on the default serial executor.
                asJobs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Same paging scheme as jobsLastListener, applied to the applications list through
     * currentPageAppls, asAppls, adpAppls and ParseHelper.getMyJobListAsJobber.
     */
    private EndlessScrollListener applsLastListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore(int page, int totalItemsCount, final FinishedLoadingCallback finishedLoading) {
            if (currentPageAppls != -1 && asAppls == null) {
                asAppls = new AsyncTask<Void, Void, List<ParseObject>>() {
                    private View footerV;

                    @Override
                    protected void onPreExecute() {
                        footerV = LayoutInflater.from(getActivity()).inflate(R.layout.list_progress, (ViewGroup) getView().findViewById(R.id.lvAppls), false);
                        ((ListView) getView().findViewById(R.id.lvAppls)).addFooterView(footerV);
                        // Paired with the decrement in onCancelled below, which gives the number
                        // back if onPause cancels this page.
                        currentPageAppls++;
                    }

                    @Override
                    protected List<ParseObject> doInBackground(Void... params) {
                        return ParseHelper.getMyJobListAsJobber(currentPageAppls);
                    }

                    @Override
                    protected void onPostExecute(List<ParseObject> results) {
                        if (results != null) {
                            adpAppls.addAll(results);
                            adpAppls.notifyDataSetChanged();
                            // Fewer than 10 rows, including zero, ends paging for this list.
                            if (results.size() < 10) {
                                currentPageAppls = -1;
                                finishedLoading.notifyEndElements();
                            } else
                                finishedLoading.notifyFinishedLoading();
                        } else {
                            currentPageAppls = -1;
                            finishedLoading.notifyEndElements();
                        }
                        ((ListView) getView().findViewById(R.id.lvAppls)).removeFooterView(footerV);
                        asAppls = null;
                    }

                    @Override
                    protected void onCancelled() {
                        currentPageAppls--;
                        finishedLoading.notifyFinishedLoading();
                        if (getView() != null)
                            ((ListView) getView().findViewById(R.id.lvAppls)).removeFooterView(footerV);
                    }
                };
                asAppls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Opens the action dialog for the job stored in the tapped status box's tag and runs the
     * chosen action. Rows whose status box tag is null, such as finished jobs, ignore taps.
     */
    private View.OnClickListener actionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                final ParseObject job = (ParseObject) v.getTag();
                ActionDialog.displayActionDialog(getActivity(), job, new ActionDialog.ActionDialogListener() {
                    @Override
                    public void onActionPicked(ActionDialog.Actions value) {
                        switch (value) {
                            case DELETEAPPL:
                                // The ActionsHelper callbacks ignore ok and reload a list from its
                                // first page either way: the applications list after DELETEAPPL,
                                // and the posted jobs list after DELETEJOB and REVOKEAPPL. Each
                                // reload is skipped if a load of that list is already running.
                                ActionsHelper.remApplication(getActivity(), job, new ActionsHelper.ActionCallback() {
                                    @Override
                                    public void onResult(boolean ok) {
                                        loadAppls();
                                    }
                                });
                                break;
                            case DELETEJOB:
                                ActionsHelper.remJob(getActivity(), job, new ActionsHelper.ActionCallback() {
                                    @Override
                                    public void onResult(boolean ok) {
                                        loadJobs();
                                    }
                                });
                                break;
                            case REJOB:
                                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), NewJobFragment.createReInstance(job), null);
                                break;
                            case REVOKEAPPL:
                                ActionsHelper.revApplication(getActivity(), job, new ActionsHelper.ActionCallback() {
                                    @Override
                                    public void onResult(boolean ok) {
                                        loadJobs();
                                    }
                                });
                                break;
                            case EDIT:
                                // The job is edited only if it has no applications. The count is
                                // fetched in the background while an indeterminate progress dialog
                                // is shown.
                                new AsyncTask<Void, Void, Integer>() {
                                    private ProgressDialog prgDia;

                                    @Override
                                    protected void onPreExecute() {
                                        prgDia = new ProgressDialog(getActivity());
                                        prgDia.setIndeterminate(true);
                                        prgDia.setMessage(getString(R.string.loading));
                                        prgDia.show();
                                    }

                                    @Override
                                    protected Integer doInBackground(Void... params) {
                                        return ParseHelper.getApplicationCount(job, true);
                                    }

                                    @Override
                                    protected void onPostExecute(Integer result) {
                                        prgDia.dismiss();
                                        // For example, a count of 2 shows edit_job_appls_ko and
                                        // reloads the posted jobs list, while 0 opens
                                        // NewJobFragment.createEditInstance(job); a null count
                                        // only shows server_error.
                                        if (result != null) {
                                            if (result == 0)
                                                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), NewJobFragment.createEditInstance(job), null);
                                            else {
                                                Toast.makeText(getActivity(), R.string.edit_job_appls_ko, Toast.LENGTH_SHORT).show();
                                                loadJobs();
                                            }
                                        } else
                                            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case SHARE:
                                ActionsHelper.standardShare(getActivity(), job);
                                break;
                        }
                    }
                });
            }
        }
    };

    /**
     * Marks the tapped tab button selected and shows the view whose id ExtraHelper.getIdFromTag
     * derives from that button's tag. The other tab's view is hidden with INVISIBLE, so it keeps
     * its place in the layout. Then the matching list reloads from its first page.
     */
    private View.OnClickListener tabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Kept on the fragment instance, so onActivityCreated reopens this tab when the view
            // is created again.
            selectedTab = v.getId();
            for (int iR : new int[]{R.id.btTab1, R.id.btTab2}) {
                getView().findViewById(iR).setSelected(iR == v.getId());
                getView().findViewById(ExtraHelper.getIdFromTag(v.getContext(), getView().findViewById(iR).getTag())).setVisibility(iR == v.getId() ? View.VISIBLE : View.INVISIBLE);
            }
            // Every switch reloads the list and drops pages fetched by scrolling. The load is
            // skipped if one for that list is already running.
            if (v.getId() == R.id.btTab1)
                loadAppls();
            if (v.getId() == R.id.btTab2)
                loadJobs();
        }
    };

    /**
     * Handles the screen's fixed buttons and the row buttons. Row buttons find their data in the
     * tag the adapters set: a ParseUser for boxBoss and boxJobber, and the job ParseObject for the
     * others.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btButton:
                    // Temporary picture data from UserPictureHelper is deleted before the profile
                    // editor opens.
                    UserPictureHelper.deleteTemp(getActivity());
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new EditProfileFragment(), null);
                    break;
                case R.id.btBack:
                    getActivity().onBackPressed();
                    break;
                case R.id.btNoAppls:
                    getActivity().onBackPressed();
                    break;
                case R.id.btNoJobs:
                    // Uses swapCurrentFragment, where every other screen opened from here uses
                    // changeFragmentWithBack.
                    FragmentHelpers.swapCurrentFragment(getFragmentManager(), NewJobFragment.createNewInstance());
                    break;
                case R.id.boxBoss:
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), UserProfileFragment.createInstance((ParseUser) v.getTag(), true), null);
                    break;
                case R.id.btAnnullaApplication: {
                    ActionsHelper.remApplication(getActivity(), (ParseObject) v.getTag(), new ActionsHelper.ActionCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            loadAppls();
                        }
                    });
                }
                break;
                case R.id.btCallBoss: {
                    // The tag is the job, and the user contacted is its boss.
                    ParseUser parseUser = ((ParseObject) v.getTag()).getParseUser("boss");
                    contactUser(v, parseUser);
                }
                break;
                case R.id.btFeedback:
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), AddFeedbackFragment.createInstance((ParseObject) v.getTag()), null);
                    break;
                case R.id.btViewApplications:
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), ApplicationListFragment.createInstance((ParseObject) v.getTag()), null);
                    break;
                case R.id.boxJobber:
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), UserProfileFragment.createInstance((ParseUser) v.getTag(), true), null);
                    break;
                case R.id.btCallJobber: {

                    // The tag is the job, and the jobber is reached through its accepted
                    // application. The job adapter sets this tag only on assigned rows that have
                    // no feedback yet.
                    ParseUser user = ((ParseObject) v.getTag()).getParseObject("applicationaccepted").getParseUser("jobber");
                    contactUser(v, user);

                }
                break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Connects both lists to their paging listeners and the buttons to their listeners. No
        // data is loaded here; onActivityCreated does that once the view exists.
        View root = inflater.inflate(R.layout.myprofile_fragment, container, false);
        ((ListView) root.findViewById(R.id.lvJobs)).setOnScrollListener(jobsLastListener);
        ((ListView) root.findViewById(R.id.lvAppls)).setOnScrollListener(applsLastListener);
        ((TextView) root.findViewById(R.id.txtReviewNum)).setTextColor(Color.WHITE);
        for (int iR : new int[]{R.id.btTab1, R.id.btTab2})
            root.findViewById(iR).setOnClickListener(tabListener);
        for (int iR : new int[]{R.id.btBack, R.id.btButton, R.id.btNoAppls, R.id.btNoJobs})
            root.findViewById(iR).setOnClickListener(buttonListener);
        ((SwipeFrameLayout) root.findViewById(R.id.frameTab1)).setOnSwipeCallback(new SwipeFrameLayout.SwipeCallback() {
            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onSwipeLeft() {
                tabListener.onClick(getView().findViewById(R.id.btTab2));
            }
        });
        ((SwipeFrameLayout) root.findViewById(R.id.frameTab2)).setOnSwipeCallback(new SwipeFrameLayout.SwipeCallback() {
            @Override
            public void onSwipeRight() {
                tabListener.onClick(getView().findViewById(R.id.btTab1));
            }

            @Override
            public void onSwipeLeft() {
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header first shows the cached session user, and fetchAndRefreshHeader refreshes it
        // after a list loads. Clicking the stored tab shows it and starts its first-page load.
        refreshHeader();
        tabListener.onClick(getView().findViewById(selectedTab));
    }

    /**
     * Reloads the session user in the background and redraws the header on the UI thread; the
     * empty list only satisfies the task's result type. It is called after each non-empty first
     * page, and asUser allows one reload at a time.
     */
    private void fetchAndRefreshHeader() {
        if (asUser == null) {
            asUser = new AsyncTask<Void, Void, List<ParseObject>>() {
                @Override
                protected List<ParseObject> doInBackground(Void... params) {
                    SessionHelper.reloadUser(true);
                    return Collections.emptyList();
                }

                @Override
                protected void onPostExecute(List<ParseObject> result) {
                    refreshHeader();
                    asUser = null;
                }
            };
            asUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills the header from SessionHelper.getCurrentUser(). rating_avg is doubled and truncated to
     * the bar's progress, so 3.7 gives (int) 7.4 = 7, and rating_num 12 shows as "(12)". With no
     * profilepicture file, a UserPlaceholderDrawable is shown instead of loading an image.
     */
    private void refreshHeader() {
        ((TextView) getView().findViewById(R.id.txtUser)).setText(ExtraHelper.getCompleteName(SessionHelper.getCurrentUser()));
        ((RatingBar) getView().findViewById(R.id.ratingReviewAvg)).setProgress((int) (SessionHelper.getCurrentUser().getDouble("rating_avg") * 2));
        ((TextView) getView().findViewById(R.id.txtReviewNum)).setText("(" + SessionHelper.getCurrentUser().getInt("rating_num") + ")");
        if (SessionHelper.getCurrentUser().getParseFile("profilepicture") != null)
            ImageLoader.getInstance().displayImage(ExtraHelper.getProfilePicture(SessionHelper.getCurrentUser()), (ImageView) getView().findViewById(R.id.imgPicture));
        else
            ((ImageView) getView().findViewById(R.id.imgPicture)).setImageDrawable(new UserPlaceholderDrawable(getActivity(), SessionHelper.getCurrentUser()));
    }

    /**
     * Reloads the posted jobs list from page 0. It hides the empty box and the list and shows the
     * spinner, fetches in the background, then installs a new adapter over the result.
     */
    private void loadJobs() {
        if (asJobs == null) {
            asJobs = new AsyncTask<Void, Void, List<ParseObject>>() {
                @Override
                protected void onPreExecute() {
                    getView().findViewById(R.id.boxNoJobs).setVisibility(View.GONE);
                    getView().findViewById(R.id.lvJobs).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.prgBarJobs).setVisibility(View.VISIBLE);
                }

                @Override
                protected List<ParseObject> doInBackground(Void... params) {
                    // Resetting here lets scroll paging work again after an earlier load had set
                    // the counter to -1.
                    currentPageJobs = 0;
                    return ParseHelper.getMyJobListAsBoss(currentPageJobs);
                }

                @Override
                protected void onPostExecute(List<ParseObject> result) {
                    // Cleared first, so paging and further reloads can start.
                    asJobs = null;
                    // A null result leaves both the list and the empty box hidden and only removes
                    // the spinner; an empty list shows boxNoJobs.
                    if (result != null) {
                        if (result.size() > 0) {
                            fetchAndRefreshHeader();
                            // A first page of 7 jobs ends paging at once, while a page of 10
                            // leaves the counter at 0 for the scroll listener.
                            if (result.size() < 10)
                                currentPageJobs = -1;
                            ((ListView) getView().findViewById(R.id.lvJobs)).setAdapter(adpJobs = createJobAdapter(result));
                            getView().findViewById(R.id.lvJobs).setVisibility(View.VISIBLE);
                        } else
                            getView().findViewById(R.id.boxNoJobs).setVisibility(View.VISIBLE);
                    }
                    getView().findViewById(R.id.prgBarJobs).setVisibility(View.GONE);
                }
            };
            asJobs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same steps as loadJobs for the applications list, except that onPostExecute leaves the views
     * untouched once the fragment's view is gone.
     */
    private void loadAppls() {
        if (asAppls == null) {
            asAppls = new AsyncTask<Void, Void, List<ParseObject>>() {
                @Override
                protected void onPreExecute() {
                    getView().findViewById(R.id.boxNoAppls).setVisibility(View.GONE);
                    getView().findViewById(R.id.lvAppls).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.prgBarAppls).setVisibility(View.VISIBLE);
                }

                @Override
                protected List<ParseObject> doInBackground(Void... params) {
                    currentPageAppls = 0;
                    return ParseHelper.getMyJobListAsJobber(currentPageAppls);
                }

                @Override
                protected void onPostExecute(List<ParseObject> result) {
                    asAppls = null;
                    View view = getView();
                    if (view != null) {
                        if (result != null) {
                            if (result.size() > 0) {
                                fetchAndRefreshHeader();
                                if (result.size() < 10)
                                    currentPageAppls = -1;
                                ((ListView) view.findViewById(R.id.lvAppls)).setAdapter(adpAppls = createApplicationAdapter(result));
                                view.findViewById(R.id.lvAppls).setVisibility(View.VISIBLE);
                            } else
                                view.findViewById(R.id.boxNoAppls).setVisibility(View.VISIBLE);
                        }
                        view.findViewById(R.id.prgBarAppls).setVisibility(View.GONE);
                    }
                }
            };
            asAppls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds rows for the user's posted jobs. The first steps hide the optional boxes and show
     * btActions, so a recycled row starts from a known state. Each row then takes one of four
     * states: active (no accepted application, not closed), expired (closed), assigned (accepted
     * application) or done (assigned with feedback either way).
     */
    private ArrayAdapter<ParseObject> createJobAdapter(List<ParseObject> items) {
        return new ArrayAdapter<ParseObject>(getActivity(), R.layout.myprofile_item_job, R.id.txtTitle, items) {
            // Inflates the applicant pictures shown in active rows.
            private LayoutInflater inflater = LayoutInflater.from(getActivity());

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ParseObject job = getItem(position);
                ((TextView) view.findViewById(R.id.txtTitle)).setText(job.getParseObject("category").getString("title"));
                ((TextView) view.findViewById(R.id.txtText)).setText(job.getString("text"));
                view.findViewById(R.id.boxFeedback).setVisibility(View.GONE);
                view.findViewById(R.id.boxApplication).setVisibility(View.GONE);
                view.findViewById(R.id.boxApplications).setVisibility(View.GONE);
                view.findViewById(R.id.btActions).setVisibility(View.VISIBLE);
                view.findViewById(R.id.boxStatus).setTag(job);
                view.findViewById(R.id.boxStatus).setOnClickListener(actionsListener);
                // The accepted application decides the row: without it the price shown is the
                // job's own price, and with it the agreed offer.
                if (job.getParseObject("applicationaccepted") == null) {
                    ((TextView) view.findViewById(R.id.lblPrice)).setText(R.string.mypage_offerti);
                    ((TextView) view.findViewById(R.id.txtPrice)).setText(String.valueOf(job.getInt("price")));
                    if (!job.getBoolean("closed")) {
                        ((TextView) view.findViewById(R.id.txtStatus)).setText(R.string.job_status_active);
                        view.findViewById(R.id.boxStatus).setBackgroundResource(R.drawable.bt_round_verde);
                        view.findViewById(R.id.boxApplications).setVisibility(View.VISIBLE);
                        // Page 0 of the job's applications gives both the pictures and the count.
                        // For example, 3 applications give three pictures, 3 in
                        // mypage_candidature_ricevute and a visible btViewApplications; 0 hides
                        // that button.
                        List<ParseObject> applications = ParseHelper.getApplicationList(job, 0, false);
                        LinearLayout llApplications = (LinearLayout) view.findViewById(R.id.boxApplicationsPictures);
                        // Cleared first because a recycled row may still hold another job's
                        // pictures.
                        llApplications.removeAllViews();
                        for (short i = 0; i < applications.size(); i++) {
                            View tmp = inflater.inflate(R.layout.box_user_pic, llApplications, false);
                            // Each applicant shows their profile picture through ImageLoader, or a
                            // placeholder drawable when no profilepicture file is set.
                            if (applications.get(i).getParseUser("jobber").getParseFile("profilepicture") != null)
                                ImageLoader.getInstance().displayImage(ExtraHelper.getProfilePicture(applications.get(i).getParseUser("jobber")), (ImageView) tmp.findViewById(R.id.imgProfile));
                            else
                                ((ImageView) tmp.findViewById(R.id.imgProfile)).setImageDrawable(new UserPlaceholderDrawable(getActivity(), applications.get(i).getParseUser("jobber")));
                            llApplications.addView(tmp);
                        }
                        ((TextView) view.findViewById(R.id.txtNumApplications)).setText(getString(R.string.mypage_candidature_ricevute, applications.size()));
                        view.findViewById(R.id.btViewApplications).setTag(job);
                        view.findViewById(R.id.btViewApplications).setOnClickListener(buttonListener);
                        view.findViewById(R.id.btViewApplications).setVisibility(applications.size() > 0 ? View.VISIBLE : View.GONE);
                    } else {
                        ((TextView) view.findViewById(R.id.txtStatus)).setText(R.string.job_status_expired);
                        view.findViewById(R.id.boxStatus).setBackgroundResource(R.drawable.bt_round_blu_scuro);
                    }
                } else {
                    ((TextView) view.findViewById(R.id.txtStatus)).setText(R.string.job_status_assigned);
                    view.findViewById(R.id.boxStatus).setBackgroundResource(R.drawable.bt_round_rosso);
                    view.findViewById(R.id.boxApplication).setVisibility(View.VISIBLE);
                    // nom is the accepted application. Its offer is the agreed price, and its
                    // jobber fills the user box and opens that profile on tap.
                    ParseObject nom = job.getParseObject("applicationaccepted");
                    ((TextView) view.findViewById(R.id.lblPrice)).setText(R.string.mypage_pattuiti);
                    ((TextView) view.findViewById(R.id.txtPrice)).setText(String.valueOf(nom.getInt("offer")));
                    ExtraHelper.populateUserBox(view, nom.getParseUser("jobber"), true);
                    view.findViewById(R.id.boxJobber).setTag(nom.getParseUser("jobber"));
                    view.findViewById(R.id.boxJobber).setOnClickListener(buttonListener);
                    // Feedback in either direction marks the job done. The status box loses its
                    // tag, so actionsListener ignores taps, and the actions and call buttons are
                    // hidden.
                    if (ParseHelper.isFeedbackReceived(job, false) || ParseHelper.isFeedbackLeaved(job, false)) {
                        ((TextView) view.findViewById(R.id.txtStatus)).setText(R.string.job_status_done);
                        view.findViewById(R.id.boxStatus).setBackgroundResource(R.drawable.bt_round_grigio_scuro);
                        ((TextView) view.findViewById(R.id.lblPrice)).setText(R.string.mypage_svoltoa);
                        view.findViewById(R.id.boxStatus).setTag(null);
                        view.findViewById(R.id.btActions).setVisibility(View.GONE);
                        view.findViewById(R.id.btCallJobber).setVisibility(View.GONE);
                        view.findViewById(R.id.btCallJobber).setTag(null);
                    } else {
                        view.findViewById(R.id.btCallJobber).setOnClickListener(buttonListener);
                        view.findViewById(R.id.btCallJobber).setTag(job);
                        view.findViewById(R.id.btCallJobber).setVisibility(View.VISIBLE);
                    }
                    // The received feedback is shown only when feedback went both ways, and its
                    // rating int is passed straight to the bar's progress.
                    if (ParseHelper.isFeedbackLeaved(job, false) && ParseHelper.isFeedbackReceived(job, false)) {
                        ParseObject feedback = ParseHelper.getFeedbackReceived(job, false);
                        ((TextView) view.findViewById(R.id.boxFeedback).findViewById(R.id.lblFeedback)).setText(getString(R.string.feedback_of, ExtraHelper.capitalizeFirstLetter(nom.getParseUser("jobber").getString("name"))));
                        ((TextView) view.findViewById(R.id.boxFeedback).findViewById(R.id.txtFeedback)).setText(feedback.getString("text"));
                        ((RatingBar) view.findViewById(R.id.boxFeedback).findViewById(R.id.ratingReview)).setProgress(feedback.getInt("rating"));
                        view.findViewById(R.id.boxFeedback).setVisibility(View.VISIBLE);
                    }
                    // The feedback button stays until the user has left feedback, even on a done
                    // row where only the other side has.
                    if (ParseHelper.isFeedbackLeaved(job, false)) {
                        view.findViewById(R.id.btFeedback).setVisibility(View.GONE);
                        view.findViewById(R.id.btFeedback).setTag(null);
                    } else {
                        view.findViewById(R.id.btFeedback).setOnClickListener(buttonListener);
                        view.findViewById(R.id.btFeedback).setTag(job);
                        view.findViewById(R.id.btFeedback).setVisibility(View.VISIBLE);
                    }
                }
                return view;
            }
        };
    }

    /**
     * Builds rows for jobs the user applied to; the user box, distance and price come from the
     * job. The state follows the accepted application: the user's own means assigned, then done
     * once any feedback exists; someone else's means lost, with the actions menu; none means
     * active or expired by the closed flag.
     */
    private ArrayAdapter<ParseObject> createApplicationAdapter(List<ParseObject> items) {
        return new ArrayAdapter<ParseObject>(getActivity(), R.layout.myprofile_item_application, R.id.txtTitle, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ParseObject job = getItem(position);
                ((TextView) view.findViewById(R.id.txtTitle)).setText(job.getParseObject("category").getString("title"));
                ((TextView) view.findViewById(R.id.txtText)).setText(job.getString("text"));
                ((TextView) view.findViewById(R.id.lblPrice)).setText(R.string.mypage_richiesti);
                ((TextView) view.findViewById(R.id.txtPrice)).setText(String.valueOf(job.getInt("price")));
                ((TextView) view.findViewById(R.id.txtDistance)).setText(ExtraHelper.forgeDistance(getContext(), job.getParseGeoPoint("geolocation")) + " (" + job.getString("location") + ")");
                view.findViewById(R.id.boxDistanza).setVisibility(View.VISIBLE);
                ExtraHelper.populateUserBox(view, job.getParseUser("boss"), true);
                view.findViewById(R.id.boxBoss).setTag(job.getParseUser("boss"));
                view.findViewById(R.id.boxBoss).setOnClickListener(buttonListener);
                view.findViewById(R.id.boxFeedback).setVisibility(View.GONE);
                view.findViewById(R.id.btActions).setVisibility(View.GONE);
                // Cleared so a recycled row does not open actions for another job; only lost rows
                // set it again below.
                view.findViewById(R.id.boxStatus).setTag(null);
                if (job.getParseObject("applicationaccepted") != null) {
                    ParseObject nom = job.getParseObject("applicationaccepted");
                    view.findViewById(R.id.btAnnullaApplication).setVisibility(View.GONE);
                    view.findViewById(R.id.btAnnullaApplication).setTag(null);
                    // hasSameId tells an assignment to the signed-in user apart from one to
                    // someone else.
                    if (nom.getParseUser("jobber").hasSameId(SessionHelper.getCurrentUser())) {
                        ((TextView) view.findViewById(R.id.txtStatus)).setText(R.string.job_status_assigned);
                        view.findViewById(R.id.boxStatus).setBackgroundResource(R.drawable.bt_round_rosso);
                        ((TextView) view.findViewById(R.id.lblPrice)).setText(R.string.mypage_pattuiti);
                        ((TextView) view.findViewById(R.id.txtPrice)).setText(String.valueOf(nom.getInt("offer")));
                        // Once feedback exists in either direction the row is done, and the
                        // distance and call button are hidden.
                        if (ParseHelper.isFeedbackReceived(job, false) || ParseHelper.isFeedbackLeaved(job, false)) {
                            view.findViewById(R.id.boxDistanza).setVisibility(View.GONE);
                            ((TextView) view.findViewById(R.id.txtStatus)).setText(R.string.job_status_done);
                            view.findViewById(R.id.boxStatus).setBackgroundResource(R.drawable.bt_round_grigio_scuro);
                            ((TextView) view.findViewById(R.id.lblPrice)).setText(R.string.mypage_svoltoa);
                            view.findViewById(R.id.btCallBoss).setVisibility(View.GONE);
                            view.findViewById(R.id.btCallBoss).setTag(null);
                        } else {
                            view.findViewById(R.id.btCallBoss).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.btCallBoss).setTag(job);
                            view.findViewById(R.id.btCallBoss).setOnClickListener(buttonListener);
                        }
                        // As in the job rows, received feedback is shown only when both sides left
                        // it, and the label names the boss.
                        if (ParseHelper.isFeedbackLeaved(job, false) && ParseHelper.isFeedbackReceived(job, false)) {
                            ParseObject feedback = ParseHelper.getFeedbackReceived(job, false);
                            ((TextView) view.findViewById(R.id.boxFeedback).findViewById(R.id.lblFeedback)).setText(getString(R.string.feedback_of, ExtraHelper.capitalizeFirstLetter(job.getParseUser("boss").getString("name"))));
                            ((TextView) view.findViewById(R.id.boxFeedback).findViewById(R.id.txtFeedback)).setText(feedback.getString("text"));
                            ((RatingBar) view.findViewById(R.id.boxFeedback).findViewById(R.id.ratingReview)).setProgress(feedback.getInt("rating"));
                            view.findViewById(R.id.boxFeedback).setVisibility(View.VISIBLE);
                        }
                        if (ParseHelper.isFeedbackLeaved(job, false)) {
                            view.findViewById(R.id.btFeedback).setVisibility(View.GONE);
                            view.findViewById(R.id.btFeedback).setTag(null);
                        } else {
                            view.findViewById(R.id.btFeedback).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.btFeedback).setTag(job);
                            view.findViewById(R.id.btFeedback).setOnClickListener(buttonListener);
                        }
                    } else {
                        view.findViewById(R.id.boxDistanza).setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.txtStatus)).setText(R.string.job_status_lost);
                        view.findViewById(R.id.boxStatus).setBackgroundResource(R.drawable.bt_round_blu_scuro);
                        // Lost rows keep the actions menu, which the status box opens with this
                        // job as its tag.
                        view.findViewById(R.id.btActions).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.boxStatus).setTag(job);
                        view.findViewById(R.id.boxStatus).setOnClickListener(actionsListener);
                        // A recycled row may still show an assigned job's buttons.
                        view.findViewById(R.id.btCallBoss).setVisibility(View.GONE);
                        view.findViewById(R.id.btCallBoss).setTag(null);
                        view.findViewById(R.id.btFeedback).setVisibility(View.GONE);
                        view.findViewById(R.id.btFeedback).setTag(null);
                    }
                } else {
                    ((TextView) view.findViewById(R.id.txtStatus)).setText(job.getBoolean("closed") ? R.string.job_status_expired : R.string.job_status_active);
                    view.findViewById(R.id.boxStatus).setBackgroundResource(job.getBoolean("closed") ? R.drawable.bt_round_blu_scuro : R.drawable.bt_round_verde);
                    view.findViewById(R.id.btCallBoss).setVisibility(View.GONE);
                    view.findViewById(R.id.btCallBoss).setTag(null);
                    view.findViewById(R.id.btFeedback).setVisibility(View.GONE);
                    view.findViewById(R.id.btFeedback).setTag(null);
                    // The application can be withdrawn only while the job is open; the button
                    // calls ActionsHelper.remApplication and then reloads this list.
                    if (!job.getBoolean("closed")) {
                        view.findViewById(R.id.btAnnullaApplication).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.btAnnullaApplication).setTag(job);
                        view.findViewById(R.id.btAnnullaApplication).setOnClickListener(buttonListener);
                    } else {
                        view.findViewById(R.id.btAnnullaApplication).setVisibility(View.GONE);
                        view.findViewById(R.id.btAnnullaApplication).setTag(null);
                    }
                }
                return view;
            }
        };
    }

    /**
     * Opens the in-app chat with the user or, failing that, the contact dialog. The choice waits
     * on the app version ParseHelper reports for that user, and qbloxid is read before the lookup
     * starts.
     */
    private void contactUser(View v, ParseUser parseUser) {
        final String qbId = parseUser.getString("qbloxid");
        ParseHelper.getInstalledAppVerisonForUser(parseUser, new ParseHelper.Callback<Double>() {
            @Override
            public void onSuccess(Double appVerison) {
                // in-app chat needs a chat id and app version 1.3 or later
                if (qbId != null && !qbId.isEmpty() && !qbId.equals("undefined") && appVerison >= 1.3) {
                    // The chat activity is told to load its chat fragment for the opponent's Parse
                    // object id.
                    Intent intent = new Intent(getActivity(), QbChatActivity.class);
                    intent.putExtra("FRAGMENT_TO_LOAD", FragmentToLoad.CHAT_FRAGMENT);
                    intent.putExtra("OPPONENT_PARSE_ID", parseUser.getObjectId());
                    startActivity(intent);
                } else {
                    // For example, a qbloxid of "undefined" or a reported version of 1.2 leads
                    // here, while a set id with version 1.3 opens QbChatActivity.
                    ContactDialog.displayContactDialog(getActivity(), parseUser);
                }
            }

            @Override
            public void onFailure() {
                // A failed version lookup also falls back to the contact dialog.
                ContactDialog.displayContactDialog(getActivity(), parseUser);
            }
        });
    }

    /**
     * One-shot location listener. When an update brings a location, it redraws both lists, whose
     * application rows include distance text. It unregisters after its first callback, even when
     * the location is null.
     */
    private LocationHelper.LocationUpdates locU = new LocationHelper.LocationUpdates() {
        @Override
        public void onUpdateLocation(Location newLoc) {
            if (newLoc != null) {
                if (adpAppls != null)
                    adpAppls.notifyDataSetChanged();
                if (adpJobs != null)
                    adpJobs.notifyDataSetChanged();
            }
            LocationHelper.unregisterLocationUpdate(locU);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Location updates are requested only while LocationHelper has no fixed location.
        if (!LocationHelper.isLocationFixed())
            LocationHelper.registerLocationUpdate(locU, getActivity());
        // A first-page load cancelled by onPause left its spinner showing, so it starts again.
        if (getView().findViewById(R.id.prgBarJobs).getVisibility() == View.VISIBLE)
            loadJobs();
        if (getView().findViewById(R.id.prgBarAppls).getVisibility() == View.VISIBLE)
            loadAppls();
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) interrupts the background fetch. Clearing the fields lets onResume and
        // later scrolls start fresh loads, and a cancelled paging task's onCancelled gives back
        // its page number.
        if (asJobs != null) {
            asJobs.cancel(true);
            asJobs = null;
        }
        if (asAppls != null) {
            asAppls.cancel(true);
            asAppls = null;
        }
        if (asUser != null) {
            asUser.cancel(true);
            asUser = null;
        }
    }
}
