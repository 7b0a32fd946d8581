/*
 * Tests the job list screen: paging of jobs near the test's random place, the filters and their
 * saved preferences, applying with a price and withdrawing, location turned off over the filters,
 * the empty list, and a server error. Each test creates users and jobs on the backend, then starts
 * MainActivity at its place. It reads the list through rows, items and row, which wait for the
 * list to load. The private helpers location, openFilters and confirmFilters each wait for the
 * expected fragment before returning, so later steps act on that screen.
 */
package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.fragments.FiltersFragment;
import it.drabevan.gogojobo.fragments.GenericAlertFragment;
import it.drabevan.gogojobo.fragments.JobListFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/** Browse jobs near me, filters, apply and withdraw, and the rules of the list. */
public class JobListTest extends JobsTestCase {

	@Test
	public void browseJobsNearMe() throws Exception {
		ParseUser me = newUser("anna");
		// The signed-in user's own job; it must never show in that user's list.
		ParseObject mine = post(0, "il mio lavoro", 3);
		newUser("boss");
		for (int i = 0; i < 11; i++)
			post(i % 2, "lavoro " + i, i);
		// The second user applies to the first user's job; once the first user is signed in again,
		// that application is the badge's 1.
		ParseHelper.addApplication(mine, 20);
		post(0, "troppo lontano", 60);
		signIn(me);

		startMain();
		List<String> page = rows(R.id.lvContents);
		assertEquals(10, page.size());
		assertEquals("lavoro 10", page.get(0));
		idleUntil("the notification badge", () -> "1".equals(text(R.id.btNotifications)) && view(R.id.btNotifications).isSelected());

		scrollToEnd(R.id.lvContents);
		// Right after the end is reached, one footer shows while the next page loads.
		assertEquals(1, list(R.id.lvContents).getFooterViewsCount());
		// Older jobs of other tests may lie within 50 km too and follow ours.
		idleUntil("the second page", () -> list(R.id.lvContents).getFooterViewsCount() == 0);
		// Index 10 is the first row of the second page.
		assertEquals("lavoro 0", rows(R.id.lvContents).get(10));
		assertFalse(rows(R.id.lvContents).contains("il mio lavoro"));
		scrollToEnd(R.id.lvContents);
		// After the last page, reaching the end again adds no footer.
		assertEquals(0, list(R.id.lvContents).getFooterViewsCount());

		((PullToRefreshListView) view(R.id.lvContents)).setRefreshing(true);
		// A refresh reloads from page 0, so the list shrinks back to 10 items.
		idleUntil("the refreshed list", () -> items(R.id.lvContents).size() == 10);
	}

