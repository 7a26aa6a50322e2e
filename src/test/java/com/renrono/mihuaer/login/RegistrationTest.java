package com.renrono.mihuaer.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.renrono.host.Host;
import com.renrono.host.HostMedia;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.MihuaerMainActivity;
import com.renrono.mihuaer.R;
import com.renrono.stubserver.Store;
import com.renrono.stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/** On an SMS screen (registration or reset): asks for a code for the number and reads it off the gateway. */
	static String requestCode(Activity a, String mobile) throws Exception {
		Flows.type(a, R.id.et_phone, mobile);
		Flows.click(a, R.id.tv_get_code);
		assertTrue(Host.idleUntil(() -> StubServer.lastSmsCode(mobile) != null, 10000));
		Host.idleUntilAnswered(); // the server holds the code before the screen has its answer
		return StubServer.lastSmsCode(mobile);
	}

	/** Registers on the FragmentLoginSetPassword shown; ends on FragmentLoginAvatar. */
	public static Store.User register(ActivityLogin login, String mobile, String password) throws Exception {
		String code = requestCode(login, mobile);
		Flows.type(login, R.id.et_verify_code, code);
		Flows.type(login, R.id.et_password, password);
		Flows.click(login, R.id.tv_register);
		assertTrue(Host.idleUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof FragmentLoginAvatar, 15000));
		return StubServer.findUserByMobile(mobile);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The text in the text dialog shown. */
	private static String input() {
		return ((EditText) dialog().findViewById(R.id.et_input)).getText().toString();
	}

	/** Types into the text dialog shown and presses OK. */
	private static void answer(String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.et_input)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleQuietly();
	}

	private static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void registrationFromThePhoneScreenEndsOnStartUp() throws Exception {
		// The new user came by an invite link; the invite goes on to the start-up screen.
		Store.User inviter = Flows.seedUser("Feng", 1);
		ActivityLogin login = Flows.openLogin(new Intent(Intent.ACTION_VIEW, Uri.parse("mihua://invite?target_id=" + inviter.id)));
		Flows.click(login, R.id.iv_phone);
		Flows.click(login, R.id.tv_register);
		String mobile = Flows.newMobile();
		Store.User user = register(login, mobile, "secret2");
		assertEquals(StubServer.md5("secret2"), user.passwdMd5);
		assertFalse(login.getSharedPreferences("pref_name", Context.MODE_PRIVATE).getString("api_token", "").isEmpty());

		// Avatar: the host plays the camera, which writes its picture to the output the app gave it.
		HostMedia.install();
		Flows.click(login, R.id.iv_avatar);
		shadowOf(dialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		try (OutputStream out = login.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			photo.writeTo(out);
		}
		shadowOf(login).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertTrue(Host.idleUntil(() -> user.photo != null, 15000));
		Host.idleUntilAnswered(); // the server links the photo before the screen has its answer
		Store.Resource uploaded = StubServer.store().resource(user.photo);
		assertEquals("image/jpeg", uploaded.contentType);
		assertArrayEquals(photo.toByteArray(), uploaded.bytes);
		Flows.click(login, R.id.tv_next);

		// Basic info: name, gender (second entry: female) and birthday.
		Flows.click(login, R.id.ll_screenname);
		answer("小明+100%");
		Flows.click(login, R.id.ll_screenname); // opens again on the name as typed
		assertEquals("小明+100%", input());
		answer("小明+100%");
		Flows.click(login, R.id.ll_gender);
		shadowOf(dialog()).clickOnItem(1);
		Flows.click(login, R.id.ll_age);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flows.click(login, R.id.tv_next);

		// Detail info: signature and salary, then Finish.
		Flows.click(login, R.id.ll_signature);
		answer("看电影 & 爬山+100%");
		Flows.click(login, R.id.ll_signature);
		assertEquals("看电影 & 爬山+100%", input());
		answer("看电影 & 爬山+100%");
		Flows.click(login, R.id.ll_salary);
		shadowOf(dialog()).clickOnItem(2);
		Flows.click(login, R.id.tv_finish);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MihuaerMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(String.valueOf(inviter.id), next.getStringExtra("inviteTargetId"));
		assertTrue(login.isFinishing());

		// Both updates were sent without waiting for their answers.
		assertTrue(Host.idleUntil(() -> user.salary == 2 && "%E5%B0%8F%E6%98%8E%2B100%25".equals(user.name), 10000));
		Host.idleUntilAnswered(); // the server stores the fields one by one
		assertEquals(2, user.sex);
		assertEquals("1990-05-20", user.birthday);
		assertEquals("%E7%9C%8B%E7%94%B5%E5%BD%B1+%26+%E7%88%AC%E5%B1%B1%2B100%25", user.sign);
	}

	@Test
	public void avatarFromAPlainGalleryUriUploadsAndAFailedUploadEnds() throws Exception {
		ActivityLogin login = Flows.openLogin(new Intent(Intent.ACTION_MAIN));
		Flows.click(login, R.id.iv_phone);
		Flows.click(login, R.id.tv_register);
		Store.User user = register(login, Flows.newMobile(), "secret2");
		HostMedia.install();

		// The gallery hands back a plain media Uri, not a document Uri.
		File picture = new File(login.getCacheDir(), "pick.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		String id = HostMedia.addImage(picture).getLastPathSegment().split(":")[1];
		Flows.click(login, R.id.iv_avatar);
		shadowOf(dialog()).clickOnItem(0);
		ShadowActivity.IntentForResult gallery = shadowOf(login).getNextStartedActivityForResult();
		shadowOf(login).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));
		assertTrue(Host.idleUntil(() -> user.photo != null, 15000));
		Host.idleUntilAnswered();
		assertArrayEquals(Files.readAllBytes(picture.toPath()), StubServer.store().resource(user.photo).bytes);

		// The camera gives back no picture: the server refuses the empty file.
		Flows.click(login, R.id.iv_avatar);
		shadowOf(dialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(login).getNextStartedActivityForResult();
		login.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).close();
		shadowOf(login).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertTrue(Host.idleUntil(() -> login.getString(R.string.toast_upload_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
		Host.idleUntilAnswered();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setPasswordChecksPhoneCodeAndPassword() throws Exception {
		Store.User taken = Flows.seedUser("Qian", 1);
		ActivityLogin login = Flows.openLogin(new Intent(Intent.ACTION_MAIN));
		Flows.click(login, R.id.iv_phone);
		Flows.click(login, R.id.tv_register);

		// Ten digits: refused on the screen.
		Flows.type(login, R.id.et_phone, taken.mobile.substring(1));
		Flows.click(login, R.id.tv_get_code);
		assertEquals(login.getString(R.string.dialog_message_invalid_phone), message(dialog()));

		// A number already registered: the server sends no code, the button can be used again.
		AlertDialog before = dialog();
		Flows.type(login, R.id.et_phone, taken.mobile);
		Flows.click(login, R.id.tv_get_code);
		assertTrue(Host.idleUntil(() -> dialog() != before, 10000));
		assertEquals("该手机号已注册", message(dialog()));
		assertTrue(login.findViewById(R.id.tv_get_code).isEnabled());
		assertNull(StubServer.lastSmsCode(taken.mobile));

		// A wrong code is refused by the server and no account is made.
		String mobile = Flows.newMobile();
		String code = requestCode(login, mobile);
		AlertDialog refused = dialog();
		Flows.type(login, R.id.et_verify_code, code.equals("000000") ? "111111" : "000000");
		Flows.type(login, R.id.et_password, "secret2");
		Flows.click(login, R.id.tv_register);
		assertTrue(Host.idleUntil(() -> dialog() != refused, 10000));
		assertEquals("验证码错误", message(dialog()));

		// A password under six characters is refused before any request.
		Flows.type(login, R.id.et_verify_code, code);
		Flows.type(login, R.id.et_password, "12345");
		Flows.click(login, R.id.tv_register);
		assertEquals(login.getString(R.string.dialog_message_invalid_password), message(dialog()));
		Host.idle(500);
		assertNull(StubServer.findUserByMobile(mobile));
		assertNotEquals(FragmentLoginAvatar.class, login.getSupportFragmentManager().findFragmentById(R.id.fl_content).getClass());
	}
}
