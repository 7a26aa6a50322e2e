package com.renrono.mihuaer.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.renrono.host.Host;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.stubserver.Store;
import com.renrono.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DatingListTest {

	@Test
	public void dateTabListsTheServersDatesWithTheirNames() throws Exception {
		Store.User li = Flows.seedUser("Li", 2);
		Store.User me = Flows.seedUser("Wang", 1);
		Dates.seed(li, "2", 3, "see+a+film");
		MihuaerMainFragment main = Dates.signIn(me);
		ListView list = Dates.dateTab(main);

		View row = Dates.row(list, 0);
		assertEquals("Li", Dates.text(row, R.id.txtName));
		assertEquals("see a film", Dates.text(row, R.id.txtContent));
		assertEquals("大话西游之大圣娶亲", Dates.text(row, R.id.txtMovie));
		assertEquals("海淀五道口影城", Dates.text(row, R.id.txtTheater));
		assertEquals("海淀区", Dates.text(row, R.id.txtPlace));

		// My page's date row: I have none, and the list's progress dialog goes away.
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		Host.idleQuietly();
		View page = main.getSupportFragmentManager().findFragmentByTag("Personal").getView();
		assertTrue(Host.idleUntil(() -> "Wang".equals(Dates.text(page, R.id.tv_name)), 10000));
		Host.idleUntilAnswered();
		Dialog before = ShadowDialog.getLatestDialog();
		assertTrue(page.findViewById(R.id.ll_date).performClick());
		Host.idleQuietly();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotSame(before, loading);
		assertTrue(Host.idleUntil(() -> !loading.isShowing(), 10000));

		// A list that the server refuses (the session has ended) closes its progress dialog too.
		main.onBackPressed();
		Host.idleUntilAnswered();
		MihuaerConfig.token = "ended";
		assertTrue(page.findViewById(R.id.ll_date).performClick());
		Host.idleQuietly();
		Dialog refused = ShadowDialog.getLatestDialog();
		assertNotSame(loading, refused);
		assertTrue(Host.idleUntil(() -> !refused.isShowing(), 10000));
	}

	@Test
	public void myDatesAndAnotherUsersDatesShowOnlyTheirs() throws Exception {
		Store.User li = Flows.seedUser("Li", 2);
		Store.User me = Flows.seedUser("Wang", 1);
		Dates.seed(li, "2", 0, "by+Li");
		Dates.seed(me, "2", 0, "by+me");
		MihuaerMainFragment main = Dates.signIn(me);

		// My page's date row lists my dates.
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		Host.idleQuietly();
		View page = main.getSupportFragmentManager().findFragmentByTag("Personal").getView();
		assertTrue(Host.idleUntil(() -> "Wang".equals(Dates.text(page, R.id.tv_name)), 10000));
		Host.idleUntilAnswered();
		// With the server slow, I leave my dates (the spinner, then the page) before the list comes.
		final DatingListFragment left;
		synchronized (StubServer.store()) {
			assertTrue(page.findViewById(R.id.ll_date).performClick());
			Host.idleQuietly();
			left = (DatingListFragment) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
			ShadowDialog.getLatestDialog().cancel();
			main.onBackPressed();
			Host.idleQuietly();
		}
		assertTrue(Host.idleUntil(() -> left.dwDating.mDatingList.count == 1, 10000));
		Host.idle(300); // the late list reaches the page left

		assertTrue(page.findViewById(R.id.ll_date).performClick());
		Host.idleQuietly();
		ListView mine = Dates.shown(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
		assertEquals(1, mine.getAdapter().getCount());
		assertEquals("by me", Dates.text(Dates.row(mine, 0), R.id.txtContent));
		main.onBackPressed();

		ListView all = Dates.dateTab(main);

		// Li's avatar opens her profile; its date row lists her dates.
		assertTrue(Dates.row(all, 1).findViewById(R.id.imgItem).performClick());
		Host.idleQuietly();
		Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(Host.idleUntil(() -> profile.getView() != null, 5000));
		Host.idleUntilAnswered();
		assertTrue(profile.getView().findViewById(R.id.ll_date).performClick());
		Host.idleQuietly();
		ListView hers = Dates.shown(main.getSupportFragmentManager().findFragmentById(R.id.container));
		assertEquals(1, hers.getAdapter().getCount());
		assertEquals("by Li", Dates.text(Dates.row(hers, 0), R.id.txtContent));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp") // a phone's screen: the list is taller than its 418dp rows
	public void pullingUpAtTheBottomPutsOlderDatesUnderTheRowsShown() throws Exception {
		Store.User li = Flows.seedUser("Li", 2);
		long oldest = seedAfter(Store.now(), li, "oldest", 1), older = seedAfter(oldest, li, "older", 20);
		long mark = seedAfter(older, li, "newer", 20);
		ListView list = Dates.dateTab(Dates.signIn(Flows.seedUser("Wang", 1)));
		assertEquals(20, list.getAdapter().getCount());
		// The last row's time is the page mark; the server reads one within a second of now as "newest".
		assertTrue(Host.idleUntil(() -> Store.now() > mark + 1, 5000));

		pullUp(list);
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 40, 15000));
		assertEquals("newer older older", Dates.text(Dates.row(list, 19), R.id.txtContent) + " "
				+ Dates.text(Dates.row(list, 20), R.id.txtContent) + " " + Dates.text(Dates.row(list, 39), R.id.txtContent));
		// the next pull-up asks again
		pullUp(list);
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() > 40, 15000));
		assertEquals("oldest", Dates.text(Dates.row(list, 40), R.id.txtContent));
	}

	/** Dates the user published, all in a second after the given one; returns their time. */
	private static long seedAfter(long second, Store.User owner, String content, int count) throws Exception {
		while (Store.now() <= second)
			Thread.sleep(50);
		long time = 0;
		for (int i = 0; i < count; i++)
			time = Dates.seed(owner, "2", 0, content).time;
		return time;
	}

	/** A finger at the list's last row drags upward. */
	private static void pullUp(ListView list) throws Exception {
		Host.idleUntilAnswered();
		list.setSelection(list.getAdapter().getCount() - 1);
		Host.idle(100);
		View swipe = (View) list.getParent();
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 200, 0));
	}
}
