/*
 * Drives the new-date screen: each test signs in, shows the Date tab and waits for its list's
 * progress dialog to close, then taps the add button and builds NewDatingActivity from the started
 * Intent with the network location provider on or off. Choices are made by touching a chooser and
 * tapping items of the list dialogs it opens, and through the time dialog's pickers; publishing is
 * then checked against the Invite that lands in the StubServer store. Refusals are covered too:
 * location off, choices or fix missing, a lookup error, and empty cached movie and theater lists.
 */
package com.renrono.mihuaer.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.amap.api.services.core.Places;
import com.renrono.host.Host;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.stubserver.Store;
import com.renrono.stubserver.StubServer;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewDatingTest {

	/** The Date tab's add button; builds the screen it starts, with the phone's network location on or off. */
	private static NewDatingActivity open(MihuaerMainFragment main, boolean located) {
		// The click records the add screen's Intent; location is set before the screen is built,
		// because its setup already reacts to it.
		Flows.click(main, R.id.bt_dating_add);
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(located);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, located);
		// GPS stays off, leaving the network provider as the only source of a fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		return Robolectric.buildActivity(NewDatingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static MihuaerMainFragment dateTab(Store.User me) throws Exception {
		MihuaerMainFragment main = Dates.signIn(me);
		Dates.tab(main);
		// The latest dialog right after the tab switch is the list's progress; the wait lasts
		// until the list's answer closes it.
		Dialog loading = ShadowDialog.getLatestDialog(); // the list's progress, closed by its answer
		assertTrue(Host.idleUntil(() -> !loading.isShowing(), 10000));
		return main;
	}

	/** A touch on a chooser, then a tap on item `which` of the list dialog it opens. */
	private static void pick(NewDatingActivity a, int id, int... which) {
		// A touch down alone is what opens the chooser's dialog.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Each index is tapped on whichever alert dialog is latest, so pick(a, R.id.txt_Area, 1,
		// 2) taps item 1, then item 2 of the dialog opened next.
		for (int w : which) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(w);
			Host.idleQuietly();
		}
	}

	/** The time dialog: tomorrow, from..to (hours). */
	private static Calendar chooseTime(NewDatingActivity a, int from, int to) {
		pick(a, R.id.txt_Time);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		Calendar day = Calendar.getInstance();
		// Adding a day through Calendar rolls the month and year over when needed.
		day.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) dialog.getView().findViewById(R.id.date_picker))
				.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		TimePicker start = (TimePicker) dialog.getView().findViewById(R.id.startTime_picker);
		TimePicker end = (TimePicker) dialog.getView().findViewById(R.id.endTime_picker);
		// Whole hours: 19 and 21 give the "19:00~21:00" checked later.
		start.setHour(from);
		start.setMinute(0);
		end.setHour(to);
		end.setMinute(0);
		assertTrue(dialog.getView().findViewById(R.id.date_time_set).performClick());
		// Tomorrow at from:00 local time, seconds zero, so its millis divided by 1000 match the
		// stored inviteTime.
		return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), from, 0);
	}

	@Test
	public void aDateMadeWithThePickersAndTheLocationFixIsPublished() throws Exception {
		Store.User me = Flows.seedUser("Wang", 1);
		NewDatingActivity a = open(dateTab(me), true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		// The fix is simulated on the screen's own LocationManager, after the screen was built.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		String address = Places.coordinates(31.2, 121.5);
		// The address shown comes from the fix's coordinates through Places.
		assertTrue(Host.idleUntil(() -> address.equals(Dates.text(a, R.id.txtAddress)), 10000));

		// These two buttons come out as inviteWay "1" and inviteTarget "1".
		a.findViewById(R.id.rb_treatme).performClick();
		a.findViewById(R.id.rb_female).performClick();
		// Item 2 is stored as movieId 3; the theater is left as shown, giving theaterId 1.
		pick(a, R.id.txt_Movie, 2);
		assertEquals("东城星光影城", Dates.text(a, R.id.txt_Theater)); // the first theater, left as shown
		// Two levels of area: item 1, then item 2, stored as regionId "310105".
		pick(a, R.id.txt_Area, 1, 2);
		pick(a, R.id.txt_InviteCount, 4);
		Calendar start = chooseTime(a, 19, 21);
		assertEquals("上海市 长宁区", Dates.text(a, R.id.txt_Area));
		Flows.type(a, R.id.ed_message, "see a film");
		Flows.click(a, R.id.bt_publish_dating);
		// Publishing closes the screen at once; the server's answer comes after.
		assertTrue(a.isFinishing());

		assertTrue(Host.idleUntil(() -> "0".equals(a.dwDating.mDating_error_code), 10000)); // the publish's answer
		// Exactly one post by this user in the store.
		assertEquals(1, StubServer.store().postCount(me, true));
		Store.Invite d = (Store.Invite) StubServer.store().posts(true).stream().filter(p -> p.userId == me.id).findFirst().get();
		assertEquals("1", d.inviteWay);
		assertEquals("1", d.inviteTarget);
		assertEquals(4, d.inviteMaxCount);
		assertEquals(3, d.movieId);
		assertEquals(1, d.theaterId);
		assertEquals("310105", d.regionId);
		assertEquals(start.getTimeInMillis() / 1000, d.inviteTime);
		// Calendar.MONTH counts from 0, hence the plus one.
		assertEquals(String.format("%d年%d月%d日19:00~21:00", start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1,
				start.get(Calendar.DAY_OF_MONTH)), d.inviteTimeStr);
		assertEquals(address, d.address);
		// Coordinates are stored as strings.
		assertEquals("31.2", d.latitude);
		assertEquals("121.5", d.longitude);
		assertEquals("see+a+film", d.content);
	}

	@Test
	public void withoutLocationOrWithChoicesOrFixMissingNothingIsPublished() throws Exception {
		Store.User me = Flows.seedUser("Wang", 1);
		MihuaerMainFragment main = dateTab(me);
		// With location off, the screen asks for it; cancel closes the screen.
		NewDatingActivity off = open(main, false);
		// Cancel on the location dialog finishes the screen.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ad_cancel).performClick());
		assertTrue(off.isFinishing());

		NewDatingActivity a = open(main, true);
		String refused = "以上资料不完整，无法发布约会。请您补充资料。";
		// Nothing chosen yet: refused with the toast above.
		Flows.click(a, R.id.bt_publish_dating);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());

		// Every choice made, but no fix (so no address) has come.
		a.findViewById(R.id.rb_mytreat).performClick();
		a.findViewById(R.id.rb_nolimit).performClick();
		chooseTime(a, 10, 12);
		// Cleared so the next check cannot pass on the earlier toast.
		ShadowToast.reset();
		Flows.click(a, R.id.bt_publish_dating);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// A short idle gives any request time to reach the store; none must have.
		Host.idle(300);
		assertEquals(0, StubServer.store().postCount(me, true));

		// The map service answers a lookup with an error code: the toast tells it.
		a.onRegeocodeSearched(null, 30);
		assertEquals(a.getString(R.string.error_other) + 30, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyMovieAndTheaterListsLeaveBothUnchosen() throws Exception {
		MihuaerMainFragment main = dateTab(Flows.seedUser("Wang", 1));
		// The lists start-up stored, as the server answers them with no films or theaters on offer.
		String none = "{\"error_code\":0,\"error_message\":\"Succeeded\",\"data\":[]}";
		// Overwrites what start-up cached, before the screen reads it; commit writes at once.
		main.getSharedPreferences("pref_name", 0).edit().putString("movie_list", none).putString("theater_list", none).commit();
		NewDatingActivity a = open(main, true);
		// Both texts empty, so the concatenation is empty too.
		assertEquals("", Dates.text(a, R.id.txt_Movie) + Dates.text(a, R.id.txt_Theater));
	}
}
