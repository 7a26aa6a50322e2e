/*
 * Tests phone login and the friend-list load against the stub server and the chat connection. The
 * main test seeds a user and a friend with URL-encoded names and signs and signs in through Flows.
 * It then checks the saved chat credentials, the authenticated connection, the personal data and
 * friend list held statically in MihuaerConfig, and the main fragment's four tabs. The other tests
 * cover a friend-list refresh that fails, a password the server refuses, and input checks that
 * stop any request from being sent.
 */
package com.renrono.mihuaer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TabHost;

import com.renrono.host.Host;
import com.renrono.mihuaer.FirendItem;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.PersonalItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.IMService;
import com.renrono.stubserver.Store;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

	@Test
	public void phoneLoginStartsUpIntoTheFourTabs() throws Exception {
		// Names and signs as the app sends them: URL-encoded.
		Store.User friend = Flows.seedUser(URLEncoder.encode("Li+ 100%", "UTF-8"), 2);
		Store.User user = Flows.seedUser(URLEncoder.encode("Wang+ 100%", "UTF-8"), 1);
		// Encoded, the shared sign is "1%2B1+%3D+100%25"; because the plain text holds '+' and
		// '%', a second decode would change it or fail, so the final comparison catches double
		// decoding.
		friend.sign = user.sign = URLEncoder.encode("1+1 = 100%", "UTF-8");
		// Friendship is recorded on both users, and the list loaded at sign-in must then hold
		// exactly this one friend.
		user.friends.add(friend.id);
		friend.friends.add(user.id);

		MihuaerMainFragment main = Flows.signIn(user);

		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
		assertEquals(user.mobile, pref.getString("openfire_user", ""));
		assertEquals(user.xmppPassword, pref.getString("openfire_password", ""));
		assertEquals("localhost", MihuaerConfig.OpenfireHost);
		assertTrue(IMService.connection.isAuthenticated());
		// The connection's user has the form name@domain, so only the part before '@' is compared
		// with the mobile.
		assertEquals(user.mobile, IMService.connection.getUser().split("@")[0]);
		assertEquals(String.valueOf(user.id), MihuaerConfig.getPersonalData().getUserid());
		assertEquals(1, MihuaerConfig.getFirendsList().size());
		assertEquals(friend.mobile, MihuaerConfig.getFirendsList().get(0).getOpenfireID());
		// Decoded once; the same after a trip through a parcel (an Intent's extras), with no photo loaded.
		PersonalItem me = parcelled(MihuaerConfig.getPersonalData(), PersonalItem.CREATOR);
		FirendItem li = parcelled(MihuaerConfig.getFirendsList().get(0), FirendItem.CREATOR);
		assertEquals("Wang+ 100%|1+1 = 100%|Li+ 100%|1+1 = 100%", me.getUser_name() + "|" + me.getSign() + "|" + li.getUser_name() + "|" + li.getSign());
		assertNull(li.getUser_photo());
		// A FirendItem with no fields set must also survive the trip, with its sign staying null.
		assertNull(parcelled(new FirendItem(), FirendItem.CREATOR).getSign());
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ActivityBoard"));
	}

	/**
	 * Writes the item, rewinds to position 0 and reads it back with the given creator, as an
	 * Intent extra would travel; without the rewind, the read would start past the written data.
	 */
	private static <T> T parcelled(Parcelable item, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void aFriendListThatFailsStillEndsTheLoad() throws Exception {
		// No user signs in here, so MihuaerConfig's static token and host are replaced by hand and
		// restored in finally, which keeps other tests in the same run unaffected.
		Host.startBackend();
		// A one-element array lets the lambda set the flag, because a captured local must be
		// effectively final.
		boolean[] ended = { false };
		new MihuaerConfig().setOnLoadFirendCallBack(() -> ended[0] = true);
		// Starting from a null list shows that a failed load still leaves an empty list rather
		// than null.
		MihuaerConfig.setFirendsList(null);
		String api = MihuaerConfig.APIHost, token = MihuaerConfig.token;
		try {
			MihuaerConfig.token = "expired"; // the server answers with an error
			MihuaerConfig.RefreshFirendItem(RuntimeEnvironment.getApplication());
			assertTrue(Host.idleUntil(() -> ended[0], 10000));
			assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
			assertEquals(0, MihuaerConfig.getFirendsList().size());

			ended[0] = false;
			// Port 1 on the loopback address normally has no listener, so this request fails at
			// connect and not with a server error; the callback must still fire.
			MihuaerConfig.APIHost = "http://127.0.0.1:1/app/v1.0/"; // the server cannot be reached
			MihuaerConfig.RefreshFirendItem(RuntimeEnvironment.getApplication());
			assertTrue(Host.idleUntil(() -> ended[0], 10000));
		} finally {
			MihuaerConfig.APIHost = api;
			MihuaerConfig.token = token;
		}
	}

	@Test
	public void wrongPasswordIsRefusedByTheServer() throws Exception {
		Store.User user = Flows.seedUser("Zhao", 1);
		ActivityLogin login = Flows.openLogin(new Intent(Intent.ACTION_MAIN));
		Flows.click(login, R.id.iv_phone);
		Flows.type(login, R.id.et_phone, user.mobile);
		Flows.type(login, R.id.et_password, "wrong");
		Flows.click(login, R.id.tv_login);

		// Only the appearance of an alert dialog is awaited; its text is not checked, but no
		// activity may start and no token may be saved.
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", login.getSharedPreferences("pref_name", Context.MODE_PRIVATE).getString("api_token", ""));
	}

	@Test
	public void shortPhoneOrEmptyPasswordIsCheckedBeforeAnyRequest() throws Exception {
		ActivityLogin login = Flows.openLogin(new Intent(Intent.ACTION_MAIN));
		Flows.click(login, R.id.iv_phone);
		// Seven digits are too short and must bring the invalid-phone title before any request.
		Flows.type(login, R.id.et_phone, "1390000");
		Flows.type(login, R.id.et_password, "secret1");
		Flows.click(login, R.id.tv_login);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.dialog_title_invalid_phone), shadowOf(dialog).getTitle());
		dialog.dismiss();

		Flows.type(login, R.id.et_phone, Flows.newMobile());
		Flows.type(login, R.id.et_password, "");
		Flows.click(login, R.id.tv_login);
		assertEquals(login.getString(R.string.dialog_title_invalid_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Idles half a second so that a request sent by mistake would have time to start an
		// activity before the null check.
		Host.idle(500);
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
