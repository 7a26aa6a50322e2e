package com.renrono.mihuaer.dating;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.renrono.host.Host;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.stubserver.Store;
import com.renrono.stubserver.StubServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Steps the dating tests share: dates other users made, the Date tab, the rows it shows. */
final class Dates {
	private Dates() {
	}

	/** A date another user published from their own phone. target: 0 boys, 1 girls, 2 anyone; max 0 = no limit. */
	static Store.Invite seed(Store.User owner, String target, int max, String content) {
		Store.Invite d = StubServer.store().addInvite(owner.id);
		d.inviteTarget = target;
		d.inviteMaxCount = max;
		d.content = content;
		d.movieId = 2;
		d.theaterId = 3;
		d.regionId = "110108";
		d.address = "Haidian";
		d.inviteTimeStr = "2025年6月3日19:00~21:00";
		return d;
	}

	/** Signs in and waits for the reference lists that start-up caches for the dating screens. */
	static MihuaerMainFragment signIn(Store.User me) throws Exception {
		MihuaerMainFragment main = Flows.signIn(me);
		SharedPreferences p = main.getSharedPreferences("pref_name", 0);
		assertTrue(Host.idleUntil(() -> !p.getString("movie_list", "").isEmpty()
				&& !p.getString("theater_list", "").isEmpty() && !p.getString("region_list", "").isEmpty(), 10000));
		return main;
	}

	/** Switches to the Date tab. */
	static Fragment tab(MihuaerMainFragment main) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Host.idleQuietly();
		return main.getSupportFragmentManager().findFragmentByTag("Date");
	}

	/** Switches to the Date tab; returns its list once the server's dates are in. */
	static ListView dateTab(MihuaerMainFragment main) throws Exception {
		return shown(tab(main));
	}

	/** The list of a DatingListFragment, once rows have arrived and no answer is in flight. */
	static ListView shown(Fragment f) throws Exception {
		assertTrue(Host.idleUntil(() -> f.getView() != null, 5000));
		ListView list = (ListView) f.getView().findViewById(R.id.datinglist);
		assertTrue("no dates shown", Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
		Host.idleUntilAnswered();
		return list;
	}

	static View row(ListView list, int i) {
		ListAdapter a = list.getAdapter();
		return a.getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps row i of a date list and builds the detail screen it starts, once the date and its applicants are in. */
	static DatingDetailActivity openDetail(Activity main, ListView list, int i) throws Exception {
		list.performItemClick(row(list, i), i, i);
		Intent intent = shadowOf(main).getNextStartedActivity();
		DatingDetailActivity d = Robolectric.buildActivity(DatingDetailActivity.class, intent).setup().get();
		assertTrue(Host.idleUntil(() -> strip(d) != null, 10000));
		return d;
	}

	/** The detail screen's applicant strip: a load builds a new one after its other answers. */
	static ListAdapter strip(DatingDetailActivity d) {
		return ((HorizontalListView) d.findViewById(R.id.hlistview)).getAdapter();
	}

	/** Runs until the detail screen's reload is in: a strip other than the one shown before it. */
	static void reloaded(DatingDetailActivity d, ListAdapter before) throws Exception {
		assertTrue(Host.idleUntil(() -> strip(d) != before, 10000));
		Host.idleUntilAnswered();
	}

	/** Waits, without running the app's looper (so no answer reaches it), until the server's data shows done. */
	static void served(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
			synchronized (StubServer.store()) {
				if (done.getAsBoolean())
					return;
			}
			assertTrue("the server did not get there", System.currentTimeMillis() < end);
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
