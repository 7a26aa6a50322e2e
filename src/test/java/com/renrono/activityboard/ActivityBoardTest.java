/*
 * Drives the activity board through Robolectric against a stub server. Each test seeds users and
 * posts in StubServer's Store, signs in through Flows, taps views, then waits with Host.idleUntil
 * until the screen shows what the store holds, or the store holds what the screen sent. Screens
 * started by a tap do not run by themselves: a test takes the recorded Intent from the starting
 * activity's shadow, builds the target with Robolectric.buildActivity and hands any result back
 * with receiveResult. The helpers at the end read the feed adapter's maps, scroll rows into view,
 * play sign-in screens and count Volley dispatcher threads by reflection.
 */
package com.renrono.activityboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.renrono.host.Host;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.location.ShareLocationActivity;
import com.renrono.mihuaer.login.ActivityQQLogin;
import com.renrono.mihuaer.login.ActivityWBLogin;
import com.renrono.mihuaer.wxapi.WXEntryActivity;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.multi_image_selector.MultiImageSelectorActivity;
import com.renrono.stubserver.Store;
import com.renrono.stubserver.StubServer;
import com.renrono.stubserver.WeiboApi;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.StandInWXAPI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** The activity board (tab 0): the feed, a user's timeline, the detail, sharing and reporting. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBoardTest {

	@Before
	public void freshProcess() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger, not a D-pad: no row is selected
		// what a new process starts with: the board's filter is static
		MessageBoardConfig.sourceid = "1";
		// A test that opens a personal timeline sets this flag, so it is cleared here as well as
		// the source id; otherwise the next test's board would start filtered.
		MessageBoardConfig.isFromPersonal = false;
	}

	@Test
	public void feedShowsTheServersPostsAndSwitchesAroundAndFriends() throws Exception {
		// Only the first two users are made friends below; the third stays a stranger, so the
		// Friends filter can be checked for who it leaves out.
		Store.User me = Flows.seedUser("Me", 1), friend = Flows.seedUser("Fang", 2), stranger = Flows.seedUser("Shi", 1);
		// Friendship is stored on both sides, so either user's Friends filter sees the other.
		befriend(me, friend);
		post(friend, "from a friend", 0);
		post(stranger, "from a stranger", 0);
		post(me, "my own", 0);
		MihuaerMainFragment main = Flows.signIn(me);
		ListView feed = shown(main, "my own");
		assertTrue(texts(feed).containsAll(List.of("from a friend", "from a stranger", "my own")));

		Flows.click(main, R.id.txtActivityFriend);
		// equals checks both order and count: only my post and my friend's, newest first, since
		// "my own" was posted after "from a friend"; the stranger's post is gone.
		assertTrue(Host.idleUntil(() -> texts(feed).equals(List.of("my own", "from a friend")), 10000));

		Flows.click(main, R.id.txtActivityAround);
		// Around is only checked for bringing the stranger's post back, not for order.
		assertTrue(Host.idleUntil(() -> texts(feed).contains("from a stranger"), 10000));
	}

	@Test
	public void pullingUpAtTheEndLoadsOlderPosts() throws Exception {
		Store.User me = Flows.seedUser("Me", 1), friend = Flows.seedUser("Fang", 2);
		befriend(me, friend);
		post(friend, "the oldest", 0);
		// Spins until Store.now() moves on, so the oldest post's time is strictly before every
		// newer one's and it cannot share a page boundary with them.
		long second = Store.now();
		while (Store.now() == second)
			Thread.sleep(20);
		// Twenty newer posts fill the first page exactly; the oldest is not shown until more is
		// loaded.
		for (int i = 0; i < 20; i++)
			post(friend, "newer " + i, 0);
		MihuaerMainFragment main = Flows.signIn(me);
		ListView feed = feed(main);
		Flows.click(main, R.id.txtActivityFriend);
		// Newest first, so the 20th row (index 19) is the first of the twenty, "newer 0".
		assertTrue(Host.idleUntil(() -> texts(feed).size() == 20 && texts(feed).get(19).equals("newer 0"), 10000));
		Host.idleUntilAnswered(Flows.board(main)); // the feed showed these rows before the Friends answer: its new adapter would scroll to the top

		// the older post goes under the 20 shown
		feed.setSelection(19);
		// Lets the list settle on the selected last row before the gesture starts.
		Host.idle(200);
		// The finger moves up on the list's parent (y 300 to 100), the pull-up gesture at the
		// list's end; drag splits it into five moves.
		drag((View) feed.getParent(), 300, 100);
		assertTrue(Host.idleUntil(() -> texts(feed).size() == 21, 10000));
		// Checks the first row, the last row of the first page and the appended one: indexes 0, 19
		// and 20 hold "newer 19", "newer 0" and "the oldest".
		assertEquals(List.of("newer 19", "newer 0", "the oldest"), List.of(texts(feed).get(0), texts(feed).get(19), texts(feed).get(20)));
	}

	@Test
	public void aUsersTimelineShowsOnlyTheirPosts() throws Exception {
		Store.User me = Flows.seedUser("Me", 1), friend = Flows.seedUser("Fang", 2), stranger = Flows.seedUser("Shi", 1);
		befriend(me, friend);
		post(friend, "first of Fang", 0);
		post(stranger, "by Shi", 0);
		post(me, "by me", 0);
		// Posted last, so it heads the feed and the timeline.
		post(friend, "second of Fang", 0);
		MihuaerMainFragment main = Flows.signIn(me);
		ListView feed = shown(main, "second of Fang");

		// the author's avatar opens her profile, whose posts row opens her timeline
		row(feed, "second of Fang").findViewById(R.id.cl_activity_UserIcon).performClick();
		// The profile screen is in place once its posts row exists.
		assertTrue(Host.idleUntil(() -> main.findViewById(R.id.ll_activity) != null, 10000));
		Host.idleUntilAnswered();
		Flows.click(main, R.id.ll_activity);
		// After the tap, the main container holds the timeline fragment in place of the profile.
		Fragment timeline = main.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(timeline instanceof ActivityListBoard);
		ListView list = (ListView) timeline.getView().findViewById(R.id.lv_activityboard_body);
		// Only the friend's two posts, newest first; mine and the stranger's are left out although
		// the feed holds them.
		assertTrue(Host.idleUntil(() -> texts(list).equals(List.of("second of Fang", "first of Fang")), 10000));

		Host.idleUntilAnswered(timeline); // it asks twice when it starts (initData, then onResume)
		Flows.click(main, R.id.imgActivityPersonalReturn);
		// The return button clears the personal flag that freshProcess also resets, so the board
		// goes back to its unfiltered feed.
		assertFalse(MessageBoardConfig.isFromPersonal);
		Host.idleUntilAnswered(timeline, Flows.board(main));
	}

	@Test
	public void detailShowsThePostWithCommentsTakesLikesAndComments() throws Exception {
		Store.User me = Flows.seedUser("Me", 1), friend = Flows.seedUser("Fang", 2), stranger = Flows.seedUser("Shi", 1);
		// Two pictures, so the detail's grid can be checked for them.
		Store.Post p = post(friend, "look at this", 2);
		// The comment text is stored URL-encoded, as the post's content is in post(); the detail
		// is expected to show it decoded.
		StubServer.store().addComment(p, stranger.id, "1", URLEncoder.encode("nice one", "UTF-8"));
		MihuaerMainFragment main = Flows.signIn(me);
		ListView feed = shown(main, "look at this");

		// a like from the feed row
		View row = row(feed, "look at this");
		row.findViewById(R.id.iv_activity_like_count).performClick();
		// The like counts only once the server holds it and the row's counter reads 1.
		assertTrue(Host.idleUntil(() -> p.likes.contains(me.id) && text(row, R.id.tv_activity_like_count).equals("1"), 10000));

		// The id argument is 0; only the row and its position matter to the feed's listener.
		feed.performItemClick(row, texts(feed).indexOf("look at this"), 0);
		// The detail is built from the Intent the feed started; Robolectric records it but does
		// not launch it.
		Activity detail = Robolectric.buildActivity(ActivityBoardDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.ll_comment_list);
		// One comment row: the one seeded before sign-in.
		assertTrue(Host.idleUntil(() -> comments.getChildCount() == 1, 10000));
		assertEquals("look at this", text(detail, R.id.tv_activitydetail_msgtext));
		assertEquals("Fang", text(detail, R.id.tv_activitydetail_user_name));
		assertEquals("nice one", text(comments, R.id.tv_activityboard_comment_msgtext));
		assertEquals("1", text(detail, R.id.tv_activitydetail_like_count));
		assertTrue(detail.findViewById(R.id.iv_activitydetail_like_count).isSelected());
		assertEquals(2, ((ImageGridView) detail.findViewById(R.id.grid_activitydetail_img)).getAdapter().getCount());

		// the action popup: like (taken back here, as it was liked), then comment
		commentAction(detail, 0);
		// Entry 0 is the like; as the post is already liked, it takes the like back, on the server
		// and in the counter.
		assertTrue(Host.idleUntil(() -> p.likes.isEmpty() && text(detail, R.id.tv_activitydetail_like_count).equals("0"), 10000));
		// Entry 1 opens the comment input bar typed into below.
		commentAction(detail, 1);
		Flows.type(detail, R.id.et_chat_room_privateroom_more_item_input_chat, "great");
		Flows.click(detail, R.id.tv_chat_room_privateroom_more_item_inputbar_send);
		assertTrue(Host.idleUntil(() -> comments.getChildCount() == 2, 10000));
		assertEquals("great", text(comments.getChildAt(1), R.id.tv_activityboard_comment_msgtext));
		// My comment is the post's second, after the seeded one.
		assertEquals(me.id, p.comments.get(1).userId);
		assertEquals(View.GONE, detail.findViewById(R.id.iv_comment_input_alpha).getVisibility()); // the backdrop goes with the input bar
	}

	@Test
	public void theSheetSharesToEachServiceAndReports() throws Exception {
		Store.User me = Flows.seedUser("Me", 1), friend = Flows.seedUser("Fang", 2);
		post(friend, "older, with pictures", 2); // its row is bound after the one shared
		Store.Post p = post(friend, "share me", 0);
		MihuaerMainFragment main = Flows.signIn(me);
		ListView feed = shown(main, "share me");
		row(feed, "share me").findViewById(R.id.iv_more).performClick();
		// The latest popup is the share sheet that the row's more button opened; its content view
		// holds every entry used below.
		View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();

		// a first tap links the account, the next one shares
		share(main, sheet, R.id.share_friend, WXEntryActivity.class);
		// The first share goes to the timeline scene, and its title carries the sharer's name.
		SendMessageToWX.Req moments = (SendMessageToWX.Req) StandInWXAPI.getLastReq();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertEquals(main.getString(R.string.share_title, "Me"), moments.message.title);
		// No sign-in this time: the account linked by the first share is reused, and the scene is
		// the one-to-one session.
		share(main, sheet, R.id.share_wechat, null);
		assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) StandInWXAPI.getLastReq()).scene);
		// This service needs its own sign-in; no toast afterwards means no refusal was shown.
		share(main, sheet, R.id.share_qqspace, ActivityQQLogin.class);
		assertNull("QQ zone refused the share", ShadowToast.getLatestToast());
		// Statuses are counted before sharing, so the index points at the one this share adds.
		int posted = WeiboApi.statuses().size();
		share(main, sheet, R.id.share_weibo, ActivityWBLogin.class);
		assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("新浪微博分享成功"), 10000));
		WeiboApi.Status status = WeiboApi.statuses().get(posted);
		assertEquals(main.getString(R.string.share_content, "Me", MihuaerConfig.ShareLink), status.text);
		// No picture: the shared post has none, although the row bound after it has two.
		assertNull(status.pic);

		sheet.findViewById(R.id.txtActivityReport).performClick();
		// The report entry on the same sheet opens an AlertDialog with a text field.
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) report.findViewById(R.id.et_input)).setText("spam");
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The report must reach the store with the post's id, the reporter's id and the typed
		// text.
		assertTrue(Host.idleUntil(() -> StubServer.store().reports().stream().anyMatch(r -> r.postId == p.id && r.userId == me.id && r.content.equals("spam")), 10000));
		// Waits on the sheet's popup as well, once the report has gone.
		Host.idleUntilAnswered(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void aNewPostWithTextPicturesAndAPlaceIsPublished() throws Exception {
		Store.User me = Flows.seedUser("Me", 1);
		MihuaerMainFragment main = Flows.signIn(me);
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is on, so the create screen does not ask to turn location on, as it
		// does in the refusal test.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Flows.click(main, R.id.imgAddActivity);
		Activity create = Robolectric.buildActivity(CreateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Flows.type(create, R.id.tv_activityboard_create_Text, "a day out");
		GridView grid = (GridView) create.findViewById(R.id.gv_activityboard_gallery);

		// the add cell opens the selector; the host plays it and hands back three pictures
		clickItem(grid, 0);
		// The add cell starts the multi-image selector for a result; the test supplies its answer.
		ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
		ArrayList<String> pictures = new ArrayList<String>();
		List<byte[]> bytes = new ArrayList<byte[]>();
		// Each picture is 640 wide and 480, 481 or 482 high, so their bytes differ and their
		// hashes later tell which ones were uploaded.
		for (int i = 0; i < 3; i++) {
			File f = new File(create.getCacheDir(), (i == 0 ? "a%20day" : "picture" + i) + ".png"); // the first one's Uri path reads "a day"
			bytes.add(png(640, 480 + i));
			Files.write(f.toPath(), bytes.get(i));
			pictures.add(f.getPath());
		}
		// "select_result" is the extra the selector answers with, a list of file paths.
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", new ArrayList<String>(pictures)));
		// Three pictures plus the add cell: four grid cells.
		assertEquals(4, grid.getAdapter().getCount());

		// the viewer (file mode) opens on the second picture and deletes it
		clickItem(grid, 1);
		// A picture cell opens the viewer for a result; the deletion comes back through that
		// result.
		ShadowActivity.IntentForResult view = shadowOf(create).getNextStartedActivityForResult();
		Activity viewer = Robolectric.buildActivity(ImageViewHttpActivity.class, view.intent).setup().get();
		// The counter reads position over total: the second of three.
		assertEquals("2/3", text(viewer, R.id.filesnum));
		Flows.click(viewer, R.id.icon_del);
		// With the second picture deleted, two pictures and the add cell remain.
		shadowOf(create).receiveResult(view.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(3, grid.getAdapter().getCount());
		// the viewer opened on the first picture, whose name its Uri does not match, shows that one
		clickItem(grid, 0);
		Activity first = Robolectric.buildActivity(ImageViewHttpActivity.class, shadowOf(create).getNextStartedActivityForResult().intent).setup().get();
		// Two pictures are left, so the first one reads 1/2.
		assertEquals("1/2", text(first, R.id.filesnum));

		// the place, picked from the places around a fix
		Flows.click(create, R.id.txt_publish_addr);
		// The address row starts the places screen for a result.
		ShadowActivity.IntentForResult map = shadowOf(create).getNextStartedActivityForResult();
		Activity places = Robolectric.buildActivity(ShareLocationActivity.class, map.intent).setup().get();
		// The fix is given after the places screen has started, so its request for updates is in
		// place to receive it.
		shadowOf(lm).simulateLocation(fix(31.2304, 121.4737));
		ListView list = (ListView) places.findViewById(R.id.loclistview);
		assertTrue(Host.idleUntil(() -> list.getCount() > 0, 10000));
		// Tapping the first place finishes the screen with the place name in "prefLocName".
		clickItem(list, 0);
		assertTrue(places.isFinishing());
		String place = shadowOf(places).getResultIntent().getStringExtra("prefLocName");
		shadowOf(create).receiveResult(map.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
		// The create screen shows the name the places screen returned.
		assertEquals(place, text(create, R.id.txt_publish_addr));

		// shared to Weibo too, with the first picture
		Flows.click(create, R.id.iv_activity_share_weibo);
		// The first tap on the share icon starts the sign-in screen; authorize runs it and returns
		// its result, and the second tap turns sharing on.
		authorize(create, ActivityWBLogin.class);
		Flows.click(create, R.id.iv_activity_share_weibo);
		// Counted before publishing, so get(posted) below is the status this post adds.
		int posted = WeiboApi.statuses().size();

		Flows.click(create, R.id.txtActivityPublish);
		// The post lands and the screen finishes; pictures upload first, hence the longer wait.
		assertTrue(Host.idleUntil(() -> StubServer.store().postCount(me, false) == 1 && create.isFinishing(), 15000));
		Store.Post p = StubServer.store().posts(false).get(0);
		// The server keeps the content URL-encoded.
		assertEquals("a day out", URLDecoder.decode(p.content, "UTF-8"));
		assertEquals(place, p.address);
		Set<Integer> uploaded = new HashSet<Integer>(); // the first and the third picture, as their uploads answered
		for (int id : p.source)
			uploaded.add(Arrays.hashCode(StubServer.store().resource(id).bytes));
		// Two sources: the first and the third picture, the second having been deleted in the
		// viewer.
		assertEquals(2, p.source.size());
		// Pictures are matched by Arrays.hashCode of their bytes, which differ by height.
		assertEquals(Set.of(Arrays.hashCode(bytes.get(0)), Arrays.hashCode(bytes.get(2))), uploaded);
		assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("新浪微博分享成功"), 10000));
		// This share carries a picture, unlike the one from the feed's sheet.
		assertNotNull(WeiboApi.statuses().get(posted).pic);
	}

	@Test
	public void publishingIsRefusedWithoutTextOrAnAddress() throws Exception {
		Store.User me = Flows.seedUser("Me", 1);
		MihuaerMainFragment main = Flows.signIn(me);
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Both providers off, so no fix can come and the screen asks for location at start.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Flows.click(main, R.id.imgAddActivity);
		Activity create = Robolectric.buildActivity(CreateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// location off: the screen asks to turn it on, and the map does not open
		Dialog asked = ShadowDialog.getLatestDialog();
		// The screen asks as soon as it is set up.
		assertTrue(asked.isShowing());
		asked.dismiss();
		// Drains every recorded start-for-result so the assertNull below sees only what the
		// address tap starts.
		while (shadowOf(create).getNextStartedActivityForResult() != null)
			; // the screens started so far
		Flows.click(create, R.id.txt_publish_addr);
		// The address tap opens no map while location is off; it asks again with a new dialog.
		assertNull(shadowOf(create).getNextStartedActivityForResult());
		assertNotSame(asked, ShadowDialog.getLatestDialog());

		// no text: publishing is off; text but the address still the hint: asked again, nothing sent
		assertFalse(create.findViewById(R.id.txtActivityPublish).isEnabled());
		// Typed text turns publishing on.
		Flows.type(create, R.id.tv_activityboard_create_Text, "hello");
		assertTrue(create.findViewById(R.id.txtActivityPublish).isEnabled());
		// The address still shows the hint, as no place was picked.
		assertEquals(create.getString(R.string.location_hint), text(create, R.id.txt_publish_addr));
		Dialog before = ShadowDialog.getLatestDialog();
		Flows.click(create, R.id.txtActivityPublish);
		// Publishing with the hint as the address shows a new dialog instead of sending.
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Gives any request half a second to reach the store before checking that none did.
		Host.idle(500);
		assertEquals(0, StubServer.store().postCount(me, false));
		assertFalse(create.isFinishing());
	}

	@Test
	public void aPublishThatFailsIsShownAndTheScreenStays() throws Exception {
		Store.User me = Flows.seedUser("Me", 1);
		MihuaerMainFragment main = Flows.signIn(me);
		String host = MihuaerConfig.APIHost;
		// Port 9 on the loopback address has nothing listening, so each request fails to connect;
		// the host is static, hence the restore in finally, which keeps later tests on the stub
		// server.
		MihuaerConfig.APIHost = "http://127.0.0.1:9/"; // no network
		Activity unreachable;
		try {
			// Only the building of this screen runs under the swapped host; the tap below comes
			// after the restore, so this case relies on what the screen takes from the config when
			// it is created.
			unreachable = newPost(main, null);
		} finally {
			MihuaerConfig.APIHost = host;
		}
		Activity refused = newPost(main, "ended"); // a session that has ended: the server answers with an error code
		for (Activity create : List.of(unreachable, refused)) {
			// Reset first, so showedToast sees only this screen's failure.
			ShadowToast.reset();
			Flows.click(create, R.id.txtActivityPublish);
			assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("发布失败，请重试"), 10000));
			// The progress dialog is gone after a failure, and the screen stays open for a retry.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(create.isFinishing());
		}
		// Neither case reached the store.
		assertEquals(0, StubServer.store().postCount(me, false));
	}

	@Test
	public void aPictureThatFailsToUploadIsShownAndTheRetrySendsThePost() throws Exception {
		Store.User me = Flows.seedUser("Me", 1);
		MihuaerMainFragment main = Flows.signIn(me);
		CreateActivity create = newPost(main, null);
		GridView grid = (GridView) create.findViewById(R.id.gv_activityboard_gallery);
		clickItem(grid, 0);
		ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		ArrayList<String> pictures = new ArrayList<String>();
		// Two identical pictures; only their file names differ.
		for (int i = 0; i < 2; i++) {
			File f = new File(create.getCacheDir(), "retry" + i + ".png");
			Files.write(f.toPath(), png(640, 480));
			pictures.add(f.getPath());
		}
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", pictures));

		// the second picture is gone from the phone when it is sent: its upload fails
		new File(pictures.get(1)).delete();
		// Publishing now fails on the missing second file.
		Flows.click(create, R.id.txtActivityPublish);
		assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("发布失败，请重试"), 10000));
		Host.idleUntilAnswered(); // the first picture's upload too
		// The failure closes the progress dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// taken out in the viewer, and published again: the post goes, with the one picture
		clickItem(grid, 1);
		// Position 1 is the second picture, the missing one: pictures come first in the grid and
		// the add cell after them.
		ShadowActivity.IntentForResult view = shadowOf(create).getNextStartedActivityForResult();
		Activity viewer = Robolectric.buildActivity(ImageViewHttpActivity.class, view.intent).setup().get();
		Flows.click(viewer, R.id.icon_del);
		shadowOf(create).receiveResult(view.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		Flows.click(create, R.id.txtActivityPublish);
		assertTrue(Host.idleUntil(() -> StubServer.store().postCount(me, false) == 1 && create.isFinishing(), 15000));
		// The retry sends the post with only the remaining picture.
		assertEquals(1, StubServer.store().posts(false).get(0).source.size());
		assertEquals(1, create.files.size()); // what the shares attach
	}

	@Test
	public void theBoardTheDetailAndANewPostLeaveNoRequestThreadsRunning() throws Exception {
		Store.User me = Flows.seedUser("Me", 1);
		post(me, "mine", 0);
		MihuaerMainFragment main = Flows.signIn(me);
		ListView feed = shown(main, "mine");
		Set<Object> images = new HashSet<Object>(); // ImageFactoryCenter's queues, a new one each time it is set up
		// The baseline count excludes the image loader's queues, as the loader is set up again on
		// each resume.
		long threads = requestThreads(images);
		for (int i = 0; i < 2; i++) {
			Flows.tabs.pause().resume(); // the board asks again on each resume
			// The loader's network queue after each resume is added to the excluded set, so its
			// dispatchers never count.
			images.add(imageQueue());
			Host.idleUntilAnswered(Flows.board(main));
		}
		// Two resumes leave no more dispatcher threads than before.
		assertEquals(threads, requestThreads(images));

		feed.performItemClick(row(feed, "mine"), texts(feed).indexOf("mine"), 0);
		// The controller is kept so the screen can be taken through pause, stop and destroy below.
		ActivityController<ActivityBoardDetail> detail = Robolectric.buildActivity(ActivityBoardDetail.class, shadowOf(main).getNextStartedActivity());
		Flows.click(main, R.id.imgAddActivity);
		// The detail and the create screen, each set up, left to finish its requests, then
		// destroyed; each must bring the count back to the baseline.
		for (ActivityController<? extends Activity> screen : List.of(detail, Robolectric.buildActivity(CreateActivity.class, shadowOf(main).getNextStartedActivity()))) {
			Host.idleUntilAnswered(screen.setup().get());
			screen.pause().stop().destroy();
			// The message names the screen whose threads outlived it.
			assertTrue(screen.get().getClass().getSimpleName(), Host.idleUntil(() -> requestThreads(images) == threads, 10000));
		}
	}

	@Test
	public void theViewerPagesThroughAPostsPictures() throws Exception {
		Store.User me = Flows.seedUser("Me", 1), friend = Flows.seedUser("Fang", 2);
		post(friend, "three pictures", 3);
		MihuaerMainFragment main = Flows.signIn(me);
		ListView feed = shown(main, "three pictures");
		// The first picture in the row's grid opens the viewer on the post's pictures.
		clickItem((GridView) row(feed, "three pictures").findViewById(R.id.grid_activity_img), 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		// "ImageList" carries all three pictures, not only the tapped one.
		assertEquals(3, open.getStringArrayListExtra("ImageList").size());
		FragmentActivity viewer = Robolectric.buildActivity(ImageViewHttpActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.img_view);
		assertEquals(3, pager.getAdapter().getCount());
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page);
			// A copy of page, since the lambda needs an effectively final variable.
			int n = page;
			// Each page must load its picture once it is current.
			assertTrue("page " + n, Host.idleUntil(() -> picture(viewer, n) != null, 10000));
		}
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // decodes the file as the phone does
	public void viewerShowsNoPictureForAFileThatCannotBeRead() throws Exception {
		File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "removed.png"); // chosen, then removed from the phone
		// A file Uri and the "FileList" extra open the viewer in file mode; the file is never
		// written.
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("file://" + gone.getPath()))
				.setClass(RuntimeEnvironment.getApplication(), ImageViewHttpActivity.class)
				.putStringArrayListExtra("FileList", new ArrayList<String>(Arrays.asList(gone.getPath())));
		FragmentActivity viewer = Robolectric.buildActivity(ImageViewHttpActivity.class, view).setup().get();
		Host.idle(500);
		// The counter still counts the one entry.
		assertEquals("1/1", text(viewer, R.id.filesnum));
		// The unreadable file leaves the page without a bitmap.
		assertNull(picture(viewer, 0));
	}

	// ---- helpers

	/** A new post screen with text and a place (the host plays the map); a token in place of the signed-in one's. */
	static CreateActivity newPost(Activity main, String token) throws Exception {
		// With the network provider on, the address tap opens the places screen rather than asking
		// for location.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Flows.click(main, R.id.imgAddActivity);
		Intent open = shadowOf(main).getNextStartedActivity();
		if (token != null)
			open.putExtra("user_token", token);
		CreateActivity create = Robolectric.buildActivity(CreateActivity.class, open).setup().get();
		Flows.type(create, R.id.tv_activityboard_create_Text, "a day out");
		Flows.click(create, R.id.txt_publish_addr);
		Intent map = shadowOf(create).getNextStartedActivityForResult().intent;
		// Answers for the places screen with the extra it returns.
		shadowOf(create).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("prefLocName", "People's Square"));
		return create;
	}

	/** The live dispatcher threads of the Volley request queues, but for those of the given network queues. */
	static long requestThreads(Set<Object> except) {
		// Counts live Volley NetworkDispatcher threads, each identified by the private mQueue it
		// takes requests from; threads whose queue is in except are skipped.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof NetworkDispatcher && t.isAlive() && !except.contains(field(NetworkDispatcher.class, "mQueue", t))).count();
	}

	/** The network queue of the image loader's request queue. */
	static Object imageQueue() {
		// Reads two private fields in turn: the image loader's request queue, then that queue's
		// network queue.
		return field(RequestQueue.class, "mNetworkQueue", field(ImageLoader.class, "mRequestQueue", ImageFactoryCenter.getInstance().getImageLoader()));
	}

	/**
	 * Looks only at fields declared on c itself, not inherited ones; a missing field or a refused
	 * access becomes an unchecked IllegalStateException that fails the test.
	 */
	static Object field(Class<?> c, String name, Object owner) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void befriend(Store.User a, Store.User b) {
		// Both lists are changed, since friendship is read from either side.
		a.friends.add(b.id);
		b.friends.add(a.id);
	}

	/** A post seeded on the server, with pictures the author uploaded. */
	static Store.Post post(Store.User author, String text, int pictures) throws Exception {
		Store store = StubServer.store();
		Store.Post p = store.addPost(author.id);
		// Content is stored URL-encoded, the form the board reads back as text.
		p.content = URLEncoder.encode(text, "UTF-8");
		for (int i = 0; i < pictures; i++)
			p.source.add(store.addResource(author.id, 1, "p" + i + ".png", "image/png", png(400 + i, 300)).id);
		return p;
	}

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image has every pixel zero, so the result is an all-black PNG of the
		// given size.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static ListView feed(Activity main) {
		return (ListView) main.findViewById(R.id.lv_activityboard_body);
	}

	/** The feed once it shows the post with this text. */
	static ListView shown(Activity main, String text) throws Exception {
		ListView feed = feed(main);
		assertTrue(Host.idleUntil(() -> texts(feed).contains(text), 10000)); // start-up has waited for the board's answers
		return feed;
	}

	/** The texts of the posts the feed holds, top to bottom. */
	@SuppressWarnings("unchecked")
	static List<String> texts(ListView feed) {
		List<String> l = new ArrayList<String>();
		// A missing adapter gives an empty list; each item is a map whose "content" entry holds
		// the post's text.
		for (int i = 0; feed.getAdapter() != null && i < feed.getAdapter().getCount(); i++)
			l.add((String) ((Map<String, Object>) feed.getAdapter().getItem(i)).get("content"));
		return l;
	}

	/** The row of the post with this text, scrolled into view as a finger does (no selection). */
	static View row(ListView feed, String text) throws Exception {
		int pos = texts(feed).indexOf(text);
		// Scrolls 100 pixels at a time towards the row until it lies between the first and last
		// visible positions, idling so the list lays out again.
		while (pos < feed.getFirstVisiblePosition() || pos > feed.getLastVisiblePosition()) {
			feed.scrollListBy(pos < feed.getFirstVisiblePosition() ? -100 : 100);
			Host.idle(50);
		}
		// Children are only the visible rows, so the position is made relative to the first
		// visible one.
		return feed.getChildAt(pos - feed.getFirstVisiblePosition());
	}

	static String text(Activity a, int id) {
		// Searches the whole window, so views outside the content view are found too.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps an entry of the detail's like/comment popup. */
	static void commentAction(Activity detail, int index) {
		Flows.click(detail, R.id.img_comment_function);
		// The popup's children are its entries in order, so the index picks one of them.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(index).performClick();
		Host.idleQuietly();
	}

	/** Taps a share entry; when the service's sign-in screen opens instead, plays it and taps again. */
	static void share(Activity host, View sheet, int id, Class<? extends Activity> signIn) throws Exception {
		// The first tap either shares or, for a service not yet linked, starts its sign-in screen.
		sheet.findViewById(id).performClick();
		if (signIn != null) {
			authorize(host, signIn);
			// Cleared after the sign-in, so later toast checks see only the share's.
			ShadowToast.reset();
			sheet.findViewById(id).performClick();
		}
		// Gives the share time to be sent.
		Host.idle(300);
	}

	/** The sign-in screen the host started for a result, run until it finishes and answered. */
	static void authorize(Activity host, Class<? extends Activity> screen) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		// The screen started for a result must be the expected sign-in screen.
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(screen, started.intent).setup().get();
		// The sign-in screen finishes by itself; its result is then handed back to the host as
		// Android would.
		assertTrue(Host.idleUntil(a::isFinishing, 15000));
		shadowOf(host).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	/** The picture the viewer's page shows (loaded from the server), or null. */
	static Bitmap picture(FragmentActivity viewer, int page) {
		// Looks for the ImageDetailFragment on the given page whose image view holds a
		// BitmapDrawable; a page still loading or with nothing to show gives null.
		for (Fragment f : viewer.getSupportFragmentManager().getFragments())
			if (f instanceof ImageDetailFragment && ((ImageDetailFragment) f).iNum == page
					&& ((ImageDetailFragment) f).mImageView.getDrawable() instanceof BitmapDrawable)
				return ((BitmapDrawable) ((ImageDetailFragment) f).mImageView.getDrawable()).getBitmap();
		return null;
	}

	static void clickItem(AdapterView<?> v, int position) throws Exception {
		// Idles first so the view has laid out its children.
		Host.idle(100);
		// The child is found relative to the first visible position; the position also serves as
		// the id.
		v.performItemClick(v.getChildAt(position - v.getFirstVisiblePosition()), position, position);
		Host.idleQuietly();
	}

	/** A fix as the network provider gives it. */
	static Location fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		// A fix 20 metres accurate, timed now on both clocks, as the network provider would report
		// it.
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		// Sets elapsed realtime as well as wall-clock time, which a complete Location carries.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** A finger moving on the view from y0 to y1. */
	static void drag(View v, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		// Down at x 100 and y0; five moves, 20 ms apart, each a fifth of the way, then up at 120
		// ms. For 300 to 100 the moves reach 260, 220, 180, 140 and 100.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y1, 0));
		Host.idleQuietly();
	}
}
