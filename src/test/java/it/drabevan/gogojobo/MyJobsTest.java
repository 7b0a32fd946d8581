/*
 * Tests the profile screens: the current user's applications and posted jobs with each row's
 * action menu, choosing among applications, feedback in both directions, and another user's public
 * profile. Each test builds its data by switching the signed-in user with newUser and signIn, so
 * each ParseHelper call runs as the right boss or jobber, or it writes raw objects through rest
 * and pointer. It then opens the screen and reads rows, statuses and menu labels. Several tests
 * pause and resume MainActivity mid-load to check that a cut-off load or page is fetched again and
 * leaves no footer. actions must run before pick, which clicks in the menu that actions opened.
 */
package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.fragments.AddFeedbackFragment;
import it.drabevan.gogojobo.fragments.ApplicationListFragment;
import it.drabevan.gogojobo.fragments.JobListFragment;
import it.drabevan.gogojobo.fragments.MyProfileFragment;
import it.drabevan.gogojobo.fragments.NewJobFragment;
import it.drabevan.gogojobo.fragments.UserProfileFragment;
import it.drabevan.gogojobo.helpers.generic.FragmentHelpers;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Manage my jobs, choose an application, feedback, my profile, another user's profile. */
public class MyJobsTest extends JobsTestCase {

	@Test
	public void manageMyJobs() throws Exception {
		ParseUser other = newUser("boss");
		// Posted by the first user; the signed-in user's application to it will lose.
		ParseObject lost = post(0, "perso", 1);
		ParseUser me = newUser("anna");
		post(0, "senza candidati", 1);
		ParseObject withAppls = post(1, "con candidati", 1);
		ParseObject expired = post(2, "scaduto", 1);
		ParseObject assigned = post(3, "assegnato", 1);
		// Signed in as the second user, who applies to the first user's job with 10.
		ParseHelper.addApplication(lost, 10);
		newUser("terzo");
		// The third user's offer of 12, which the job's owner chooses below, so the earlier
		// application is lost.
		ParseObject chosen = ParseHelper.addApplication(lost, 12);
		ParseHelper.addApplication(withAppls, 15);
		ParseObject applAssigned = ParseHelper.addApplication(assigned, 18);
		signIn(me);
		// As the boss of "assegnato", accepts the only application to it.
		ParseHelper.setApplication(assigned, applAssigned);
		// Closing the job through REST is what makes it expired.
		rest("PUT", "/classes/Job/" + expired.getObjectId(), new JSONObject().put("closed", true));
		signIn(other);
		ParseHelper.setApplication(lost, chosen);
		signIn(me);

		openMyProfile();
		assertEquals(Arrays.asList("perso"), rows(R.id.lvAppls));
		assertEquals(str(R.string.job_status_lost), ((TextView) row(R.id.lvAppls, "perso").findViewById(R.id.txtStatus)).getText().toString());
		// A lost application offers only removal.
		assertEquals(Arrays.asList(str(R.string.rem_candidatura)), actions(R.id.lvAppls, "perso"));
		// pick acts on the menu dialog left open by actions.
		pick(0);
		answerYes();
		idleUntil("no applications", () -> view(R.id.boxNoAppls).getVisibility() == View.VISIBLE);
		assertEquals(0, ParseQuery.getQuery("Application").whereEqualTo("job", lost).whereEqualTo("jobber", me).count());

		view(R.id.btTab2).performClick();
		// Jobs are listed in reverse order of posting.
		assertEquals(Arrays.asList("assegnato", "scaduto", "con candidati", "senza candidati"), rows(R.id.lvJobs));
		assertEquals(Arrays.asList(str(R.string.rem_job), str(R.string.share)), actions(R.id.lvJobs, "con candidati"));
		// Closes this menu before the next row opens its own.
		dialog().cancel();
		// An assigned job offers only revoking the choice.
		assertEquals(Arrays.asList(str(R.string.rev_candidatura)), actions(R.id.lvJobs, "assegnato"));
		pick(0);
		// Revoking clears applicationaccepted on the server, and the row goes back to active.
		idleUntil("the revoked job", () -> fetch(assigned).getParseObject("applicationaccepted") == null);
		idleUntil("the job active again", () -> str(R.string.job_status_active).equals(
				((TextView) row(R.id.lvJobs, "assegnato").findViewById(R.id.txtStatus)).getText().toString()));

		// A job with no applications also offers editing.
		assertEquals(Arrays.asList(str(R.string.edit), str(R.string.rem_job), str(R.string.share)), actions(R.id.lvJobs, "senza candidati"));
		pick(0);
		waitScreen(NewJobFragment.class);
		main.get().onBackPressed();
		waitScreen(MyProfileFragment.class);
		// Leaving the edit screen closed the menu, so it is opened again before pick(1).
		actions(R.id.lvJobs, "senza candidati");
		pick(1);
		answerYes();
		// Three rows remain after the deletion.
		idleUntil("the deleted job", () -> rows(R.id.lvJobs).size() == 3);
		assertEquals(0, ParseQuery.getQuery("Job").whereEqualTo("boss", me).whereEqualTo("text", "senza candidati").count());

		// An expired job offers republishing and removal, and republishing opens the new job form.
		assertEquals(Arrays.asList(str(R.string.repub_job), str(R.string.rem_job)), actions(R.id.lvJobs, "scaduto"));
		pick(0);
		waitScreen(NewJobFragment.class);
	}

