/*
 * Robolectric tests that drive the parent and teacher screens against the server started before
 * each test and reset after it. They cover the online-message contact list and chat screen (unread
 * counts, paging, text and voice messages, push refresh), the monthly teacher-review pager, and
 * the two profile screens (avatar via camera and crop, password visibility, birthday). The static
 * helpers build on each other: contacts opens the menu entry and waits for the teacher's row,
 * teacher locates that row, and unread and openChat read or tap it. Server state is seeded and
 * checked with direct requests passed through ok, apart from the UI.
 */
package com.galrovan.androidapp.ui.student;

import static com.galrovan.androidapp.TestSupport.idleFor;
import static com.galrovan.androidapp.TestSupport.idleUntil;
import static com.galrovan.androidapp.TestSupport.login;
import static com.galrovan.androidapp.ui.student.ParentTrendsJobsTest.advance;
import static com.galrovan.androidapp.ui.student.ParentTrendsJobsTest.now;
import static com.galrovan.androidapp.ui.student.ParentTrendsJobsTest.ok;
import static com.galrovan.androidapp.ui.student.ParentTrendsJobsTest.started;
import static com.galrovan.androidapp.ui.student.ParentTrendsJobsTest.text;
import static com.galrovan.androidapp.ui.student.ParentTrendsJobsTest.token;
import static com.galrovan.androidapp.ui.student.ParentTrendsJobsTest.wrapped;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.datas.RequestModifyMyProfile;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubMessage;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubTeacherReview;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryMessage;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryTeacherReview;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryUserProfile;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.ReviewInfo;
import com.galrovan.androidapp.business.userdata.TeacherReviewInfo;
import com.galrovan.androidapp.ui.comm.OnlineMsgChatActivity;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment.FunctionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

