/*
 * UI tests for tab 3 of the main screen and the screens it opens, run against StubServer's store
 * of User records. Most tests seed users and change server state, either through the User fields
 * or through api as a second device would. They then open the tab and check both the text on
 * screen and the User fields the app's requests changed. tab3 and openTab wait until the profile
 * and counts have arrived, and started skips the repeated starts of the tab screen, so that later
 * assertions see only the starts the test caused. ok and pick answer the newest dialog. Waits use
 * Host.idleUntil inside assertTrue, so a timeout fails the test.
 */
package com.renrono.mihuaer.personal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renrono.chatroom.PrivateRoom;
import com.renrono.host.*;
import com.renrono.mihuaer.*;
import com.renrono.mihuaer.login.ActivityLogin;
import com.renrono.mihuaer.login.ActivityQQLogin;
import com.renrono.stubserver.Store.User;
import com.renrono.stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** Tab 3 and the screens it opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

	/** Switches to tab 3; returns once the server's profile is on it. */
	static MihuaerMainFragment tab3(MihuaerMainFragment main) throws Exception {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// The null check comes first, so getAlpha is never called on a view that is not there yet.
		// Alpha 1 marks the content as fully shown.
		assertTrue(Host.idleUntil(() -> main.findViewById(R.id.sv_content) != null && main.findViewById(R.id.sv_content).getAlpha() == 1, 10000));
		Host.idleUntilAnswered(); // the counts come in a second answer
		// The empty loop drains every queued start from the sign-in until null comes back, so that
		// started() later sees only starts the test caused.
		while (shadowOf(main).getNextStartedActivityForResult() != null) // the sign-in's own starts
			;
		return main;
	}

	static MihuaerMainFragment openTab(User user) throws Exception {
		return tab3(Flows.signIn(user));
	}

	/**
	 * Fails with a cast error when the id is not a TextView, and with a null error when the id is
	 * not on screen.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Row i of the list on the screen, once laid out. */
	static View row(Activity a, int listId, int i) throws Exception {
		// getChildAt counts laid-out child views, not adapter items, so the wait needs more than i
		// children before row i can be read.
		assertTrue(Host.idleUntil(() -> a.findViewById(listId) != null && ((ViewGroup) a.findViewById(listId)).getChildCount() > i, 5000));
		return ((ViewGroup) a.findViewById(listId)).getChildAt(i);
	}

	/** The next start the app asked for, past the tab screen which the start-up's second XMPP login may start again. */
	static ShadowActivity.IntentForResult started(Activity a) {
		ShadowActivity.IntentForResult r;
		// A start is skipped only when it names MihuaerMainFragment. Starts with no component,
		// such as choosers, are returned, and null is returned once the queue is empty.
		while ((r = shadowOf(a).getNextStartedActivityForResult()) != null && r.intent.getComponent() != null
				&& r.intent.getComponent().getClassName().equals(MihuaerMainFragment.class.getName()))
			;
		return r;
	}

	static void back(Activity a) throws Exception {
		Host.idleUntilAnswered();
		a.onBackPressed();
		Host.idleUntilAnswered(); // the screen shown again asks anew
	}

	/** Types into the text dialog a row opened (null: none) and presses OK. */
	static void ok(String text) {
		// A null text leaves the field as it is, for confirm-only dialogs such as clear cache,
		// logout and the date picker.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) d.findViewById(R.id.et_input)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleQuietly();
	}

	static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idleQuietly();
	}

	static void befriend(User a, User b) {
		// Both sides are written so that the friendship holds whichever user the server looks up.
		a.friends.add(b.id);
		b.friends.add(a.id);
	}

	/** Signs the user in on another device (online while the token is held); returns the token. */
	static String token(User u) throws Exception {
		// Logs in with the MD5 of "secret1", the password the phone login in the invite test also
		// uses, and takes api_token from the first entry of data.
		JSONObject r = api("User/mobileLogin", "", "mobile_no", u.mobile, "passwd_md5", StubServer.md5("secret1"));
		return r.getJSONArray("data").getJSONObject(0).getString("api_token");
	}

	/** A form post to the stand-in server, as another device makes it. */
	static JSONObject api(String path, String token, String... pairs) throws Exception {
		// The token comes first even when it is empty. The pairs are read two at a time, so an odd
		// count throws. Only values are URL-encoded: ("content", "hello") gives
		// "api_token=T&content=hello".
		StringBuilder body = new StringBuilder("api_token=" + token);
		for (int i = 0; i < pairs.length; i += 2)
			body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.current().baseUrl() + path).openConnection();
		// Turning on output makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// With "\A" as the delimiter, the whole response body is read as one token.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	@Test
	public void homeShowsTheServersCounts() throws Exception {
		User me = Flows.seedUser("Chen", 1), friend = Flows.seedUser("Li", 2), asker = Flows.seedUser("Wu", 1);
		me.sign = "Hi+there"; // as the app stores it: URL-encoded
		befriend(me, friend);
		String mine = token(me);
		// The asker's request and profile view give me a request count of 1 and a viewer count of
		// 1. The friend gives a friend count of 1.
		api("User/applyFriend", token(asker), "target_id", "" + me.id);
		api("User/getOthersInfo", token(asker), "target_id", "" + me.id);
		api("Post/publishPost", mine, "content", "hello");
		api("Post/publishPost", mine, "content", "again");
		// invite_time is in seconds, one day ahead: the current millis divided by 1000, plus
		// 86400.
		api("Invite/publishDate", mine, "invite_way", "0", "invite_target", "2", "invite_max_count", "2",
				"invite_time", "" + (System.currentTimeMillis() / 1000 + 86400), "content", "film");

		// Tapped before the profile has come, the rows that need it do nothing.
		MihuaerMainFragment main = Flows.signIn(me);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		main.getSupportFragmentManager().executePendingTransactions();
		// performClick returns true whenever a listener is set, so this checks only that the rows
		// can be clicked. The later asserts show that nothing was opened over the tab.
		for (int row : new int[] { R.id.ll_profile, R.id.ll_timeline, R.id.ll_date })
			assertTrue(main.findViewById(row).performClick());
		tab3(main);
		// The stored sign "Hi+there" is shown decoded as "Hi there".
		assertEquals("Chen|Hi there|1|1|1", text(main, R.id.tv_name) + "|" + text(main, R.id.tv_status) + "|"
				+ text(main, R.id.tv_friend_count) + "|" + text(main, R.id.tv_viewer_count) + "|" + text(main, R.id.tv_request_count));
		assertEquals(main.getString(R.string.personal_activity_count_format, 2), text(main, R.id.tv_activity_count));
		assertEquals(main.getString(R.string.personal_date_count_format, 1), text(main, R.id.tv_date_count));
	}

	@Test
	public void editedFieldsAreStoredOnTheServerAndShownAgain() throws Exception {
		User me = Flows.seedUser("Lin", 2);
		MihuaerMainFragment main = openTab(me);
		Flows.click(main, R.id.ll_profile);
		Flows.click(main, R.id.ll_screenname);
		ok("Lin 100%");
		Flows.click(main, R.id.ll_gender);
		// Gender item 0 is stored on the server as sex 1, as the assert below shows.
		pick(0);
		Flows.click(main, R.id.ll_weight);
		ok("52");
		Flows.click(main, R.id.ll_salary);
		pick(2);
		Flows.click(main, R.id.ll_location);
		pick(1);
		// Location takes two list dialogs: item 1 in the first, then item 0 in the next.
		pick(0);
		Flows.click(main, R.id.ll_signature);
		ok("Films & tea 100%");
		Flows.click(main, R.id.ll_age);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 6);
		ok(null);
		assertTrue(Host.idleUntil(() -> "1990-05-06".equals(me.birthday), 5000));
		Host.idleUntilAnswered(); // the seven edits run side by side: the last one may be stored first
		// The server holds the fields URL-encoded: a space becomes "+", "%" becomes "%25" and "&"
		// becomes "%26". Salary keeps the picked index, 2.
		assertEquals("Lin+100%25|1|52|2|Films+%26+tea+100%25", me.name + "|" + me.sex + "|" + me.weight + "|" + me.salary + "|" + me.sign);

		// Opened again, the profile shows what the server now holds.
		back(main);
		assertTrue(Host.idleUntil(() -> "Lin 100%".equals(text(main, R.id.tv_name)), 5000));
		Flows.click(main, R.id.ll_profile);
		View profile = main.findViewById(R.id.ll_screenname).getRootView();
		// Salary is shown as entry 2 of personal_salary and location as the name Config gives the
		// stored region id. Both are decoded from the server's copy.
		assertEquals("Lin 100%|52|" + main.getResources().getStringArray(R.array.personal_salary)[2] + "|Films & tea 100%|"
				+ Config.getRegionName(main, me.regionId), text(profile, R.id.tv_screenname) + "|" + text(profile, R.id.tv_weight)
				+ "|" + text(profile, R.id.tv_salary) + "|" + text(profile, R.id.tv_signature) + "|" + text(profile, R.id.tv_location));
		// The editors start from the text shown.
		Flows.click(main, R.id.ll_screenname);
		assertEquals("Lin 100%", text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.et_input));
		Flows.click(main, R.id.ll_signature);
		assertEquals("Films & tea 100%", text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.et_input));
	}

	@Test
	public void emptyScreenNameIsRefusedAndAskedAgain() throws Exception {
		User me = Flows.seedUser("Gao", 1);
		MihuaerMainFragment main = openTab(me);
		Flows.click(main, R.id.ll_profile);
		Flows.click(main, R.id.ll_screenname);
		ok("");
		assertEquals(main.getString(R.string.toast_empty_screen_name), ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// The refused name brings the dialog back showing and filled again with the current name,
		// "Gao".
		assertEquals("true Gao", again.isShowing() + " " + ((EditText) again.findViewById(R.id.et_input)).getText());
		// After half a second of idling, the server still holds the old name, so nothing was sent.
		Host.idle(500);
		assertEquals("Gao", me.name);
	}

	@Test
	public void avatarPickedFromTheGalleryIsUploadedAndShown() throws Exception {
		User me = Flows.seedUser("Tang", 1);
		MihuaerMainFragment main = openTab(me);
		Flows.click(main, R.id.ll_profile);
		// The gallery's picture: a real 120x80 PNG known to the media store.
		HostMedia.install();
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "me.png");
		picture.getParentFile().mkdirs();
		// The picture is a blank 120x80 RGB image, written as a real PNG file.
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", picture);

		// A gallery that hands back a plain media Uri is read as well as one that hands back a document Uri.
		Uri document = HostMedia.addImage(picture);
		// The first Uri is a media content Uri built from the document id without its first six
		// characters. The second is the document Uri itself.
		for (Uri given : new Uri[] { Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, DocumentsContract.getDocumentId(document).substring(6)), document }) {
			// Resetting the toasts makes the wait below match this round's upload toast, not the
			// previous round's.
			ShadowToast.reset();
			Flows.click(main, R.id.ll_avatar);
			pick(0);
			ShadowActivity.IntentForResult asked = started(main);
			// The gallery is asked for through a wrapping intent whose EXTRA_INTENT holds the real
			// GET_CONTENT request.
			Intent get = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
			shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(given));
			assertTrue(Host.idleUntil(() -> main.getString(R.string.toast_upload_ok).equals(ShadowToast.getTextOfLatestToast()), 10000));
			Host.idleUntilAnswered(); // the avatar shown is decoded from the file in a call of its own
		}
		// After both rounds, the server's copy of the photo matches the file byte for byte.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), StubServer.store().resource(me.photo).bytes);
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_avatar)).getDrawable()).getBitmap();
		assertEquals(80, shown.getWidth());

		// Tapped, the avatar opens full screen; a tap on it closes it.
		Flows.click(main, R.id.iv_avatar);
		DialogFragment full = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FragmentImageDisplay");
		ImageView image = (ImageView) full.getView().findViewById(R.id.iv_image);
		// assertSame requires the very Bitmap from the profile, not a second decode.
		assertSame(shown, ((BitmapDrawable) image.getDrawable()).getBitmap());
		// Turned, the screen comes back with the picture still full screen.
		Flows.tabs.recreate();
		full = (DialogFragment) Flows.tabs.get().getSupportFragmentManager().findFragmentByTag("FragmentImageDisplay");
		image = (ImageView) full.getView().findViewById(R.id.iv_image);
		assertEquals(80, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		Host.idleUntilAnswered();
		assertTrue(image.performClick());
		Host.idleQuietly();
		// The tap on the image removes the dialog fragment.
		assertFalse(full.isAdded());
	}

	@Test
	public void friendsPeopleYouMayKnowAndViewersAreTheServersUsers() throws Exception {
		User me = Flows.seedUser("Qin", 1), friend = Flows.seedUser("Fang", 2), theirs = Flows.seedUser("Guo", 1), viewer = Flows.seedUser("Wei", 2);
		User late = Flows.seedUser("Kong", 1);
		befriend(me, friend);
		befriend(friend, theirs);
		// Holding a token keeps the friend online, so Fang shows online and Guo, who never logged
		// in, shows offline.
		token(friend);
		// The values order the viewers: the highest comes first, so the rows are Fang (2), Wei (1)
		// and Kong (0).
		me.viewedBy.put(late.id, 0L);
		me.viewedBy.put(viewer.id, 1L);
		me.viewedBy.put(friend.id, 2L);
		MihuaerMainFragment main = openTab(me);

		Flows.click(main, R.id.fl_friend);
		View row = row(main, R.id.lv_friend, 0);
		// The friend list holds only Fang. Guo comes only through Fang and so appears under people
		// you may know.
		assertEquals(1, ((ListView) main.findViewById(R.id.lv_friend)).getCount());
		assertEquals("Fang " + main.getString(R.string.personal_online), text(row, R.id.tv_name) + " " + text(row, R.id.tv_online_status));
		Host.idleUntilAnswered();
		Flows.click(main, R.id.ll_connection);
		row = row(main, R.id.lv_contact, 0);
		// People you may know holds only Guo, a friend of a friend, and leaves out me and my own
		// friend.
		assertEquals(1, ((ListView) main.findViewById(R.id.lv_contact)).getCount());
		assertEquals("Guo " + main.getString(R.string.personal_offline), text(row, R.id.tv_name) + " " + text(row, R.id.tv_online_status));

		// Two backs leave the contact list and then the friend list, returning to tab 3.
		back(main);
		back(main);
		Flows.click(main, R.id.fl_viewer);
		// The latest viewer first; a friend is marked as one, anyone else can be asked.
		row = row(main, R.id.lv_contact, 0);
		assertEquals("Fang " + View.VISIBLE, text(row, R.id.tv_name) + " " + row.findViewById(R.id.tv_friend).getVisibility());
		row = row(main, R.id.lv_contact, 1);
		assertEquals("Wei", text(row, R.id.tv_name));
		assertTrue(row.findViewById(R.id.tv_request).performClick());
		// The request lands in the viewer's requestsIn under my id.
		assertTrue(Host.idleUntil(() -> viewer.requestsIn.containsKey(me.id), 5000));
		Host.idleUntilAnswered();
		assertEquals(View.VISIBLE, row(main, R.id.lv_contact, 1).findViewById(R.id.tv_pending).getVisibility());
		// A request the server refuses (they became friends meanwhile) leaves the row offering it.
		befriend(me, late);
		// Row 2 is Kong, who became a friend after the list was shown.
		assertTrue(row(main, R.id.lv_contact, 2).findViewById(R.id.tv_request).performClick());
		Host.idleUntilAnswered();
		assertEquals(View.VISIBLE, row(main, R.id.lv_contact, 2).findViewById(R.id.tv_request).getVisibility());
	}

	@Test
	public void requestSentFromAProfileIsAcceptedByTheOtherUser() throws Exception {
		User me = Flows.seedUser("Xu", 1), friend = Flows.seedUser("He", 2), theirs = Flows.seedUser("Luo", 2);
		befriend(me, friend);
		befriend(friend, theirs);
		MihuaerMainFragment main = openTab(me);
		Flows.click(main, R.id.fl_friend);
		Host.idleUntilAnswered();
		Flows.click(main, R.id.ll_connection);
		View known = row(main, R.id.lv_contact, 0);
		Host.idleUntilAnswered();
		// Tapping the avatar in the row opens that user's profile, which shows Luo's name once
		// loaded.
		assertTrue(known.findViewById(R.id.iv_avatar).performClick());
		assertTrue(Host.idleUntil(() -> "Luo".equals(text(main, R.id.tv_name)), 5000));
		Flows.click(main, R.id.tv_request);
		assertTrue(Host.idleUntil(() -> shown(main, R.id.tv_pending), 5000));
		assertEquals(main.getString(R.string.toast_friend_request_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(theirs.requestsIn.containsKey(me.id));

		MihuaerMainFragment other = openTab(theirs);
		// The count shows the one request from Xu.
		assertEquals("1", text(other, R.id.tv_request_count));
		Flows.click(other, R.id.fl_request);
		View row = row(other, R.id.lv_contact, 0);
		assertEquals("Xu " + other.getString(R.string.personal_request_add_as_friend), text(row, R.id.tv_name) + " " + text(row, R.id.tv_request));
		assertTrue(row.findViewById(R.id.tv_request).performClick());
		// Accepting adds each user to the other's friends on the server.
		assertTrue(Host.idleUntil(() -> me.friends.contains(theirs.id) && theirs.friends.contains(me.id), 5000));
		assertEquals(other.getString(R.string.personal_request_added), text(row(other, R.id.lv_contact, 0), R.id.tv_request));
		Host.idleUntilAnswered();
	}

	@Test
	public void friendsProfileOpensAChatWithThem() throws Exception {
		// The name is stored URL-encoded, so it decodes to "Yu+1" everywhere the app shows or
		// passes it.
		User me = Flows.seedUser("Ma", 2), friend = Flows.seedUser("Yu%2B1", 1);
		befriend(me, friend);
		MihuaerMainFragment main = openTab(me);
		Flows.click(main, R.id.fl_friend);
		View row = row(main, R.id.lv_friend, 0);
		Host.idleUntilAnswered();
		// Back from a profile returns to the friends.
		assertTrue(row.findViewById(R.id.iv_avatar).performClick());
		// The row view is reused after back, since the list is still on screen.
		back(main);
		assertNotNull(main.findViewById(R.id.lv_friend));
		assertTrue(row.findViewById(R.id.iv_avatar).performClick());
		assertTrue(Host.idleUntil(() -> shown(main, R.id.ll_bot_tab), 5000));
		// Opening a friend's profile records me in their viewedBy.
		assertTrue(friend.viewedBy.containsKey(me.id));

		// The chat answers to the tabs: its info icon brings the profile back.
		Host.idleUntilAnswered();
		Fragment fromList = main.getSupportFragmentManager().findFragmentById(R.id.container);
		Flows.click(main, R.id.tv_chat);
		ShadowActivity.IntentForResult chat = started(main);
		// The chat is started for a result with request code 21, and its info button answers that
		// result.
		assertEquals(21, chat.requestCode);
		assertEquals(PrivateRoom.class.getName(), chat.intent.getComponent().getClassName());
		assertEquals(friend.mobile + " " + friend.id + " Yu+1", chat.intent.getStringExtra("privateID") + " "
				+ chat.intent.getStringExtra("MihuaID") + " " + chat.intent.getStringExtra("firendName"));
		// The tabs pause while the chat runs and resume after its result, as they would under a
		// real activity switch.
		Flows.tabs.pause();
		Flows.imServiceRuns(true);
		PrivateRoom room = Robolectric.buildActivity(PrivateRoom.class, chat.intent).setup().get();
		Flows.click(room, R.id.bt_chat_room_privateroom_info);
		shadowOf(main).receiveResult(chat.intent, shadowOf(room).getResultCode(), shadowOf(room).getResultIntent());
		Flows.tabs.resume();
		// Handling the result replaces the friend-list fragment in container with the friend's
		// profile.
		assertTrue(Host.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != fromList, 5000));
		View again = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		assertTrue(Host.idleUntil(() -> "Yu+1".equals(text(again, R.id.tv_name)), 5000));

		// Back returns to the chat; pressed before the profile has come, it only leaves the profile.
		Flows.click(main, R.id.iv_back);
		chat = started(main);
		Flows.tabs.pause();
		room = Robolectric.buildActivity(PrivateRoom.class, chat.intent).setup().get();
		Flows.click(room, R.id.bt_chat_room_privateroom_info);
		shadowOf(main).receiveResult(chat.intent, shadowOf(room).getResultCode(), shadowOf(room).getResultIntent());
		Flows.tabs.resume();
		main.getSupportFragmentManager().executePendingTransactions();
		// Back is pressed straight after the pending transactions run, before the profile has
		// loaded, so no chat start follows.
		assertTrue(main.findViewById(R.id.iv_back).performClick());
		assertNull(started(main));
		Host.idleUntilAnswered();
	}

	@Test
	public void authorizingQqMarksItAuthorizedAndUploadsTheProfile() throws Exception {
		User me = Flows.seedUser("Shi", 1);
		MihuaerMainFragment main = openTab(me);
		Flows.click(main, R.id.ll_account);
		assertEquals(main.getString(R.string.personal_unauthorized), text(main, R.id.tv_status_qq));

		// The host runs the QQ sign-in screen the app starts, then brings the tabs back with its result.
		Flows.click(main, R.id.ll_qq);
		ShadowActivity.IntentForResult asked = started(main);
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		// The pause and resume around the QQ screen follow the order the host uses when another
		// activity covers the tabs.
		host.callActivityOnPause(main);
		ActivityQQLogin qq = Robolectric.buildActivity(ActivityQQLogin.class, asked.intent).setup().get();
		assertTrue(Host.idleUntil(qq::isFinishing, 5000));
		shadowOf(main).receiveResult(asked.intent, shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());
		host.callActivityOnResume(main);
		Host.idleQuietly();

		assertEquals(main.getString(R.string.personal_authorized), text(main, R.id.tv_status_qq));
		assertTrue(main.findViewById(R.id.iv_qq).isEnabled());
		ServicePersonalTest.runService(main, "upload_profile");
		// String.valueOf turns a missing profile into "null", which fails the contains check
		// instead of throwing.
		assertTrue(String.valueOf(me.thirdPartyProfiles.get("qq")).contains("nickname"));
		back(main);
		assertTrue(shown(main, R.id.iv_qq));
	}

	@Test
	public void settingsTogglesCacheFeedbackAboutAndLogout() throws Exception {
		MihuaerMainFragment main = openTab(Flows.seedUser("Pan", 2));
		SharedPreferences pref = main.getSharedPreferences("pref_name", Context.MODE_PRIVATE);
		Flows.click(main, R.id.ll_setting);

		Flows.click(main, R.id.ll_notification);
		// Sound starts out selected. After it is turned off, reopening shows it off while vibrate
		// stays on, so each toggle is stored on its own.
		assertTrue(main.findViewById(R.id.iv_sound).isSelected());
		Flows.click(main, R.id.iv_sound);
		back(main);
		Flows.click(main, R.id.ll_notification);
		assertEquals("false true", main.findViewById(R.id.iv_sound).isSelected() + " " + main.findViewById(R.id.iv_vibrate).isSelected());
		back(main);

		File cached = new File(main.getCacheDir(), "images/a.png");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		Flows.click(main, R.id.ll_clear_cache);
		ok(null);
		// Passes when the cache directory is gone or left empty.
		assertFalse(main.getCacheDir().exists() && main.getCacheDir().list().length > 0);

		Flows.click(main, R.id.ll_send_feedback);
		Flows.click(main, R.id.tv_submit);
		assertEquals(main.getString(R.string.toast_empty_feedback), ShadowToast.getTextOfLatestToast());
		// Empty feedback only shows a toast and starts nothing.
		assertNull(started(main));
		Flows.type(main, R.id.et_feedback, "More films please");
		Flows.type(main, R.id.et_qq, "10001");
		Flows.type(main, R.id.et_email, "pan@mail.example");
		Flows.click(main, R.id.tv_submit);
		// The mail is sent through a wrapping intent; its EXTRA_INTENT holds the ACTION_SEND.
		Intent mail = started(main).intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " message/rfc822 service@feedback.example",
				mail.getAction() + " " + mail.getType() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The body is the feedback, then the QQ line and the email line, separated by newlines.
		assertEquals("More films please\nQQ: 10001\nEmail: pan@mail.example", mail.getStringExtra(Intent.EXTRA_TEXT));
		back(main);

		Flows.click(main, R.id.ll_about);
		assertEquals("1.0", text(main, R.id.tv_about_version));
		back(main);

		Flows.click(main, R.id.tv_logout);
		ok(null);
		// Logout clears every key in the preferences. It then starts the login screen with
		// CLEAR_TOP and finishes the tabs.
		assertTrue(pref.getAll().isEmpty());
		Intent login = started(main).intent;
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && main.isFinishing());
	}

	@Test
	public void inviteListsContactsMarksRegisteredOnesAndTextsTheOthers() throws Exception {
		// Names as the app stores them: URL-encoded.
		User me = Flows.seedUser("Li+Na", 2), known = Flows.seedUser("Zhou+Yi", 1), pal = Flows.seedUser("Sun", 2);
		befriend(me, pal);
		String stranger = Flows.newMobile();
		HostContacts.install();
		HostContacts.add("Aunt May", known.mobile);
		// Old Pal's number is split into groups of 3, 4 and the rest with spaces, yet it still
		// matches Sun and is shown as the plain mobile.
		HostContacts.add("Old Pal", pal.mobile.substring(0, 3) + " " + pal.mobile.substring(3, 7) + " " + pal.mobile.substring(7));
		HostContacts.add("Neighbour", stranger);

		// Phone login uploads the phone book through ServicePersonal, which the host runs.
		ActivityLogin login = Flows.openLogin(new Intent(Intent.ACTION_MAIN));
		Intent started = Flows.loginByPhone(login, me.mobile, "secret1");
		ServicePersonalTest.runService(login, "upload_contact");
		// All three phone-book entries are uploaded, including the unregistered one.
		assertEquals(3, me.contacts.size());
		MihuaerMainFragment main = tab3(Flows.startUp(started));

		Flows.click(main, R.id.ll_invite);
		Flows.click(main, R.id.ll_invite_contact);
		ListView list = (ListView) main.findViewById(R.id.lv_contact);
		row(main, R.id.lv_contact, 2);
		// The first row's invite icon hides only once the registered users have been matched to
		// the contacts, so the wait ends after the matching.
		assertTrue(Host.idleUntil(() -> list.getChildAt(0).findViewById(R.id.iv_invite).getVisibility() == View.GONE, 5000));
		assertEquals(3, list.getCount());
		View aunt = list.getChildAt(0), oldPal = list.getChildAt(1), neighbour = list.getChildAt(2);
		// A registered contact shows its phone-book name and the user's decoded name. A non-friend
		// like Aunt May is offered a friend request.
		assertEquals("Aunt May Zhou Yi", text(aunt, R.id.tv_name) + " " + text(aunt, R.id.tv_user_name));
		assertEquals(View.VISIBLE, aunt.findViewById(R.id.tv_request).getVisibility());
		assertEquals(pal.mobile, text(oldPal, R.id.tv_phone));
		assertEquals(View.VISIBLE, oldPal.findViewById(R.id.tv_friend).getVisibility());

		// Only the unregistered Neighbour is invited by SMS, to the number as stored.
		assertTrue(neighbour.findViewById(R.id.iv_invite).performClick());
		Intent sms = started(main).intent;
		assertEquals(Intent.ACTION_VIEW + " vnd.android-dir/mms-sms " + stranger, sms.getAction() + " " + sms.getType() + " " + sms.getStringExtra("address"));
		// The SMS body holds the decoded name "Li Na" and the invite link ending in my id.
		assertEquals(main.getString(R.string.personal_contact_invite_string, "Li Na", MihuaerConfig.InviteLink + me.id), sms.getStringExtra("sms_body"));
	}
}
