/*
 * Exercises the forgotten-password screen against the stub server. openReset reaches it from the
 * phone login, codes are requested and read with RegistrationTest.requestCode, and afterwards the
 * user's stored password hash is checked. One test resets with the real code, expects
 * MihuaerMainActivity to start, then clears the preferences to sign out and logs in with the new
 * password. The other checks that a reset with no code, a wrong code or an empty password is
 * refused and leaves the seeded password unchanged.
 */
package com.renrono.mihuaer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.renrono.host.Host;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.MihuaerMainActivity;
import com.renrono.mihuaer.R;
import com.renrono.stubserver.Store;
import com.renrono.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

	private static ActivityLogin openReset() throws Exception {
		ActivityLogin login = Flows.openLogin(new Intent(Intent.ACTION_MAIN));
		Flows.click(login, R.id.iv_phone);
		Flows.click(login, R.id.tv_forgot);
		return login;
	}

	@Test
	public void resetBySmsCodeStartsUpAndTheNewPasswordLogsIn() throws Exception {
		Store.User user = Flows.seedUser("Wu", 2);
		ActivityLogin login = openReset();
		String code = RegistrationTest.requestCode(login, user.mobile);
		Flows.type(login, R.id.et_verify_code, code);
		Flows.type(login, R.id.et_password, "newpass1");
		Flows.click(login, R.id.tv_reset);
		// The reset answer arrives asynchronously; peekNextStartedActivity waits without taking
		// the intent off the queue, so the next assertion can still read it.
		assertTrue(Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
		assertEquals(MihuaerMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The stub server keeps the MD5 of the password, so matching hashes show that the new
		// password reached it.
		assertEquals(StubServer.md5("newpass1"), user.passwdMd5);

		// Signed out again, the new password logs in.
		login.getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit().clear().commit();
		Intent next = Flows.loginByPhone(Flows.openLogin(new Intent(Intent.ACTION_MAIN)), user.mobile, "newpass1");
		assertEquals(MihuaerMainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void resetNeedsTheRightCode() throws Exception {
		Store.User user = Flows.seedUser("Zheng", 1);
		ActivityLogin login = openReset();
		Flows.type(login, R.id.et_phone, user.mobile);
		Flows.type(login, R.id.et_password, "newpass1");
		Flows.click(login, R.id.tv_reset);
		// With no code typed, the screen itself refuses, so the dialog is already showing without
		// any wait.
		AlertDialog empty = RegistrationTest.dialog();
		assertEquals(login.getString(R.string.dialog_message_invalid_code), String.valueOf(shadowOf(empty).getMessage()));

		String code = RegistrationTest.requestCode(login, user.mobile);
		// Picks a code sure to differ from the real one: "111111" if the real code is "000000",
		// otherwise "000000".
		Flows.type(login, R.id.et_verify_code, code.equals("000000") ? "111111" : "000000");
		Flows.click(login, R.id.tv_reset);
		// A new dialog replacing the one kept above shows that the server's answer has arrived.
		assertTrue(Host.idleUntil(() -> RegistrationTest.dialog() != empty, 10000));
		assertEquals("验证码错误", String.valueOf(shadowOf(RegistrationTest.dialog()).getMessage()));
		// The right code with no new password: refused on the screen.
		Flows.type(login, R.id.et_verify_code, code);
		Flows.type(login, R.id.et_password, "");
		Flows.click(login, R.id.tv_reset);
		assertEquals(login.getString(R.string.dialog_message_invalid_password), String.valueOf(shadowOf(RegistrationTest.dialog()).getMessage()));
		// Lets any pending request finish before checking that the hash still matches the seeded
		// "secret1" and that nothing was started.
		Host.idleUntilAnswered();
		assertEquals(StubServer.md5("secret1"), user.passwdMd5);
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
