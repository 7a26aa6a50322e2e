package com.renrono.mihuaer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.renrono.host.Host;
import com.renrono.mihuaer.login.ActivityLogin;
import com.renrono.mihuar.util.IMService;
import com.renrono.stubserver.Store;
import com.renrono.stubserver.StubServer;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What a user does on the account screens, and what the host does around them; shared by the tests. */
public final class Flows {
	/** The host's hold on the last tab screen that start-up opened: its pause and resume. */
	public static ActivityController<MihuaerMainFragment> tabs;
	private static final AtomicInteger NEXT_MOBILE = new AtomicInteger(new java.util.Random().nextInt(100000000)); // test JVMs run side by side

	private Flows() {
	}

	/** A fresh 11-digit phone number, so that the tests of one JVM never share a user. */
	public static String newMobile() {
		return "139" + String.format("%08d", NEXT_MOBILE.incrementAndGet() % 100000000);
	}

	/** A user registered on the stand-in server and on Prosody. */
	public static Store.User seedUser(String name, int sex) throws Exception {
		Host.startBackend();
		return StubServer.createUser(newMobile(), StubServer.md5("secret1"), name, sex);
	}

	/** Starts the launcher screen as Android does. */
	public static ActivityLogin openLogin(Intent intent) throws Exception {
		Host.startBackend();
		return Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		Host.idleQuietly();
		assertTrue(activity.findViewById(id).performClick());
		Host.idleQuietly();
	}

	/** Phone login on the launcher screen; returns the Intent it starts (MihuaerMainActivity). */
	public static Intent loginByPhone(ActivityLogin login, String mobile, String password) throws Exception {
		click(login, R.id.iv_phone);
		type(login, R.id.et_phone, mobile);
		type(login, R.id.et_password, password);
		click(login, R.id.tv_login);
		assertTrue(Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
		return shadowOf(login).getNextStartedActivity();
	}

	/** Logs a seeded user in by phone and runs the start-up: ends on the tab screen. */
	public static MihuaerMainFragment signIn(Store.User user) throws Exception {
		return startUp(loginByPhone(openLogin(new Intent(Intent.ACTION_MAIN)), user.mobile, "secret1"));
	}

	/** The newest Intent that started the given service (the host keeps one queue for the whole app). */
	public static Intent startedService(Activity activity, Class<?> service) {
		Intent found = null;
		for (Intent i; (i = shadowOf(activity).getNextStartedService()) != null;) {
			if (service.getName().equals(i.getComponent().getClassName())) {
				found = i;
			}
		}
		return found;
	}

	/** What ActivityManager.getRunningServices tells MihuaerMainActivity, ChatRoomActivity and PrivateRoom. */
	public static void imServiceRuns(boolean runs) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(RuntimeEnvironment.getApplication(), IMService.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(runs ? Collections.singletonList(info) : Collections.emptyList());
	}

	/**
	 * The start-up screen as the host runs it: builds MihuaerMainActivity from the Intent, starts the
	 * IMService it asks for, and builds the tab screen it then starts.
	 */
	public static MihuaerMainFragment startUp(Intent mainActivityIntent) throws Exception {
		Activity splash = splash(mainActivityIntent);
		assertTrue("start-up did not finish", Host.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 60000));
		Intent tabs = shadowOf(splash).getNextStartedActivity();
		Flows.tabs = Robolectric.buildActivity(MihuaerMainFragment.class, tabs).setup();
		Host.idleUntilAnswered(board(Flows.tabs.get())); // the tab screen's answers
		return Flows.tabs.get();
	}

	/** MihuaerMainActivity built from the Intent, with the IMService it asks for started. */
	public static Activity splash(Intent mainActivityIntent) throws Exception {
		// A new process has no IMService host yet: without this, the one an earlier test of this JVM left
		// makes MihuaerMainActivity log in at once, racing the service's own login on IMService.connection.
		java.lang.reflect.Field imHost = IMService.class.getDeclaredField("SERVER_HOST");
		imHost.setAccessible(true);
		imHost.set(null, null);
		Activity splash = Robolectric.buildActivity(MihuaerMainActivity.class, mainActivityIntent).setup().get();
		Intent service = startedService(splash, IMService.class);
		assertNotNull(service);
		Robolectric.buildService(IMService.class, service).create().startCommand(0, 0);
		return splash;
	}

	/** The board of tab 0. */
	public static Fragment board(FragmentActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("ActivityBoard");
	}
}
