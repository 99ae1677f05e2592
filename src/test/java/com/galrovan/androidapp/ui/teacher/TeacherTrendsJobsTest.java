/*
 * Robolectric tests that drive the teacher's side of the app from GalroVanMain against the test
 * server that TestSupport starts. They cover the trend list's paging, refresh, comments and likes;
 * publishing trends to classes or to one student with photos, audio and video; what a parent
 * account sees; and online messages in both directions. Each test logs in through TestSupport,
 * then uses the helpers at the bottom to find fragments, click views by id and read adapter items.
 * Because Robolectric starts no real activity, the helpers also pass each started intent and its
 * result between activities by hand. Waits poll a condition with TestSupport.idleUntil, and
 * tearDown resets TestSupport and the audio source so no state carries into the next test.
 */
package com.galrovan.androidapp.ui.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubMessage;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubStudentTrend;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryMessage;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList.TrendListData;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.StudentTrend;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.album.AlbumActivity;
import com.galrovan.androidapp.ui.album.Bimp;
import com.galrovan.androidapp.ui.comm.OnlineMsgChatActivity;
import com.galrovan.androidapp.ui.comm.TrendPublishActivity;
import com.galrovan.androidapp.ui.comm.UploadFileListActivity;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment;
import com.galrovan.androidapp.ui.student.OnlineMessageFragment;
import com.galrovan.androidapp.ui.student.StudentTrendFragment;
import com.galrovan.androidapp.ui.student.StudentTrendListActivity;
import com.galrovan.androidapp.ui.video.VideoChooseActivity;
import com.galrovan.androidapp.ui.video.VideoRecordActivity;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;
import com.galrovan.androidapp.ui.view.xlistview.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Issue 8: a teacher's trends (list, publish, what parents see) and messages, from GalroVanMain. */
@RunWith(RobolectricTestRunner.class)
public class TeacherTrendsJobsTest {
	/**
	 * The logged-in main screen. trendList, openPublish, tap and publishAndSee all read it, so a
	 * test must set it before calling any of them.
	 */
	private GalroVanMain main;
	/**
	 * Set by openPublish and read by publishAndSee to return the publish result to main, so
	 * publishAndSee only works after openPublish.
	 */
	private Intent publishIntent;

	@Before
	public void setUp() throws Exception {
		// The same call later returns the server object whose upload folder the cancel test
		// inspects.
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Drops the fake microphone installed by the audio test so a later test never reads from
		// it.
		ShadowAudioRecord.clearSource();
		TestSupport.reset();
	}

