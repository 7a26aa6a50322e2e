/*
 * Drives the date detail screen against the StubServer store: each test seeds users and invites
 * straight into the store, signs a user in, opens the Date tab and builds the detail screen from a
 * tapped row, then acts through views and dialogs and checks both the screen and the store. A
 * reload of the detail screen is seen as its applicant strip adapter being replaced, so a test
 * keeps the strip from before an action and hands it to Dates.reloaded. Text sits in the store
 * with plus signs for spaces ("see+a+film"), while the screen shows it with spaces.
 */
package com.renrono.mihuaer.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renrono.host.Host;
import com.renrono.mihuaer.Flows;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.stubserver.Store;
import com.renrono.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DatingDetailTest {

	@Test
	public void detailShowsTheDateWithCommentsAndApplicantsAndASentCommentAppears() throws Exception {
		// Li owns the date; Zhou's comment and application give the screen one comment and one
		// applicant to show.
		Store.User li = Flows.seedUser("Li", 2);
		Store.User zhou = Flows.seedUser("Zhou", 1);
		Store.Invite d = Dates.seed(li, "2", 3, "see+a+film");
		StubServer.store().addComment(d, zhou.id, "0", "me+too");
		d.applications.put(zhou.id, new Store.Application(zhou.id, "take+me"));
		// Wang, a third user, is neither the owner nor an applicant.
		MihuaerMainFragment main = Dates.signIn(Flows.seedUser("Wang", 1));
		DatingDetailActivity detail = Dates.openDetail(main, Dates.dateTab(main), 0);
		ListView comments = (ListView) detail.findViewById(R.id.commentList);
		// openDetail waited only for the applicant strip, so the comment list's adapter may come
		// later.
		assertTrue(Host.idleUntil(() -> comments.getAdapter() != null, 10000));

		assertEquals("see a film", Dates.text(detail, R.id.txtContent));
		assertEquals("大话西游之大圣娶亲", Dates.text(detail, R.id.txtMovie));
		assertEquals("海淀五道口影城", Dates.text(detail, R.id.txtTheater));
		assertEquals("1", Dates.text(detail, R.id.txtInviteApplyCount));
		assertEquals(1, Dates.strip(detail).getCount());
		assertEquals("me too", Dates.text(Dates.row(comments, 0), R.id.txtMsgtext));

		Flows.click(detail, R.id.btComment);
		Flows.type(detail, R.id.et_chat_room_privateroom_more_item_input_chat, "great film");
		Flows.click(detail, R.id.tv_chat_room_privateroom_more_item_inputbar_send);
		// Checked at once after the send, before the comment's answer is in.
		assertEquals(View.GONE, detail.findViewById(R.id.iv_comment_input_alpha).getVisibility()); // the backdrop goes with the bar
		assertTrue(Host.idleUntil(() -> comments.getAdapter().getCount() == 2, 10000));
		assertEquals("great film", Dates.text(Dates.row(comments, 1), R.id.txtMsgtext));
		// Index 0 is Zhou's seeded comment, so the sent one is second and is stored with plus
		// signs.
		assertEquals("great+film", d.comments.get(1).content);
		// Two comments: the seeded one plus the one just sent.
		assertEquals("2", Dates.text(detail, R.id.txtCommentCount));

		// Back in the app, the screen has one input bar, as before.
		Host.idleUntilAnswered();
		// Kept so that Dates.reloaded can tell the resume's new strip from this one.
		ListAdapter strip = Dates.strip(detail);
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		// Pausing and resuming through Instrumentation is what sets off the reload waited for
		// below.
		host.callActivityOnPause(detail);
		host.callActivityOnResume(detail);
		Dates.reloaded(detail, strip); // the reload starts with a task that idleUntilAnswered does not see
		// One child after the resume: the earlier input bar was not joined by another.
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.ll_comment_input_bar)).getChildCount());
	}

	@Test
	public void signingUpWithAMessageAndWithdrawingChangeTheCountOnTheServer() throws Exception {
		// The only date, so row 0 below is it; target "2" lets anyone apply, with room for 3.
		Store.Invite d = Dates.seed(Flows.seedUser("Li", 2), "2", 3, "film");
		Store.User me = Flows.seedUser("Wang", 1);
		MihuaerMainFragment main = Dates.signIn(me);
		DatingDetailActivity detail = Dates.openDetail(main, Dates.dateTab(main), 0);
		CheckBox signUp = (CheckBox) detail.findViewById(R.id.cbSignup);
		ListAdapter strip = Dates.strip(detail);

		// The sign-up box opens a dialog; sending it empty shows a toast and leaves it open.
		Flows.click(detail, R.id.cbSignup);
		Dialog apply = ShadowDialog.getLatestDialog();
		assertTrue(apply.findViewById(R.id.ad_send).performClick());
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertTrue(apply.isShowing());
		((EditText) apply.findViewById(R.id.ad_input)).setText("take me");
		assertTrue(apply.findViewById(R.id.ad_send).performClick());
		Dates.reloaded(detail, strip); // the count shows before the reload's applicants and comments are in
		assertEquals("1", Dates.text(detail, R.id.txtInviteApplyCountList));
		// The store keeps the application under the signed-in user's id, with the message encoded.
		assertEquals("take+me", d.applications.get(me.id).content);
		assertTrue(signUp.isChecked());

		// Taken again, since the sign-up's reload replaced the strip.
		strip = Dates.strip(detail);
		Flows.click(detail, R.id.cbSignup);
		// Withdrawing asks for a confirmation first.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ca_confrim).performClick());
		Dates.reloaded(detail, strip);
		assertEquals("0", Dates.text(detail, R.id.txtInviteApplyCountList));
		assertTrue(d.applications.isEmpty());
		assertFalse(signUp.isChecked());
	}

	@Test
	public void aBoysOnlyDateRefusesAGirlAndAFullDateBlocksSignUp() throws Exception {
		Store.User li = Flows.seedUser("Li", 2);
		Store.User zhou = Flows.seedUser("Zhou", 1);
		// Target "0" with max 0: boys only, no limit.
		Store.Invite boys = Dates.seed(li, "0", 0, "boys");
		// Max 1, filled below by Zhou's approved application.
		Store.Invite full = Dates.seed(li, "2", 1, "full");
		Store.Application approved = new Store.Application(zhou.id, "hi");
		approved.state = Store.Application.APPROVED;
		full.applications.put(zhou.id, approved);
		// Mei, seeded with sex 2, is the girl of the test's name.
		MihuaerMainFragment main = Dates.signIn(Flows.seedUser("Mei", 2));
		ListView list = Dates.dateTab(main);

		// The list shows the later-seeded date first, so row 1 is the boys-only date and row 0 the
		// full one.
		DatingDetailActivity forBoys = Dates.openDetail(main, list, 1);
		Flows.click(forBoys, R.id.cbSignup);
		assertEquals(forBoys.getString(R.string.only_boy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(((CheckBox) forBoys.findViewById(R.id.cbSignup)).isChecked());
		// The refusal is local: no application reaches the store.
		assertTrue(boys.applications.isEmpty());

		DatingDetailActivity isFull = Dates.openDetail(main, list, 0);
		// Opening a full date shows the full alert without any tap.
		assertEquals(isFull.getString(R.string.full), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(isFull.findViewById(R.id.cbSignup).isEnabled());
	}

	@Test
	public void theOwnerApprovesAnApplicant() throws Exception {
		Store.User li = Flows.seedUser("Li", 2);
		Store.User zhou = Flows.seedUser("Zhou", 1);
		Store.Invite d = Dates.seed(li, "2", 2, "film");
		d.applications.put(zhou.id, new Store.Application(zhou.id, "take+me"));
		// Signed in as the owner, who sees approval instead of sign-up.
		MihuaerMainFragment main = Dates.signIn(li);
		DatingDetailActivity detail = Dates.openDetail(main, Dates.dateTab(main), 0);
		assertEquals(View.GONE, detail.findViewById(R.id.cbSignup).getVisibility());

		Flows.click(detail, R.id.cbAprove);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		// The started Intent is only recorded, so the approval screen is built here from it.
		DatingApproveActivity approve = Robolectric.buildActivity(DatingApproveActivity.class, intent).setup().get();
		ListView rows = (ListView) approve.findViewById(R.id.lvApply);
		assertTrue(Host.idleUntil(() -> rows.getAdapter() != null, 10000));
		// Kept so that the end of the approval's reload can be seen as a new adapter.
		ListAdapter before = rows.getAdapter();
		View row = Dates.row(rows, 0);
		assertEquals("take me", Dates.text(row, R.id.txtContent));
		assertTrue(row.findViewById(R.id.cbConfirm).performClick());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ad_confrim).performClick());
		// The approval's answer comes; while the server is slow with the reload, the list lays out
		// again (as a scroll does) with its row.
		Dates.served(() -> d.applications.get(zhou.id).state == Store.Application.APPROVED);
		// The store's monitor, which Dates.served also takes, is held across the idles and the
		// relayout, so the list lays out with the approval answered and the reload not yet in.
		synchronized (StubServer.store()) {
			Host.idle(500);
			rows.requestLayout();
			Host.idle(100);
			assertEquals(1, rows.getChildCount());
		}

		// Once the lock is let go, the reload's answer replaces the adapter.
		assertTrue(Host.idleUntil(() -> rows.getAdapter() != before, 10000));
		assertEquals(Store.Application.APPROVED, d.applications.get(zhou.id).state);
		// An approved row's confirm box is disabled.
		assertFalse(Dates.row(rows, 0).findViewById(R.id.cbConfirm).isEnabled());
	}
}
