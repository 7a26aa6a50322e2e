/*
 * Drives the location screens under Robolectric. Each test sets the shadow location service's
 * providers, builds an activity through its lifecycle and feeds one network fix at fixed
 * coordinates. It then waits with Host.idleUntil for the asynchronous result to show up in views,
 * started intents or the activity result. The fix tests check the "lat,lon => address" line, the
 * map screen started from it and the place returned by the share screen, and one test checks the
 * settings prompt when the providers are off. The last test loads the province and city lists
 * through ProvinceCityData's listener, passes them to ProvinceActivity and reads the choice back
 * from its broadcast.
 */
package com.renrono.mihuaer.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.*;

import com.amap.api.services.core.Places;
import com.renrono.host.Host;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.*;

import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** The location screens with fixes from the host's location service, and the province picker. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * Every fix carries these coordinates, and the expected texts below are rebuilt from the same
	 * constants, including ADDRESS.
	 */
	private static final double LAT = 39.908823, LON = 116.39747;
	private static final String ADDRESS = Places.coordinates(LAT, LON); // the stand-in's address where Geocoder knows none

	/** The device's location service, with the network provider on or off and GPS off. */
	private static ShadowLocationManager locations(boolean network) {
		// The shadow wraps the application's LocationManager, which the tests drive directly; GPS
		// is turned off so only the network flag decides whether a location source exists.
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		return lm;
	}

	/**
	 * Pushes one network-provider fix at LAT, LON, stamped with the current time; each test calls
	 * it only after setup(), so the fix reaches a screen that is already running.
	 */
	private static void fix(ShadowLocationManager lm) {
		android.location.Location l = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LON);
		l.setTime(System.currentTimeMillis());
		lm.simulateLocation(l);
	}

	/**
	 * The cast fails with ClassCastException if the id names a view that is not a TextView, and a
	 * missing id gives a NullPointerException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void fixIsShownWithItsAddressAndOnTheMap() throws Exception {
		ShadowLocationManager lm = locations(true);
		GetLocationActivity get = Robolectric.buildActivity(GetLocationActivity.class).setup().get();
		fix(lm);
		// The address lookup finishes asynchronously, so the test polls for up to 15 seconds until
		// the "=>" separator shows that the full line has been written.
		assertTrue(Host.idleUntil(() -> text(get, R.id.tv_LocInfo).contains("=>"), 15000));
		// Double concatenation gives "39.908823,116.39747 => " followed by ADDRESS.
		assertEquals(LAT + "," + LON + " => " + ADDRESS, text(get, R.id.tv_LocInfo));
		// The address must also be stored in the LocationModel singleton, not only shown on
		// screen.
		assertEquals(ADDRESS, LocationModel.getInstance().getLocAddress());

		Flows.click(get, R.id.bt_getMap);
		// getNextStartedActivity takes the intent off the shadow's queue, and that same intent
		// builds ShowMapActivity so it receives the extras the first screen sent.
		Intent map = shadowOf(get).getNextStartedActivity();
		assertEquals(ShowMapActivity.class.getName(), map.getComponent().getClassName());
		ShowMapActivity show = Robolectric.buildActivity(ShowMapActivity.class, map).setup().get();
		// Joining the three view texts with spaces lets one assertion cover all three fields, here
		// ADDRESS followed by "39.908823 116.39747".
		assertEquals(ADDRESS + " " + LAT + " " + LON, text(show, R.id.tv_map_address) + " " + text(show, R.id.tv_map_lat) + " " + text(show, R.id.tv_map_lon));
	}

	@Test
	public void screenLeftBeforeTheFixShowsItWhenBack() throws Exception {
		ShadowLocationManager lm = locations(true);
		// The screen goes through pause, stop, restart, start and resume before any fix, so the
		// fix arrives only after it has come back to the foreground.
		GetLocationActivity get = Robolectric.buildActivity(GetLocationActivity.class).setup().pause().stop().restart().start().resume().get();
		fix(lm);
		assertTrue(Host.idleUntil(() -> text(get, R.id.tv_LocInfo).contains("=>"), 15000));
	}

	@Test
	public void withLocationOffItAsksToOpenTheSettingsAndHasNoMap() throws Exception {
		locations(false);
		GetLocationActivity get = Robolectric.buildActivity(GetLocationActivity.class).setup().get();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// performClick returns true only when a click listener ran; that listener must start the
		// system location settings screen.
		assertTrue(ask.findViewById(R.id.ad_openservice).performClick());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(get).getNextStartedActivity().getAction());

		// No fix was ever received, so the map button must only toast and start nothing; the
		// settings intent was already taken off the queue above, so null here means no new start.
		Flows.click(get, R.id.bt_getMap);
		assertEquals("No data!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(get).getNextStartedActivity());
	}

	@Test
	public void sharedPlaceIsPickedFromTheNearbyOrKeywordList() throws Exception {
		ShadowLocationManager lm = locations(true);
		ShareLocationActivity share = Robolectric.buildActivity(ShareLocationActivity.class).setup().get();
		fix(lm);
		// Waits until the nearby list has more than one row, by which time the current-place text
		// must hold ADDRESS.
		assertTrue(Host.idleUntil(() -> ((ListView) share.findViewById(R.id.loclistview)).getCount() > 1, 15000));
		assertEquals(ADDRESS, text(share, R.id.tv_location_current));

		((TextView) share.findViewById(R.id.et_location_keyword)).setText("Cinema");
		Flows.click(share, R.id.tv_location_search);
		// Keyword results live in the fragment tagged "keyword" with its own loclistview, so the
		// lookup goes through that fragment's view and not the activity's, where the nearby list
		// uses the same id.
		ListView keyword = (ListView) share.getFragmentManager().findFragmentByTag("keyword").getView().findViewById(R.id.loclistview);
		// Waiting for isShown as well as the count keeps the click off a list that is still
		// hidden.
		assertTrue(Host.idleUntil(() -> keyword.getCount() == 1 && keyword.isShown(), 15000));
		shadowOf(keyword).performItemClick(0);

		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		Intent picked = shadowOf(share).getResultIntent();
		// The four extras joined with "|" must read "Cinema|" + ADDRESS + "|39.908823|116.39747";
		// the coordinates come back as strings.
		assertEquals("Cinema|" + ADDRESS + "|" + LAT + "|" + LON, picked.getStringExtra("prefLocName") + "|" + picked.getStringExtra("prefAddress")
				+ "|" + picked.getStringExtra("prefLanPoint") + "|" + picked.getStringExtra("prefLonPoint"));
	}

	/** The picker's caller: it loads the area lists and is told when they are ready. */
	static class Caller extends ContextWrapper implements ProvinceCityData.LongProcessEventListener {
		/**
		 * Set by onCompleted when ProvinceCityData finishes loading; the test polls it through
		 * Host.idleUntil.
		 */
		boolean loaded;

		Caller() {
			// Wraps the application context so ProvinceCityData can be given this object as its
			// Context.
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public void onCompleted() {
			loaded = true;
		}
	}

	/**
	 * Passes the area lists under "pcddObj" and the previous choice as "Province" and "City" ids;
	 * null for both means nothing was chosen before.
	 */
	private static ProvinceActivity picker(pcdData areas, String province, String city) {
		return Robolectric.buildActivity(ProvinceActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProvinceActivity.class)
				.putExtra("pcddObj", areas).putExtra("Province", province).putExtra("City", city)).setup().get();
	}

	/** Done: the choice broadcast as "province-id name city-id name". */
	private static String done(ProvinceActivity picker) {
		// Done must finish the picker; only the last broadcast the application sent is read, so
		// earlier broadcasts in the same test do not matter.
		Flows.click(picker, R.id.txtDone);
		assertTrue(picker.isFinishing());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent r = sent.get(sent.size() - 1);
		assertEquals("com.renrono.mihuar.util.Province_BROADCAST", r.getAction());
		return r.getStringExtra("ReturnProvince") + " " + r.getStringExtra("ReturnProvinceName") + " "
				+ r.getStringExtra("ReturnCity") + " " + r.getStringExtra("ReturnCityName");
	}

	/**
	 * Formats an area as "id name", e.g. "110000 北京市" for the first province.
	 */
	private static String area(AreaInfo a) {
		return a.area_id + " " + a.area_name;
	}

	@Test
	public void provincePickerReturnsTheChosenProvinceAndCity() throws Exception {
		Caller caller = new Caller();
		ProvinceCityData data = ProvinceCityData.getInstance();
		data.setContext(caller);
		data.setLongProcessEventHandler(caller);
		// doJob loads the lists in the background and calls onCompleted, which sets caller.loaded;
		// the test allows it 5 seconds.
		data.doJob();
		assertTrue(Host.idleUntil(() -> caller.loaded, 5000));
		pcdData areas = new pcdData();
		areas.setprovinces(data.arrProvinces);
		areas.setcities(data.cities);
		assertEquals("110000 北京市 5", area(areas.provinces[0]) + " " + areas.cities[0].length);

		// Nothing chosen before: the first province and its first city, its cities on the wheel.
		ProvinceActivity picker = picker(areas, null, null);
		assertEquals(3, ((WheelView) picker.findViewById(R.id.city)).getChildCount());
		assertEquals(area(areas.provinces[0]) + " " + area(areas.cities[0][0]), done(picker));

		// The last choice is shown; turning the province wheel brings that province's cities.
		picker = picker(areas, areas.provinces[1].area_id, areas.cities[1][0].area_id);
		WheelView province = (WheelView) picker.findViewById(R.id.province), city = (WheelView) picker.findViewById(R.id.city);
		assertEquals("1 0", province.getCurrentItem() + " " + city.getCurrentItem());
		province.setCurrentItem(4);
		city.setCurrentItem(1);
		assertEquals(area(areas.provinces[4]) + " " + area(areas.cities[4][1]), done(picker));
	}
}