	@Test
	public void filterByCategoryAndDistance() throws Exception {
		newUser("boss");
		post(0, "vicino", 1);
		post(1, "altra categoria", 1);
		post(0, "a trenta km", 30);
		post(0, "lontanissimo", 300);
		ParseUser me = newUser("anna");
		startMain();
		// Jobs within the default reach are listed; the 300 km one is not.
		assertTrue(rows(R.id.lvContents).containsAll(Arrays.asList("vicino", "altra categoria", "a trenta km")));
		assertFalse(rows(R.id.lvContents).contains("lontanissimo"));
		assertVisible(true, view(R.id.tabBarFiltriMessage));

		openFilters();
		ListView lv = list(R.id.listView_fragment_filtri_categories);
		// A tap on the header, around the distance, selects nothing.
		lv.performItemClick(lv.getChildAt(0), 0, -1);
		for (int pos = 2; pos <= 5; pos++)
			lv.performItemClick(lv.getChildAt(pos), pos, pos - 1);
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		waitToast(R.string.filter_message_at_least_one_category);
		((SeekBar) view(R.id.seekBar_fragment_filtri)).setProgress(9);
		// Progress 9 shows 10 km and progress 0 gives 1 km, so the km value is progress plus one;
		// progress 100 means no distance limit.
		assertEquals(str(R.string.distance_label_km, 10), text(R.id.textView_filtri_rangeCurrentValue));
		confirmFilters();
		// Only "vicino" is both in the one chosen category and within 10 km.
		assertEquals(Arrays.asList("vicino"), rows(R.id.lvContents));
		assertEquals("Commissioni", text(R.id.textView_jobList_preference_categories));
		assertEquals(str(R.string.distance_label_km, 10), text(R.id.textView_jobList_preference_km));
		// The chosen radius and category are also stored on the server in the user's preferences
		// object.
		ParseObject prefs = ParseHelper.getPreferencesForUser(me);
		assertEquals(10, prefs.getInt("radius"));
		assertEquals("Commissioni", prefs.getRelation("category").getQuery().find().get(0).getString("title"));

		openFilters();
		lv = list(R.id.listView_fragment_filtri_categories);
		// The reopened screen shows the saved choice: row 1 checked, row 2 not.
		assertVisible(true, lv.getChildAt(1).findViewById(R.id.imageView_item_category_checkbox));
		assertVisible(false, lv.getChildAt(2).findViewById(R.id.imageView_item_category_checkbox));
		assertEquals(str(R.string.distance_label_km, 10), text(R.id.textView_filtri_rangeCurrentValue));
		((SeekBar) view(R.id.seekBar_fragment_filtri)).setProgress(100);
		assertEquals(str(R.string.filter_distance_all), text(R.id.textView_filtri_rangeCurrentValue));
		confirmFilters();
		List<String> all = rows(R.id.lvContents);
		// With no distance limit the 300 km job shows, but the category still leaves out "altra
		// categoria".
		assertTrue(all.containsAll(Arrays.asList("vicino", "a trenta km", "lontanissimo")));
		assertFalse(all.contains("altra categoria"));
		assertEquals(str(R.string.filter_distance_all), text(R.id.textView_jobList_preference_km));

		// 1 km, the bar's lowest value, stays 1 km when the filters are confirmed again untouched.
		openFilters();
		((SeekBar) view(R.id.seekBar_fragment_filtri)).setProgress(0);
		confirmFilters();
		// The save may land after the screen changes, so this polls the server for 1.
		idleUntil("1 km saved", () -> ParseHelper.getPreferencesForUser(me).getInt("radius") == 1);
		openFilters();
		// Confirming untouched filters must keep the 1 km, both on screen and on the server.
		confirmFilters();
		assertEquals(str(R.string.distance_label_km, 1), text(R.id.textView_jobList_preference_km));
		assertEquals(1, ParseHelper.getPreferencesForUser(me).getInt("radius"));
	}

	/** Location off over the filters: its alert survives a recreation; the filters come back as they were left. */
	@Test
	public void filtersUnderLocationAlert() throws Exception {
		newUser("anna");
		startMain();
		openFilters();
		ListView lv = list(R.id.listView_fragment_filtri_categories);
		// Row 1 is tapped off here; after the recreation it must still be off.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		((SeekBar) view(R.id.seekBar_fragment_filtri)).setProgress(9);
		location(false);
		// Location off then on brings back the filters with the 10 km kept.
		location(true);
		assertEquals(str(R.string.distance_label_km, 10), text(R.id.textView_filtri_rangeCurrentValue));

		location(false);
		// Recreating while the location alert shows must keep the alert screen.
		main.recreate();
		idle();
		assertEquals(str(R.string.frame_location_off), text(R.id.txtContent));
		// The new filters screen keeps the selection it saved.
		location(true);
		idleUntil("the categories", () -> view(R.id.linearLayout_loadingScreen).getVisibility() == View.GONE);
		// The rows become children of the list only after a layout, so getChildAt can find them.
		layout();
		lv = list(R.id.listView_fragment_filtri_categories);
		assertVisible(false, lv.getChildAt(1).findViewById(R.id.imageView_item_category_checkbox));
		assertVisible(true, lv.getChildAt(2).findViewById(R.id.imageView_item_category_checkbox));
	}

