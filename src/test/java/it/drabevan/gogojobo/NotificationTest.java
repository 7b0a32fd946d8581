/*
 * Tests the notification list against the Parse backend. Notifications are created over REST,
 * readable only by their recipient, and MainActivity is started with the network location provider
 * on. The tests check the unread badge on the job list, the list's second page and the screen each
 * notification type opens. The helpers share main, act and home, so startMain must run before
 * openList, listOf or open; current() reads the placeholder fragment of act. open() checks that a
 * row loses its unread highlight on click, then waits for the target screen and for the read mark
 * to reach the server.
 */
package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.ParseObject;
import com.parse.ParseUser;

import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.fragments.ApplicationListFragment;
import it.drabevan.gogojobo.fragments.JobListFragment;
import it.drabevan.gogojobo.fragments.MyProfileFragment;
import it.drabevan.gogojobo.fragments.NotificationListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The notification list, its unread badge, and the screen each notification opens.
 */
public class NotificationTest extends AppTestCase {

	private ActivityController<MainActivity> main;
	private MainActivity act;
	/**
	 * The fragment shown right after start; open() requires a different one, so staying on the
	 * start screen never counts as navigation.
	 */
	private Fragment home;

	private Fragment current() {
		return act.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
	}

	private void startMain() {
		// With the network provider on, the job list can get a position at start.
		shadowOf((LocationManager) RuntimeEnvironment.application.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Marks the welcome as done so the job list opens directly.
		SessionHelper.setWelcomeDone();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		act = main.get();
		// Runs the looper so the first fragment is attached before home is read.
		idle();
		home = current();
	}

	/**
	 * The badge is the text of the btNotifications button on the job list. For example,
	 * awaitBadge(6) waits until that text reads "6".
	 */
	private void awaitBadge(final int unread) {
		idleUntil("the badge " + unread, () -> current() instanceof JobListFragment && current().getView() != null
				&& String.valueOf(unread).equals(((TextView) current().getView().findViewById(R.id.btNotifications)).getText().toString()));
	}

	/** From the job list, opens the notifications and returns the list's root view. */
	private View openList() {
		idleUntil("the job list", () -> current() instanceof JobListFragment && current().isResumed());
		current().getView().findViewById(R.id.btNotifications).performClick();
		idleUntil("the notification list", () -> current() instanceof NotificationListFragment && current().isResumed());
		// One more second of looper time lets the list's first load run.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		return current().getView();
	}

	private static ListView listOf(View root) {
		// PullToRefreshListView wraps the real ListView, whose adapter is set only after the first
		// page arrives.
		final ListView lv = ((PullToRefreshListView) root.findViewById(R.id.lvContents)).getRefreshableView();
		idleUntil("the notifications", () -> lv.getAdapter() != null);
		return lv;
	}

	/** Opens the notification at pos and returns the screen it lands on once that is of the given class. */
	private Fragment open(int pos, final Class<?> screen) {
		ListView lv = listOf(openList());
		ListAdapter adp = lv.getAdapter();
		final ParseObject item = (ParseObject) adp.getItem(pos);
		// Unread rows are drawn activated. Redrawing the row after the click shows it as read
		// locally.
		assertTrue(adp.getView(pos, null, lv).isActivated());
		// The position is passed both as position and as id.
		lv.performItemClick(adp.getView(pos, null, lv), pos, pos);
		assertFalse(adp.getView(pos, null, lv).isActivated());
		idleUntil(item.getString("action") + " opening " + screen.getSimpleName(), () -> screen.isInstance(current()) && current() != home && current().getView() != null);
		// The item stays dirty until its read flag is saved, and waiting here keeps later badge
		// counts exact.
		idleUntil("the read mark saved", () -> !item.isDirty());
		return current();
	}

	private static JSONObject pointer(String cls, ParseObject obj) throws Exception {
		return pointer(cls, obj.getObjectId());
	}

	private static void notify(ParseUser to, ParseUser from, String action, boolean read) throws Exception {
		JSONObject not = new JSONObject().put("recipient", pointer("_User", to)).put("action", action)
				.put("text", "testo").put("read", read)
				.put("ACL", new JSONObject().put(to.getObjectId(), new JSONObject().put("read", true).put("write", true)));
		if (from != null)
			not.put("sender", pointer("_User", from));
		rest("POST", "/classes/Notification", not);
	}

	private static void assertTab(Fragment profile, int tab) {
		assertTrue(profile instanceof MyProfileFragment);
		// A profile notification must land on MyProfileFragment with the expected tab selected.
		assertTrue(profile.getView().findViewById(tab).isSelected());
	}

	@Test
	public void listPagesMarksReadAndOpensEachTypeOnItsScreen() throws Exception {
		final ParseUser sender = newUser("mittente");
		final ParseUser me = newUser("utente");
		ParseObject job = ParseHelper.addNewJob(null, ParseHelper.getJobCategoryList().get(0), "Aiuto", "Qui",
				new LatLng(36 + Math.random() * 10, 7 + Math.random() * 11), 20);
		// Six read notifications fill the bottom of the first page.
		for (int i = 0; i < 6; i++)
			notify(me, null, "expired_job", true);
		rest("POST", "/classes/Application", new JSONObject().put("job", pointer("Job", job))
				.put("jobber", pointer("_User", sender)).put("offer", 15));
		// Posting the application yields a seventh notification, so the query of the first page
		// returns seven.
		idleUntil("the new application", () -> ParseHelper.getNotification(0, true).size() == 7);
		// Five unread notifications are added, for 12 in all and 6 unread. The list is newest
		// first: new_jobs at 0, expired_job at 1, rejected at 2, accepted at 3, feedback at 4, the
		// application at 5, and read rows from 6.
		notify(me, sender, "new_feedback:" + job.getObjectId(), false);
		notify(me, sender, "accepted_application", false);
		notify(me, sender, "rejected_application", false);
		notify(me, null, "expired_job", false);
		String cats = ParseHelper.getJobCategoryList().get(1).getObjectId() + "," + ParseHelper.getJobCategoryList().get(2).getObjectId();
		// The action is "new_jobs:<category ids>:<radius>", checked against the job list's
		// arguments at the end.
		notify(me, null, "new_jobs:" + cats + ":7", false);

		startMain();
		awaitBadge(6);

		final View root = openList();
		final ListView lv = listOf(root);
		// The first page holds 10 of the 12 notifications.
		assertEquals(10, lv.getAdapter().getCount());
		for (int i = 0; i < 10; i++)
			assertEquals(i < 6, lv.getAdapter().getView(i, null, lv).isActivated());
		// Row 0 has no sender and row 3 has one, which shows in the leading name of each text.
		assertEquals("GoGoJobo testo", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.txtTextUp)).getText().toString());
		assertEquals("Mittente Rossi testo", ((TextView) lv.getAdapter().getView(3, null, lv).findViewById(R.id.txtTextUp)).getText().toString());
		PullToRefreshListView ptr = (PullToRefreshListView) root.findViewById(R.id.lvContents);
		// A pause while the second page is fetched leaves no footer, and the next scroll loads that page.
		int footers = lv.getFooterViewsCount();
		// A scroll that reaches the last row and then goes idle asks for the next page.
		ptr.onScroll(lv, 0, 10, 10);
		ptr.onScrollStateChanged(lv, ListView.OnScrollListener.SCROLL_STATE_IDLE);
		Thread.sleep(1000);
		main.pause();
		idle();
		main.resume();
		assertEquals(footers, lv.getFooterViewsCount());
		ptr.onScroll(lv, 0, 10, 10);
		ptr.onScrollStateChanged(lv, ListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 12 rows means the two remaining notifications were appended.
		idleUntil("the second page", () -> lv.getAdapter().getCount() == 12);
		act.onBackPressed();

		final View appls = open(5, ApplicationListFragment.class).getView();
		// Each poll advances the looper 100 ms so the application list can load; its single row
		// must be the sender's application.
		idleUntil("the applications to the job", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			ListAdapter adp = ((PullToRefreshListView) appls.findViewById(R.id.lvContents)).getRefreshableView().getAdapter();
			return adp != null && adp.getCount() == 1 && ((ParseObject) adp.getItem(0)).getParseUser("jobber").hasSameId(sender);
		});
		act.onBackPressed();
		// Each opened unread notification lowers the badge by one. Positions 3 to 1 are opened
		// without checks in between, so the badge next reads 1.
		awaitBadge(5);
		assertTab(open(4, MyProfileFragment.class), R.id.btTab2);
		act.onBackPressed();
		awaitBadge(4);
		assertTab(open(3, MyProfileFragment.class), R.id.btTab1);
		act.onBackPressed();
		assertTab(open(2, MyProfileFragment.class), R.id.btTab1);
		act.onBackPressed();
		assertTab(open(1, MyProfileFragment.class), R.id.btTab2);
		act.onBackPressed();
		awaitBadge(1);
		Fragment jobs = open(0, JobListFragment.class);
		// The new_jobs action opens the job list filtered by its two category ids and radius 7.
		assertEquals(Arrays.asList(cats.split(",")), jobs.getArguments().getStringArrayList(JobListFragment.SELECTED_CATEGORIES_IDS));
		assertEquals(7, jobs.getArguments().getInt(JobListFragment.RADIUS));
		awaitBadge(0);
		// With no unread notifications the button is no longer highlighted.
		assertFalse(current().getView().findViewById(R.id.btNotifications).isSelected());
	}

	@Test
	public void newApplicationWithdrawnOrAlreadyChosenOnlyShowsAToast() throws Exception {
		ParseUser sender = newUser("mittente");
		newUser("capo");
		ParseObject[] jobs = new ParseObject[2];
		String[] appls = new String[2];
		for (int i = 0; i < 2; i++) {
			jobs[i] = ParseHelper.addNewJob(null, ParseHelper.getJobCategoryList().get(0), "Aiuto", "Qui", new LatLng(36 + Math.random() * 10, 7 + Math.random() * 11), 20);
			appls[i] = rest("POST", "/classes/Application", new JSONObject().put("job", pointer("Job", jobs[i]))
					.put("jobber", pointer("_User", sender)).put("offer", 15)).getString("objectId");
		}
		// Each application produces one notification.
		idleUntil("the new applications", () -> ParseHelper.getNotification(0, true).size() == 2);
		rest("DELETE", "/classes/Application/" + appls[0], null);
		// The first application is deleted and the second set as chosen. Newest first, row 0
		// belongs to the chosen one ("already set") and row 1 to the deleted one ("removed").
		assertTrue(ParseHelper.setApplication(jobs[1], ParseObject.createWithoutData("Application", appls[1])));

		startMain();
		for (int pos = 0; pos < 2; pos++) {
			ListView lv = listOf(openList());
			lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
			final String toast = act.getString(pos == 0 ? R.string.appl_already_set : R.string.appl_removed);
			idleUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
			// Neither notification navigates; the list stays on screen.
			assertTrue(current() instanceof NotificationListFragment);
			act.onBackPressed();
		}
	}

	@Test
	public void noNotificationsShowsTheEmptyBox() throws Exception {
		newUser("nessuna");
		startMain();
		final View root = openList();
		// With no notifications the empty box shows and the list view is gone.
		idleUntil("the empty box", () -> root.findViewById(R.id.boxNoNot).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, root.findViewById(R.id.lvContents).getVisibility());
	}
}
