/*
 * Drives the new-job form end to end on top of PlaceTestCase's per-test place and geocoder. Each
 * test registers addresses, opens the form from the job list and fills category, price and text
 * through fillForm. It then publishes and checks the saved Job row over REST, or the item recorded
 * in StandInAccount.shared. The map test picks the place by typing into the address autocomplete,
 * choosing its single suggestion and tapping the marker bubble. The two Facebook tests differ in
 * how the user logs in, which decides whether the toggle starts checked and whether the job goes
 * out as a GraphPost or through the share dialog.
 */
package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Address;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphPost;
import com.facebook.StandInAccount;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import it.drabevan.gogojobo.components.DelayAutoCompleteTextView;
import it.drabevan.gogojobo.data.FacebookHelper;
import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.fragments.JobListFragment;
import it.drabevan.gogojobo.fragments.MapFragment;
import it.drabevan.gogojobo.fragments.NewJobFragment;
import it.drabevan.gogojobo.fragments.NewJobPublishedFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;

import bolts.Task;

public class NewJobTest extends PlaceTestCase {

	/** Posting a job: place from the device position, then picked on the map; category, price, text; saved, and back to the list. */
	@Test
	public void postJobWithPlacePickedOnMap() throws Exception {
		// The user's objectId is used later to find the saved job through its boss pointer.
		ParseUser boss = newUser("Carla");
		// This address sits exactly at the test's place, so the nearest-first geocoder answers it
		// for the device position and the form's label reads "Borgo Alto".
		address("Piazza Grande 1", "Borgo Alto", lat, lon);
		Address picked = address("Via Verdi 3", "villanova", lat + 0.01, lon + 0.01);
		openForm();
		// An empty form must be refused with the incomplete-data toast before anything is saved.
		view(R.id.btButton).performClick();
		assertEquals(str(R.string.new_job_incomplete_data), ShadowToast.getTextOfLatestToast());

		view(R.id.btPosizione).performClick();
		waitFor("the map", () -> current() instanceof MapFragment);
		DelayAutoCompleteTextView edac = (DelayAutoCompleteTextView) view(R.id.edacAddress);
		// The map screen starts with the address of the device position already in the field.
		assertEquals("Piazza Grande 1, Borgo Alto", edac.getText().toString());
		edac.requestFocus();
		edac.setText("via verdi");
		// Suggestions come from the geocoder's name search after the widget's delay, so the test
		// polls instead of asserting at once.
		waitFor("the suggestions", () -> edac.getAdapter().getCount() > 0);
		// Robolectric keeps the window's visibility GONE, which stops the widget opening its drop-down
		edac.showDropDown();
		// Only "Via Verdi 3, villanova" contains the typed text, so there is exactly one
		// suggestion.
		assertEquals(1, edac.getAdapter().getCount());
		// The popup's ListView is read from the widget's private mPopup field.
		ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(edac, "mPopup")).getListView();
		// Suggestion rows exist only once the looper has laid them out.
		waitFor("the suggestion rows", () -> suggestions.getChildCount() == 1);
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		// Choosing the suggestion moves the marker and opens its bubble; bubble() stays null until
		// the container is shown.
		waitFor("the marker's bubble", () -> bubble(view(R.id.mapFrame)) != null);
		assertEquals("Via Verdi 3, villanova", edac.getText().toString());
		assertEquals("villanova", ((TextView) bubble(view(R.id.mapFrame)).findViewById(R.id.tooltip_title)).getText().toString());
		// Touches go to the map frame's first child, which holds the bubble.
		View map = ((ViewGroup) view(R.id.mapFrame)).getChildAt(0);
		int[] at = new int[2];
		bubble(map).getLocationOnScreen(at);
		// Aims at the bubble's centre in screen coordinates. For example, top-left (100, 200) with
		// size 80×40 gives (140, 220).
		float x = at[0] + bubble(map).getWidth() / 2f, y = at[1] + bubble(map).getHeight() / 2f;
		// A down and an up 100 ms apart at the same point make a tap on the bubble, which takes
		// the picked place back to the form.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
		waitFor("the form with the picked place", () -> current() instanceof NewJobFragment && text(R.id.lblPosizione).equals("villanova"));

		// Only this test passes checkPrices, so the refused prices are covered here.
		fillForm("Potare la siepe", true);
		view(R.id.btButton).performClick();
		waitFor("the published screen", () -> current() instanceof NewJobPublishedFragment);
		JSONObject where = new JSONObject().put("boss", pointer("_User", boss.getObjectId()));
		// The where clause goes URL-encoded in the query string, and the first matching row is
		// taken.
		JSONObject job = rest("GET", "/classes/Job?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results").getJSONObject(0);
		assertEquals("Villanova", job.getString("location"));
		assertEquals(25, job.getInt("price"));
		assertEquals("Potare la siepe", job.getString("text"));
		// The latitude comes back from a server GeoPoint, so it is compared within 1e-6 degrees.
		assertEquals(picked.getLatitude(), job.getJSONObject("geolocation").getDouble("latitude"), 1e-6);
		// The toggle was left as it starts for an e-mail user, so nothing was shared.
		assertTrue(StandInAccount.shared.isEmpty());