	/** The user turns location off or on in the settings and comes back to the app. */
	private void location(boolean on) {
		LocationManager lm = (LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		// A pause and resume mimics leaving for the settings and coming back, which is when the
		// new provider state takes effect.
		main.pause().resume();
		// Both providers share one state, so on leads to the filters and off to the alert.
		waitScreen(on ? FiltersFragment.class : GenericAlertFragment.class);
	}

	private void confirmFilters() {
		view(R.id.relativeLayout_fragment_filtri_button_container).performClick();
		waitScreen(JobListFragment.class);
	}

	private void openFilters() {
		view(R.id.tabBarFiltriContainer).performClick();
		waitScreen(FiltersFragment.class);
		// The categories load behind a loading screen; the layout then puts their rows in place
		// for getChildAt.
		idleUntil("the categories", () -> view(R.id.linearLayout_loadingScreen).getVisibility() == View.GONE);
		layout();
	}

	@Test
	public void applyWithPriceAndWithdraw() throws Exception {
		newUser("boss");
		ParseObject job = post(2, "da fare", 2);
		ParseUser me = newUser("anna");
		startMain();
		// Before applying, the row offers only the apply button.
		assertVisible(true, row(R.id.lvContents, "da fare").findViewById(R.id.btConfirm));
		assertVisible(false, row(R.id.lvContents, "da fare").findViewById(R.id.btAbort));
		row(R.id.lvContents, "da fare").findViewById(R.id.btConfirm).performClick();
		AlertDialog price = dialog();
		EditText offer = (EditText) price.findViewById(R.id.edText);
		// The offer field starts at the job's price of 50, given by post.
		assertEquals("50", offer.getText().toString());
		// Each pair is an input and the toast it must raise: 0 is below the minimum, 1000 above
		// the maximum, and an empty text is invalid. In every case the dialog stays open.
		Object[][] refused = {{"0", R.string.appl_price_min}, {"1000", R.string.appl_price_max}, {"", R.string.appl_price_invalid}};
		for (Object[] c : refused) {
			offer.setText((String) c[0]);
			price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitToast((Integer) c[1]);
			assertTrue(price.isShowing());
		}
		offer.setText("45");
		price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil("withdraw instead of apply", () -> row(R.id.lvContents, "da fare").findViewById(R.id.btAbort).getVisibility() == View.VISIBLE);
		assertVisible(false, row(R.id.lvContents, "da fare").findViewById(R.id.btConfirm));
		ParseQuery<ParseObject> applications = ParseQuery.getQuery("Application").whereEqualTo("job", job).whereEqualTo("jobber", me);
		// The application saved on the server carries the offer of 45.
		assertEquals(45, applications.getFirst().getInt("offer"));

		// After a refresh the list holds new objects, so a changed first item by identity shows
		// the reload happened.
		final ParseObject shown = items(R.id.lvContents).get(0);
		((PullToRefreshListView) view(R.id.lvContents)).setRefreshing(true);
		idleUntil("the refreshed list", () -> items(R.id.lvContents).get(0) != shown);
		// Even rebuilt from the server, the row still offers withdrawal.
		assertVisible(true, row(R.id.lvContents, "da fare").findViewById(R.id.btAbort));

		row(R.id.lvContents, "da fare").findViewById(R.id.btAbort).performClick();
		answerYes();
		idleUntil("apply again", () -> row(R.id.lvContents, "da fare").findViewById(R.id.btConfirm).getVisibility() == View.VISIBLE);
		// Withdrawing deletes the application on the server.
		assertEquals(0, applications.count());
	}

	@Test
	public void emptyPlaceOffersFilters() throws Exception {
		newUser("anna");
		startMain();
		idleUntil("the empty list", () -> view(R.id.frEmpty).getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.job_list_empty_50), text(R.id.lblEmpty));
		// The empty frame's button leads to the filters.
		view(R.id.btGoToFilters).performClick();
		waitScreen(FiltersFragment.class);
	}

	@Test
	public void serverFailureShowsServerError() throws Exception {
		ParseUser me = newUser("anna");
		// Finds the server session object for the user's token with a URL-encoded JSON where
		// clause.
		JSONObject sessions = rest("GET", "/sessions?where=" + URLEncoder.encode("{\"sessionToken\":\"" + me.getSessionToken() + "\"}", "UTF-8"), null);
		// Deleting the session turns the user's token invalid on the server.
		rest("DELETE", "/sessions/" + sessions.getJSONArray("results").getJSONObject(0).getString("objectId"), null);
		// The server may still hold the session for a few seconds in its cache.
		idleUntil("the session refused", () -> {
			try {
				// A successful fetch means the session is still accepted, so the wait goes on;
				// only INVALID_SESSION_TOKEN ends it.
				me.fetch();
				return false;
			} catch (ParseException e) {
				return e.getCode() == ParseException.INVALID_SESSION_TOKEN;
			}
		});
		startMain();
		// With the session refused, the first load fails into the empty frame with server_error
		// and hides its invite and filters buttons.
		idleUntil("the error", () -> str(R.string.server_error).equals(text(R.id.lblEmpty)));
		assertVisible(true, view(R.id.frEmpty));
		assertVisible(false, view(R.id.btInvite));
		assertVisible(false, view(R.id.btGoToFilters));
		((PullToRefreshListView) view(R.id.lvContents)).setRefreshing(true);
		// A refresh under the same failure shows the error as a toast.
		waitToast(R.string.server_error);
	}
}
