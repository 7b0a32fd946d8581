package it.drabevan.gogojobo.data;

import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's data layer over the Parse server. Every list comes in pages of PAGE_SIZE rows,
 * starting at page 0. A trailing boolean set to true asks the server; with false the answer
 * comes from what the list loaders already fetched, kept by objectId, and only when nothing is
 * kept a synchronous query answers instead. Failures are printed and answered as the callers
 * expect (null, false or 0), never thrown.
 */
public class ParseHelper {

	/**
	 * Maximum age in ms of the answers that queries with a cache policy may reuse.
	 */
	public static final long PARSE_CACHE = 5 * 60 * 1000;

	private static final int PAGE_SIZE = 10;

	/**
	 * Used where all the rows of a lookup are needed at once.
	 */
	private static final int MAX_ROWS = 1000;

	/**
	 * Both methods are called on the UI thread.
	 */
	public interface Callback<T> {
		void onSuccess(T result);
		void onFailure();
	}

	// Job objectId -> first page of its applications, and their total count.
	private static final Map<String, List<ParseObject>> applicationsCache = Collections.synchronizedMap(new HashMap<String, List<ParseObject>>());
	private static final Map<String, Integer> applicationCountCache = Collections.synchronizedMap(new HashMap<String, Integer>());
	// "userId:jobId" -> whether that user applied, the feedback that user received (null = none)
	// and whether that user left one.
	private static final Map<String, Boolean> appliedCache = Collections.synchronizedMap(new HashMap<String, Boolean>());
	private static final Map<String, ParseObject> feedbackReceivedCache = Collections.synchronizedMap(new HashMap<String, ParseObject>());
	private static final Map<String, Boolean> feedbackLeavedCache = Collections.synchronizedMap(new HashMap<String, Boolean>());
	// UserPreference objectId -> its categories.
	private static final Map<String, List<ParseObject>> prefsCategoriesCache = Collections.synchronizedMap(new HashMap<String, List<ParseObject>>());

	private static List<ParseObject> jobCategoryList;

	/*******************************************************************************************
	 * CONVERSIONS
	 ******************************************************************************************/

	public static LatLng LatLngFromPGeoPoint(ParseGeoPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}

	public static ParseGeoPoint PGeoPointfromLocation(Location location) {
		return new ParseGeoPoint(location.getLatitude(), location.getLongitude());
	}

	/*******************************************************************************************
	 * USERS AND EXTRAS
	 ******************************************************************************************/

