/*
 * Drives the first screen through a Facebook login under Robolectric and checks the profile form
 * filled from the account's profile, then reads the saved user back through REST. The first test
 * logs in twice in order. The first login completes the profile and reaches the policy screen.
 * Once the test marks the regulation accepted on the server, the second login goes straight to
 * MainActivity as the same user. The second test drops the gender from the profile, so the form
 * must ask for it.
 */
package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.StandInAccount;
import com.parse.ParseUser;

import it.drabevan.gogojobo.fragments.first.PolicyFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

/** Log in with Facebook, then complete the profile. */
public class FacebookTest extends PlaceTestCase {

	@Test
	public void facebookLoginCompletesProfileThenGoesStraightIn() throws Exception {
		String email = newFacebookAccount();
		loginWithFacebook();
		// The form fills in after the login's asynchronous work, so this polls until the name
		// field holds the profile's first name.
		waitFor("the profile form filled from Facebook", () -> text(R.id.edName).equals("Marco"));
		assertEquals("Bianchi", text(R.id.edSurname));
		assertEquals(email, text(R.id.edEmail));
		assertEquals("M", view(R.id.lblGender).getTag());
		// GregorianCalendar months count from zero, so 3 here is April; the label keeps the
		// birthday as a Date in its tag, not only as text.
		assertEquals(new GregorianCalendar(1985, 3, 23).getTime(), view(R.id.lblBirthday).getTag());
		// A gender known from the profile hides the picker button.
		assertEquals(View.GONE, view(R.id.btGender).getVisibility());
		((EditText) view(R.id.edMobilephone)).setText("3337654321");
		view(R.id.btButton).performClick();
		waitFor("the policy screen", () -> current() instanceof PolicyFragment);
		String id = ParseUser.getCurrentUser().getObjectId();
		// Reading the user from the server, not from the cached ParseUser, checks what the save
		// actually stored.
		JSONObject saved = rest("GET", "/users/" + id, null);
		assertEquals("Marco", saved.getString("name"));
		assertEquals("M", saved.getString("gender"));
		assertEquals("3337654321", saved.getString("mobilephone"));
		assertEquals(email, saved.getString("email"));
		assertTrue(saved.getBoolean("profilecomplete"));

		// The accepted regulation, written on the server, is what lets the second login skip the
		// policy screen.
		rest("PUT", "/users/" + id, new JSONObject().put("regulationaccepted", true));
		// A fresh FirstActivity replaces controller, so later view lookups act on the new
		// activity.
		loginWithFacebook();
		// peek leaves the intent queued, so getNextStartedActivity can take it on the next line.
		waitFor("the job list", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		// The same object id shows the second login reused the account rather than creating
		// another user.
		assertEquals(id, ParseUser.getCurrentUser().getObjectId());
	}

	@Test
	public void unknownGenderShowsGenderPicker() throws Exception {
		newFacebookAccount();
		// With gender gone from the profile before the login, the form cannot fill it.
		StandInAccount.profile.remove("gender");
		loginWithFacebook();
		waitFor("the profile form filled from Facebook", () -> text(R.id.edName).equals("Marco"));
		assertEquals(View.VISIBLE, view(R.id.btGender).getVisibility());
		// With no gender the submit is refused with a toast, and the screen stays.
		view(R.id.btButton).performClick();
		assertEquals(str(R.string.myprofile_incomplete_data), ShadowToast.getTextOfLatestToast());
		view(R.id.btGender).performClick();
		// Item 1 of the picker must be the female choice: tag "F", label "Donna".
		shadowOf(nextDialog(null)).clickOnItem(1);
		assertEquals("F", view(R.id.lblGender).getTag());
		assertEquals("Donna", text(R.id.lblGender));
	}

	private void loginWithFacebook() {
		// setup runs create, start and resume, so the connect button exists before the click.
		controller = Robolectric.buildActivity(FirstActivity.class, new Intent().putExtra("bypassSplash", true)).setup();
		view(R.id.btFacebookConnect).performClick();
	}
}
