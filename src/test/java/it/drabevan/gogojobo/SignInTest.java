/*
 * Walks the first-run screens of FirstActivity under Robolectric against a live backend: opening
 * the app, e-mail login, signup, password recovery, terms acceptance, and how unfinished accounts
 * are routed. Tests drive the screens with type and click, wait for a given fragment, and check
 * the outcome through toasts, started activities and user rows read over REST. Verification and
 * reset links are read from the mail files the server writes. loginChoice and loginScreen sign out
 * first and skip the splash, so each scenario starts from the login choice.
 */
package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.parse.ParseUser;

import it.drabevan.gogojobo.data.SessionHelper;
import it.drabevan.gogojobo.fragments.JobListFragment;
import it.drabevan.gogojobo.fragments.first.LoginEmailFragment;
import it.drabevan.gogojobo.fragments.first.LoginFragment;
import it.drabevan.gogojobo.fragments.first.PasswordRecoveryEndFragment;
import it.drabevan.gogojobo.fragments.first.PasswordRecoveryStartFragment;
import it.drabevan.gogojobo.fragments.first.PolicyFragment;
import it.drabevan.gogojobo.fragments.first.SignupEndFragment;
import it.drabevan.gogojobo.fragments.first.SignupFragment;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Open the app, e-mail login, e-mail signup, password recovery, terms and privacy. */
public class SignInTest extends AppTestCase {

	@Test
	public void openApp() throws Exception {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		waitFor(first, LoginFragment.class);
		assertTrue(first.findViewById(R.id.btEmailSignup).isShown());
		// With no session, MainActivity immediately starts FirstActivity.
		started(Robolectric.buildActivity(MainActivity.class).setup().get(), FirstActivity.class);

		newUser("j1");
		SessionHelper.setWelcomeDone();
		// Signed in with the welcome done, FirstActivity starts MainActivity and finishes itself.
		first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		Intent main = started(first, MainActivity.class);
		assertTrue(first.isFinishing());
		waitFor(Robolectric.buildActivity(MainActivity.class, main).setup().get(), JobListFragment.class);
	}

	@Test
	public void loginWithEmail() throws Exception {
		String email = newUser("j2").getEmail();
		FragmentActivity a = loginScreen();
		// The upper-cased address must still log in later, with the stored address returned in its
		// original form.
		type(a, R.id.edEmail, email.toUpperCase());
		// With no password yet, the click shows the incomplete-data toast.
		clickForToast(a, R.id.btLogin, R.string.login_incomplete_data);
		type(a, R.id.edPassword, "sbagliata");
		clickForToast(a, R.id.btLogin, R.string.login_email_wrong);
		assertFalse(SessionHelper.isSessionActive());
		type(a, R.id.edPassword, PASSWORD);
		inTurkish(() -> click(a, R.id.btLogin));
		started(a, MainActivity.class);
		assertEquals(email, SessionHelper.getCurrentUser().getEmail());
		assertTrue(SessionHelper.isSessionValid());
	}

	@Test
	public void loginRoutesUnfinishedAccounts() throws Exception {
		ParseUser user = newUser("j2b");
		// An unverified e-mail sends login to the end-of-signup screen with no session.
		rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("emailVerified", false));
		FragmentActivity a = loginScreen();
		login(a, user.getEmail(), PASSWORD);
		waitFor(a, SignupEndFragment.class);
		assertFalse(SessionHelper.isSessionActive());

