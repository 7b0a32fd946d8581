/*
 * Drives the invite and share menus of the main screen and the contact dialog through Robolectric,
 * then asserts on the intents the app starts. menu clicks a button and returns the dialog it
 * opened, choose picks an entry from it by label and returns the next activity started, and
 * contact does the same for contact dialog entries by position. Which entries appear depends on
 * the installed packages: with none of the Facebook, Twitter or WhatsApp packages only E-mail and
 * SMS show, and with all three all five show.
 */
package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.facebook.StandInAccount;
import com.facebook.share.model.ShareLinkContent;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseUser;

import it.drabevan.gogojobo.components.dialogs.ContactDialog;
import it.drabevan.gogojobo.data.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** Share a job and invite friends, contact a user. */
public class ShareContactTest extends PlaceTestCase {

	/**
	 * The full menu in order, expected once the three app packages are installed.
	 */
	private static final List<String> ALL = Arrays.asList("Facebook", "Twitter", "E-mail", "SMS", "WhatsApp");

	@Test
	public void shareJobAndInviteFriends() throws Exception {
		ParseUser boss = newUser("Bruno");
		newUser("Gino");
		startMain();
		assertEquals(Arrays.asList("E-mail", "SMS"), labels(menu(R.id.btInvite)));
		// The invite e-mail goes through a chooser with its own title; the wrapped intent holds
		// the mailto data.
		Intent chooser = choose(R.id.btInvite, "E-mail");
		assertEquals(str(R.string.job_list_bt_invite), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Uri mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
		// Uri.decode lets the address be compared with the unencoded strings; the body includes
		// the signed-in user's name.
		assertEquals("mailto:?subject=" + str(R.string.invite_email_subj) + "&body=" + str(R.string.invite_email, "Gino"), Uri.decode(mail.toString()));
		assertEquals(str(R.string.invite_short_2), choose(R.id.btInvite, "SMS").getStringExtra("sms_body"));
		install(AppConfig.FB_PACKAGE, AppConfig.TW_PACKAGE, AppConfig.WHATSAPP_PACKAGE);
		assertEquals(ALL, labels(menu(R.id.btInvite)));

		newJob(boss, "Dipingere la staccionata", "Castelvecchio");
		// Pausing and resuming makes the list show the job posted while the activity ran.
		controller.pause().resume();
		// The row must exist and contain its share button before menu can target it.
		waitFor("the job's row", () -> list().getChildCount() > 0 && list().getChildAt(0).findViewById(R.id.btShare) != null);
		assertEquals(ALL, labels(menu(R.id.btShare)));
		chooser = choose(R.id.btShare, "E-mail");
		assertEquals(str(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
		assertEquals("mailto:?subject=" + str(R.string.share_text_email_subj) + "&body="
				+ str(R.string.share_text_email, "Castelvecchio", "Dipingere la staccionata", "Gino"), Uri.decode(mail.toString()));
		Intent sms = choose(R.id.btShare, "SMS");
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(str(R.string.share_text_sms), sms.getStringExtra("sms_body"));
		// Sharing to Facebook starts no activity; the content is recorded instead and read back as
		// the first share.
		assertNull(choose(R.id.btShare, "Facebook"));
		assertEquals(str(R.string.share_text_fb, "Dipingere la staccionata"), ((ShareLinkContent) StandInAccount.shared.get(0)).getContentDescription());
		Intent tweet = choose(R.id.btShare, "Twitter");
		assertEquals(AppConfig.TW_PACKAGE, tweet.getPackage());
		assertEquals(str(R.string.share_text_tw), tweet.getStringExtra(Intent.EXTRA_TEXT));
		Intent whatsapp = choose(R.id.btShare, "WhatsApp");
		assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
		assertEquals(AppConfig.WHATSAPP_PACKAGE, whatsapp.getPackage());
		assertEquals(str(R.string.share_text_whapp), whatsapp.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void contactUser() throws Exception {
		String id = newUser("Lia").getObjectId();
		newUser("Gino");
		// The user is fetched again by id, so fields such as mobilephone come from the server.
		ParseUser other = ParseUser.getQuery().get(id);
		// A bare Activity is enough to host the contact dialog.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ContactDialog.displayContactDialog(act, other);
		assertEquals(Arrays.asList(str(R.string.call), str(R.string.sendsms), str(R.string.sendemail)), labels(ShadowAlertDialog.getLatestAlertDialog()));
		Intent call = contact(act, other, 0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + other.getString("mobilephone"), call.getDataString());
		Intent sms = contact(act, other, 1);
		assertEquals(other.getString("mobilephone"), sms.getStringExtra("address"));
		assertEquals("", sms.getStringExtra("sms_body"));
		assertEquals("mailto:" + other.getEmail(), contact(act, other, 2).getDataString());
		install(AppConfig.WHATSAPP_PACKAGE);
		// After WhatsApp is installed, the same position that sent e-mail starts a WhatsApp smsto
		// intent, so the entry list changes with the install.
		Intent whatsapp = contact(act, other, 2);
		assertEquals(Intent.ACTION_SENDTO, whatsapp.getAction());
		assertEquals("smsto:" + other.getString("mobilephone"), whatsapp.getDataString());
		assertEquals(AppConfig.WHATSAPP_PACKAGE, whatsapp.getPackage());
	}

	private ListView list() {
		return ((PullToRefreshListView) view(R.id.lvContents)).getRefreshableView();
	}

	/** Opens the menu of the button (in the list's first row when it has one). */
	private AlertDialog menu(int button) {
		// Remembered so that nextDialog returns only a dialog opened after this one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The button in the first row is preferred when that row has it, otherwise the screen's
		// own button: invite sits on the screen and share in each row.
		View row = list().getChildCount() > 0 ? list().getChildAt(0) : null;
		(row != null && row.findViewById(button) != null ? row.findViewById(button) : view(button)).performClick();
		return nextDialog(before);
	}

	/** Picks the entry of the button's menu; returns the activity it starts (null when none). */
	private Intent choose(int button, String label) {
		AlertDialog menu = menu(button);
		// A label missing from the menu gives index -1.
		shadowOf(menu).clickOnItem(labels(menu).indexOf(label));
		// Reads the main activity's started-activity queue; each read removes the intent it
		// returns.
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	private static Intent contact(Activity act, ParseUser user, int entry) {
		ContactDialog.displayContactDialog(act, user);
		// The latest dialog is the one just displayed, so its item at this position is clicked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		return shadowOf(act).getNextStartedActivity();
	}
}