/** Issue 7: chat with the child's teachers, reviewing teachers, and the profile screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatReviewProfileJobsTest {
	/**
	 * Prefix that marks this run's messages among content other tests leave on the same server; %
	 * binds before +, so a nanoTime ending in 123456789 gives "C7-456789 ".
	 */
	private final String tag = "C7-" + System.nanoTime() % 1000000 + " ";

	@Before
	public void setUp() throws Exception {
		// Each test talks to a freshly started server, so no request here may run before this.
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Clears what TestSupport holds between tests, so logins and stored state do not leak into
		// the next test.
		TestSupport.reset();
	}

	static void say(String from, String text) throws Exception {
		// Posts a message as the user the token belongs to, stamped with the current time; the
		// test's own messages all pass through here.
		ok(new RequestPubMessage(from, now(), "1", "11", text, null));
	}

	static byte[] get(String path) throws Exception {
		// Fetches a server path as raw bytes, used to prove an uploaded voice file or avatar
		// really exists; try-with-resources closes the stream even when the read fails.
		try (InputStream in = new URL(App.getServerUrl() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	/** s1's 在线留言 list, once it lists 王老师. */
	static ListView contacts(GalroVanMain main) {
		// Menu id 2 swaps in the online-message screen, whose fragment is then found among all the
		// attached ones.
		main.onMenuSelect(new FunctionInfo(2, "在线留言"));
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof OnlineMessageFragment) {
				ListView list = (ListView) f.getView().findViewById(R.id.listView);
				// The contact list fills asynchronously, so this polls until teacher finds the row
				// instead of reading an empty adapter.
				idleUntil("王老师", () -> teacher(list) >= 0);
				return list;
			}
		}
		// Reached only when the menu selection attached no OnlineMessageFragment.
		throw new AssertionError("no OnlineMessageFragment");
	}

	static int teacher(ListView list) {
		// Builds each row afresh with a null convertView and compares its name text, newline
		// included, as text returns it; -1 means the row is not there yet, which is what contacts
		// polls on.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("王老师\n".equals(text(list.getAdapter().getView(i, null, list).findViewById(R.id.contactName)))) {
				return i;
			}
		}
		return -1;
	}

	/** 王老师's unread count as shown, "" when hidden. */
	static String unread(ListView list) {
		// Reads the badge from a freshly built row, so it reflects the adapter's current data
		// rather than a recycled view.
		View count = list.getAdapter().getView(teacher(list), null, list).findViewById(R.id.unreadCount);
		return count.getVisibility() == View.VISIBLE ? text(count).trim() : "";
	}

	/** Taps 王老师 and opens the chat it starts; the list's host pauses, as behind a new screen. */
	static OnlineMsgChatActivity openChat(GalroVanMain main, ListView list) {
		int row = teacher(list);
		// Passes the row index as both position and id, since this adapter's ids are not needed.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Pausing the host lets the list screen behave as it does when the chat covers it, which
		// the later resume relies on to reload.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		// Builds the chat from the intent main actually started, so whatever contact extras the
		// list put in it reach the chat.
		OnlineMsgChatActivity chat = Robolectric.buildActivity(OnlineMsgChatActivity.class, started(main, OnlineMsgChatActivity.class))
				.setup().get();
		ListView bubbles = (ListView) chat.findViewById(R.id.listView);
		// The conversation arrives from the server after setup, so this waits for the first
		// non-empty page of bubbles.
		idleUntil("the conversation", () -> wrapped(bubbles) != null && wrapped(bubbles).getCount() > 0);
		return chat;
	}

	static ChatMessage last(ListView bubbles) {
		// The newest message sits last, so the item at count - 1 is the one just sent or pushed.
		return (ChatMessage) wrapped(bubbles).getItem(wrapped(bubbles).getCount() - 1);
	}

	static View lastBubble(ListView bubbles) {
		return wrapped(bubbles).getView(wrapped(bubbles).getCount() - 1, null, bubbles);
	}

	@Test
	public void chatListsTeachersWithUnreadSendsTextAndLoadsOlderPages() throws Exception {
		// Eleven messages are one more than a page of 10, so exactly one is left for the
		// older-page load.
		String t1 = token("t1");
		for (int i = 0; i < 11; i++) {
			say(t1, tag + i);
		}
		int fromT1 = 0;
		// Counts every message from user 1 in the server's answer, because earlier tests may have
		// left unread messages that the badge also counts.
		RequestQueryMessage all = ok(new RequestQueryMessage(token("s1"), now(), "1", "0", "100", "1"));
		for (ChatMessage m : all.data.list) {
			fromT1 += m.userId == 1 ? 1 : 0;
		}
		GalroVanMain main = login("s1", "123456");
		ListView list = contacts(main);
		String expected = String.valueOf(fromT1);
		idleUntil("王老师's unread count", () -> expected.equals(unread(list)));

		OnlineMsgChatActivity chat = openChat(main, list);
		assertEquals("a tap clears it", "", unread(list));
		assertEquals("在线留言-王老师\n", text(chat.findViewById(R.id.titleText)));
		ListView bubbles = (ListView) chat.findViewById(R.id.listView);
		// Only the newest 10 of the 11 are shown at first, ending with tag + 10.
		assertEquals("the newest page", 10, wrapped(bubbles).getCount());
		assertEquals(tag + 10, last(bubbles).content);
		// Asks for the older page; advancing 2000 ms lets the screen's delayed loading run.
		chat.onRefresh();
		advance(2000);
		idleUntil("the older page", () -> wrapped(bubbles).getCount() > 10);
		// After the older page loads, this run's 11 messages occupy the last 11 positions, so
		// count - 11 holds the first one, tag + 0.
		assertEquals(tag + 0, ((ChatMessage) wrapped(bubbles).getItem(wrapped(bubbles).getCount() - 11)).content);

		((EditText) chat.findViewById(R.id.editSendmessage)).setText(tag + "家长");
		chat.findViewById(R.id.btnSend).performClick();
		idleUntil("the sent bubble", () -> (tag + "家长").equals(last(bubbles).content));
		assertEquals(tag + "家长\n", text(lastBubble(bubbles).findViewById(R.id.tv_chatcontent_text)));

		// back on the list, the reload keeps the read marks: only a newer message counts
		say(t1, tag + "后");
		// Resuming main stands in for returning from the chat, which reloads the list after the
		// message posted above.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		idleUntil("one unread after the reload", () -> "1".equals(unread(list)));
	}

	@Test
	public void voiceMessageIsRecordedUploadedSentAndPlaysBack() throws Exception {
		say(token("t1"), tag + "语音前");
		GalroVanMain main = login("s1", "123456");
		OnlineMsgChatActivity chat = openChat(main, contacts(main));
		ListView bubbles = (ListView) chat.findViewById(R.id.listView);
		// Switches the input bar to voice, which reveals the press-and-hold button checked next.
		chat.findViewById(R.id.leftButton).performClick();
		View hold = chat.findViewById(R.id.sendAudio);
		assertEquals(View.VISIBLE, hold.getVisibility());

		// no room for the file: no recording starts; a failing microphone leaves the next one free
		File voiceDir = new File(Environment.getExternalStorageDirectory(), "galroVan/voice");
		// A plain file at the voice directory's path keeps the directory from being made, so the
		// recording has nowhere to go.
		voiceDir.getParentFile().mkdirs();
		assertTrue(voiceDir.createNewFile());
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// No recording dialog may be showing, though an older dialog may exist, hence the
		// null-or-not-showing check.
		assertTrue("no recording", ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(voiceDir.delete());
		// A source whose read throws stands in for a microphone that fails mid-recording; the
		// recording after it must still start.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				throw new IllegalStateException("microphone lost");
			}
		});
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Holds long enough for the recording thread to hit the failing read before the finger
		// lifts.
		idleFor(300);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

		// the microphone: 2048 bytes of 16 kHz samples take 64 ms to arrive
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// At two bytes a sample, 2048 bytes are 1024 samples, and 1024 / 16000 per second
				// is 64 ms, so the sleep paces reads as a real microphone would.
				SystemClock.sleep(64);
				return size;
			}
		});
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Holds about 1.3 seconds of both wall-clock time (for the recording thread) and looper
		// time (for the screen's timers) before release.
		idleFor(1300);
		advance(1300);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idleUntil("the voice bubble", () -> last(bubbles).voice != null && last(bubbles).voice.length() > 0);
		String voice = last(bubbles).voice;
		// The bubble's voice must be a server path under /uploadfiles/ ending in .aac that
		// downloads non-empty, proving the upload happened before the send.
		assertTrue(voice, voice.startsWith("/uploadfiles/") && voice.endsWith(".aac") && get(voice).length > 0);

		View bubble = lastBubble(bubbles), play = bubble.findViewById(R.id.playAudio), button = bubble.findViewById(R.id.btnPlayAudio);
		assertEquals(View.VISIBLE, play.getVisibility());
		// With no media info registered for the URL, the shadow player cannot load it, and the row
		// must be re-enabled.
		button.performClick();
		assertTrue("a voice that cannot be loaded gives the row back", play.isEnabled() && button.isEnabled());
		// Registers the server file with a 1500 ms duration, so the progress bar's max must equal
		// that duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getServerUrl() + voice), new ShadowMediaPlayer.MediaInfo(1500, 0));
		button.performClick();
		assertEquals("the server's file plays", 1500, ((ProgressBar) bubble.findViewById(R.id.pro)).getMax());
		assertFalse(play.isEnabled() || button.isEnabled());
		// 1600 ms passes the 1500 ms end, so completion re-enables the row and the player ends
		// released.
		advance(1600);
		assertTrue("played to the end", play.isEnabled() && button.isEnabled());
		// Reads the bubble's private mediaPlayer field to check the player was released, not
		// merely stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) TestSupport.field(bubble, "mediaPlayer")).getState());
	}

	@Test
	public void anOnlineMessagePushRefreshesTheOpenChat() throws Exception {
		String t1 = token("t1");
		say(t1, tag + "先");
		GalroVanMain main = login("s1", "123456");
		ListView bubbles = (ListView) openChat(main, contacts(main)).findViewById(R.id.listView);
		// Posted after the chat opened; the 300 ms idle shows the chat does not pick it up on its
		// own.
		say(t1, tag + "推送");
		idleFor(300);
		assertEquals(tag + "先", last(bubbles).content);
		Intent push = new Intent("com.baidu.android.pushservice.action.MESSAGE");
		// A push whose custom_content carries infoType "12" is what the chat reacts to by
		// reloading.
		push.putExtra("message_string", "{\"title\":\"留言\",\"description\":\"新\",\"custom_content\":{\"infoType\":\"12\"}}");
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		idleUntil("the pushed message", () -> (tag + "推送").equals(last(bubbles).content));
		// a chat opened without a contact takes the next push too
		Robolectric.buildActivity(OnlineMsgChatActivity.class).setup();
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		idleFor(300);
	}

	static StudentReviewTeacherActivity openReview(String parent) throws Exception {
		GalroVanMain main = login(parent, "123456");
		// Menu id 100 starts the review screen as a new activity, which is then built from the
		// intent main started.
		main.onMenuSelect(new FunctionInfo(100, "评价老师"));
		StudentReviewTeacherActivity a = Robolectric
				.buildActivity(StudentReviewTeacherActivity.class, started(main, StudentReviewTeacherActivity.class)).setup().get();
		// The pager's pages come from a server reply, so this waits until the first page exists
		// and has its view.
		idleUntil("this month's teachers", () -> page(a) != null && page(a).getView() != null);
		return a;
	}

	static StudentReviewTeacherFragment page(StudentReviewTeacherActivity a) {
		StudentReviewTeacherActivity.SubPagerAdapter pages = (StudentReviewTeacherActivity.SubPagerAdapter) ((ViewPager) a
				.findViewById(R.id.tabPager)).getAdapter();
		// Returns null while the adapter is missing or empty, so openReview can keep polling.
		return pages == null || pages.getCount() == 0 ? null : pages.getItem(0);
	}

	/** This month's teachers of the parent's class, as the server lists them. */
	static List<TeacherReviewInfo> teachers(String parent) throws Exception {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0 and the sum is evaluated before the string join, so March
		// gives 2 + 1 = 3 and then "3".
		RequestQueryTeacherReview q = ok(new RequestQueryTeacherReview(token(parent), now(), "1", c.get(Calendar.YEAR) + "",
				c.get(Calendar.MONTH) + 1 + ""));
		// The first teacher listed must have id "1", matching the teacher the UI tests tap.
		assertEquals("1", q.data.get(0).teacherId);
		return q.data;
	}

	/**
	 * Each button pairs with the score at the same index in SCORES: Bad gives "1", General "2" and
	 * Good "3", in the order that scores reads them back.
	 */
	static final int[] RATED = { R.id.btnWearingBad, R.id.btnAttitudeGeneral, R.id.btnCareBadyGood, R.id.btnStudyBad,
			R.id.btnLifeGeneral, R.id.btnCommunicationGood };
	static final String[] SCORES = { "1", "2", "3", "1", "2", "3" };

	static String[] scores(ReviewInfo r) {
		return new String[] { r.wearing, r.attitude, r.careBaby, r.study, r.life, r.communication };
	}

	@Test
	public void parentRatesThisMonthsTeacherAndTheReviewIsSaved() throws Exception {
		// s3 must start unreviewed, otherwise the save path below would never be offered.
		assertNull("not reviewed yet", teachers("s3").get(0).reviewInfo);
		StudentReviewTeacherActivity a = openReview("s3");
		assertEquals(teachers("s3").size(), ((ViewPager) a.findViewById(R.id.tabPager)).getAdapter().getCount());
		View page = page(a).getView();
		assertEquals("王老师\n", text(page.findViewById(R.id.teacherName)));
		// On an unreviewed month the btnLogout button acts as the submit button and is shown.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnLogout).getVisibility());
		for (int id : RATED) {
			page.findViewById(id).performClick();
		}
		((EditText) page.findViewById(R.id.editReply)).setText(tag + "谢谢");
		a.findViewById(R.id.btnLogout).performClick();
		// Submitting asks for confirmation first; the positive button sends the review.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("the review saved", () -> "保存评价成功".equals(ShadowToast.getTextOfLatestToast()));
		// Rereads from the server, so the check covers what was stored, not what the screen holds.
		TeacherReviewInfo saved = teachers("s3").get(0);
		assertEquals(tag + "谢谢", saved.reviewInfo.reviewContent);
		assertArrayEquals(SCORES, scores(saved.reviewInfo));
	}

	@Test
	public void aReviewedTeacherShowsAsReviewedAndCannotBeReviewedAgain() throws Exception {
		String s2 = token("s2");
		// Reviews through the server directly with the scores 1,2,3,1,2,3, the same order as
		// RATED, so every button in RATED must come up checked.
		ok(new RequestPubTeacherReview(s2, now(), "1", "1", "1", "2", "3", "1", "2", "3", tag + "已评"));
		StudentReviewTeacherActivity a = openReview("s2");
		View page = page(a).getView();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvReviewed).getVisibility());
		// Submit is hidden once reviewed; performClick below still fires on an invisible view,
		// testing the screen's own guard.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnLogout).getVisibility());
		assertEquals(tag + "已评\n", text(page.findViewById(R.id.editReply)));
		for (int id : RATED) {
			assertTrue(((RadioButton) page.findViewById(id)).isChecked());
		}
		// Clears earlier dialogs, so a null latest alert dialog proves this tap opened none.
		ShadowDialog.reset();
		a.findViewById(R.id.btnLogout).performClick();
		idleFor(100);
		assertEquals("已评价", ShadowToast.getTextOfLatestToast());
		assertNull("no second review offered", ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Taps the user's name in the menu header and builds the profile screen it opens. */
	static <T extends Activity> T profile(GalroVanMain main, Class<T> cls) {
		main.findViewById(R.id.userName).performClick();
		// The name in the menu header starts a profile screen that depends on the user's role, so
		// the intent's class is checked before building it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The camera's and then the crop's results, as those apps return them (they write the file given). */
	static void changeAvatar(Activity a) throws Exception {
		String before = App.getUsersConfig().icon;
		// s3's avatar stands in as the photo the camera and crop write, so a successful upload can
		// be compared byte for byte.
		byte[] png = get("/uploadfiles/avatar_s3.png");
		a.findViewById(R.id.headIcon).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.take_photo_view_camera).performClick();
		// The screen asks first for a capture and then for a crop; each request's EXTRA_OUTPUT
		// file is filled before RESULT_OK is returned, as those apps do.
		for (String step : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, "com.android.camera.action.CROP" }) {
			Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(step, asked.getAction());
			Files.write(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), png);
			shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent());
		}
		// Waits for the stored config's icon to change, which happens only after the upload is
		// answered.
		idleUntil("the new avatar", () -> !before.equals(App.getUsersConfig().icon));
		String icon = App.getUsersConfig().icon;
		RequestQueryUserProfile p = ok(new RequestQueryUserProfile(App.getUsersConfig().userToken, now(), "1",
				App.getUsersConfig().userId + ""));
		assertEquals(icon, p.data.icon);
		assertArrayEquals(png, get(icon));
		// Puts the previous icon back, since other tests read this user's avatar.
		ok(new RequestModifyMyProfile(App.getUsersConfig().userToken, now(), "1", null, null, before, null, null, null)); // others' tests
	}

	/** The camera's result reaching the profile screen that the system made again while the camera was open. */
	static <T extends Activity> T remadeWhileTheCameraIsOpen(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		c.get().findViewById(R.id.headIcon).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.take_photo_view_camera).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(c.get()).getNextStartedActivityForResult().intent.getAction());
		// recreate drops the screen's in-memory state while the camera request is pending, as when
		// the system kills and rebuilds it.
		return c.recreate().get();
	}

	static boolean shown(Activity a) {
		// Visible means the password field's input type is exactly text combined with
		// visible-password.
		return ((EditText) a.findViewById(R.id.inputPassword)).getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	}

	/** Logs out through the menu, as before another user logs in. */
	static void logout(GalroVanMain main) {
		// Menu id 15 asks to log out; confirming finishes main, which the wait checks.
		main.onMenuSelect(new FunctionInfo(15, "注销"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("the logout", main::isFinishing);
	}

	@Test
	public void profilesChangeTheAvatarKeepThePasswordChoicePerUserAndPickABirthday() throws Exception {
		GalroVanMain main = login("s3", "123456");
		ProfileStudentActivity child = profile(main, ProfileStudentActivity.class);
		changeAvatar(child);
		remadeWhileTheCameraIsOpen(ProfileStudentActivity.class, child.getIntent()).onActivityResult(1, Activity.RESULT_OK, new Intent());
		// The rebuilt screen answering the camera's result with request code 1 must show this
		// toast instead of crashing.
		assertEquals("本地保存图片失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(child));
		child.findViewById(R.id.showPassword).performClick();
		assertTrue(shown(child));
		// A new profile screen for the same user opens with the password already shown.
		assertTrue("kept for the next visit", shown(profile(main, ProfileStudentActivity.class)));
		child.findViewById(R.id.birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from 0, so 1 is February and the label reads 2012-02-05.
		picker.updateDate(2012, 1, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
		assertEquals("2012-02-05\n", text(child.findViewById(R.id.birthday)));

		logout(main);
		main = login("s2", "123456");
		// s2 never toggled the choice, so it starts hidden: the setting is kept per user.
		assertFalse("another user's own choice", shown(profile(main, ProfileStudentActivity.class)));
		logout(main);
		ProfileTeacherActivity teacher = profile(login("t1", "123456"), ProfileTeacherActivity.class);
		changeAvatar(teacher);
		// The teacher's profile screen must handle both the avatar flow and the rebuilt-screen
		// case the same way.
		remadeWhileTheCameraIsOpen(ProfileTeacherActivity.class, teacher.getIntent()).onActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals("本地保存图片失败！", ShadowToast.getTextOfLatestToast());
	}
}
