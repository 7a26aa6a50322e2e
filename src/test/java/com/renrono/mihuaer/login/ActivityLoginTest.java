/*
 * Checks ActivityLogin's two launch paths under Robolectric. With no saved token it shows
 * FragmentLogin in fl_content, with the four sign-in icons visible and clickable, and starts
 * nothing. With an "api_token" in the "pref_name" preferences it starts MihuaerMainActivity at
 * once and finishes itself.
 */
package com.renrono.mihuaer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.renrono.mihuaer.MihuaerMainActivity;
import com.renrono.mihuaer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

	@Test
	public void launcherShowsFragmentLoginWithFourSignInIcons() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class, launch).setup().get();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof FragmentLogin);
		for (int id : new int[] { R.id.iv_phone, R.id.iv_qq, R.id.iv_weibo, R.id.iv_wechat }) {
			View icon = activity.findViewById(id);
			assertTrue(icon.isShown());
			assertTrue(icon.hasOnClickListeners());
		}
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void savedTokenGoesStraightToStartUp() {
		// The token is committed before the activity is built, because setup() runs the whole
		// launch in one call and the saved token must already be there.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit()
				.putString("api_token", "token-1").commit();
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MihuaerMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
