package com.renrono.mihuaer.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.renrono.host.Host;
import com.renrono.host.HostContacts;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.login.ActivityLogin;
import com.renrono.mihuaer.login.ActivityQQLogin;
import com.renrono.mihuaer.login.RegistrationTest;
import com.renrono.mihuaer.login.ThirdPartySignInTest;
import com.renrono.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicePersonalTest {

	/** Runs the ServicePersonal the screen started, as Android would, until it stops itself. */
	static void runService(Activity a, String extra) throws Exception {
		Intent intent = Flows.startedService(a, ServicePersonal.class);
		assertTrue(intent.getBooleanExtra(extra, false));
		ServicePersonal service = Robolectric.buildService(ServicePersonal.class, intent).create().startCommand(0, 0).get();
		assertTrue(Host.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 10000));
	}

	@Test
	public void thirdPartyProfilesAndContactsReachTheServer() throws Exception {
		// A QQ sign-in stores its profile; the registration that follows uploads it.
		ActivityLogin login = Flows.openLogin(new Intent(Intent.ACTION_MAIN));
		ThirdPartySignInTest.signInForResult(login, R.id.iv_qq, ActivityQQLogin.class);
		Store.User user = RegistrationTest.register(login, Flows.newMobile(), "secret2");
		runService(login, "upload_profile");
		String qq = login.getSharedPreferences("pref_name", Context.MODE_PRIVATE).getString("qq_profile", "");
		assertEquals(qq, user.thirdPartyProfiles.get("qq"));
		assertEquals("", user.thirdPartyProfiles.get("weibo"));

		// The phone book: mobile numbers of 11 digits, written with or without separators, go up.
		HostContacts.install();
		HostContacts.add("Mum", "139-1234-5678");
		HostContacts.add("Li Lei", "13800001111");
		HostContacts.add("Abroad", "+86 138 0000 2222");
		HostContacts.add("Operator", "10086");
		ContentValues home = new ContentValues();
		home.put(Phone.DISPLAY_NAME, "Home");
		home.put(Phone.NUMBER, "13900002222");
		home.put(Phone.TYPE, Phone.TYPE_HOME);
		login.getContentResolver().insert(Phone.CONTENT_URI, home);

		// Opened again while signed in, the launcher uploads the contacts on its way to start-up.
		runService(Flows.openLogin(new Intent(Intent.ACTION_MAIN)), "upload_contact");
		assertEquals(2, user.contacts.size());
		assertEquals("Mum", user.contacts.get(0).name);
		assertEquals("13912345678", user.contacts.get(0).mobile);
		assertEquals("13800001111", user.contacts.get(1).mobile);
	}
}
