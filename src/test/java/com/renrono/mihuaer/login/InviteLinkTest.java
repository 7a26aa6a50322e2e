package com.renrono.mihuaer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.renrono.host.Host;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.personal.FragmentUserProfile;
import com.renrono.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InviteLinkTest {

	@Test
	public void inviteLinkOpensTheInvitersProfileAfterStartUp() throws Exception {
		Store.User inviter = Flows.seedUser("Sun", 2);
		Store.User user = Flows.seedUser("Zhou", 1);
		// The link the invite page hands to the browser, which Android gives to ActivityLogin.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mihua://invite?target_id=" + inviter.id))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving through the package manager checks the declared intent filter, not merely that
		// ActivityLogin accepts the intent when started directly.
		assertEquals(ActivityLogin.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);

		// Flows chains the steps: open login with the link, log in with the seeded password
		// "secret1", then pass through start-up to the main fragment.
		MihuaerMainFragment main = Flows.startUp(Flows.loginByPhone(Flows.openLogin(view), user.mobile, "secret1"));

		Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(profile instanceof FragmentUserProfile);
		// The inviter's id reaches the profile as a String argument under "user_id".
		assertEquals(String.valueOf(inviter.id), profile.getArguments().getString("user_id"));
		// The name is filled in asynchronously from the server, so the test polls for up to ten
		// seconds.
		assertTrue(Host.idleUntil(() -> "Sun".equals(((TextView) profile.getView().findViewById(R.id.tv_name)).getText().toString()), 10000));
	}
}