	@Test
	public void trendListPagesRefreshesAndTakesCommentsAndLikes() throws Exception {
		main = TestSupport.login("t1", "123456");
		// Waits for the first load so the trends published next are not caught in a load that is
		// already in flight.
		TestSupport.idleUntil("the list's first load", () -> Cache.studentTrendDatas.size() > 0);
		// The nanoTime suffix keeps this run's trends apart from those that earlier tests left on
		// the same server.
		String tag = "list" + System.nanoTime();
		// Eleven trends against a first page of ten: the newest, -10, is on top and the oldest,
		// -0, spills onto the second page.
		for (int i = 0; i < 11; i++) {
			publish(App.getUsersConfig().userToken, tag + "-" + i, "classId2", null);
		}
		XListView list = trendList();
		TeacherTrendListFragment f = fragment(main, TeacherTrendListFragment.class);
		TestSupport.idleUntil("the first page", () -> contents(list).size() == 10 && contents(list).get(0).equals(tag + "-10"));
		// The footer asks for the next page, and advancing the main clock by 2000 ms lets any
		// delayed work the list posted run.
		click(list, R.id.xlistview_footer_content);
		advance(2000);
		TestSupport.idleUntil("the next page", () -> contents(list).contains(tag + "-0"));
		// A page appended twice would repeat contents, so the list's size must equal the size of
		// its set of contents.
		assertEquals(contents(list).size(), new HashSet<String>(contents(list)).size());

		// comment on and like the newest; a second like is refused
		View row = row(list, R.id.content, tag + "-10");
		click(row, R.id.btnReply);
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.replyEditPanel).getVisibility());
		((EditText) f.getView().findViewById(R.id.editReply)).setText("好棒" + tag);
		click(f.getView(), R.id.btnSendReplay);
		TestSupport.idleUntil("the comment", () -> "发布评论成功。".equals(ShadowToast.getTextOfLatestToast()));
		// The like answers with the same toast text as the comment, so without this reset the next
		// wait would pass on the comment's toast.
		ShadowToast.reset();
		click(row, R.id.btnGoodHits);
		TestSupport.idleUntil("the like", () -> "发布评论成功。".equals(ShadowToast.getTextOfLatestToast()));
		click(row, R.id.btnGoodHits);
		TestSupport.idleUntil("the second like", () -> "发布评论失败！您已经赞过了.".equals(ShadowToast.getTextOfLatestToast()));

		// pull to refresh: a new trend on top, and the row with its comment and like
		publish(App.getUsersConfig().userToken, tag + "-new", "classId1", null);
		// A pull-down gesture: press at y 10, four moves to 110, 210, 310 and 410, then release at
		// 410, dragging the header 400 px.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 110; y <= 410; y += 100) {
			list.onTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 50, 410, 0));
		advance(2000);
		TestSupport.idleUntil("the refresh", () -> contents(list).get(0).equals(tag + "-new"));
		// After the refresh the new trend sits at index 0, which puts the commented trend at index
		// 1.
		TrendListData liked = items(list, TrendListData.class).get(1);
		assertEquals("好棒" + tag, liked.replyList.get(0).content);
		// The like carries the logged-in teacher's real name.
		assertEquals("王老师", liked.goodHitList.get(0).realName);
	}

	/** A refresh pulled while a further page is awaited shows the first page alone. */
	@Test
	public void trendListRefreshedWhileAPageIsAwaitedShowsTheFirstPageOnly() throws Exception {
		main = TestSupport.login("t1", "123456");
		String tag = "wait" + System.nanoTime();
		for (int i = 0; i < 11; i++) {
			publish(App.getUsersConfig().userToken, tag + "-" + i, "classId2", null);
		}
		XListView list = trendList();
		TestSupport.idleUntil("the first page", () -> contents(list).size() == 10 && contents(list).get(0).equals(tag + "-10"));
		// the server answers nothing until both gestures are made
		synchronized (TestSupport.serverStore()) {
			click(list, R.id.xlistview_footer_content);
			list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
			for (int y = 110; y <= 410; y += 100) {
				list.onTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 50, y, 0));
			}
			list.onTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 50, 410, 0));
			advance(2000);
		}
		// Once the first page is back on top, the 500 ms pause gives a late next-page answer time
		// to append; the list must still hold exactly 10.
		TestSupport.idleUntil("the refresh", () -> contents(list).size() >= 10 && contents(list).get(0).equals(tag + "-10"));
		TestSupport.idleFor(500);
		assertEquals(10, contents(list).size());
	}

	/** A list answer that has come in when the main screen closes is dropped. */
	@Test
	public void trendListDropsAnAnswerThatComesAfterTheScreenCloses() throws Exception {
		main = TestSupport.login("t1", "123456");
		// A separate controller around a fresh GalroVanMain lets the test destroy the screen
		// itself.
		ActivityController<GalroVanMain> screen = Robolectric.buildActivity(GalroVanMain.class, main.getIntent()).setup();
		main = screen.get();
		trendList();
		// the answer to the refresh comes in after this, and waits in the main queue
		synchronized (TestSupport.serverStore()) {
			// The trend broadcast makes the list reload, and idling the main queue sends that
			// request while the server is held back.
			main.sendBroadcast(new Intent("INTENT_ACTION_MENU_NOTIFICATION_TREND"));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Waits up to 15 s for App.threadCache to empty, that is, for the request threads to
		// finish while their answers wait in the main queue.
		for (long end = System.currentTimeMillis() + 15000; !App.threadCache.isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// The waiting answer runs only after the screen is destroyed; the test passes if handling
		// it throws nothing.
		screen.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trendPushRefreshesTheList() throws Exception {
		main = TestSupport.login("t1", "123456");
		XListView list = trendList();
		String tag = "push" + System.nanoTime();
		// The trend is published straight to the server, so only the broadcast can bring it into
		// the open list.
		publish(App.getUsersConfig().userToken, tag, "classId1", null);
		main.sendBroadcast(new Intent("INTENT_ACTION_MENU_NOTIFICATION_TREND"));
		TestSupport.idleUntil("the pushed trend", () -> contents(list).get(0).equals(tag));
	}

	@Test
	public void publishToClassesWithCameraAndAlbumPhotos() throws Exception {
		main = TestSupport.login("t1", "123456");
		XListView list = trendList();
		TrendPublishActivity pub = openPublish("photos");
		// Scope item 0 opens the class picker, and the picker must be told to show the teacher's
		// own classes.
		Intent classIntent = scope(pub, 0);
		assertTrue(classIntent.getBooleanExtra(ClassListSelectActivity.KEY_IS_MYCLASS, false));
		ClassListSelectActivity classes = build(ClassListSelectActivity.class, classIntent);
		ListView classList = (ListView) classes.findViewById(R.id.list);
		TestSupport.idleUntil("the classes", () -> classList.getChildCount() == 2);
		assertEquals("大一班", text(classList.getChildAt(0), R.id.className));
		classList.getChildAt(0).findViewById(R.id.checkBox).performClick();
		click(classes, R.id.btnConfirm);
		// The picker finished itself on confirm, and its result goes back to the publish screen
		// under the intent that started it.
		deliver(pub, classIntent, classes);
		// The selected names are shown each followed by a space, so one class reads as its name
		// plus a trailing space.
		assertEquals("大一班 ", text(pub.getWindow().getDecorView(), R.id.selectedClassNames));

		camera(pub);
		assertEquals(1, thumbnails(pub).size());
		// One camera photo plus two from the album gives three thumbnails.
		album(pub, 2, 2);
		assertEquals(3, thumbnails(pub).size());

		// a tap shows the photos full screen; a ✕ removes just its own
		thumbnails(pub).get(0).getChildAt(0).performClick();
		Intent pager = next(pub);
		assertEquals(3, pager.getStringArrayExtra("images").length);
		// The path at the pager's index is the photo that was tapped, so it must be gone after the
		// first ✕.
		String removed = pager.getStringArrayExtra("images")[pager.getIntExtra("image_index", -1)];
		thumbnails(pub).get(0).getChildAt(1).performClick();
		thumbnails(pub).get(1).getChildAt(0).performClick();
		pager = next(pub);
		assertEquals(2, pager.getStringArrayExtra("images").length);
		assertFalse(Arrays.asList(pager.getStringArrayExtra("images")).contains(removed));
		// Three photos less the removed first leave two; the one tapped next is now at index 1 of
		// them.
		assertEquals(1, pager.getIntExtra("image_index", -1));
		Robolectric.buildActivity(ImagePagerActivity.class, pager).setup();

		// Counts the threads in the publish screen's inner classes before publishing, so the wait
		// below can check they all end.
		long loops = uploadLoops();
		StudentTrend t = publishAndSee(pub, list);
		assertEquals("classId1", t.scope);
		// Three photos less the one removed leave two uploaded jpg paths, joined by a comma.
		assertTrue(t.pics.matches("/uploadfiles/[^,]+\\.jpg,/uploadfiles/[^,]+\\.jpg"));
		// Each check advances the main clock by a second, so a loop that waits on posted messages
		// gets to run and end.
		TestSupport.idleUntil("the upload thread's end", () -> {
			advance(1000);
			return uploadLoops() <= loops;
		});
	}

	@Test
	public void publishToOneStudentWithAudioAndVideos() throws Exception {
		main = TestSupport.login("t1", "123456");
		XListView list = trendList();
		TrendPublishActivity pub = openPublish("media");

		// 选择个人: switch to 小一班 and back, jump to Z on the index, tick 张小明
		Intent studentIntent = scope(pub, 1);
		StudentListSelectActivity students = build(StudentListSelectActivity.class, studentIntent);
		ListView studentList = (ListView) students.findViewById(R.id.list);
		click(students, R.id.btnSelectClass);
		// Switching to the second class shows its single student; switching back shows the first
		// class's two.
		item(1);
		assertEquals(Arrays.asList("陈小华"), names(studentList));
		click(students, R.id.btnSelectClass);
		item(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("刘小红", "张小明"), names(studentList));
		View letters = students.findViewById(R.id.MyLetterListView);
		// 26.5/27 of the height is the middle of the last of 27 equal slices of the letter bar,
		// which the test expects to read Z.
		float z = letters.getHeight() * 26.5f / 27;
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, z, 0));
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, z, 0));
		TextView overlay = null;
		// The letter overlay is a TextView added through the window manager; the loop keeps the
		// last one added.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(students.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			overlay = v instanceof TextView ? (TextView) v : overlay;
		}
		assertEquals("Z", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// Ticks the second student of the first class, whose id the published trend later carries
		// as 11.
		studentList.getChildAt(1).findViewById(R.id.checkBox).performClick();
		click(students, R.id.btnConfirm);
		deliver(pub, studentIntent, students);
		assertEquals("张小明", text(pub.getWindow().getDecorView(), R.id.selectedClassNames));

		// audio: hold the record button for over a second (a microphone giving 16 kHz 16-bit samples)
		click(pub, R.id.btnUploadAudio);
		// Stands in for the microphone while the record button is held.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				try {
					// At 16,000 two-byte samples a second, the microphone yields 32 bytes per
					// millisecond, so a 3200-byte read sleeps 100 ms, as long as real audio would
					// take.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					// An interrupted read returns no bytes.
					return 0;
				}
				for (int i = offset; i < offset + size; i++) {
					// Fills the buffer with a repeating non-zero pattern.
					buf[i] = (byte) (i * 7);
				}
				return size;
			}
		});
		View record = pub.findViewById(R.id.recordAudio);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Held for 1300 ms, the recording is longer than one second.
		TestSupport.idleFor(1300);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		View panel = pub.getWindow().getDecorView();
		TestSupport.idleUntil("the audio upload", () -> text(panel, R.id.audioFileList).endsWith(".aac"));

		// a recorded video (request 11), uploaded at once
		click(pub, R.id.btnUploadVideo);
		// Video from the popup's record option goes to VideoRecordActivity, which itself starts
		// the camcorder intent answered below.
		popupClick(R.id.take_video_view_record);
		Intent recordIntent = next(pub);
		VideoRecordActivity recorder = build(VideoRecordActivity.class, recordIntent);
		Intent camcorder = next(recorder);
		// The camcorder's output file has to exist before its result is handed back.
		mp4(output(camcorder));
		shadowOf(recorder).receiveResult(camcorder, Activity.RESULT_OK, null);
		deliver(pub, recordIntent, recorder);
		TestSupport.idleUntil("the video upload", () -> text(panel, R.id.videoFileList).split("\n").length == 2);

		// a chosen video (request 12), uploaded through UploadFileListActivity
		File clip = mp4(new File(VideoRecordActivity.getVideoDir(), "clip" + System.nanoTime() + ".mp4"));
		click(pub, R.id.btnUploadVideo);
		popupClick(R.id.take_video_view_choose);
		Intent chooseIntent = next(pub);
		VideoChooseActivity chooser = build(VideoChooseActivity.class, chooseIntent);
		ListView videos = (ListView) chooser.findViewById(R.id.video_choose_list);
		View video = row(videos, R.id.video_choose_item_name, clip.getName());
		videos.performItemClick(video, videos.getPositionForView(video), 0);
		click(chooser, R.id.video_choose_ok);
		Intent uploadIntent = next(chooser);
		assertEquals(Arrays.asList(clip.getPath()), uploadIntent.getStringArrayListExtra(UploadFileListActivity.KEY_VIDEO_LIST));
		UploadFileListActivity upload = build(UploadFileListActivity.class, uploadIntent);
		// UploadFileListActivity finishes itself once the chosen video is uploaded.
		TestSupport.idleUntil("the chosen video's upload", upload::isFinishing);
		// Results go back in order: from the uploader to the chooser, then from the chooser to the
		// publish screen.
		deliver(chooser, uploadIntent, upload);
		deliver(pub, chooseIntent, chooser);

		StudentTrend t = publishAndSee(pub, list);
		assertEquals("11", t.studentId);
		assertTrue(t.audios.matches("/uploadfiles/[^,]+\\.aac"));
		// The recorded video and the chosen one give two mp4 paths.
		assertTrue(t.videos.matches("/uploadfiles/[^,]+\\.mp4,/uploadfiles/[^,]+\\.mp4"));
	}

	@Test
	public void parentSeesClassTrendInFeedAndOwnTrendInGrowthFile() throws Exception {
		// Logs in over the request layer alone to get the teacher's token without opening any
		// screen.
		String token = TestSupport.<RequestLogin>request(new RequestLogin("t1", "123456", "1")).data.userinfo.userToken;
		String tag = "parent" + System.nanoTime();
		publish(token, tag + "-class1", "classId1", null);
		publish(token, tag + "-class2", "classId2", null);
		// No scope, only a student id: this trend belongs to that one child.
		publish(token, tag + "-s1", null, "11");
		main = TestSupport.login("s1", "123456");

		// Menu id 1 opens the parent's trend summary, whose panel starts the class feed.
		main.onMenuSelect(new MenuFragment.FunctionInfo(1, "我的动态"));
		fragment(main, StudentTrendFragment.class).getView().findViewById(R.id.studentTrendPanel).performClick();
		StudentTrendListActivity feed = Robolectric.buildActivity(StudentTrendListActivity.class, next(main)).setup().get();
		XListView list = (XListView) feed.findViewById(R.id.listView);
		TestSupport.idleUntil("the class trend in the feed", () -> contents(list).contains(tag + "-class1"));
		// The parent's child is in classId1, so the feed must leave out the classId2 trend.
		assertFalse(contents(list).contains(tag + "-class2"));

		// Menu id 102 opens the growth file for the parent's child, id 11.
		main.onMenuSelect(new MenuFragment.FunctionInfo(102, "成长档案"));
		Intent growth = next(main);
		assertEquals(11, growth.getIntExtra(GrowingupFilesActivity.KEY_STUDENT_ID, -1));
		GrowingupFilesActivity files = build(GrowingupFilesActivity.class, growth);
		XListView fileList = (XListView) files.findViewById(R.id.listView);
		TestSupport.idleUntil("the child's trend in the growth file", () -> contents(fileList).contains(tag + "-s1"));
		// The growth file holds the child's own trends, not class ones.
		assertFalse(contents(fileList).contains(tag + "-class1"));
	}

	@Test
	public void messagesTabsUnreadCountsAndChatBothWays() throws Exception {
		String tag = "msg" + System.nanoTime();
		// Logs in as the parent over the request layer and posts a message as that parent.
		String s2 = TestSupport.<RequestLogin>request(new RequestLogin("s2", "123456", "1")).data.userinfo.userToken;
		TestSupport.request(new RequestPubMessage(s2, "1", "1", "1", tag + "-parent", ""));
		int fromParent = 0;
		// Counts the messages from user 12 among up to 500 fetched; the teacher's unread badge for
		// that parent must show that count.
		for (ChatMessage m : TestSupport.<RequestQueryMessage>request(new RequestQueryMessage(s2, "1", "1", "0", "500", "1")).data.list) {
			fromParent += m.userId == 12 ? 1 : 0;
		}

		// the teacher: a class's students, colleagues, unread counts, a chat
		main = TestSupport.login("t1", "123456");
		main.onMenuSelect(new MenuFragment.FunctionInfo(10, "在线留言"));
		TeacherOnlineMessageFragment tabs = fragment(main, TeacherOnlineMessageFragment.class);
		Fragment studentTab = child(tabs, TeacherOnlineMessageStudentFragment.class);
		Fragment teacherTab = child(tabs, TeacherOnlineMessageTeacherFragment.class);
		ListView students = (ListView) studentTab.getView().findViewById(R.id.listView);
		String unread = String.valueOf(fromParent);
		// unreadOf returns null while no badge is shown, so this waits for the row to show the
		// exact count.
		TestSupport.idleUntil("the unread count", () -> unread.equals(unreadOf(students, "刘小红")));
		assertEquals("大一班", text(studentTab.getView(), R.id.className));
		click(studentTab.getView(), R.id.btnSelectClass);
		// The class dialog shows the second class's single student, then goes back to the first
		// class.
		item(1);
		assertEquals(Arrays.asList("陈小华"), names(students));
		click(studentTab.getView(), R.id.btnSelectClass);
		item(0);

		click(tabs.getView(), R.id.btnTeacherOnlineMsg);
		shadowOf(Looper.getMainLooper()).idle();
		// The two tab buttons show one child fragment and hide the other.
		assertTrue(studentTab.isHidden() && !teacherTab.isHidden());
		List<String> colleagues = names((ListView) teacherTab.getView().findViewById(R.id.listView));
		// The colleague list holds another staff member but neither the logged-in teacher nor a
		// parent.
		assertTrue(colleagues.contains("李园长") && !colleagues.contains("王老师") && !colleagues.contains("刘小红"));
		click(tabs.getView(), R.id.btnStudentOnlineMsg);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!studentTab.isHidden() && teacherTab.isHidden());

		Intent chat = tap(students, "刘小红");
		// Opening the chat clears that contact's badge.
		assertEquals(null, unreadOf(students, "刘小红"));
		// The chat is opened with the parent's user info, user id 12.
		assertEquals(12, ((UserInfo) chat.getSerializableExtra(OnlineMsgChatActivity.KEY_SENDER_CONTACT)).userId);
		chat(chat, tag + "-parent", tag + "-teacher");

		// the parent finds it in the teacher's chat and answers
		TestSupport.reset();
		main = TestSupport.login("s2", "123456");
		// Menu id 2 opens the parent's message screen, which lists teachers.
		main.onMenuSelect(new MenuFragment.FunctionInfo(2, "在线留言"));
		ListView teachers = (ListView) fragment(main, OnlineMessageFragment.class).getView().findViewById(R.id.listView);
		TestSupport.idleUntil("the teacher's message counted", () -> unreadOf(teachers, "王老师") != null);
		chat(tap(teachers, "王老师"), tag + "-teacher", tag + "-reply");

		// the reply reaches the teacher
		TestSupport.reset();
		main = TestSupport.login("t1", "123456");
		main.onMenuSelect(new MenuFragment.FunctionInfo(10, "在线留言"));
		ListView again = (ListView) child(fragment(main, TeacherOnlineMessageFragment.class),
				TeacherOnlineMessageStudentFragment.class).getView().findViewById(R.id.listView);
		TestSupport.idleUntil("the reply counted", () -> unreadOf(again, "刘小红") != null);
		// A null text only waits for the reply to show and sends nothing.
		chat(tap(again, "刘小红"), tag + "-reply", null);
	}

	/** Made again with its saved state (as on turning the device), the messages screen holds one student and one teacher list. */
	@Test
	public void messagesTabsKeepOneListEachWhenMadeAgain() throws Exception {
		main = TestSupport.login("t1", "123456");
		ActivityController<GalroVanMain> screen = Robolectric.buildActivity(GalroVanMain.class, main.getIntent()).setup();
		screen.get().onMenuSelect(new MenuFragment.FunctionInfo(10, "在线留言"));
		shadowOf(Looper.getMainLooper()).idle();
		// recreate restores the activity from saved state, the case in which child fragments can
		// be restored and also added again.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment tabs : screen.get().getSupportFragmentManager().getFragments()) {
			if (tabs instanceof TeacherOnlineMessageFragment) {
				List<String> lists = new ArrayList<String>();
				for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
					// Each child is recorded by class name with " shown" when visible; after
					// sorting, exactly one of each type must be present, the student list shown.
					lists.add(f.getClass().getSimpleName() + (f.isHidden() ? "" : " shown"));
				}
				lists.sort(null);
				assertEquals(Arrays.asList("TeacherOnlineMessageStudentFragment shown", "TeacherOnlineMessageTeacherFragment"), lists);
			}
		}
	}

	@Test
	public void publishRefusesEmptyTextNoScopeThirteenPhotosAndFailedUploads() throws Exception {
		main = TestSupport.login("t1", "123456");
		main.onMenuSelect(new MenuFragment.FunctionInfo(9, "动态信息"));
		// An empty text leaves the content field empty, for the first refusal.
		TrendPublishActivity pub = openPublish("");
		View publish = pub.findViewById(R.id.btnPublish);
		publish.performClick();
		assertEquals("请输入动态内容！", ShadowToast.getTextOfLatestToast());
		((EditText) pub.findViewById(R.id.editContent)).setText("checks" + System.nanoTime());
		publish.performClick();
		assertEquals("当前范围为班级，请选择班级！", ShadowToast.getTextOfLatestToast());

		// 选择班级 confirmed with none ticked passes the screen's check, and the server refuses it
		Intent classIntent = scope(pub, 0);
		ClassListSelectActivity classes = build(ClassListSelectActivity.class, classIntent);
		TestSupport.idleUntil("the classes", () -> ((ListView) classes.findViewById(R.id.list)).getChildCount() == 2);
		click(classes, R.id.btnConfirm);
		deliver(pub, classIntent, classes);
		publish.performClick();
		TestSupport.idleUntil("the refusal", () -> "动态上传失败。缺少参数: scope".equals(ShadowToast.getTextOfLatestToast()));
		// A refused publish keeps the screen open so the user can try again.
		assertFalse(pub.isFinishing());

		// 选择个人 with no one ticked; then a student, photos beyond twelve, and a photo that cannot be uploaded
		Intent studentIntent = scope(pub, 1);
		StudentListSelectActivity students = build(StudentListSelectActivity.class, studentIntent);
		click(students, R.id.btnConfirm);
		deliver(pub, studentIntent, students);
		publish.performClick();
		assertEquals("当前范围为个人，请选择学生！", ShadowToast.getTextOfLatestToast());
		studentIntent = scope(pub, 1);
		students = build(StudentListSelectActivity.class, studentIntent);
		((ListView) students.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.checkBox).performClick();
		click(students, R.id.btnConfirm);
		deliver(pub, studentIntent, students);
		// Thirteen ticks are cut to twelve with a toast, and the camera is then refused too.
		album(pub, 13, 13);
		assertEquals("最多选择12张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(12, thumbnails(pub).size());
		camera(pub);
		assertEquals("图片最多12张.", ShadowToast.getTextOfLatestToast());
		assertEquals(12, thumbnails(pub).size());
		// Deleting the sixth photo's file makes its upload fail on publish.
		assertTrue(new File(Bimp.bmpUrls.get(5)).delete());
		publish.performClick();
		TestSupport.idleUntil("the upload failure", () -> "图片上传失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.idleFor(300);
		assertFalse(pub.isFinishing());
		// The loading dialog must be closed after the failure, or the user could not retry.
		assertFalse("the loading dialog is closed for a retry", ((Dialog) TestSupport.field(pub, "loading")).isShowing());
	}

	@Test
	public void cancellingTheVideoUploadLeavesTheRemainingFilesUnsent() throws Exception {
		main = TestSupport.login("t1", "123456");
		main.onMenuSelect(new MenuFragment.FunctionInfo(9, "动态信息"));
		TrendPublishActivity pub = openPublish("cancel");
		for (int i = 0; i < 3; i++) {
			// Three clips, each padded to 20 << 20 = 20,971,520 bytes, so uploading all three
			// takes long enough to cancel part way.
			File clip = mp4(new File(VideoRecordActivity.getVideoDir(), "cancel" + i + "-" + System.nanoTime() + ".mp4"));
			try (FileOutputStream out = new FileOutputStream(clip, true)) {
				out.write(new byte[20 << 20]); // 20 MB: each upload takes a while
			}
		}
		click(pub, R.id.btnUploadVideo);
		popupClick(R.id.take_video_view_choose);
		VideoChooseActivity chooser = build(VideoChooseActivity.class, next(pub));
		ListView videos = (ListView) chooser.findViewById(R.id.video_choose_list);
		for (int i = 0; i < videos.getChildCount(); i++) {
			// Ticks only this test's clips, since earlier tests leave other videos in the folder.
			if (text(videos.getChildAt(i), R.id.video_choose_item_name).startsWith("cancel")) {
				videos.performItemClick(videos.getChildAt(i), i, 0);
			}
		}
		click(chooser, R.id.video_choose_ok);
		Intent uploadIntent = next(chooser);
		assertEquals(3, uploadIntent.getStringArrayListExtra(UploadFileListActivity.KEY_VIDEO_LIST).size());
		File dir = ((java.nio.file.Path) TestSupport.field(TestSupport.startServer(), "uploadDir")).toFile();
		// Counts the files already in the server's upload folder so that only this test's uploads
		// are measured.
		int before = dir.list().length;
		UploadFileListActivity upload = build(UploadFileListActivity.class, uploadIntent);
		((Dialog) TestSupport.field(upload, "loading")).cancel();
		TestSupport.idleFor(2000);
		assertTrue(upload.isFinishing());
		// Fewer than three new files means the clips after the cancel were never sent.
		assertTrue("files after the cancel are not sent", dir.list().length - before < 3);
	}

	/** Threads still in TrendPublishActivity's photo upload, or in its message loop after it. */
	private static long uploadLoops() {
		// Counts a thread once if any frame of its stack is in an inner or anonymous class of
		// TrendPublishActivity, found by the class-name prefix ending in "$".
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().startsWith(TrendPublishActivity.class.getName() + "$"))).count();
	}

	/** The student picker, opened before any class is stored and then left, stops waiting for one. */
	@Test
	public void studentPickerLeftWhileWaitingForAClassStopsWaiting() throws Exception {
		main = TestSupport.login("t1", "123456");
		main.onMenuSelect(new MenuFragment.FunctionInfo(9, "动态信息"));
		// Only the picker's intent is needed; the publish screen stays open behind it.
		Intent studentIntent = scope(openPublish(""), 1);
		List<ClassInfo> classes = DBModel.fetchClasses();
		// With the classes removed, the picker opens with no class to load students for and keeps
		// waiting.
		DBModel.deleteUserClasses();
		ActivityController<StudentListSelectActivity> picker = Robolectric.buildActivity(StudentListSelectActivity.class, studentIntent).setup();
		advance(500);
		picker.pause().stop().destroy();
		// Restores the classes after the picker is destroyed, so a picker still waiting would now
		// fill its list.
		for (ClassInfo c : classes) {
			DBModel.setClassInfo(c);
		}
		advance(500);
		// No adapter means the destroyed picker stopped waiting and never filled its list.
		assertNull(((ListView) picker.get().findViewById(R.id.list)).getAdapter());
	}

	// ---- helpers ----

	private static void publish(String token, String content, String scope, String studentId) throws Exception {
		// Publishes over the request layer with a timestamp, one fixed picture path, and either a
		// class scope or a student id; response code 0 counts as success.
		RequestPubStudentTrend r = TestSupport.request(new RequestPubStudentTrend(token, "" + System.currentTimeMillis(), "1", content,
				"/uploadfiles/trend1.jpg", "", "", scope, studentId));
		assertEquals(0, r.responseCode);
	}

	/** Menu id 9: the trend list, once it shows trends. */
	private XListView trendList() {
		// Menu id 9 opens the teacher's trend list fragment.
		main.onMenuSelect(new MenuFragment.FunctionInfo(9, "动态信息"));
		XListView list = (XListView) fragment(main, TeacherTrendListFragment.class).getView().findViewById(R.id.listView);
		TestSupport.idleUntil("the trend list", () -> contents(list).size() > 0);
		return list;
	}

	/** The list's title-bar button opens TrendPublishActivity; the text gets a unique tag. */
	private TrendPublishActivity openPublish(String text) {
		((ViewGroup) main.getSupportActionBar().getCustomView().findViewById(R.id.btnPublishInfoLayout)).getChildAt(0).performClick();
		publishIntent = next(main);
		TrendPublishActivity pub = build(TrendPublishActivity.class, publishIntent);
		((EditText) pub.findViewById(R.id.editContent)).setText(text.isEmpty() ? "" : text + System.nanoTime());
		return pub;
	}

	/** Publishes, hands the result to the list, and returns the trend the list then shows on top. */
	private StudentTrend publishAndSee(TrendPublishActivity pub, XListView list) {
		// Reads the text before publishing because the screen finishes afterwards.
		String text = ((EditText) pub.findViewById(R.id.editContent)).getText().toString();
		click(pub, R.id.btnPublish);
		TestSupport.idleUntil("the publish", pub::isFinishing);
		// Returns the result to main under the intent that openPublish saved, which triggers the
		// list's reload.
		deliver(main, publishIntent, pub);
		TestSupport.idleUntil("the new trend", () -> contents(list).get(0).equals(text));
		return items(list, TrendListData.class).get(0).studentTrend;
	}

	/** The scope dialog: 0 选择班级, 1 选择个人; returns the picker it starts. */
	private static Intent scope(TrendPublishActivity pub, int which) {
		click(pub, R.id.btnScope);
		item(which);
		// The picker the dialog starts is the next started intent.
		return next(pub);
	}

	/** 拍照: the camera writes its file, then the crop writes its own. */
	private static void camera(TrendPublishActivity pub) throws Exception {
		click(pub, R.id.btnTakePhoto);
		popupClick(R.id.take_photo_view_camera);
		Intent camera = next(pub);
		// Robolectric starts no camera, so the test writes the photo where the intent asks before
		// returning RESULT_OK.
		jpeg(output(camera));
		shadowOf(pub).receiveResult(camera, Activity.RESULT_OK, null);
		// A camera result makes the publish screen start a crop, whose output file is written the
		// same way.
		Intent crop = next(pub);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		jpeg(output(crop));
		shadowOf(pub).receiveResult(crop, Activity.RESULT_OK, null);
	}

	/** 相册: the media store holds `count` new photos in one folder; `ticks` of them are checked. */
	private static void album(TrendPublishActivity pub, int count, int ticks) throws Exception {
		// The files are set before the provider starts, since its query reads this static array.
		MediaProvider.files = new File[count];
		for (int i = 0; i < count; i++) {
			MediaProvider.files[i] = jpeg(new File(pub.getExternalFilesDir(null), "p" + System.nanoTime() + ".jpg"));
		}
		// Registers the provider under the media store's "media" authority, so the album's queries
		// reach it.
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
		click(pub, R.id.btnTakePhoto);
		popupClick(R.id.take_photo_view_album);
		Intent albumIntent = next(pub);
		AlbumActivity album = build(AlbumActivity.class, albumIntent);
		((ListView) album.findViewById(R.id.album_bucket_list)).performItemClick(null, 0, 0);
		GridView grid = (GridView) album.findViewById(R.id.album_image_grid);
		for (int i = 0; i < ticks; i++) {
			// Ticks grid items 0 to ticks − 1.
			grid.performItemClick(null, i, i);
		}
		click(album, R.id.album_ok);
		deliver(pub, albumIntent, album);
	}

	/** Waits for the chat to show what it expects, then sends a text. */
	private static void chat(Intent intent, String expected, String text) {
		OnlineMsgChatActivity chat = build(OnlineMsgChatActivity.class, intent);
		ListView bubbles = (ListView) chat.findViewById(R.id.listView);
		// The chat loads its history in the background, so this waits until the expected text
		// appears in a bubble.
		TestSupport.idleUntil(expected, () -> map(bubbles, ChatMessage.class, m -> m.content).contains(expected));
		if (text != null) {
			((EditText) chat.findViewById(R.id.editSendmessage)).setText(text);
			click(chat, R.id.btnSend);
			// Sent text shows up as a bubble once the send is done.
			TestSupport.idleUntil(text, () -> map(bubbles, ChatMessage.class, m -> m.content).contains(text));
		}
	}

	private Intent tap(ListView contacts, String name) {
		// The position comes from the adapter, and getChildAt needs that row to be shown on
		// screen.
		int pos = names(contacts).indexOf(name);
		contacts.performItemClick(contacts.getChildAt(pos), pos, pos);
		// The chat is started from main, since the list's fragment belongs to it.
		return next(main);
	}

	/** The unread count a contact's row shows, or null when it shows none. */
	private static String unreadOf(ListView list, String name) {
		// Runs pending main-queue work first so that the rows reflect the latest data.
		shadowOf(Looper.getMainLooper()).idle();
		View row = row(list, R.id.contactName, name);
		TextView count = row == null ? null : (TextView) row.findViewById(R.id.unreadCount);
		return count == null || count.getVisibility() != View.VISIBLE ? null : count.getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> items(ListView list, Class<T> type) {
		List<T> out = new ArrayList<T>();
		// A missing adapter gives an empty list; items of other types are skipped.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (type.isInstance(list.getAdapter().getItem(i))) {
				out.add((T) list.getAdapter().getItem(i));
			}
		}
		return out;
	}

	private static List<String> contents(ListView list) {
		// The content text of each trend row, in list order.
		return map(list, TrendListData.class, t -> t.studentTrend.content);
	}

	private static List<String> names(ListView list) {
		return map(list, UserInfo.class, u -> u.realName);
	}

	private static <T> List<String> map(ListView list, Class<T> type, Function<T, String> f) {
		return items(list, type).stream().map(f).collect(Collectors.toList());
	}

	/** The shown row whose view `id` reads `text`, or null. */
	private static View row(ListView list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text.equals(text(list.getChildAt(i), id))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View parent, int id) {
		TextView t = (TextView) parent.findViewById(id);
		// Null when the parent has no view with that id.
		return t == null ? null : t.getText().toString();
	}

	private static List<FrameLayout> thumbnails(Activity a) {
		List<FrameLayout> out = new ArrayList<FrameLayout>();
		// photoLayout holds rows of thumbnail FrameLayouts, which are flattened here in screen
		// order.
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.photoLayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			for (int j = 0; j < ((ViewGroup) rows.getChildAt(i)).getChildCount(); j++) {
				out.add((FrameLayout) ((ViewGroup) rows.getChildAt(i)).getChildAt(j));
			}
		}
		return out;
	}

	private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
		return find(a.getSupportFragmentManager().getFragments(), type);
	}

	private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
		return find(parent.getChildFragmentManager().getFragments(), type);
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(List<?> all, Class<T> type) {
		for (Object o : all) {
			if (type.isInstance(o)) {
				return (T) o;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static <A extends Activity> A build(Class<A> type, Intent intent) {
		// setup takes the activity through create, start and resume, so its views exist on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void item(int which) {
		// Clicks an item of the latest alert dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	private static void click(Object root, int id) {
		(root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id)).performClick();
	}

	/** The file a camera, crop or camcorder intent asks for. */
	private static File output(Intent i) {
		// Reads the path of the EXTRA_OUTPUT Uri.
		return new File(((Uri) i.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	private static Intent next(Activity a) {
		// Each call takes the next started intent off the activity's queue, so calls must follow
		// the order in which activities were started.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	/** Hands a finished activity's result back to the activity that started it. */
	private static void deliver(Activity to, Intent started, Activity from) {
		// The activity must have finished itself; its result code and data go back to the caller
		// under the intent that started it.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static void popupClick(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup must be showing before one of its options is clicked.
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(id).performClick();
	}

	private static void advance(long ms) {
		// Runs every main-looper task due within the given time, moving the clock forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		// A 40×30 single-colour bitmap saved as JPEG at quality 90 is enough to stand as a photo.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFC87828);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** A small MP4: its file-type box and an empty media box. */
	private static File mp4(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4',
					'1', 0, 0, 0, 8, 'm', 'd', 'a', 't' });
		}
		return f;
	}

	/** The device's media store: the given files, as images of one folder. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so album can fill it before Robolectric creates the provider.
		 */
		static File[] files = new File[0];

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each file becomes one row: _id is its index, _data is its path, and any other
			// requested column reads "Camera", so all rows share one folder.
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < files.length; i++) {
				Object[] row = new Object[projection.length];
				for (int k = 0; k < projection.length; k++) {
					row[k] = projection[k].equals("_id") ? (Object) i : projection[k].equals("_data") ? files[i].getPath() : "Camera";
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String s, String[] a) { return 0; }

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
