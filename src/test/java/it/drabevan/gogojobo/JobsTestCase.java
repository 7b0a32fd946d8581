package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.ParseObject;

import it.drabevan.gogojobo.data.ParseHelper;
import it.drabevan.gogojobo.helpers.generic.LocationHelper;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs, users and screens of the job tests; each test has its own random place (lat, lon). */
public abstract class JobsTestCase extends AppTestCase {

	protected final double lat = -45 + Math.random() * 20, lon = 115 + Math.random() * 35;
	protected ActivityController<MainActivity> main;

	@After
	public void closeMain() {
		if (main != null)
			main.pause().stop().destroy();
	}

	/** Posts a job as the signed-in user, km north of this test's place, as NewJobFragment does. */
	protected ParseObject post(int category, String text, double km) {
		ParseObject job = ParseHelper.addNewJob(null, ParseHelper.getJobCategoryList().get(category), text,
				"Via Roma 1", new LatLng(lat + km / 111.0, lon), 50);
		assertNotNull(job);
		return job;
	}

	/** Starts the app's main screen (session valid, first use done) and gives it this test's place. */
	protected void startMain() {
		LocationHelper.resetLocation();
		main = startMainAt(lat, lon);
		idle();
	}

	protected Fragment screen() {
		return current(main.get());
	}

	protected void waitScreen(Class<?> type) {
		waitFor(main.get(), type);
	}

	protected View view(int id) {
		return screen().getView().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected ListView list(int id) {
		View v = view(id);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** Waits until the list shows rows; gives the texts of the jobs (or jobbers' offers) it shows. */
	protected List<String> rows(final int listId) {
		// Lists loaded by ExtraHelper.initPTR start 750 ms after they show.
		idleUntil("rows", Duration.ofSeconds(1),
				() -> view(listId).getVisibility() == View.VISIBLE && list(listId).getAdapter() != null && !items(listId).isEmpty());
		List<String> texts = new ArrayList<>();
		for (ParseObject item : items(listId))
			texts.add(item.has("text") ? item.getString("text") : String.valueOf(item.getInt("offer")));
		return texts;
	}

	protected List<ParseObject> items(int listId) {
		List<ParseObject> items = new ArrayList<>();
		ListView lv = list(listId);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof ParseObject)
				items.add((ParseObject) lv.getAdapter().getItem(i));
		return items;
	}

	/** The view of the row showing the job with this text (or application with this offer). */
	protected View row(int listId, String text) {
		int pos = rows(listId).indexOf(text) + list(listId).getHeaderViewsCount();
		ListView lv = list(listId);
		lv.setSelection(pos);
		layout();
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	/** Lays the screen out tall enough to show every row. */
	protected void layout() {
		View root = main.get().getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 5000);
	}

	/** Scrolls the list to its end, as the user reaching the last row. */
	protected void scrollToEnd(int listId) {
		PullToRefreshListView ptr = (PullToRefreshListView) view(listId);
		int count = ptr.getRefreshableView().getCount();
		ptr.onScroll(ptr.getRefreshableView(), 0, count, count);
		ptr.onScrollStateChanged(ptr.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The newest shown dialog that is not a progress dialog (waits for it). */
	protected AlertDialog dialog() {
		return nextDialog(null);
	}

	protected void answerYes() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static ParseObject fetch(ParseObject object) throws Exception {
		return ParseObject.createWithoutData(object.getClassName(), object.getObjectId()).fetch();
	}

	protected static void assertVisible(boolean visible, View v) {
		assertEquals(visible, v.getVisibility() == View.VISIBLE);
	}
}