		view(R.id.btButton).performClick();
		// The list holds other users' jobs only, and there are none around this place.
		waitFor("the job list without the own job", () -> current() instanceof JobListFragment && view(R.id.frEmpty).getVisibility() == View.VISIBLE);
	}

	/** A Facebook user's new job is posted on their timeline, after asking the publish permission. */
	@Test
	public void publishNewJobOnFacebook() throws Exception {
		newFacebookAccount();
		// Logs in through Parse's Facebook utilities with the account prepared by
		// newFacebookAccount.
		Task<ParseUser> login = ParseFacebookUtils.logInWithReadPermissionsInBackground(null, FacebookHelper.FB_LOGIN_PERMISSIONS, null);
		waitFor("the Facebook log-in", login::isCompleted);
		ParseUser user = login.getResult();
		user.put("name", "Marco");
		user.put("profilecomplete", true);
		user.put("regulationaccepted", true);
		user.put("tutorialshowed", true);
		// The profile flags are saved before initSession, so the session starts from this finished
		// user.
		user.save();
		SessionHelper.initSession();
		address("Piazza Grande 1", "Borgo Alto", lat, lon);
		openForm();
		fillForm("Pulire il garage", false);
		// For a Facebook user the publish toggle starts checked.
		assertTrue(((CheckBox) view(R.id.toggleFacebook)).isChecked());
		view(R.id.btButton).performClick();
		waitFor("the published screen", () -> current() instanceof NewJobPublishedFragment);
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
		// The first shared item is a GraphPost; its "job" object carries the text, town and price
		// as Open Graph fields.
		JSONObject story = ((GraphPost) StandInAccount.shared.get(0)).graphObject.getJSONObject("job");
		assertEquals("Pulire il garage", story.getString("og:description"));
		assertEquals("Borgo Alto", story.getString("gogojobo:location"));
		assertEquals(25, story.getInt("gogojobo:price"));
	}

	/** Publishing to Facebook for an e-mail user: the box starts unchecked; checked, the job goes through the share dialog. */
	@Test
	public void emailUserSharesNewJobThroughShareDialog() throws Exception {
		newUser("Elena");
		address("Piazza Grande 1", "Borgo Alto", lat, lon);
		openForm();
		// The returned category title is checked below against the story's og:title.
		String category = fillForm("Stirare le camicie", false);
		CheckBox facebook = (CheckBox) view(R.id.toggleFacebook);
		assertFalse(facebook.isChecked());
		// An e-mail user has to check the box by hand to share.
		facebook.performClick();
		view(R.id.btButton).performClick();
		waitFor("the published screen", () -> current() instanceof NewJobPublishedFragment);
		// For this user the item is ShareOpenGraphContent from the share dialog, with the story
		// under the action's "job" key.
		ShareOpenGraphObject story = (ShareOpenGraphObject) ((ShareOpenGraphContent) StandInAccount.shared.get(0)).getAction().get("job");
		assertEquals(category, story.get("og:title"));
		assertEquals("Stirare le camicie", story.get("og:description"));
	}

	/** The job list, then the new-job form with its place from the device position. */
	private void openForm() {
		startMain();
		view(R.id.btAddJob).performClick();
		// The label gets its town by reverse-geocoding the device position, so an address at (lat,
		// lon) must be registered first.
		waitFor("the place from the device position", () -> text(R.id.lblPosizione).equals("Borgo Alto"));
	}

	/** Category (the first), price (0 and 1000 refused, then 25) and text; returns the category. */
	private String fillForm(String text, boolean checkPrices) {
		view(R.id.btCategoria).performClick();
		AlertDialog categories = nextDialog(null);
		// The dialog's first item is a category ParseObject, and its title must appear in the
		// label after the click.
		String category = ((ParseObject) categories.getListView().getAdapter().getItem(0)).getString("title");
		shadowOf(categories).clickOnItem(0);
		assertEquals(category, text(R.id.lblCategoria));

		view(R.id.btOfferta).performClick();
		// Runs the looper so the price dialog exists before the latest dialog is read.
		idle();
		AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
		if (checkPrices) {
			// A price of 0 gets the minimum toast and 1000 the maximum toast. After both refusals
			// the dialog stays open.
			setPrice(price, "0");
			assertEquals(str(R.string.new_job_price_min), ShadowToast.getTextOfLatestToast());
			setPrice(price, "1000");
			assertEquals(str(R.string.new_job_price_max), ShadowToast.getTextOfLatestToast());
			assertTrue(price.isShowing());
		}
		// 25 is accepted: the dialog closes and the label shows "25 €".
		setPrice(price, "25");
		assertFalse(price.isShowing());
		assertEquals("25 \u20ac", text(R.id.lblOfferta));

		((EditText) view(R.id.edText)).setText(text);
		return category;
	}

	/**
	 * Types the value into the dialog, presses OK and runs the looper, so the toast or the
	 * dismissal has happened before the caller asserts.
	 */
	private static void setPrice(AlertDialog price, String value) {
		((EditText) price.findViewById(R.id.edText)).setText(value);
		price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static View bubble(View map) {
		View bubble = map.findViewById(R.id.map_bubble_container);
		// Returns null unless the bubble exists and is shown along with its ancestors, so waits
		// can poll for non-null.
		return bubble != null && bubble.isShown() ? bubble : null;
	}
}
