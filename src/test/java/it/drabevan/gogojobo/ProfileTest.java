/*
 * Covers the profile flows of MainActivity with click, type and wait helpers from SignInTest. The
 * flows are the first-use tutorial and start page, editing the name and picture then logging out,
 * changing the password through its validation toasts, and saving while the activity is recreated.
 * Each test creates its user, starts MainActivity with setup() and moves through screens by
 * waiting for the expected fragment class. Server state is checked by reading the user row over
 * REST or by logging in again.
 */
package it.drabevan.gogojobo;

import static it.drabevan.gogojobo.SignInTest.click;
import static it.drabevan.gogojobo.SignInTest.clickForToast;
import static it.drabevan.gogojobo.SignInTest.login;
import static it.drabevan.gogojobo.SignInTest.loginScreen;
import static it.drabevan.gogojobo.SignInTest.started;
import static it.drabevan.gogojobo.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.parse.ParseUser;

import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.fragments.ChangePasswordFragment;
import it.drabevan.gogojobo.fragments.EditProfileFragment;
import it.drabevan.gogojobo.fragments.JobListFragment;
import it.drabevan.gogojobo.fragments.MyProfileFragment;
import it.drabevan.gogojobo.fragments.StartPageFragment;
import it.drabevan.gogojobo.fragments.WelcomeFragment;
import it.drabevan.gogojobo.fragments.first.LoginFragment;
import it.drabevan.gogojobo.helpers.UserPictureHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Tutorial and start page, edit profile, picture and log out, change password. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestCase {

	@Test
	public void tutorialOnFirstUse() throws Exception {
		ParseUser user = newUser("j7");
		// The tutorial flag is saved false so the welcome pager opens.
		user.put("tutorialshowed", false);
		user.save();
		final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(m, WelcomeFragment.class);
		assertEquals(3, ((ViewPager) m.findViewById(R.id.pager)).getAdapter().getCount());
		// The flag is saved as true on the server while the tutorial is still open.
		idleUntil("tutorial saved as shown", () -> rest("GET", "/users/" + user.getObjectId(), null).getBoolean("tutorialshowed"));
		click(m, R.id.btClose);
		waitFor(m, StartPageFragment.class);
		click(m, R.id.btButton);
		waitFor(m, JobListFragment.class);
		assertTrue(SessionHelper.getWelcomeDone());
	}

	@Test
	public void editProfileAndLogOut() throws Exception {
		ParseUser user = newUser("j19");
		MainActivity m = editProfile();
		assertEquals("j19", text(m, R.id.edName));
		// Typed in lower case; the saved name comes back capitalised per word.
		type(m, R.id.edName, "giulia maria");

		click(m, R.id.btEditPicture);
		// The negative button of the picture dialog leads to the gallery pick checked below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent pick = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		final byte[] square = squarePng();
		// The content resolver serves the generated PNG for the picked URI.
		shadowOf(m.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(square));
		// Delivers the pick result to the activity as the gallery would.
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		idle();
		assertTrue(UserPictureHelper.availableTemp(m));
		// The gallery reports no orientation: the square is kept upright.
		byte[] saved = UserPictureHelper.getTemp(m);
		Bitmap picture = BitmapFactory.decodeByteArray(saved, 0, saved.length);
		// The 300×300 input is saved as a 512×512 square.
		assertEquals(512, picture.getWidth());
		assertEquals(512, picture.getHeight());

		click(m, R.id.btSalva);
		waitFor(m, MyProfileFragment.class);
		JSONObject row = rest("GET", "/users/" + user.getObjectId(), null);
		assertEquals("Giulia Maria", row.getString("name"));
		// A non-empty URL shows the picture was uploaded with the profile.
		assertTrue(row.getJSONObject("profilepicture").getString("url").length() > 0);

		click(m, R.id.btButton);
		waitFor(m, EditProfileFragment.class);
		click(m, R.id.btLogout);
		// Logging out starts FirstActivity, finishes MainActivity and clears the current user.
		Intent first = started(m, FirstActivity.class);
		assertTrue(m.isFinishing());
		assertNull(ParseUser.getCurrentUser());
		waitFor(Robolectric.buildActivity(FirstActivity.class, first).setup().get(), LoginFragment.class);
	}

	@Test
	public void changePassword() throws Exception {
		String email = newUser("j20").getEmail();
		MainActivity m = editProfile();
		click(m, R.id.btChangePwd);
		waitFor(m, ChangePasswordFragment.class);
		passwords(m, "sbagliata", "nuova123", "nuova123");
		// Checked one failure at a time: wrong current password, then too short (the toast takes 6
		// as its argument), then a mismatch, then success.
		clickForToast(m, R.id.btButton, R.string.password_change_nocurrent);
		passwords(m, PASSWORD, "abc", "abc");
		clickForToast(m, R.id.btButton, R.string.password_change_minlength, 6);
		passwords(m, PASSWORD, "nuova123", "nuova124");
		clickForToast(m, R.id.btButton, R.string.password_change_nomatch);
		passwords(m, PASSWORD, "nuova123", "nuova123");
		clickForToast(m, R.id.btButton, R.string.password_change_ok);
		waitFor(m, EditProfileFragment.class);

		Activity a = loginScreen();
		type(a, R.id.edEmail, email);
		type(a, R.id.edPassword, PASSWORD);
		// The old password is now refused.
		clickForToast(a, R.id.btLogin, R.string.login_email_wrong);
		login(a, email, "nuova123");
		started(a, MainActivity.class);
	}

	/** The screen rotated while the profile or the new password is being saved. */
	@Test
	public void rotatedWhileSaving() throws Exception {
		ParseUser user = newUser("j19");
		MainActivity m = editProfile();
		type(m, R.id.edName, "lucia");
		assertTrue(m.findViewById(R.id.btSalva).performClick());
		// The activity is recreated while the save runs. tasksDone lets it finish, and the name is
		// still stored.
		m.recreate();
		tasksDone();
		assertEquals("Lucia", rest("GET", "/users/" + user.getObjectId(), null).getString("name"));

		m = editProfile();
		click(m, R.id.btChangePwd);
		waitFor(m, ChangePasswordFragment.class);
		passwords(m, PASSWORD, "nuova123", "nuova123");
		assertTrue(m.findViewById(R.id.btButton).performClick());
		m.recreate();
		tasksDone();
		// ParseUser.logIn throws if the new password was not saved, which fails the test.
		ParseUser.logIn(user.getUsername(), "nuova123");
	}

	/**
	 * Goes from the job list through My profile to the edit screen, marking the welcome as done
	 * first.
	 */
	private static MainActivity editProfile() {
		SessionHelper.setWelcomeDone();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(m, JobListFragment.class);
		click(m, R.id.btMyProfile);
		waitFor(m, MyProfileFragment.class);
		click(m, R.id.btButton);
		waitFor(m, EditProfileFragment.class);
		return m;
	}

	private static void passwords(Activity a, String current, String pwd, String again) {
		type(a, R.id.edCurrentPassword, current);
		type(a, R.id.edPassword, pwd);
		type(a, R.id.edPassword2, again);
	}

	private static byte[] squarePng() {
		// A solid-colour 300×300 bitmap encoded as PNG at full quality.
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
