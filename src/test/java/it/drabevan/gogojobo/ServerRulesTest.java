/*
 * Exercises the server-side rules by making the app's own ParseHelper calls against a running
 * backend, then waiting, signed in as each recipient, for the Notification rows or field changes
 * the server produces. Each test creates its own users, and signIn switches the acting user before
 * a call, so the order of signIn calls decides who acts and whose data is read. All jobs and
 * preferences of an instance sit at small latitude offsets from one random base point. One test
 * ages jobs directly in PostgreSQL through psql so that the server's periodic check closes them.
 */
package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.helpers.ExtraHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Random;

/**
 * The backend's own rules (server/cloud/main.js), triggered by the app's own data calls.
 */
public class ServerRulesTest extends AppTestCase {

	private final Random rnd = new Random();
	/**
	 * Drawn once per instance: lat falls in [36, 46) and lon in [7, 18); an offset dLat of 0.01
	 * puts a point about 1.1 km north of the base.
	 */
	private final double lat = 36 + rnd.nextDouble() * 10, lon = 7 + rnd.nextDouble() * 11;

	static ParseObject category(int i) {
		// Indexes the category list in the order ParseHelper returns it; each test uses a
		// different index.
		return ParseHelper.getJobCategoryList().get(i);
	}

	private ParseObject postJob(ParseObject category, double dLat) {
		// Every job shares the same title, place and last argument; only the category and the
		// latitude offset vary.
		return ParseHelper.addNewJob(null, category, "Serve aiuto", "Qui", new LatLng(lat + dLat, lon), 30);
	}