		user = newUser("j2c");
		// An incomplete profile sends login back to the signup form, this time signed in as that
		// user.
		rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("profilecomplete", false));
		a = loginScreen();
		login(a, user.getEmail(), PASSWORD);
		waitFor(a, SignupFragment.class);
		assertEquals(user.getObjectId(), SessionHelper.getCurrentUser().getObjectId());
	}

	@Test
	public void signupWithEmail() throws Exception {
		String taken = newUser("j3a").getEmail();
		FragmentActivity a = loginChoice();
		click(a, R.id.btEmailSignup);
		waitFor(a, SignupFragment.class);
		type(a, R.id.edName, "mARIO");
		type(a, R.id.edSurname, "de rossi");
		type(a, R.id.edMobilephone, "3331234567");
		type(a, R.id.edEmail, taken.toUpperCase());
		// Five characters, one below the minimum of 6 quoted by the toast.
		type(a, R.id.edPassword, "abc12");
		click(a, R.id.btGender);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		birthday(a, 17);
		// At 17 the under-age toast shows; at 18 the password-length toast follows, so age is
		// checked before password length.
		clickForToast(a, R.id.btButton, R.string.myprofile_must_be_maggiorenne);
		birthday(a, 18);
		clickForToast(a, R.id.btButton, R.string.password_change_minlength, 6);
		type(a, R.id.edPassword, PASSWORD);
		// The taken address, typed in upper case and under Turkish, must still be reported as
		// taken.
		inTurkish(() -> clickForToast(a, R.id.btButton, R.string.signup_email_taken));

		String email = newEmail("j3");
		type(a, R.id.edEmail, email);
		click(a, R.id.btButton);
		waitFor(a, PolicyFragment.class);
		click(a, R.id.btButton);
		waitFor(a, SignupEndFragment.class);
		JSONObject row = rest("GET", "/users?where=" + new JSONObject().put("email", email), null).getJSONArray("results").getJSONObject(0);
		// The mixed-case name typed earlier is stored as "Mario De Rossi".
		assertEquals("Mario De Rossi", row.getString("name") + " " + row.getString("surname"));
		assertTrue(row.getBoolean("regulationaccepted"));
		assertFalse(row.getBoolean("emailVerified"));

		HttpURLConnection get = (HttpURLConnection) new URL(link(email, "verify_email")).openConnection();
		// Redirects are not followed, so the verification link's own status is checked; any code
		// below 400 passes.
		get.setInstanceFollowRedirects(false);
		assertTrue(get.getResponseCode() < 400);
		click(a, R.id.btButton);
		waitFor(a, LoginEmailFragment.class);
		login(a, email, PASSWORD);
		started(a, MainActivity.class);
	}

	@Test
	public void recoverPassword() throws Exception {
		String email = newUser("j5").getEmail();
		FragmentActivity a = loginScreen();
		type(a, R.id.edEmail, "nessuno." + email);
		click(a, R.id.btPwdRecovery);
		waitFor(a, PasswordRecoveryStartFragment.class);
		// The address typed on the login screen carries over to the recovery screen.
		assertEquals("nessuno." + email, text(a, R.id.edEmail));
		clickForToast(a, R.id.btButton, R.string.password_forgotten_email_not_found);
		String fbEmail = newEmail("j5fb");
		// A user created with Facebook authData and no password; recovery refuses this address
		// with its own toast.
		rest("POST", "/users", new JSONObject().put("email", fbEmail).put("authData", new JSONObject()
				.put("facebook", new JSONObject().put("id", "5" + System.nanoTime()).put("access_token", "t"))));
		type(a, R.id.edEmail, fbEmail);
		clickForToast(a, R.id.btButton, R.string.password_forgotten_email_from_fb);
		type(a, R.id.edEmail, email);
		click(a, R.id.btButton);
		waitFor(a, PasswordRecoveryEndFragment.class);
		// Only waits for the reset mail to exist; its link is not opened.
		link(email, "request_password_reset");
		click(a, R.id.btButton);
		waitFor(a, LoginEmailFragment.class);
	}

	@Test
	public void acceptPolicy() throws Exception {
		ParseUser user = newUser("j6");
		rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("regulationaccepted", false));
		ActivityController<FirstActivity> first = first();
		final FragmentActivity a = loginScreen(first);
		login(a, user.getEmail(), PASSWORD);
		stepUntil("PolicyFragment", () -> current(a) instanceof PolicyFragment && current(a).isResumed());
		// The app left and resumed while the texts download
		first.pause().resume();
		// Both texts must still arrive even though the activity paused and resumed while loading.
		idleUntil("both texts", () -> text(a, R.id.lblCondizioniText).contains("Condizioni d'uso")
				&& text(a, R.id.lblPrivacyText).contains("Informativa sulla privacy"));
		click(a, R.id.btTab2);
		// Tab 2 shows its own frame and hides tab 1's.
		assertEquals(View.VISIBLE, a.findViewById(R.id.frameTab2).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.frameTab1).getVisibility());
		((CheckBox) a.findViewById(R.id.chkPrivacy)).setChecked(true);
		click(a, R.id.btButton);
		started(a, MainActivity.class);
		JSONObject row = rest("GET", "/users/" + user.getObjectId(), null);
		// Saving sets both the terms and the privacy flags on the user row.
		assertTrue(row.getBoolean("regulationaccepted") && row.getBoolean("privacyaccepted"));
	}

	@Test
	public void screensClosedWhileSaving() throws Exception {
		// The signup form closed (or turned) before the new account is saved
		ActivityController<FirstActivity> first = first();
		FragmentActivity a = loginChoice(first);
		click(a, R.id.btEmailSignup);
		waitFor(a, SignupFragment.class);
		// The birthday picker open when the form turns has no one left to give the date to: it closes
		click(a, R.id.btBirthday);
		// Recreating the activity, as a rotation would, must leave no birthday picker fragment
		// behind.
		a = first.recreate().get();
		idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("birthdayPicker"));
		type(a, R.id.edName, "Mario");
		type(a, R.id.edSurname, "Rossi");
		type(a, R.id.edEmail, newEmail("j3b"));
		type(a, R.id.edPassword, PASSWORD);
		click(a, R.id.btGender);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		birthday(a, 30);
		closedBeforeSaved(first, R.id.btButton);

		// The terms closed before their acceptance is saved
		ParseUser user = newUser("j6b");
		rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("regulationaccepted", false));
		first = first();
		a = loginScreen(first);
		login(a, user.getEmail(), PASSWORD);
		waitFor(a, PolicyFragment.class);
		closedBeforeSaved(first, R.id.btButton);
		// The acceptance still reaches the server even though the activity was destroyed before
		// the save ended.
		assertTrue(rest("GET", "/users/" + user.getObjectId(), null).getBoolean("regulationaccepted"));
	}

	// Shared steps (ProfileTest uses them too)

	static Intent started(final Activity a, Class<?> cls) {
		final Intent[] next = new Intent[1];
		// Consumes started activities until one appears; the first one found must be cls, so an
		// unrelated earlier start fails the test.
		idleUntil(cls.getSimpleName() + " started", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		// performClick returns false when the view has no click listener, so the assertion catches
		// an unwired button.
		assertTrue(a.findViewById(id).performClick());
		idle();
	}

	static void clickForToast(Activity a, int id, int message, Object... args) {
		// Earlier toasts are cleared first, so the wait looks only at what this click shows.
		ShadowToast.reset();
		click(a, id);
		waitToast(message, args);
	}

	/** The login choice, signed out. */
	static FragmentActivity loginChoice() {
		return loginChoice(first());
	}

	private static FragmentActivity loginChoice(ActivityController<FirstActivity> first) {
		// Signing out before setup makes FirstActivity open on the login choice.
		SessionHelper.destroySession();
		FragmentActivity a = first.setup().get();
		waitFor(a, LoginFragment.class);
		return a;
	}

	private static ActivityController<FirstActivity> first() {
		// The bypassSplash extra skips the splash screen.
		return Robolectric.buildActivity(FirstActivity.class, new Intent().putExtra("bypassSplash", true));
	}

	static FragmentActivity loginScreen() {
		return loginScreen(first());
	}

	private static FragmentActivity loginScreen(ActivityController<FirstActivity> first) {
		FragmentActivity a = loginChoice(first);
		click(a, R.id.btAlreadyUser);
		waitFor(a, LoginEmailFragment.class);
		return a;
	}

	static void login(Activity a, String email, String password) {
		type(a, R.id.edEmail, email);
		type(a, R.id.edPassword, password);
		click(a, R.id.btLogin);
	}

	/** Runs the steps on a device set to Turkish. */
	private static void inTurkish(Runnable steps) {
		Locale locale = Locale.getDefault();
		// Switches the JVM default locale, which the app's string handling reads during the steps.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			steps.run();
		} finally {
			// Restored in finally, so a failing step does not leave Turkish as the default for
			// later tests.
			Locale.setDefault(locale);
		}
	}

	/** Clicks the button that saves, closes the app at once, and runs what the save posts when it ends. */
	private static void closedBeforeSaved(ActivityController<FirstActivity> first, int id) {
		// The click is not followed by idle, so the save is still pending when the activity is
		// destroyed; tasksDone then runs what it posts.
		first.get().findViewById(id).performClick();
		first.pause().stop().destroy();
		tasksDone();
	}

	/** Picks the birthday of someone turning that many years old today. */
	private static void birthday(Activity a, int years) {
		Calendar day = Calendar.getInstance();
		// For example, 18 gives today's date 18 years back, someone who turns exactly 18 today.
		day.add(Calendar.YEAR, -years);
		click(a, R.id.btBirthday);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are 0-based, the same as updateDate expects.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The link of the mail of that kind the server wrote for the address (server/mail, or MAIL_DIR). */
	private static String link(final String email, String kind) throws Exception {
		// MAIL_DIR, when set, replaces the server/mail default.
		final File dir = new File(System.getenv().getOrDefault("MAIL_DIR", "server/mail"));
		// Matches the first non-space run that starts with http and contains the kind.
		final Pattern pattern = Pattern.compile("http\\S*" + kind + "\\S*");
		final String[] found = new String[1];
		idleUntil(kind + " mail", () -> {
			for (File f : dir.listFiles()) {
				Matcher m = pattern.matcher(FileUtils.readFileToString(f, "UTF-8"));
				// Only files named ending in "-" plus the address and ".txt" count; if several
				// match, the last one listed wins.
				if (f.getName().endsWith("-" + email + ".txt") && m.find())
					found[0] = m.group();
			}
			return found[0] != null;
		});
		return found[0];
	}
}