	@Test
	public void chooseOneApplication() throws Exception {
		ParseUser me = newUser("anna");
		ParseObject job = post(0, "scegli", 1);
		ParseUser first = newUser("luca");
		ParseHelper.addApplication(job, 20);
		newUser("marco");
		ParseHelper.addApplication(job, 30);
		signIn(me);

		openMyProfile();
		view(R.id.btTab2).performClick();
		View row = row(R.id.lvJobs, "scegli");
		// The row counts both applications received.
		assertEquals(str(R.string.mypage_candidature_ricevute, 2), ((TextView) row.findViewById(R.id.txtNumApplications)).getText().toString());
		// Kept to reopen the application list from the same job object after one application is
		// accepted.
		ParseObject shown = items(R.id.lvJobs).get(0);
		row.findViewById(R.id.btViewApplications).performClick();
		waitScreen(ApplicationListFragment.class);
		assertEquals(Arrays.asList("20", "30"), rows(R.id.lvContents));
		row(R.id.lvContents, "20").findViewById(R.id.btAccept).performClick();
		answerYes();
		waitScreen(MyProfileFragment.class);
		idleUntil("the assigned job", () -> str(R.string.job_status_assigned).equals(
				((TextView) row(R.id.lvJobs, "scegli").findViewById(R.id.txtStatus)).getText().toString()));
		// Two fetches reach the jobber: the job gives the accepted application, and the
		// application gives its jobber.
		assertTrue(fetch(fetch(job).getParseObject("applicationaccepted")).getParseUser("jobber").hasSameId(first));

		// The list is reopened from the object held before the acceptance. Accepting the other
		// offer then fails with server_error, and the first choice stays.
		FragmentHelpers.changeFragmentWithBack(main.get().getSupportFragmentManager(), ApplicationListFragment.createInstance(shown), null);
		waitScreen(ApplicationListFragment.class);
		row(R.id.lvContents, "30").findViewById(R.id.btAccept).performClick();
		answerYes();
		waitToast(R.string.server_error);
		assertTrue(fetch(fetch(job).getParseObject("applicationaccepted")).getParseUser("jobber").hasSameId(first));

		// Opened with the job's id alone (as from a notification): a pause during the job's fetch
		// closes its progress dialog and the screen fetches the job again; a pause during a page
		// leaves no footer and the next scroll loads that page.
		ParseObject many = post(1, "molti", 1);
		// Eleven applications, offers 100 to 110, one more than a page, written through REST
		// without ParseHelper.
		for (int i = 0; i < 11; i++)
			rest("POST", "/classes/Application", new JSONObject().put("job", pointer(many)).put("jobber", pointer(first)).put("offer", 100 + i));
		FragmentManager fm = main.get().getSupportFragmentManager();
		FragmentHelpers.changeFragmentWithBack(fm, ApplicationListFragment.createInstance(ParseObject.createWithoutData("Job", many.getObjectId())), null);
		// Runs the transaction now, so the screen has started its fetch and shown its progress
		// dialog before the latest dialog is read.
		fm.executePendingTransactions();
		Dialog loading = ShadowDialog.getLatestDialog();
		main.pause();
		idleUntil("the progress dialog closed", () -> !loading.isShowing());
		main.resume();
		// After the resume the job was fetched again, and the first page has 10 rows.
		assertEquals(10, rows(R.id.lvContents).size());
		assertEquals("molti", text(R.id.txtText));
		pausedWhilePaging(R.id.lvContents);
	}

