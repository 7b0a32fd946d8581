/*
 * Exercises the pull-to-refresh job list through simulated finger drags instead of direct listener
 * calls. Twelve jobs fill a first page of 10 and a second page of 2. The first child of the widget
 * being GONE is taken as no refresh running. A short pull must not refresh, and scrolling to the
 * end loads the rest. A long pull after a new job reloads page 0 with that job first.
 */
package it.drabevan.gogojobo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;

/** The pull-to-refresh job list under the finger: a pull at the top reloads, the last row loads the next page. */
public class JobListRefreshTest extends PlaceTestCase {

	@Test
	public void pullReloadsAndLastRowLoadsNextPage() throws Exception {
		ParseUser boss = newUser("Pina");
		newUser("Ugo");
		for (int i = 0; i < 12; i++)
			newJob(boss, "lavoro " + i, "Borgo");
		startMain();
		PullToRefreshListView ptr = (PullToRefreshListView) view(R.id.lvContents);
		ListView lv = ptr.getRefreshableView();
		// rows 10 means the first page arrived; a child count above zero means rows are laid out
		// before any drag.
		waitFor("the first page", () -> rows(lv) == 10 && lv.getChildCount() > 0);

		// A 30-pixel pull is too short to start a refresh.
		drag(ptr, 30);
		assertEquals(View.GONE, ptr.getChildAt(0).getVisibility());

		scrollToEnd(ptr);
		// No footer left with 12 rows means paging is over.
		waitFor("the second page", () -> rows(lv) == 12 && lv.getFooterViewsCount() == 0);
		scrollToEnd(ptr);
		// No third page exists, so reaching the end again adds no footer.
		assertEquals(0, lv.getFooterViewsCount());

		newJob(boss, "lavoro nuovo", "Borgo");
		drag(ptr, 300);
		assertEquals(View.GONE, ptr.getChildAt(0).getVisibility());
		// A single long drag may not start the refresh, so it is repeated, up to 30 times, until
		// the header shows.
		for (int i = 0; i < 30 && ptr.getChildAt(0).getVisibility() == View.GONE; i++) {
			drag(ptr, 300);
			// An always-true condition just lets pending work run between drags.
			waitFor("the list to settle", () -> true);
		}
		waitFor("page 0 again", () -> rows(lv) == 10 && "lavoro nuovo".equals(((ParseObject) lv.getItemAtPosition(0)).getString("text")));
		waitFor("the end of the refresh", () -> ptr.getChildAt(0).getVisibility() == View.GONE);
	}

	private static int rows(ListView lv) {
		// A missing adapter counts as no rows; footers are subtracted so the loading row is not
		// counted.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** Drags the list up with the finger until its last row shows. */
	private static void scrollToEnd(PullToRefreshListView ptr) {
		ListView lv = ptr.getRefreshableView();
		// The do-while drags at least once and has no cap; it stops only when the last position is
		// visible.
		do {
			drag(ptr, -300);
			waitFor("the list to settle", () -> true);
		} while (lv.getLastVisiblePosition() < lv.getCount() - 1);
	}
}
