/*
 * Robolectric tests that drive the app's chat screens: the private chat, the recent-conversation
 * list on the third tab and the friend picker. Each test seeds users on the stub server, signs the
 * app user in, and may log friends or strangers into the XMPP server as plain Smack clients that
 * send bodies shaped like the app's and collect what the app sends back. The fields hold state
 * shared across one test's steps: who the user and friends are, the tab activity, every opened
 * client and the friend's inbox. Users must be seeded and befriended before signIn, and peerLogsIn
 * must run before any other client is opened. The await helper runs the main looper until the app
 * has reacted.
 */
package com.renrono.chatroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.renrono.activityboard.ActivityBoardDetail;
import com.renrono.chatroom.adapter.AdapterPrivateRoom;
import com.renrono.host.Host;
import com.renrono.mihuaer.FirendItem;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.login.ActivityLogin;
import com.renrono.mihuaer.location.ShareLocationActivity;
import com.renrono.mihuaer.location.ShowMapActivity;
import com.renrono.mihuaer.personal.FragmentUserProfile;
import com.renrono.mihuar.util.IMService;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.multi_image_selector.MultiImageSelectorActivity;
import com.renrono.stubserver.Store;
import com.renrono.stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Chat (tab 2): two friends talk through Prosody; the friend is a plain Smack client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * me is the app user. friend is always friends.get(0), and each befriend call sets it again.
	 */
	private Store.User me, friend;
	/**
	 * Friends in the order they were befriended. pickFriend uses the size of this list as the
	 * number of rows it expects in the picker.
	 */
	private final List<Store.User> friends = new ArrayList<Store.User>();
	/**
	 * The tab activity returned by Flows.signIn, or by Flows.startUp after startAgain; later steps
	 * click and deliver results through it.
	 */
	private MihuaerMainFragment main;
	/**
	 * Every Smack connection that client() opened, in opening order. peerSays sends through index
	 * 0, so the friend's connection must be opened first.
	 */
	private final List<XMPPTCPConnection> clients = new ArrayList<XMPPTCPConnection>();
	/**
	 * Collects the Message packets the friend's connection receives. It stays null until
	 * peerLogsIn runs, so awaitMessage needs peerLogsIn first.
	 */
	private PacketCollector inbox;

	/**
	 * JUnit makes a new instance for each test, so this disconnects only the Smack sessions this
	 * test opened, including any whose login threw.
	 */
	@After
	public void clientsLogOut() throws Exception {
		for (XMPPTCPConnection c : clients) {
			c.disconnect();
		}
	}

	/**
	 * Picks an emoji from the popup, appends typed text and sends; the friend must get a type "0"
	 * body with the same text, and the input must be empty afterwards.
	 */
	@Test
	public void textWithEmojiReachesTheFriend() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		PrivateRoom room = openChat(pickFriend(0));

		Flows.click(room, R.id.iv_chat_room_privateroom_more_item_inputbar_expression);
		// the emoji popup waits for the soft keyboard, then shows anyway
		await(() -> latestPopup() != null && latestPopup().isShowing());
		// The popup's content view is a ViewGroup whose first child is the emoji grid. Clicking
		// position 0 inserts the grid's first emoji into the input.
		GridView emoji = (GridView) ((ViewGroup) latestPopup().getContentView()).getChildAt(0);
		emoji.performItemClick(null, 0, 0);
		EditText input = (EditText) room.findViewById(R.id.et_chat_room_privateroom_more_item_input_chat);
		input.append(" 晚上好");
		// The expected text is code point U+1F600, built here as its two-char UTF-16 surrogate
		// pair, followed by the appended text. The assertion therefore also checks that the emoji
		// was inserted before the typed part.
		String text = new String(Character.toChars(0x1F600)) + " 晚上好";
		assertEquals(text, input.getText().toString());
		Flows.click(room, R.id.tv_chat_room_privateroom_more_item_inputbar_send);

		JSONObject body = awaitMessage();
		assertEquals("0", body.getString("type"));
		assertEquals(text, body.getString("content"));
		// Checked only after awaitMessage has pumped the looper, so the send handler has already
		// run and cleared the field.
		assertEquals("", input.getText().toString());
	}

	@Test
	public void friendsMessageShowsInTheOpenChatAndThenInTheRecentList() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		Intent chat = pickFriend(0);
		PrivateRoom room = openChat(chat);

		// Twelve numbered messages first, then a thirteenth, so the open chat reaches 13 rows and
		// index 12 is the newest.
		for (int i = 1; i <= 12; i++) {
			peerSays("0", "第" + i + "句");
		}
		await(() -> rowsIn("history_message_" + me.mobile) == 12); // stored with the times the app gave them
		Thread.sleep(50); // later than the others: the recent list shows it
		peerSays("0", "明天见");
		// getCount reads the adapter, not the laid-out children, so this holds even when the
		// newest row is off screen.
		await(() -> rows(room).getCount() == 13);
		assertEquals("明天见", text(rows(room).getAdapter().getView(12, null, rows(room)), R.id.tv_chat_room_privateroom_item_to_msg));

		// Scrolled up, the more button brings the newest back into view above its panel.
		Host.idleUntilAnswered();
		// Scrolling to the top and letting layout run pushes the last visible position below 12.
		// Without this, the more button's scroll would not be tested.
		rows(room).setSelection(0);
		Host.idleQuietly();
		assertTrue(rows(room).getLastVisiblePosition() < 12);
		Flows.click(room, R.id.iv_chat_room_privateroom_more_item_inputbar_more);
		await(() -> rows(room).getLastVisiblePosition() == 12);

		// All 13 messages come from one sender, so the recent list has a single row. That row must
		// show the last message, which was stored latest.
		assertEquals(Arrays.asList("李雷 明天见"), backToRecentList(room, chat, 1));
	}

	/**
	 * Runs twice: the first pass opens the chat from the picker, and the second opens it from the
	 * intent that the profile's chat button started.
	 */
	@Test
	public void infoIconOpensTheFriendsProfileEveryTime() throws Exception {
		signInWithFriends("李雷");
		Intent chat = pickFriend(0);
		for (int i = 0; i < 2; i++) {
			// The tab activity is paused while the chat is in front and resumed only after the
			// chat's result has been delivered, in the order the platform would follow.
			Flows.tabs.pause();
			PrivateRoom room = openChat(chat);
			Flows.click(room, R.id.bt_chat_room_privateroom_info);
			// Robolectric does not carry a result between activities that were built separately,
			// so the chat's result code and intent are handed to the tab activity by hand.
			shadowOf(main).receiveResult(chat, shadowOf(room).getResultCode(), shadowOf(room).getResultIntent());
			// Holds the fragment shown before the result is handled, so the wait below can see it
			// replaced by another instance.
			Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.container);
			Flows.tabs.resume();
			assertTrue(Host.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != before, 10000));
			Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.container);
			assertTrue(profile instanceof FragmentUserProfile);
			assertTrue(Host.idleUntil(() -> "李雷".equals(text(profile.getView(), R.id.tv_name)), 10000));

			// its chat button opens the chat again
			Host.idleUntilAnswered();
			Flows.click(main, R.id.tv_chat);
			ShadowActivity.IntentForResult next;
			// getNextStartedActivityForResult removes one request from the queue on each call. The
			// loop discards requests for the tab activity until it reaches the first request for
			// another class.
			while ((next = shadowOf(main).getNextStartedActivityForResult()).intent.getComponent().getClassName().equals(MihuaerMainFragment.class.getName())) {
				// the start-up's second XMPP login may start the tabs again
			}
			assertEquals(PrivateRoom.class.getName(), next.intent.getComponent().getClassName());
			// The intent started from the profile becomes the chat intent that the next pass
			// opens.
			chat = next.intent;
		}
	}

	@Test
	public void pictureChosenInTheSelectorIsUploadedAndSentAsItsLink() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		PrivateRoom room = openChat(pickFriend(0));
		// Writes a JPEG and registers Gallery as the media store, so the selector lists exactly
		// this file.
		File photo = galleryHolds("IMG_0001.jpg");

		choosePicture(room);

		JSONObject body = awaitMessage();
		assertEquals("1", body.getString("type"));
		// The body's content is a URL on the stub server. Reading it back and comparing bytes
		// shows the file was uploaded unchanged.
		try (InputStream served = new URL(body.getString("content")).openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), served.readAllBytes());
		}
	}

	@Test
	public void pickedLocationIsSentAndItsCardOpensTheMap() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		PrivateRoom room = openChat(pickFriend(0));
		shareLocation(room);

		JSONObject body = awaitMessage();
		assertEquals("4", body.getString("type"));
		JSONObject place = body.getJSONObject("content");
		// These are the coordinates that shareLocation simulates; the app sends them as strings,
		// not numbers.
		assertEquals("31.2304", place.getString("sLanPoint"));
		assertEquals("121.4737", place.getString("sLonPoint"));
		await(() -> rows(room).getChildCount() == 1);
		View card = rows(room).getChildAt(0);
		assertEquals(place.getString("sAddress"), text(card, R.id.tv_chat_room_privateroom_item_map_text_address));
		// performClick returns true only when a click listener ran, so this also proves that the
		// map card is clickable.
		assertTrue(card.findViewById(R.id.include_map_info_view).performClick());
		// The intent that the card started is built into a real ShowMapActivity, whose address and
		// latitude must match the sent place.
		View map = Robolectric.buildActivity(ShowMapActivity.class, shadowOf(room).getNextStartedActivity()).setup().get()
				.getWindow().getDecorView();
		assertEquals(place.getString("sAddress"), text(map, R.id.tv_map_address));
		assertEquals("31.2304", text(map, R.id.tv_map_lat));
	}

	@Test
	public void locationThatCouldNotBeSentIsRetriedAfterTheAppStartsAgain() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		Intent chat = pickFriend(0);
		PrivateRoom room = openChat(chat);
		XMPPTCPConnection elsewhere = client(me); // the same account logs in elsewhere: the app's session ends
		// The second login under the same account ends the app's session. The share below must
		// happen while the app is disconnected.
		await(() -> !IMService.connection.isConnected());

		shareLocation(room);
		// the row shows at once as waiting; the failed send's filter marks it failed later
		await(() -> rows(room).getChildCount() == 1
				&& rows(room).getChildAt(0).findViewById(R.id.iv_chat_room_privateroom_item_from_msg_fail).getVisibility() == View.VISIBLE);
		// The other session is dropped so that the restarted app can log in as this user again.
		elsewhere.disconnect();

		startAgain();
		PrivateRoom again = openChat(chat);
		await(() -> rows(again).getChildCount() == 1);
		// Clicking the fail icon on the row restored from storage sends the stored location again.
		// The friend must receive it with its original coordinates.
		assertTrue(rows(again).getChildAt(0).findViewById(R.id.iv_chat_room_privateroom_item_from_msg_fail).performClick());
		JSONObject body = awaitMessage();
		assertEquals("4", body.getString("type"));
		assertEquals("31.2304", body.getJSONObject("content").getString("sLanPoint"));
	}

	@Test
	public void chosenBackgroundStaysForTheNextChat() throws Exception {
		signInWithFriends("李雷");
		Intent chat = pickFriend(0);
		PrivateRoom room = openChat(chat);
		// A new chat starts with no background image.
		assertNull(((ImageView) room.findViewById(R.id.iv_chat_room_privateroom_background)).getDrawable());

		Flows.click(room, R.id.iv_chat_room_privateroom_more_item_inputbar_more);
		Flows.click(room, R.id.iv_chat_room_privateroom_more_item_bg);
		PopupWindow backgrounds = latestPopup();
		GridView grid = (GridView) backgrounds.getContentView().findViewById(R.id.gv_background_activity_default_list);
		// The background grid loads asynchronously. Waiting for more than two children ensures
		// that index 2 exists before it is clicked.
		await(() -> grid.getChildCount() > 2);
		assertTrue(grid.getChildAt(2).findViewById(R.id.iv_background_activity_item_img).performClick());
		// Choosing an item closes the popup and applies the image at once.
		assertFalse(backgrounds.isShowing());
		assertNotNull(((ImageView) room.findViewById(R.id.iv_chat_room_privateroom_background)).getDrawable());
		Flows.click(room, R.id.bt_chat_room_privateroom_cancel);

		PrivateRoom next = openChat(chat);
		assertNotNull(((ImageView) next.findViewById(R.id.iv_chat_room_privateroom_background)).getDrawable());
		// The choice is stored as a drawable resource id under key "bg" in the "background"
		// preferences. getInt's default of 0 would show up if nothing had been saved.
		assertEquals(R.drawable.bg_demo_chat_02, next.getSharedPreferences("background", Context.MODE_PRIVATE).getInt("bg", 0));
	}

	@Test
	public void swipedConversationIsDeletedFromSQLite() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		chatTab();
		peerSays("0", "你好");
		ListView recent = (ListView) main.findViewById(R.id.lv_chat_room_list);
		await(() -> recent.getChildCount() == 1);
		// History is stored per app user in a table named after that user's mobile number; rowsIn
		// reads it directly.
		String table = "history_message_" + me.mobile;
		assertEquals(1, rowsIn(table));

		View row = recent.getChildAt(0);
		View back = row.findViewById(R.id.swipe_back);
		// The drag equals the width of the back view, so the front view slides just far enough to
		// reveal the delete button.
		swipeLeft(recent, row, back.getWidth());
		// The front view is fully open once its translation equals minus the back view's width.
		await(() -> row.findViewById(R.id.swipe_front).getTranslationX() == -back.getWidth());
		assertTrue(row.findViewById(R.id.recent_del_btn).performClick());

		// Deletion must clear both the list's adapter and the SQLite table, not only the visible
		// row.
		assertEquals(0, recent.getAdapter().getCount());
		assertEquals(0, rowsIn(table));
	}

	@Test
	public void friendPickerListsFriendsInPinyinOrderAndOpensAChat() throws Exception {
		signInWithFriends("张伟", "李雷", "安娜", "陈晨", "Kevin");

		ListView list = friendPicker(5);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row is read as its section letter followed by the name, so the assertion checks
			// both the sort order and the index letters.
			names.add(text(row, R.id.tv_chat_room_search_firend_tag_index) + text(row, R.id.tv_chat_room_search_firend_item_name));
		}
		assertEquals(Arrays.asList("A安娜", "C陈晨", "KKevin", "L李雷", "Z张伟"), names); // Latin names as typed sort among the rest

		// Sorted position 1 holds the friend seeded fourth, which is index 3 in friends. The
		// assertion on privateID checks that the tap resolves to the right friend's mobile.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent chat = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(friends.get(3).mobile, chat.getStringExtra("privateID"));
		PrivateRoom room = openChat(chat);
		assertEquals("陈晨", text(room.getWindow().getDecorView(), R.id.tv_chat_room_privateroom_title));
	}

	@Test
	public void messageSentWhileOfflineShowsAfterLogin() throws Exception {
		// Seeded by hand rather than through signInWithFriends, so the friend can log in and send
		// before the app user signs in.
		me = Flows.seedUser("王芳", 1);
		befriend(Flows.seedUser("李雷", 2));
		peerLogsIn();
		peerSays("0", "你上线了吗"); // the user is offline: Prosody keeps it

		signIn();
		chatTab();
		ListView recent = (ListView) main.findViewById(R.id.lv_chat_room_list);
		await(() -> recent.getChildCount() == 1);
		assertEquals("你上线了吗", text(recent.getChildAt(0), R.id.tv_chat_room_message_item_message2));

		// Tapping the row's front view opens the chat through a start-for-result request on the
		// tab activity.
		assertTrue(recent.getChildAt(0).findViewById(R.id.swipe_front).performClick());
		PrivateRoom room = openChat(shadowOf(main).getNextStartedActivityForResult().intent);
		await(() -> rows(room).getChildCount() == 1);
		assertEquals("你上线了吗", text(rows(room).getChildAt(0), R.id.tv_chat_room_privateroom_item_to_msg));

		// A burst arrives while the history is read again and again: each message is stored and marked read.
		for (int i = 0; i < 30; i++) {
			peerSays("0", "第" + i + "句");
		}
		// The key that getAllMessage takes: the user's mobile, then "@@", then the friend's
		// mobile.
		String tag = me.mobile + "@@" + friend.mobile;
		// Polls on the test thread against a 20 s wall-clock deadline, running queryLastMessage
		// directly instead of pumping the main looper.
		long end = System.currentTimeMillis() + 20000;
		long read;
		do {
			IMService.queryLastMessage();
			read = IMService.getAllMessage(tag).stream().filter(m -> Integer.valueOf(1).equals(m.get("status"))).count();
		} while (read < 31 && System.currentTimeMillis() < end);
		assertEquals(31, read);
	}

	@Test
	public void pictureWhoseUploadFailedIsRetried() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		Intent chat = pickFriend(0);
		PrivateRoom room = openChat(chat);
		galleryHolds("IMG_0002.jpg");
		// The port is kept so that the server restarts where the app's requests already point.
		int port = StubServer.current().port();
		StubServer.current().stop(); // the API is out of reach: the upload fails
		choosePicture(room);
		// A log entry tagged "uploadfile:" shows that the upload was tried and failed while the
		// server was down.
		await(() -> !ShadowLog.getLogsForTag("uploadfile:").isEmpty());
		StubServer.start(port);
		// The chat is closed, and the reopened one must rebuild the row from storage with its fail
		// icon showing.
		Flows.click(room, R.id.bt_chat_room_privateroom_cancel);

		PrivateRoom again = openChat(chat);
		await(() -> rows(again).getChildCount() == 1);
		View retry = rows(again).getChildAt(0).findViewById(R.id.iv_chat_room_privateroom_item_from_image_msg_fail);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertTrue(retry.performClick());

		JSONObject body = awaitMessage();
		assertEquals("1", body.getString("type"));
		// A successful retry sends the uploaded file's link, not a local path.
		assertTrue(body.getString("content").startsWith("http://"));
	}

	@Test
	public void otherSendersStayOutOfTheOpenChatAndTheRecentListLabelsPicturesAndPlaces() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		// The stranger is not befriended, so their message is stored but belongs to no friend's
		// chat.
		Store.User stranger = Flows.seedUser("路人", 1);
		XMPPTCPConnection strangers = client(stranger);
		Intent chat = pickFriend(0);
		PrivateRoom room = openChat(chat);

		says(strangers, stranger, "1", "http://127.0.0.1/res/1");
		// Waiting until the stranger's message is stored fixes the order, so the friend's message
		// is the later one.
		await(() -> rowsIn("history_message_" + me.mobile) == 1);
		peerSays("4", new JSONObject().put("sLocName", "外滩").put("sAddress", "中山东一路").put("sLanPoint", "31.24").put("sLonPoint", "121.49"));
		// Only the friend's location card appears in the open chat; the stranger's picture stays
		// out.
		await(() -> rows(room).getChildCount() == 1);
		assertEquals("中山东一路", text(rows(room).getChildAt(0), R.id.tv_chat_room_privateroom_item_map_text_address));

		// Two rows, one per sender. They are sorted because their order on screen depends on
		// message times.
		List<String> recent = backToRecentList(room, chat, 2);
		Collections.sort(recent);
		// The stranger, who is not in the friends list, appears under a placeholder name. The
		// picture and location bodies appear as bracketed labels instead of their content.
		assertEquals(Arrays.asList("匿名 [图片]", "李雷 [位置]"), recent);
	}

	@Test
	public void commentBarOfAPostOffersNoMoreOptions() throws Exception {
		// This local variable hides the field; this test needs no friends and no chat login.
		Store.User me = Flows.seedUser("王芳", 1);
		Store.Post post = StubServer.store().addPost(me.id);
		Intent fromFeed = new Intent(RuntimeEnvironment.getApplication(), ActivityBoardDetail.class)
				.putExtra("post_id", String.valueOf(post.id)).putExtra("source_type", "1");
		Activity detail = Robolectric.buildActivity(ActivityBoardDetail.class, fromFeed).setup().get();

		// In a post's detail screen, the same input bar's more button must leave the options panel
		// hidden.
		Flows.click(detail, R.id.iv_chat_room_privateroom_more_item_inputbar_more);
		assertEquals(View.GONE, detail.findViewById(R.id.ll_chat_room_privateroom_more_item_more_layout).getVisibility());
		Host.idleUntilAnswered(detail);
	}

	@Test
	public void rowsReusedForAFriendWithoutAPhotoShowNoOtherPhoto() throws Exception {
		me = Flows.seedUser("王芳", 1);
		befriend(Flows.seedUser("李雷", 2));
		befriend(Flows.seedUser("张伟", 1));
		// A 32×32 PNG becomes the photo of the first friend only. The second friend has no photo,
		// which is the case that row reuse must not fill.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
		friend.photo = StubServer.store().addResource(friend.id, 1, "me.png", "image/png", png.toByteArray()).id;
		signIn();
		// Waits until start-up has loaded a friend entry with a photo. Otherwise both rows could
		// be empty for the trivial reason.
		await(() -> MihuaerConfig.getFirendsList().stream().anyMatch(f -> f.getUser_photo() != null));
		peerLogsIn();
		chatTab();
		peerSays("0", "你好");
		// A second client for the second friend gives the recent list two rows. The first client,
		// the friend's, was opened first, as peerSays needs.
		says(client(friends.get(1)), friends.get(1), "0", "在吗");
		ListView recent = (ListView) main.findViewById(R.id.lv_chat_room_list);
		await(() -> recent.getChildCount() == 2);
		assertNoPhotoInReusedRow(recent, R.id.tv_chat_room_message_item_icon);

		ListView picker = friendPicker(2);
		// The picker's position 0 must show a photo before its rows are checked for reuse.
		await(() -> photo(picker.getAdapter().getView(0, null, picker), R.id.iv_chat_room_search_firend_item_icon) != null);
		assertNoPhotoInReusedRow(picker, R.id.iv_chat_room_search_firend_item_icon);
	}

	@Test
	public void moodMessageFromTheFriendShowsAsTextWhenTheChatOpens() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		peerSays("5", "开心");
		// Waits until the message is stored before the chat opens, so the chat shows it from
		// history rather than live.
		await(() -> rowsIn("history_message_" + me.mobile) == 1);
		PrivateRoom room = openChat(pickFriend(0));
		await(() -> rows(room).getChildCount() == 1);
		assertEquals("开心", text(rows(room).getChildAt(0), R.id.tv_chat_room_privateroom_item_to_msg));
	}

	@Test
	public void chatOpenedWhileTheServiceIsNotRunningStartsItAndLogsIn() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		Intent chat = pickFriend(0);
		IMService.connection.disconnect(); // the service has ended, its session with it
		Flows.imServiceRuns(false);
		PrivateRoom room = openChat(chat);
		// Opening the chat without a running service must start IMService. The intent it used is
		// built into the service below.
		Intent service = Flows.startedService(room, IMService.class);
		assertNotNull(service);
		Flows.imServiceRuns(true);
		// Runs the service's onCreate and onStartCommand with that intent; the chat's adapter
		// appears once the login has gone through.
		Robolectric.buildService(IMService.class, service).create().startCommand(0, 0);
		await(() -> rows(room).getAdapter() != null);
		((EditText) room.findViewById(R.id.et_chat_room_privateroom_more_item_input_chat)).setText("在吗");
		Flows.click(room, R.id.tv_chat_room_privateroom_more_item_inputbar_send);
		assertEquals("在吗", awaitMessage().getString("content"));
	}

	@Test
	public void backWhileTheChatStillConnectsLeavesIt() throws Exception {
		signInWithFriends("李雷");
		Intent chat = pickFriend(0);
		IMService.connection.disconnect(); // the connection dropped: the chat logs in again
		// setup takes the activity through create, start and resume while the login is still under
		// way.
		ActivityController<PrivateRoom> connecting = Robolectric.buildActivity(PrivateRoom.class, chat).setup();
		connecting.get().onBackPressed();
		assertTrue(connecting.get().isFinishing());
		// The lifecycle is finished by hand. The connection must still end up authenticated after
		// the chat that started the login has gone.
		connecting.pause().stop().destroy();
		await(() -> IMService.connection.isAuthenticated());
		Host.idleUntilAnswered();
	}

	@Test
	public void closedChatsLeaveNoListenerOnTheConnection() throws Exception {
		signInWithFriends("李雷");
		Intent chat = pickFriend(0);
		// Counts the receipt listeners on the app's connection before the chats open, so each chat
		// must remove what it added.
		int before = receiptListeners();
		for (int i = 0; i < 2; i++) {
			// Two full open-and-close cycles. A listener left behind by either cycle would raise
			// the count.
			Robolectric.buildActivity(PrivateRoom.class, chat).setup().pause().stop().destroy();
		}
		assertEquals(before, receiptListeners());
	}

	@Test
	public void chatTabKeepsOneRefreshTimerHoweverOftenItResumes() throws Exception {
		signInWithFriends("李雷");
		chatTab();
		// java.util.Timer names its threads "Timer-" plus a number, so counting those threads
		// counts live timers.
		long timers = timerThreads();
		for (int i = 0; i < 3; i++) {
			Flows.tabs.pause();
			Flows.tabs.resume();
		}
		// await gives cancelled timers time to end, so the count may settle back rather than match
		// at once.
		await(() -> timerThreads() == timers);
	}

	@Test
	public void chatLoginWithAWrongPasswordIsReported() throws Exception {
		// The login answer's XMPP password is replaced before start-up reads it, so the start-up
		// login fails.
		ProgressDialog progress = startUpWith("openfire_password", "wrong");
		await(() -> "登入失败...".equals(shadowOf(progress).getMessage()));
		// A chat opened then logs in again, with the same password, and says so too.
		Flows.imServiceRuns(true);
		// Any privateID will do here; what matters is that the chat's own login reads the same
		// wrong password.
		openChat(new Intent().putExtra("privateID", me.mobile));
		ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The chat shows its own dialog, separate from start-up's, and that dialog must also
		// report the failure.
		assertNotSame(progress, connecting);
		await(() -> "登入失败...".equals(shadowOf(connecting).getMessage()));
	}

	@Test
	public void chatServerOutOfReachIsReportedAndTriedTwiceMore() throws Exception {
		ProgressDialog progress = startUpWith("openfire_host", "127.0.0.2"); // nothing answers there
		await(() -> "登入失败...".equals(shadowOf(progress).getMessage()));
		// Two more seconds of looper time let the further attempts run before they are counted.
		Host.idle(2000);
		// Three SmackException entries under the "service" tag: the first attempt plus two more.
		assertEquals(3, ShadowLog.getLogsForTag("service").stream().filter(l -> l.msg.equals("SmackException")).count());
	}

	@Test
	public void twoPicturesSentAtOnceAreEachSentOnce() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		PrivateRoom room = openChat(pickFriend(0));
		File photo = galleryHolds("IMG_0003.jpg");
		choosePicture(room);
		// the same picture again, before the first upload has answered
		shadowOf(room).receiveResult(new Intent(room, MultiImageSelectorActivity.class), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("select_result", new ArrayList<String>(Arrays.asList(photo.getPath()))));

		awaitMessage();
		awaitMessage();
		String tag = me.mobile + "@@" + friend.mobile; // both rows sent, neither shows the fail icon
		// Each of the two rows must reach status 1 on its own; a shared row or a double send would
		// break the count.
		await(() -> IMService.getAllMessage(tag).stream().filter(m -> Integer.valueOf(1).equals(m.get("status"))).count() == 2);
	}

	@Test
	public void aPictureThatFailsToUploadIsMarkedFailed() throws Exception {
		signInWithFriends("李雷");
		PrivateRoom room = openChat(pickFriend(0));
		// The stored API token is replaced before the upload, so the request does not carry the
		// token that the login saved.
		room.getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit().putString("api_token", "ended").commit();
		galleryHolds("IMG_0004.jpg");
		choosePicture(room);
		// The first item's statusImage must become the send-fail drawable, as the adapter holds
		// it.
		await(() -> rows(room).getCount() == 1
				&& Integer.valueOf(R.drawable.ic_chat_sendfail).equals(((AdapterPrivateRoom) rows(room).getAdapter()).getItem(0).get("statusImage")));
	}

	@Test
	public void friendsSquarePictureShowsWithinAThirdOfTheScreen() throws Exception {
		signInWithFriends("李雷");
		peerLogsIn();
		PrivateRoom room = openChat(pickFriend(0));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 120×120 square, so any change of aspect ratio would show in the assertion.
		ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", png);
		int id = StubServer.store().addResource(friend.id, 1, "square.png", "image/png", png.toByteArray()).id;
		peerSays("1", StubServer.current().resourceUrl(id));

		// A one-element array lets the lambda keep the view it found, for use after the wait.
		ImageView[] shown = new ImageView[1];
		await(() -> rows(room).getChildCount() == 1
				&& (shown[0] = (ImageView) rows(room).getChildAt(0).findViewById(R.id.iv_chat_room_privateroom_item_to_image_msg)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown[0].getDrawable()).getBitmap() != null);
		Bitmap b = ((BitmapDrawable) shown[0].getDrawable()).getBitmap();
		DisplayMetrics screen = room.getResources().getDisplayMetrics();
		// Both sides must be a third of the screen width; a 480 px wide screen gives 160x160. The
		// two sizes are compared as strings so a failure shows both.
		assertEquals(screen.widthPixels / 3 + "x" + screen.widthPixels / 3, b.getWidth() + "x" + b.getHeight());
	}

	// ---- steps

	/** The app user with friends of these names (the first is "friend"), signed in. */
	private void signInWithFriends(String... names) throws Exception {
		// The user is seeded before the friends so befriend can link them. All links exist before
		// signIn, when start-up loads the friends.
		me = Flows.seedUser("王芳", 1);
		for (String name : names) {
			befriend(Flows.seedUser(name, 2));
		}
		signIn();
	}

	/**
	 * Links both users' friend lists, so each side sees the other on the stub server.
	 */
	private void befriend(Store.User other) {
		me.friends.add(other.id);
		other.friends.add(me.id);
		friends.add(other);
		friend = friends.get(0);
	}

	/** Phone login and start-up (IMService started and logged in to Prosody, friends loaded). */
	private void signIn() throws Exception {
		// Flows.signIn returns the tab activity, which later steps use as the host of results and
		// clicks.
		main = Flows.signIn(me);
		Flows.imServiceRuns(true);
	}

	/** The app's process ended; the user starts it again: with the saved token the launcher goes on to start-up. */
	private void startAgain() throws Exception {
		Flows.imServiceRuns(false);
		// getNextStartedActivity removes one entry per call and returns null once the queue is
		// empty.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the host's one queue: what the earlier session started is not this start-up's
		}
		Activity launcher = Flows.openLogin(new Intent(Intent.ACTION_MAIN));
		// The launcher goes on asynchronously, so its next started activity is awaited before it
		// is taken.
		await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		main = Flows.startUp(shadowOf(launcher).getNextStartedActivity());
		Flows.imServiceRuns(true);
	}

	/** Phone login, then start-up with a preference of the login answer replaced; returns start-up's progress dialog. */
	private ProgressDialog startUpWith(String preference, String value) throws Exception {
		me = Flows.seedUser("王芳", 1);
		ActivityLogin login = Flows.openLogin(new Intent(Intent.ACTION_MAIN));
		Intent start = Flows.loginByPhone(login, me.mobile, "secret1");
		// commit writes the change at once, before splash reads the preferences for the start-up
		// login.
		login.getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit().putString(preference, value).commit();
		Flows.splash(start);
		// The latest dialog is expected to be start-up's progress dialog, whose message the tests
		// then watch.
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	/** The friend logs in to Prosody with a plain Smack client; what it gets goes to inbox. */
	private void peerLogsIn() throws Exception {
		inbox = client(friend).createPacketCollector(new PacketTypeFilter(Message.class));
	}

	/** A plain Smack client, logged in to Prosody with the user's mobile number. */
	private XMPPTCPConnection client(Store.User user) throws Exception {
		// Connects to port 5222 on the local host under the service name "localhost", matching the
		// address in says.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		// Security is disabled, so the connection is plain TCP with no TLS negotiation.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setDebuggerEnabled(false);
		XMPPTCPConnection c = new XMPPTCPConnection(config);
		// The connection is added before connect, so @After disconnects it even if connect or
		// login throws.
		clients.add(c);
		c.connect();
		c.login(user.mobile, user.xmppPassword);
		return c;
	}

	private void peerSays(String type, Object content) throws Exception {
		// clients.get(0) is the friend's connection only if peerLogsIn opened it first.
		says(clients.get(0), friend, type, content);
	}

	/** A message to the app user, its body as PrivateRoom sends it. */
	private void says(XMPPTCPConnection from, Store.User sender, String type, Object content) throws Exception {
		// Addressed to the app user's mobile at localhost as a chat message.
		Message m = new Message(me.mobile + "@localhost", Message.Type.chat);
		// content may be a String or a JSONObject. For example, a location sent with "4" nests the
		// place object under content, as PrivateRoom does.
		m.setBody(new JSONObject().put("type", type).put("content", content)
				.put("fromUser", new JSONObject().put("userId", sender.id).put("userName", sender.name)).toString());
		from.sendPacket(m);
	}

	/** The body of the next message the friend gets (the main looper runs meanwhile). */
	private JSONObject awaitMessage() throws Exception {
		// pollResult does not block and returns null when the inbox is empty. Messages come out in
		// arrival order, so each call takes the oldest one not yet read.
		Message[] got = new Message[1];
		await(() -> (got[0] = (Message) inbox.pollResult()) != null);
		return new JSONObject(got[0].getBody());
	}

	private void chatTab() {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The recent list is on tab index 2. performClick returning true shows that the tab
		// reacted.
		assertTrue(tabs.getTabWidget().getChildTabViewAt(2).performClick());
		Host.idleQuietly();
	}

	/** Tab 2, then its friend icon: the friend picker, once its list is loaded. */
	private ListView friendPicker(int count) throws Exception {
		chatTab();
		Flows.click(main, R.id.iv_chat_room_firend);
		ListView list = (ListView) main.findViewById(R.id.lv_chat_room_search_firend_list);
		// The list must have the expected count and laid-out children, because callers use
		// getChildAt.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() > 0);
		return list;
	}

	/** Taps a friend in the picker; returns the Intent it starts (PrivateRoom). */
	private Intent pickFriend(int position) throws Exception {
		// The position is in the sorted picker, not in friends; with a single friend, position 0
		// is that friend.
		ListView list = friendPicker(friends.size());
		list.performItemClick(list.getChildAt(position), position, position);
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	private static ListView rows(PrivateRoom room) {
		return (ListView) room.findViewById(R.id.lv_chat_room_privateroom_list);
	}

	/** Cancel, then Back from the friend picker: the recent list's rows ("name message"), once it has so many. */
	private List<String> backToRecentList(PrivateRoom room, Intent chat, int count) throws Exception {
		// Holds the current list object; the wait below compares references to see that the
		// friends have been loaded again.
		List<FirendItem> friendsBefore = MihuaerConfig.getFirendsList();
		Flows.click(room, R.id.bt_chat_room_privateroom_cancel);
		// The chat's result goes to the tab activity by hand, then Back leaves the picker for the
		// recent list.
		shadowOf(main).receiveResult(chat, shadowOf(room).getResultCode(), shadowOf(room).getResultIntent());
		main.onBackPressed();
		await(() -> main.findViewById(R.id.lv_chat_room_list) != null
				&& ((ListView) main.findViewById(R.id.lv_chat_room_list)).getChildCount() == count);
		await(() -> MihuaerConfig.getFirendsList() != friendsBefore); // the picker, resumed as it goes, loads the friends again
		Host.idleUntilAnswered(ImageFactoryCenter.getInstance()); // and their photos
		ListView recent = (ListView) main.findViewById(R.id.lv_chat_room_list);
		List<String> shown = new ArrayList<String>();
		// Reads only the first count laid-out rows, which the wait above guarantees exist.
		for (int i = 0; i < count; i++) {
			shown.add(text(recent.getChildAt(i), R.id.tv_chat_room_message_item_name) + " "
					+ text(recent.getChildAt(i), R.id.tv_chat_room_message_item_message2));
		}
		return shown;
	}

	private static PrivateRoom openChat(Intent intent) {
		// setup runs create, start, post-create, resume and makes the window visible. idleQuietly
		// then lets the first queued work run.
		PrivateRoom room = Robolectric.buildActivity(PrivateRoom.class, intent).setup().get();
		Host.idleQuietly();
		return room;
	}

	/** More, picture: the selector (built from its Intent) lists the gallery; the picture is tapped. */
	private static void choosePicture(PrivateRoom room) throws Exception {
		Flows.click(room, R.id.iv_chat_room_privateroom_more_item_inputbar_more);
		// The more panel must be visible before the picture button inside it can be clicked.
		assertEquals(View.VISIBLE, room.findViewById(R.id.ll_chat_room_privateroom_more_item_more_layout).getVisibility());
		Flows.click(room, R.id.iv_chat_room_privateroom_more_item_pic);
		Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
		Activity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
		GridView grid = (GridView) selector.findViewById(R.id.mis_grid);
		await(() -> grid.getChildCount() == 2); // the camera cell, then the picture
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// The selector's result goes to the chat by hand, which starts the upload and send.
		shadowOf(room).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
	}

	/** More, location: ShareLocationActivity (built from its Intent) gets a fix; the first place is tapped. */
	private static void shareLocation(PrivateRoom room) throws Exception {
		LocationManager lm = (LocationManager) room.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled before the screen opens, so it can ask that provider for
		// updates.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Flows.click(room, R.id.iv_chat_room_privateroom_more_item_inputbar_more);
		Flows.click(room, R.id.iv_chat_room_privateroom_more_item_map);
		Intent share = shadowOf(room).getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(ShareLocationActivity.class, share).setup().get();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		// Delivers the fix to the registered listeners. These are the coordinates that the tests
		// later expect in the sent body.
		shadowOf(lm).simulateLocation(fix);
		ListView places = (ListView) picker.findViewById(R.id.loclistview);
		await(() -> places.getChildCount() > 0);
		places.performItemClick(places.getChildAt(0), 0, 0);
		// The first place's result goes to the chat, which sends it as a type "4" message.
		shadowOf(room).receiveResult(share, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** A JPEG on the device, listed by the media store. */
	private static File galleryHolds(String name) throws Exception {
		// A 64×48 JPEG in the app's external DCIM folder. Each call replaces the picture that
		// Gallery reports.
		File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM"), name);
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		Gallery.picture = photo;
		// Registers Gallery under the media store's authority, so the selector's queries reach it.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		return photo;
	}

	/** The media store, as the device's own provider answers the selector. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, because the provider instance is created by Robolectric and not by the test.
		 */
		static File picture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor images = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			images.addRow(new Object[] { picture.getAbsolutePath() });
			return images;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A finger drags the row to the left by the given distance. */
	private static void swipeLeft(ListView list, View row, int distance) {
		// All events share the down time t, and each later event's time is offset from it.
		long t = SystemClock.uptimeMillis();
		// Starts 10 px inside the row's right edge at the row's vertical center, in the list's
		// coordinates.
		float x = row.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves, each a further quarter of the distance 20 ms apart. For a distance of 200
		// they reach x-50, x-100, x-150 and x-200 before the finger lifts at t+100.
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - distance * i / 4f, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - distance, y, 0));
	}

	private static long rowsIn(String table) {
		// Opens the app's mydata.db read-only on its own handle. queryNumEntries counts the
		// table's rows, and finally closes the handle even when the query throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mydata.db").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, table);
		} finally {
			db.close();
		}
	}

	/** A row bound to the friend with the photo, then reused for the one without: it shows none. */
	private static void assertNoPhotoInReusedRow(ListView list, int icon) {
		// Finds which of the two positions has the photo. The list must hold exactly two rows for
		// 1 - with to name the other.
		int with = photo(list.getAdapter().getView(0, null, list), icon) != null ? 0 : 1;
		// A fresh row is bound to the friend with the photo and must show it.
		View row = list.getAdapter().getView(with, null, list);
		assertNotNull(photo(row, icon));
		// The same view is passed as convertView for the other friend. Rebinding must clear the
		// photo instead of leaving the previous one.
		assertNull(photo(list.getAdapter().getView(1 - with, row, list), icon));
	}

	private static Bitmap photo(View row, int icon) {
		Drawable shown = ((ImageView) row.findViewById(icon)).getDrawable();
		// Returns null when the icon has no drawable, and otherwise assumes a BitmapDrawable.
		return shown == null ? null : ((BitmapDrawable) shown).getBitmap();
	}

	private static int receiptListeners() throws Exception {
		// Reads Smack's private receiptReceivedListeners set on the app's connection through
		// reflection and returns its size.
		Field listeners = DeliveryReceiptManager.class.getDeclaredField("receiptReceivedListeners");
		listeners.setAccessible(true);
		return ((Set<?>) listeners.get(DeliveryReceiptManager.getInstanceFor(IMService.connection))).size();
	}

	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Runs the main looper, its clock faster than the real one, until the condition holds. */
	private static void await(BooleanSupplier condition) throws Exception {
		assertTrue(Host.idleUntil(() -> {
			// Each check first advances the main looper's clock by 200 ms, so posted and delayed
			// work becomes due. assertTrue fails the test if Host.idleUntil reports no success
			// within 20000 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.getAsBoolean();
		}, 20000));
	}
}