	@Test
	public void leaveFeedbackThenReviewPrompt() throws Exception {
		ParseUser me = newUser("anna");
		ParseObject job = post(0, "da valutare", 1);
		ParseUser jobber = newUser("luca");
		ParseObject appl = ParseHelper.addApplication(job, 25);
		signIn(me);
		// Signed in as the boss, accepts the jobber's application so feedback is allowed.
		ParseHelper.setApplication(job, appl);

		openMyProfile();
		view(R.id.btTab2).performClick();
		row(R.id.lvJobs, "da valutare").findViewById(R.id.btFeedback).performClick();
		waitScreen(AddFeedbackFragment.class);
		assertEquals("Luca Rossi", text(R.id.txtUser));
		// An empty form is refused with a toast.
		view(R.id.btButton).performClick();
		waitToast(R.string.feedback_incomplete_data);
		((EditText) view(R.id.edText)).setText("Bravissimo");
		((RatingBar) view(R.id.starsRating)).setRating(5);
		view(R.id.btButton).performClick();
		waitScreen(MyProfileFragment.class);
		// Saving the feedback returns to the profile and asks for an app review, which is
		// declined.
		AlertDialog review = dialog();
		assertEquals(str(R.string.reviewapp_title), shadowOf(review).getTitle().toString());
		review.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		ParseObject feedback = ParseQuery.getQuery("Feedback").whereEqualTo("job", job).getFirst();
		assertTrue(feedback.getParseUser("author").hasSameId(me));
		assertTrue(feedback.getParseUser("receiver").hasSameId(jobber));
		assertEquals(5, feedback.getInt("rating"));
		assertEquals("Bravissimo", feedback.getString("text"));
		// Even the declined answer is saved as appreview true on the user.
		idleUntil("the review answer saved", () -> fetch(me).getBoolean("appreview"));
		view(R.id.btTab2).performClick();
		idleUntil("the job done", () -> str(R.string.job_status_done).equals(
				((TextView) row(R.id.lvJobs, "da valutare").findViewById(R.id.txtStatus)).getText().toString()));
		// Once feedback is given, the job is done and its feedback button is hidden.
		assertVisible(false, row(R.id.lvJobs, "da valutare").findViewById(R.id.btFeedback));

		// The jobber rates the boss and turns the device while the save runs: the app goes on, and
		// the form comes back with the job from its arguments.
		signIn(jobber);
		// Closes the boss's activity before startMain builds a new one for the jobber.
		main.pause().stop().destroy();
		openMyProfile();
		row(R.id.lvAppls, "da valutare").findViewById(R.id.btFeedback).performClick();
		waitScreen(AddFeedbackFragment.class);
		((EditText) view(R.id.edText)).setText("Capo gentile");
		((RatingBar) view(R.id.starsRating)).setRating(4);
		view(R.id.btButton).performClick();
		// The recreation happens right after the click, while the save is still running.
		main.recreate();
		idleUntil("the jobber's feedback saved", () -> ParseQuery.getQuery("Feedback").whereEqualTo("job", job).count() == 2);
		// The short sleep and idle let the save's remaining work finish before the screen is
		// checked.
		Thread.sleep(500);
		idle();
		waitScreen(AddFeedbackFragment.class);
		assertEquals("Anna Rossi", text(R.id.txtUser));
	}