	/**
	 * Returns the fetched user with this objectId, or null.
	 */
	public static ParseUser getUser(String objectId) {
		try {
			return ParseUser.getQuery().get(objectId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Asks the cloud function appVersion for the version of the app the user installed last.
	 * The callback runs on the UI thread.
	 */
	public static void getInstalledAppVerisonForUser(ParseUser user, final Callback<Double> callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("userId", user.getObjectId());
		ParseCloud.callFunctionInBackground("appVersion", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object result, ParseException e) {
				if (e == null && result instanceof Number)
					callback.onSuccess(((Number) result).doubleValue());
				else {
					if (e != null) e.printStackTrace();
					callback.onFailure();
				}
			}
		});
	}

	/**
	 * Returns the value stored under key in Extra, or null.
	 */
	public static String readExtra(String key) {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Extra");
			query.whereEqualTo("key", key);
			return query.getFirst().getString("value");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*******************************************************************************************
	 * CATEGORIES AND PREFERENCES
	 ******************************************************************************************/

	/**
	 * Loaded once and then kept, so every call gives the same list in the same order. Null on
	 * failure.
	 */
	public static List<ParseObject> getJobCategoryList() {
		if (jobCategoryList == null) {
			try {
				ParseQuery<ParseObject> query = ParseQuery.getQuery("Category");
				query.orderByAscending("title");
				query.setLimit(MAX_ROWS);
				jobCategoryList = query.find();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jobCategoryList;
	}

	/**
	 * The categories with these ids, in the order of the category list. Null for null ids or
	 * when the categories can't be read.
	 */
	public static List<ParseObject> getCategoriesWithIds(ArrayList<String> ids) {
		if (ids == null || getJobCategoryList() == null)
			return null;
		List<ParseObject> categories = new ArrayList<>();
		for (ParseObject category : getJobCategoryList()) {
			if (ids.contains(category.getObjectId()))
				categories.add(category);
		}
		return categories;
	}

	/**
	 * The current user's UserPreference, or null when never saved. Its categories are kept for
	 * getCategoriesFromPreferences.
	 */
	public static ParseObject getPreferences() {
		ParseObject prefs = getPreferencesForUser(SessionHelper.getCurrentUser());
		if (prefs != null)
			loadPreferencesCategories(prefs);
		return prefs;
	}

	public static ParseObject getPreferencesForUser(ParseUser user) {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("UserPreference");
			query.whereEqualTo("user", user);
			List<ParseObject> result = query.find();
			return result.isEmpty() ? null : result.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null for null preferences; otherwise the categories of its relation (kept ones when
	 * present), or null when they can't be read.
	 */
	public static List<ParseObject> getCategoriesFromPreferences(ParseObject prefs) {
		if (prefs == null)
			return null;
		List<ParseObject> categories = prefsCategoriesCache.get(prefs.getObjectId());
		if (categories == null)
			categories = loadPreferencesCategories(prefs);
		return categories;
	}

	private static List<ParseObject> loadPreferencesCategories(ParseObject prefs) {
		try {
			ParseQuery<ParseObject> query = prefs.getRelation("category").getQuery();
			query.setLimit(MAX_ROWS);
			List<ParseObject> categories = query.find();
			prefsCategoriesCache.put(prefs.getObjectId(), categories);
			return categories;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The saved radius in km (-1 = no limit); the default distance without preferences.
	 */
	public static int getRadiusFromPreferences(ParseObject prefs) {
		if (prefs == null)
			return AppConfig.DEFAULT_DISTANCE;
		return prefs.getInt("radius");
	}

	/**
	 * prefs may be new. The caller has already emptied its category relation.
	 */
	public static void savePreferneces(ParseObject prefs, ParseGeoPoint location, int radius, List<ParseObject> categories) {
		try {
			if (prefs.getObjectId() == null)
				prefs.setACL(ownerACL(SessionHelper.getCurrentUser()));
			prefs.put("user", SessionHelper.getCurrentUser());
			prefs.put("location", location);
			prefs.put("radius", radius);
			ParseRelation<ParseObject> relation = prefs.getRelation("category");
			for (ParseObject category : categories)
				relation.add(category);
			prefs.save();
			prefsCategoriesCache.put(prefs.getObjectId(), new ArrayList<>(categories));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*******************************************************************************************
	 * JOBS
	 ******************************************************************************************/

	/**
	 * Other users' open jobs without an accepted application, newest first, in the saved
	 * categories (all when none) and, unless bypassLoc or without a location, within the saved
	 * radius. Empty when nothing matches, null on failure.
	 */
	public static List<ParseObject> getJobList(ParseObject prefs, Location location, boolean bypassLoc, int page, boolean refresh) {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Job");
			query.whereNotEqualTo("closed", true);
			query.whereDoesNotExist("applicationaccepted");
			query.whereNotEqualTo("boss", SessionHelper.getCurrentUser());
			List<ParseObject> categories = getCategoriesFromPreferences(prefs);
			if (categories != null && categories.size() > 0)
				query.whereContainedIn("category", categories);
			int radius = getRadiusFromPreferences(prefs);
			if (!bypassLoc && location != null && radius > 0) {
				// A distance constraint orders by distance, so it goes into a subquery and the
				// list keeps its own order.
				ParseQuery<ParseObject> near = ParseQuery.getQuery("Job");
				near.whereWithinKilometers("geolocation", PGeoPointfromLocation(location), radius);
				query.whereMatchesKeyInQuery("objectId", "objectId", near);
			}
			query.include("boss");
			query.include("category");
			query.orderByDescending("createdAt");
			List<ParseObject> jobs = findPage(query, page);
			loadApplied(jobs);
			return jobs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The job with its pointers fetched, or null.
	 */
	public static ParseObject getJob(String objectId, boolean refresh) {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Job");
			includeJob(query, "");
			return query.get(objectId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Edits job when given, otherwise creates a new one with the current user as boss. Returns
	 * the saved job, or null.
	 */
	public static ParseObject addNewJob(ParseObject job, ParseObject category, String text, String location, LatLng geolocation, int price) {
		try {
			if (job == null) {
				job = new ParseObject("Job");
				job.put("boss", SessionHelper.getCurrentUser());
				job.setACL(ownerACL(SessionHelper.getCurrentUser()));
			}
			job.put("category", category);
			job.put("text", text);
			job.put("location", location);
			job.put("geolocation", new ParseGeoPoint(geolocation.getLatitude(), geolocation.getLongitude()));
			job.put("price", price);
			job.save();
			return job;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean removeJob(ParseObject job) {
		try {
			job.delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The current user's jobs as boss, newest first, with their applications and feedback kept.
	 * Null on failure.
	 */
	public static List<ParseObject> getMyJobListAsBoss(int page) {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Job");
			query.whereEqualTo("boss", SessionHelper.getCurrentUser());
			includeJob(query, "");
			query.orderByDescending("createdAt");
			List<ParseObject> jobs = findPage(query, page);
			loadJobDetails(jobs);
			return jobs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The jobs the current user applied to, latest application first, with their applications
	 * and feedback kept. Null on failure.
	 */
	public static List<ParseObject> getMyJobListAsJobber(int page) {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Application");
			query.whereEqualTo("jobber", SessionHelper.getCurrentUser());
			// A deleted job leaves its applications behind; the server leaves them out, so a
			// page is full while more rows exist.
			query.whereMatchesQuery("job", ParseQuery.getQuery("Job"));
			includeJob(query, "job.");
			query.orderByDescending("createdAt");
			List<ParseObject> jobs = new ArrayList<>();
			for (ParseObject application : findPage(query, page))
				jobs.add(application.getParseObject("job"));
			loadJobDetails(jobs);
			return jobs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Done jobs of user as boss: an accepted application and a feedback received by user.
	 */
	public static List<ParseObject> getUserJobListAsBoss(ParseUser user, int page, boolean refresh) {
		ParseQuery<ParseObject> jobs = ParseQuery.getQuery("Job");
		jobs.whereEqualTo("boss", user);
		jobs.whereExists("applicationaccepted");
		return getUserJobList(user, jobs, page);
	}

	/**
	 * Done jobs of user as the accepted jobber, with a feedback received by user.
	 */
	public static List<ParseObject> getUserJobListAsJobber(ParseUser user, int page, boolean refresh) {
		ParseQuery<ParseObject> applications = ParseQuery.getQuery("Application");
		applications.whereEqualTo("jobber", user);
		ParseQuery<ParseObject> jobs = ParseQuery.getQuery("Job");
		jobs.whereMatchesQuery("applicationaccepted", applications);
		return getUserJobList(user, jobs, page);
	}

	private static List<ParseObject> getUserJobList(ParseUser user, ParseQuery<ParseObject> jobs, int page) {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Feedback");
			query.whereEqualTo("receiver", user);
			query.whereMatchesQuery("job", jobs);
			includeJob(query, "job.");
			query.orderByDescending("createdAt");
			List<ParseObject> result = new ArrayList<>();
			for (ParseObject feedback : findPage(query, page)) {
				ParseObject job = feedback.getParseObject("job");
				feedbackReceivedCache.put(key(user, job), feedback);
				result.add(job);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*******************************************************************************************
	 * APPLICATIONS
	 ******************************************************************************************/

	/**
	 * The current user applies to job. Returns the new Application, or null.
	 */
	public static ParseObject addApplication(ParseObject job, int offer) {
		try {
			ParseObject application = new ParseObject("Application");
			application.put("job", job);
			application.put("jobber", SessionHelper.getCurrentUser());
			application.put("offer", offer);
			application.setACL(ownerACL(SessionHelper.getCurrentUser()));
			application.save();
			appliedCache.put(key(SessionHelper.getCurrentUser(), job), true);
			forgetApplications(job);
			return application;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes the current user's applications to job.
	 */
	public static boolean remApplication(ParseObject job) {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Application");
			query.whereEqualTo("job", job);
			query.whereEqualTo("jobber", SessionHelper.getCurrentUser());
			for (ParseObject application : query.find())
				application.delete();
			appliedCache.put(key(SessionHelper.getCurrentUser(), job), false);
			forgetApplications(job);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Records application as the chosen one. Refused when the job already has one.
	 */
	public static boolean setApplication(ParseObject job, ParseObject application) {
		try {
			if (ParseQuery.getQuery("Job").get(job.getObjectId()).getParseObject("applicationaccepted") != null)
				return false;
			job.put("applicationaccepted", application);
			job.save();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The boss withdraws the chosen application.
	 */
	public static boolean revokeApplication(ParseObject job) {
		try {
			job.remove("applicationaccepted");
			job.save();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A page of the applications to job, oldest first, with their jobber. Null on failure.
	 */
	public static List<ParseObject> getApplicationList(ParseObject job, int page, boolean refresh) {
		if (!refresh && page == 0 && applicationsCache.containsKey(job.getObjectId()))
			return applicationsCache.get(job.getObjectId());
		try {
			List<ParseObject> applications = findPage(applicationsQuery(job), page);
			if (page == 0) {
				applicationsCache.put(job.getObjectId(), applications);
				if (applications.size() < PAGE_SIZE)
					applicationCountCache.put(job.getObjectId(), applications.size());
			}
			return applications;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null on failure.
	 */
	public static Integer getApplicationCount(ParseObject job, boolean refresh) {
		if (!refresh && applicationCountCache.containsKey(job.getObjectId()))
			return applicationCountCache.get(job.getObjectId());
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Application");
			query.whereEqualTo("job", job);
			int count = query.count();
			applicationCountCache.put(job.getObjectId(), count);
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean iAmApplied(ParseObject job) {
		return iAmApplied(job, false);
	}

	public static boolean iAmApplied(ParseObject job, boolean refresh) {
		return isApplied(job, SessionHelper.getCurrentUser(), refresh);
	}

	/**
	 * Whether user has an application to job.
	 */
	public static boolean isApplied(ParseObject job, ParseUser user, boolean refresh) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Application");
		query.whereEqualTo("job", job);
		query.whereEqualTo("jobber", user);
		return exists(appliedCache, key(user, job), query, refresh);
	}

	/*******************************************************************************************
	 * FEEDBACK
	 ******************************************************************************************/

	/**
	 * The current user rates the other side of job: the boss rates the accepted jobber, anyone
	 * else rates the boss. Returns the new Feedback, or null.
	 */
	public static ParseObject addFeedback(ParseObject job, String text, int rating) {
		try {
			ParseUser me = SessionHelper.getCurrentUser();
			ParseUser receiver = job.getParseUser("boss").hasSameId(me)
					? job.getParseObject("applicationaccepted").getParseUser("jobber")
					: job.getParseUser("boss");
			ParseObject feedback = new ParseObject("Feedback");
			feedback.put("job", job);
			feedback.put("author", me);
			feedback.put("receiver", receiver);
			feedback.put("text", text);
			feedback.put("rating", rating);
			feedback.setACL(ownerACL(me));
			feedback.save();
			feedbackLeavedCache.put(key(me, job), true);
			return feedback;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isFeedbackReceived(ParseObject job, boolean refresh) {
		return getFeedbackReceived(job, refresh) != null;
	}

	/**
	 * The feedback the current user received for job, or null.
	 */
	public static ParseObject getFeedbackReceived(ParseObject job, boolean refresh) {
		ParseUser me = SessionHelper.getCurrentUser();
		return refresh ? loadFeedbackReceived(job, me) : getFeedbackReceived(job, me);
	}

	/**
	 * The feedback user received for job, or null.
	 */
	public static ParseObject getFeedbackReceived(ParseObject job, ParseUser user) {
		if (feedbackReceivedCache.containsKey(key(user, job)))
			return feedbackReceivedCache.get(key(user, job));
		return loadFeedbackReceived(job, user);
	}

	private static ParseObject loadFeedbackReceived(ParseObject job, ParseUser user) {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Feedback");
			query.whereEqualTo("job", job);
			query.whereEqualTo("receiver", user);
			List<ParseObject> result = query.find();
			ParseObject feedback = result.isEmpty() ? null : result.get(0);
			feedbackReceivedCache.put(key(user, job), feedback);
			return feedback;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Whether the current user left a feedback on job.
	 */
	public static boolean isFeedbackLeaved(ParseObject job, boolean refresh) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Feedback");
		query.whereEqualTo("job", job);
		query.whereEqualTo("author", SessionHelper.getCurrentUser());
		return exists(feedbackLeavedCache, key(SessionHelper.getCurrentUser(), job), query, refresh);
	}

	/*******************************************************************************************
	 * NOTIFICATIONS
	 ******************************************************************************************/

	/**
	 * The current user's notifications, newest first, with their sender. Null on failure.
	 */
	public static List<ParseObject> getNotification(int page, boolean refresh) {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Notification");
			query.whereEqualTo("recipient", SessionHelper.getCurrentUser());
			query.include("sender");
			query.orderByDescending("createdAt");
			return findPage(query, page);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unread notifications of the current user; 0 on failure.
	 */
	public static Integer getUnseenNotificationCount() {
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Notification");
			query.whereEqualTo("recipient", SessionHelper.getCurrentUser());
			query.whereEqualTo("read", false);
			return query.count();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Marks the notification read at once and saves it in the background.
	 */
	public static void readNotification(ParseObject notification) {
		notification.put("read", true);
		notification.saveInBackground();
	}

	/*******************************************************************************************
	 * INTERNALS
	 ******************************************************************************************/

	private static String key(ParseObject user, ParseObject job) {
		return (user != null ? user.getObjectId() : null) + ":" + job.getObjectId();
	}

	/**
	 * Everyone may read, only owner may write.
	 */
	private static ParseACL ownerACL(ParseUser owner) {
		ParseACL acl = new ParseACL(owner);
		acl.setPublicReadAccess(true);
		return acl;
	}

	/**
	 * Whether query finds anything, kept in cache under key; asked again only with refresh or
	 * when nothing is kept. A failed lookup keeps the last known answer.
	 */
	private static boolean exists(Map<String, Boolean> cache, String key, ParseQuery<ParseObject> query, boolean refresh) {
		Boolean found = cache.get(key);
		if (refresh || found == null) {
			try {
				found = query.count() > 0;
				cache.put(key, found);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return found != null && found;
	}

	private static List<ParseObject> findPage(ParseQuery<ParseObject> query, int page) throws ParseException {
		query.setSkip(page * PAGE_SIZE);
		query.setLimit(PAGE_SIZE);
		return query.find();
	}

	/**
	 * Includes the pointers of a job the screens read; prefix is the path to the job.
	 */
	private static void includeJob(ParseQuery<ParseObject> query, String prefix) {
		query.include(prefix + "boss");
		query.include(prefix + "category");
		query.include(prefix + "applicationaccepted");
		query.include(prefix + "applicationaccepted.jobber");
	}

	private static ParseQuery<ParseObject> applicationsQuery(ParseObject job) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Application");
		query.whereEqualTo("job", job);
		query.include("jobber");
		query.orderByAscending("createdAt");
		return query;
	}

	private static void forgetApplications(ParseObject job) {
		applicationsCache.remove(job.getObjectId());
		applicationCountCache.remove(job.getObjectId());
	}

	/**
	 * Keeps whether the current user applied to each of jobs.
	 */
	private static void loadApplied(List<ParseObject> jobs) throws ParseException {
		if (jobs.isEmpty())
			return;
		ParseUser me = SessionHelper.getCurrentUser();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Application");
		query.whereContainedIn("job", jobs);
		query.whereEqualTo("jobber", me);
		query.setLimit(MAX_ROWS);
		List<ParseObject> applications = query.find();
		for (ParseObject job : jobs) {
			boolean applied = false;
			for (ParseObject application : applications) {
				if (application.getParseObject("job").hasSameId(job))
					applied = true;
			}
			appliedCache.put(key(me, job), applied);
		}
	}

	/**
	 * Keeps, for each of jobs, the first page of its applications, their count, whether the
	 * current user applied, and the feedback the current user left and received.
	 */
	private static void loadJobDetails(List<ParseObject> jobs) throws ParseException {
		if (jobs.isEmpty())
			return;
		ParseUser me = SessionHelper.getCurrentUser();

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Application");
		query.whereContainedIn("job", jobs);
		query.include("jobber");
		query.orderByAscending("createdAt");
		query.setLimit(MAX_ROWS);
		List<ParseObject> applications = query.find();

		query = ParseQuery.getQuery("Feedback");
		query.whereContainedIn("job", jobs);
		query.setLimit(MAX_ROWS);
		List<ParseObject> feedbacks = query.find();

		for (ParseObject job : jobs) {
			List<ParseObject> jobApplications = new ArrayList<>();
			boolean applied = false;
			for (ParseObject application : applications) {
				if (application.getParseObject("job").hasSameId(job)) {
					jobApplications.add(application);
					if (application.getParseUser("jobber").hasSameId(me))
						applied = true;
				}
			}
			applicationCountCache.put(job.getObjectId(), jobApplications.size());
			applicationsCache.put(job.getObjectId(), jobApplications.size() > PAGE_SIZE
					? new ArrayList<>(jobApplications.subList(0, PAGE_SIZE)) : jobApplications);
			appliedCache.put(key(me, job), applied);

			ParseObject received = null;
			boolean leaved = false;
			for (ParseObject feedback : feedbacks) {
				if (feedback.getParseObject("job").hasSameId(job)) {
					if (feedback.getParseUser("receiver").hasSameId(me))
						received = feedback;
					if (feedback.getParseUser("author").hasSameId(me))
						leaved = true;
				}
			}
			feedbackReceivedCache.put(key(me, job), received);
			feedbackLeavedCache.put(key(me, job), leaved);
		}
	}

}