	/** Signs in as user and waits for their notification with this action. */
	static ParseObject awaitNotification(ParseUser user, final String action, final String senderId) throws Exception {
		// Signs in first because getNotification reads the signed-in user's notifications.
		signIn(user);
		final ParseObject[] found = new ParseObject[1];
		idleUntil(action, () -> {
			// A null senderId accepts any sender; when several notifications match, the last one
			// listed is returned.
			for (ParseObject n : ParseHelper.getNotification(0, true))
				if (action.equals(n.getString("action")) && (senderId == null || n.getParseUser("sender").getObjectId().equals(senderId)))
					found[0] = n;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void applyChooseAndFeedbackNotifyAndRate() throws Exception {
		ParseUser chosen = newUser("scelto");
		ParseUser other = newUser("altro");
		ParseUser boss = newUser("capo");
		ParseObject job = postJob(category(0), 0);

		signIn(chosen);
		// The first application is kept so the boss can choose it later; the two applicants offer
		// different amounts.
		ParseObject appl = ParseHelper.addApplication(job, 25);
		signIn(other);
		ParseHelper.addApplication(job, 28);

		// The action embeds the job id, and the sender filter tells the two applicants'
		// notifications apart.
		ParseObject n = awaitNotification(boss, "new_application:" + job.getObjectId(), chosen.getObjectId());
		assertFalse(n.getBoolean("read"));
		awaitNotification(boss, "new_application:" + job.getObjectId(), other.getObjectId());
		signIn(other);
		// Signed in as the other applicant, a count by the boss's notification id returns zero, so
		// one user's notifications are hidden from another.
		assertEquals(0, ParseQuery.getQuery("Notification").whereEqualTo("objectId", n.getObjectId()).count());

		signIn(boss);
		// Choosing one application must send accepted_application to the chosen applicant and
		// rejected_application to the other, both from the boss.
		assertTrue(ParseHelper.setApplication(job, appl));
		awaitNotification(chosen, "accepted_application", boss.getObjectId());
		awaitNotification(other, "rejected_application", boss.getObjectId());

		signIn(chosen);
		assertTrue(ParseHelper.addFeedback(job, "Puntuale", 4) != null);
		awaitNotification(boss, "new_feedback:" + job.getObjectId(), chosen.getObjectId());

		View box = LayoutInflater.from(RuntimeEnvironment.application).inflate(R.layout.application_list_item, null);
		ExtraHelper.populateUserBox(box, ParseHelper.getUser(boss.getObjectId()), true);
		// One feedback of 4 gives progress 8 on the average bar, and the count label reads (1).
		assertEquals(8, ((RatingBar) box.findViewById(R.id.ratingReviewAvg)).getProgress());
		assertEquals("(1)", ((TextView) box.findViewById(R.id.txtReviewNum)).getText().toString());
	}

	@Test
	public void newJobNotifiesOnlyUsersWhosePreferencesMatch() throws Exception {
		ParseUser near = newUser("vicino");
		// The job is posted at dLat 0.01, about 1.1 km from this user's point, inside radius 5.
		savePrefs(category(1), 5, 0);
		ParseUser anywhere = newUser("ovunque");
		// Radius -1 is also notified, and its action ends in ":-1".
		savePrefs(category(1), -1, 0);
		ParseUser anyDistance = newUser("qualsiasi");
		// Radius 101 with the user about 330 km away is still notified.
		savePrefs(category(1), 101, 3);
		ParseUser otherCat = newUser("altracat");
		savePrefs(category(2), 5, 0);
		ParseUser far = newUser("lontano");
		// Same category but about 110 km from the job with radius 5; this user must get nothing.
		savePrefs(category(1), 5, 1);
		newUser("capo");
		postJob(category(1), 0.01);

		String id = category(1).getObjectId();
		// The action string carries the category id and the radius the user saved.
		awaitNotification(near, "new_jobs:" + id + ":5", null);
		awaitNotification(anywhere, "new_jobs:" + id + ":-1", null);
		awaitNotification(anyDistance, "new_jobs:" + id + ":101", null);
		// Absence cannot be polled for, so a fixed wait gives the server time before the two empty
		// lists are read.
		Thread.sleep(1500);
		for (ParseUser user : Arrays.asList(otherCat, far)) {
			signIn(user);
			assertEquals(0, ParseHelper.getNotification(0, true).size());
		}
	}

	private void savePrefs(ParseObject category, int radius, double dLat) {
		// A fresh UserPreference object is saved for each user.
		ParseHelper.savePreferneces(new ParseObject("UserPreference"), new ParseGeoPoint(lat + dLat, lon), radius, Arrays.asList(category));
	}

	@Test
	public void appVersionIsTheVersionOfTheUsersInstallation() throws Exception {
		ParseUser before = newUser("prima");
		final ParseUser current = newUser("attuale");
		// Only the signed-in user's installation reports 1.3; the user created earlier reports 0.
		idleUntil("the installation of the signed-in user", () -> appVersion(current) == 1.3);
		assertEquals(0, appVersion(before), 0);
	}

	private static double appVersion(ParseUser user) {
		// The callback fills the slot; failure stores -1.0, which equals neither expected value,
		// so a failed lookup fails the assertions.
		final Double[] version = new Double[1];
		ParseHelper.getInstalledAppVerisonForUser(user, new ParseHelper.Callback<Double>() {
			public void onSuccess(Double result) { version[0] = result; }
			public void onFailure() { version[0] = -1.0; }
		});
		idleUntil("the app version", () -> version[0] != null);
		return version[0];
	}

	@Test
	public void oldJobWithoutChoiceIsClosedAndBossTold() throws Exception {
		ParseUser jobber = newUser("candidato");
		ParseUser boss = newUser("capo");
		final ParseObject old = postJob(category(3), 0);
		ParseObject oldChosen = postJob(category(3), 0);
		ParseObject fresh = postJob(category(3), 0);
		signIn(jobber);
		ParseObject appl = ParseHelper.addApplication(oldChosen, 20);
		signIn(boss);
		// Only oldChosen gets a chosen application, so it stays open even after it is aged.
		assertTrue(ParseHelper.setApplication(oldChosen, appl));

		// The ids are psql variables, which psql quotes as literals in the statement it reads.
		ProcessBuilder pb = new ProcessBuilder("psql", "-h", "127.0.0.1", "-U", "gogojobo", "-d", "gogojobo",
				"-v", "ON_ERROR_STOP=1", "-v", "old=" + old.getObjectId(), "-v", "chosen=" + oldChosen.getObjectId());
		pb.environment().put("PGPASSWORD", "gogojobo");
		Process psql = pb.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Closing the writer ends psql's input, so psql runs the statement and exits.
		try (Writer sql = new OutputStreamWriter(psql.getOutputStream(), "UTF-8")) {
			// Both old and oldChosen are moved 400 days back; fresh keeps its real creation time.
			sql.write("UPDATE \"Job\" SET \"createdAt\" = now() - interval '400 days' WHERE \"objectId\" IN (:'old', :'chosen');\n");
		}
		// With ON_ERROR_STOP set, psql exits nonzero if the update fails, so this assertion
		// catches it.
		assertEquals(0, psql.waitFor());

		// The server looks for old jobs every JOB_CHECK_SECONDS (60 by default).
		long end = System.currentTimeMillis() + 75000;
		// Polls every 500 ms for up to 75 s, which covers one 60-second check period plus margin.
		while (!ParseHelper.getJob(old.getObjectId(), true).getBoolean("closed") && System.currentTimeMillis() < end)
			Thread.sleep(500);
		// Read again after the loop, so a timeout fails here instead of passing silently.
		assertTrue(ParseHelper.getJob(old.getObjectId(), true).getBoolean("closed"));
		assertFalse(ParseHelper.getJob(oldChosen.getObjectId(), true).getBoolean("closed"));
		assertFalse(ParseHelper.getJob(fresh.getObjectId(), true).getBoolean("closed"));
		// The expired_job notification comes with no sender.
		assertNull(awaitNotification(boss, "expired_job", null).getParseUser("sender"));
	}
}