	@Test
	public void myProfileAsBossAndJobber() throws Exception {
		ParseUser boss = newUser("boss");
		List<ParseObject> older = new ArrayList<>();
		for (int i = 0; i < 9; i++)
			older.add(post(4, "precedente " + i, 1));
		// Before these three, the boss posted nine older jobs in category 4, all of which the next
		// user applies to with 5.
		ParseObject active = post(0, "attivo", 1);
		ParseObject assigned = post(1, "assegnato a me", 1);
		ParseObject done = post(2, "svolto", 1);
		ParseUser me = newUser("anna");
		for (ParseObject job : older)
			ParseHelper.addApplication(job, 5);
		ParseHelper.addApplication(active, 11);
		ParseObject applAssigned = ParseHelper.addApplication(assigned, 22);
		ParseObject applDone = ParseHelper.addApplication(done, 33);
		// The signed-in user's own jobs: one that will get an application and one closed through
		// REST below.
		ParseObject mine = post(3, "mio con candidato", 1);
		ParseObject expired = post(4, "mio scaduto", 1);
		rest("PUT", "/classes/Job/" + expired.getObjectId(), new JSONObject().put("closed", true));
		newUser("terzo");
		ParseHelper.addApplication(mine, 44);
		// The third user's offer on an older job; the boss chooses it, so the earlier application
		// there is lost.
		ParseObject applLost = ParseHelper.addApplication(older.get(1), 6);
		signIn(boss);
		// A deleted job leaves its application behind, in the first page of the list.
		ParseHelper.removeJob(older.get(7));
		ParseHelper.setApplication(assigned, applAssigned);
		ParseHelper.setApplication(done, applDone);
		ParseHelper.setApplication(older.get(1), applLost);
		// The boss's feedback on the done job, then, after signIn(me), the jobber's own feedback
		// on it.
		ParseHelper.addFeedback(done, "Puntuale", 5);
		signIn(me);
		ParseHelper.addFeedback(done, "Capo gentile", 4);

		openMyProfile();
		// A pause cuts the first load off; the resumed screen loads it again.
		main.pause();
		main.resume();
		assertEquals("Anna Rossi", text(R.id.txtUser));
		// The first page holds 10 rows, headed by the done, assigned and active jobs in that
		// order.
		assertEquals(Arrays.asList("svolto", "assegnato a me", "attivo"), rows(R.id.lvAppls).subList(0, 3));
		assertEquals(10, rows(R.id.lvAppls).size());
		assertEquals(Arrays.asList(R.string.job_status_done, R.string.job_status_assigned, R.string.job_status_active), statuses(R.id.lvAppls).subList(0, 3));
		assertVisible(true, row(R.id.lvAppls, "attivo").findViewById(R.id.btAnnullaApplication));
		View row = row(R.id.lvAppls, "assegnato a me");
		// The price label shows the offer made, 22.
		assertEquals("22", ((TextView) row.findViewById(R.id.txtPrice)).getText().toString());
		assertVisible(true, row.findViewById(R.id.btFeedback));
		assertVisible(true, row.findViewById(R.id.btCallBoss));
		row = row(R.id.lvAppls, "svolto");
		// The done job shows the feedback received from the boss and no feedback button.
		assertVisible(true, row.findViewById(R.id.boxFeedback));
		assertEquals("Puntuale", ((TextView) row.findViewById(R.id.txtFeedback)).getText().toString());
		assertVisible(false, row.findViewById(R.id.btFeedback));
		// The row of the assigned job, bound again to the lost one, keeps none of its buttons.
		ListView lv = list(R.id.lvAppls);
		// Passes the assigned row's view as convertView and binds it to the lost application, to
		// check the reused view drops its call and feedback buttons.
		row = lv.getAdapter().getView(rows(R.id.lvAppls).indexOf("precedente 1"), row(R.id.lvAppls, "assegnato a me"), lv);
		assertEquals(str(R.string.job_status_lost), ((TextView) row.findViewById(R.id.txtStatus)).getText().toString());
		assertVisible(false, row.findViewById(R.id.btCallBoss));
		assertVisible(false, row.findViewById(R.id.btFeedback));
		pausedWhilePaging(R.id.lvAppls);

		view(R.id.btTab2).performClick();
		// The closed job, posted last, comes first; its status is expired.
		assertEquals(Arrays.asList("mio scaduto", "mio con candidato"), rows(R.id.lvJobs));
		assertEquals(Arrays.asList(R.string.job_status_expired, R.string.job_status_active), statuses(R.id.lvJobs));
		row = row(R.id.lvJobs, "mio con candidato");
		// The one application, from the third user, is counted and can be viewed.
		assertEquals(str(R.string.mypage_candidature_ricevute, 1), ((TextView) row.findViewById(R.id.txtNumApplications)).getText().toString());
		assertVisible(true, row.findViewById(R.id.btViewApplications));
	}

