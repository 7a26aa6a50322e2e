/*
 * Robolectric tests that drive QQ, Weibo and WeChat sign-in from the login screen and from the
 * third-party screen, then check the flags and profiles each flow writes to the "pref_name"
 * preferences. play checks that a started intent names the expected screen, builds that screen and
 * waits for it to finish. signInForResult adds the click before it and hands the screen's result
 * back to the login screen after it. assertRegistrationShown then checks which fragment fills
 * fl_content. Preferences written by one activity are read through another, because every screen
 * opens the same file.
 */
package com.renrono.mihuaer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.renrono.host.Host;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {

	/** The host builds the sign-in screen a caller started and runs it until it finishes. */
	public static Activity play(Intent started, Class<? extends Activity> screen) throws Exception {
		// Checking the target first means a wrong start fails here, before the screen is built and
		// run.
		assertEquals(screen.getName(), started.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(screen, started).setup().get();
		// idleUntil gives false once 15000 ms pass without the screen finishing, so the message
		// names the screen that hung.
		assertTrue(screen.getSimpleName() + " did not finish", Host.idleUntil(a::isFinishing, 15000));
		return a;
	}

	/** Signs in with QQ or Weibo from the login screen: the screen is started for a result and answered. */
	public static void signInForResult(ActivityLogin login, int icon, Class<? extends Activity> screen) throws Exception {
		Flows.click(login, icon);
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		Activity a = play(started.intent, screen);
		// Only an OK result is passed on. The same code and data go through receiveResult so that
		// the login screen's result handling runs, and the idle afterwards lets its follow-up work
		// settle.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		shadowOf(login).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		Host.idleQuietly();
	}

	/** Registration is shown; returns the invite id it hands on, or null. */
	static String assertRegistrationShown(ActivityLogin login) {
		Host.idleQuietly();
		Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.fl_content);
		assertTrue(shown instanceof FragmentLoginSetPassword);
		// Gives null both when the fragment has no arguments and when they lack "strTargetId".
		return shown.getArguments() == null ? null : shown.getArguments().getString("strTargetId");
	}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("pref_name", Context.MODE_PRIVATE);
	}

	@Test
	public void qqWeiboAndWeChatFromTheLoginScreenLeadIntoRegistrationWithTheInvite() throws Exception {
		// The inviter's id goes into the deep link's target_id, and each registration below must
		// hand on this same string.
		String inviter = String.valueOf(Flows.seedUser("Feng", 1).id);
		ActivityLogin login = Flows.openLogin(new Intent(Intent.ACTION_VIEW, Uri.parse("mihua://invite?target_id=" + inviter)));

		signInForResult(login, R.id.iv_qq, ActivityQQLogin.class);
		assertEquals(inviter, assertRegistrationShown(login));
		assertTrue(prefs(login).getBoolean("qq_authorized", false));
		// The default "" makes JSONObject throw when no profile was stored, so a missing profile
		// fails the test as well.
		assertTrue(new JSONObject(prefs(login).getString("qq_profile", "")).getString("nickname").startsWith("QQ"));

		login.onBackPressed();
		signInForResult(login, R.id.iv_weibo, ActivityWBLogin.class);
		assertRegistrationShown(login);
		assertTrue(prefs(login).getBoolean("weibo_authorized", false));
		// The profile the Weibo API stand-in answered over https for the token the SDK issued.
		JSONObject weibo = new JSONObject(prefs(login).getString("weibo_profile", ""));
		assertTrue(weibo.getString("screen_name").startsWith("微博用户"));
		assertTrue(prefs(login).getString("weibo_token", "").startsWith("2."));

		// Once authorized, the icon goes straight on to registration.
		login.onBackPressed();
		Flows.click(login, R.id.iv_qq);
		// Null means the tap started no screen for a result, because the stored qq_authorized flag
		// skips the QQ screen.
		assertNull(shadowOf(login).getNextStartedActivityForResult());
		assertRegistrationShown(login);

		// WeChat: the login screen gives way to WXEntryActivity, which opens it again on registration.
		login.onBackPressed();
		Flows.click(login, R.id.iv_wechat);
		// Tapping WeChat finishes the login screen, so registration has to come from the intent
		// WXEntryActivity starts.
		assertTrue(login.isFinishing());
		Activity wx = play(shadowOf(login).getNextStartedActivity(), WXEntryActivity.class);
		assertTrue(prefs(wx).getBoolean("wechat_authorized", false));
		Intent back = shadowOf(wx).getNextStartedActivity();
		assertTrue(back.getBooleanExtra("wechat_register", false));
		// A new login screen built from WXEntryActivity's intent must still carry the inviter id
		// into registration.
		assertEquals(inviter, assertRegistrationShown(Robolectric.buildActivity(ActivityLogin.class, back).setup().get()));
	}

	@Test
	public void qqWeiboAndWeChatFromTheThirdPartyScreenSetTheirFlags() throws Exception {
		Host.startBackend();
		Activity screen = Robolectric.buildActivity(ActivityThirdPartyLogin.class).setup().get();

		// These buttons use a plain start, not a start for a result, so getNextStartedActivity is
		// read and no result is handed back. Each outcome is checked only through the preferences.
		Flows.click(screen, R.id.btn_qq);
		play(shadowOf(screen).getNextStartedActivity(), ActivityQQLogin.class);
		assertTrue(prefs(screen).getBoolean("qq_authorized", false));

		Flows.click(screen, R.id.btn_wb);
		play(shadowOf(screen).getNextStartedActivity(), ActivityWBLogin.class);
		assertTrue(prefs(screen).getBoolean("weibo_authorized", false));

		Flows.click(screen, R.id.btn_wechat);
		Activity wx = play(shadowOf(screen).getNextStartedActivity(), WXEntryActivity.class);
		assertTrue(prefs(screen).getBoolean("wechat_authorized", false));
		Intent back = shadowOf(wx).getNextStartedActivity();
		// The intent WXEntryActivity starts must also open a login screen on registration, here
		// without an invite.
		assertRegistrationShown(Robolectric.buildActivity(ActivityLogin.class, back).setup().get());
	}
}