	@Test
	public void anotherUsersProfile() throws Exception {
		ParseUser luca = newUser("luca");
		// The user needs a saved picture so a tap on the profile image opens it; the three bytes
		// only fill the file.
		ParseFile picture = new ParseFile(new byte[] {1, 2, 3});
		picture.save();
		luca.put("profilepicture", picture);
		luca.save();
		ParseObject lucasJob = post(0, "lavoro di luca", 1);
		post(1, "aperto di luca", 2);
		ParseUser me = newUser("anna");
		ParseObject applLuca = ParseHelper.addApplication(lucasJob, 40);
		ParseObject mine = post(2, "lavoro di anna", 1);
		signIn(luca);
		// As the boss, accepts the application, then applies to the other user's job.
		ParseHelper.setApplication(lucasJob, applLuca);
		ParseObject applMine = ParseHelper.addApplication(mine, 60);
		signIn(me);
		ParseHelper.setApplication(mine, applMine);
		// Back as the first user, leaves feedback on both finished jobs.
		ParseHelper.addFeedback(lucasJob, "Capo gentile", 5);
		ParseHelper.addFeedback(mine, "Lavoro perfetto", 4);

		startMain();
		// The user box of a row opens that job's boss's profile.
		row(R.id.lvContents, "aperto di luca").findViewById(R.id.boxUser).performClick();
		waitScreen(UserProfileFragment.class);
		// The name shows the first name and only the surname's initial.
		assertEquals("Luca R.", text(R.id.txtUser));
		// The jobs tab lists the finished job with its feedback, but not the open one.
		assertEquals(Arrays.asList("lavoro di luca"), rows(R.id.lvJobs));
		assertEquals("Capo gentile", ((TextView) row(R.id.lvJobs, "lavoro di luca").findViewById(R.id.txtFeedback)).getText().toString());
		view(R.id.btTab2).performClick();
		assertEquals(Arrays.asList("lavoro di anna"), rows(R.id.lvAppls));
		assertEquals("Lavoro perfetto", ((TextView) row(R.id.lvAppls, "lavoro di anna").findViewById(R.id.txtFeedback)).getText().toString());

		view(R.id.imgProfile).performClick();
		Dialog big = ShadowDialog.getLatestDialog();
		assertTrue(big.isShowing());
		// The dialog's content view must hold an ImageView as its first child.
		assertTrue(big.findViewById(android.R.id.content) != null && ((android.view.ViewGroup) big.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
	}

	@Test
	public void anotherUsersProfilePagedAcrossAPause() throws Exception {
		ParseUser luca = newUser("luca");
		ParseObject job = post(0, "lavoro di luca", 1);
		ParseUser me = newUser("anna");
		ParseObject appl = ParseHelper.addApplication(job, 40);
		// Eleven done jobs, one more than a page, each with feedback to their boss, written
		// through REST; all point to the same accepted application.
		for (int i = 0; i < 11; i++) {
			JSONObject done = rest("POST", "/classes/Job", new JSONObject().put("boss", pointer(luca)).put("text", "svolto " + i)
					.put("category", pointer(job.getParseObject("category"))).put("applicationaccepted", pointer(appl)));
			rest("POST", "/classes/Feedback", new JSONObject().put("job", pointer(ParseObject.createWithoutData("Job", done.getString("objectId"))))
					.put("author", pointer(me)).put("receiver", pointer(luca)).put("text", "bene").put("rating", 5));
		}

		startMain();
		FragmentHelpers.changeFragmentWithBack(main.get().getSupportFragmentManager(), UserProfileFragment.createInstance(luca, false), null);
		waitScreen(UserProfileFragment.class);
		// The first page shows 10 jobs.
		assertEquals(10, rows(R.id.lvJobs).size());
		pausedWhilePaging(R.id.lvJobs);
	}

	/**
	 * Reaches the end of a list of 10 rows and pauses the screen while the next page is fetched; after
	 * the resume no footer is left and reaching the end again shows the 11th row.
	 */
	private void pausedWhilePaging(int listId) throws Exception {
		// The footer count before paging is the baseline both later checks compare against.
		int footers = list(listId).getFooterViewsCount();
		reachEnd(listId);
		// The second gives the page request time to start before the pause cuts it off.
		Thread.sleep(1000);
		main.pause();
		idle();
		main.resume();
		assertEquals(footers, list(listId).getFooterViewsCount());
		reachEnd(listId);
		// Reaching the end again must load the page that was cut off, adding the 11th item.
		idleUntil("the second page", () -> items(listId).size() == 11);
		assertEquals(footers, list(listId).getFooterViewsCount());
	}

	private void reachEnd(int listId) {
		// A plain ListView is driven through its scroll listener; a pull-to-refresh list goes
		// through scrollToEnd.
		if (view(listId) instanceof ListView) {
			// The layout shows every row, so the idle state change finds the list at its end.
			layout();
			shadowOf(list(listId)).getOnScrollListener().onScrollStateChanged(list(listId), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		} else
			scrollToEnd(listId);
	}

	private static JSONObject pointer(ParseObject obj) throws Exception {
		// Builds the same JSON pointer from the object's class name and id.
		return pointer(obj.getClassName(), obj.getObjectId());
	}

	private void openMyProfile() {
		startMain();
		waitScreen(JobListFragment.class);
		view(R.id.btMyProfile).performClick();
		waitScreen(MyProfileFragment.class);
	}

	/** Opens the action menu of a row and gives its labels. */
	@SuppressWarnings("unchecked")
	private List<String> actions(int listId, String job) {
		// A tap on the row's status box opens its action menu.
		row(listId, job).findViewById(R.id.boxStatus).performClick();
		AlertDialog menu = dialog();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			labels.add(((Pair<String, ?>) menu.getListView().getAdapter().getItem(i)).first);
		return labels;
	}

	private void pick(int index) {
		// Clicks an item of the newest dialog, then idles so its action runs.
		shadowOf(dialog()).clickOnItem(index);
		idle();
	}

	private List<Integer> statuses(int listId) {
		List<Integer> ids = new ArrayList<>();
		for (String job : rows(listId)) {
			String status = ((TextView) row(listId, job).findViewById(R.id.txtStatus)).getText().toString();
			// Maps each row's status text back to its resource id; a text that matches none adds
			// nothing, so the list can be shorter than the rows.
			for (int id : new int[] {R.string.job_status_active, R.string.job_status_assigned, R.string.job_status_done, R.string.job_status_expired, R.string.job_status_lost})
				if (str(id).equals(status))
					ids.add(id);
		}
		return ids;
	}
}
