/*
 * Drives the teacher's class-work screens end to end under Robolectric against the TestSupport
 * server, checking what lists, toasts, started screens and stored server records show. Each test
 * signs in with TestSupport.login, opens a fragment through menu() and then polls with
 * TestSupport.idleUntil, because server replies reach the main looper asynchronously. Screens that
 * one activity starts are not run on their own: started() takes the intent off the shadow, the
 * test builds that activity itself, and its result goes back through receiveResult. The server
 * data, the app's signed-in state and the static Bimp.bmpUrls list are shared across tests, so
 * setUp and tearDown reset them, and every test begins from the seed.
 */
package com.galrovan.androidapp.ui.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.serveragent.datas.RequestModifyMyProfile;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubDailyReport;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubStudentTrend;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubTeacherReview;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryDailyReport;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryHomework;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList.TrendListData;
import com.galrovan.androidapp.business.userdata.Homework;
import com.galrovan.androidapp.ui.album.Bimp;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment;
import com.galrovan.androidapp.ui.student.HomeworkFragment;
import com.galrovan.androidapp.ui.student.StudentTrendFragment;
import com.galrovan.androidapp.ui.student.StudentTrendTodayActivity;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/** Issue 9: teachers' class work from GalroVanMain. Sign-ins and reports are per day: each test starts from the seed. */
@RunWith(RobolectricTestRunner.class)
public class ClassWorkJobsTest {
	/**
	 * The one password every seeded account used here (t1, s1, s2, m1) signs in with.
	 */
	private static final String PWD = "123456";

	@Before
	public void setUp() throws Exception {
		// Resets the server data before each test, so sign-ins and reports from an earlier test
		// cannot change the lists this one waits for.
		TestSupport.startServer().reset();
	}

	@After
	public void tearDown() throws Exception {
		// Resets the app-side state first, then the static album list, which the photo tests fill
		// and nothing else empties, then the server again.
		TestSupport.reset();
		Bimp.bmpUrls.clear();
		TestSupport.startServer().reset();
	}

	@Test
	public void checkinListsTheChosenClassAndSignsStudentsInThenOut() throws Exception {
		GalroVanMain main = TestSupport.login("t1", PWD);
		// Opens the sign-in fragment through the menu; the returned view is the fragment's root,
		// so its buttons and list are found from it.
		View v = menu(main, 11, "签到点名", CheckinFragment.class);
		ListView list = (ListView) v.findViewById(R.id.list);
		// Switching class replaces the list's contents, so awaitNames must see exactly the new
		// class's names in order before any row is read.
		pickClass(v, "小一班");
		awaitNames(list, "陈小华");
		pickClass(v, "大一班");
		awaitNames(list, "刘小红", "张小明");
		// contact_alpha holds the initial-letter header of each row; both rows are checked, one
		// per initial.
		assertEquals("L", text(row(list, 0), R.id.contact_alpha));
		assertEquals("Z", text(row(list, 1), R.id.contact_alpha));
		// Index 26 is the last of the 27 letter-bar slots, where 0 is "#" and 1 to 26 run A to Z,
		// so the overlay must read "Z".
		assertEquals("Z", touchLetter(main, v, 26));

		// With no box ticked, publishing only shows the no-selection toast.
		toast(publishButton(main), "没有选择对象.");
		row(list, 0).findViewById(R.id.checkBox).performClick();
		// A ticked row is sent as a sign-in; awaitStatus then also requires its checkbox to be
		// gone.
		toast(publishButton(main), "提交签到成功。");
		awaitStatus(list, 0, "已签到");

		// 签到 ticks every idle student, a second press clears them again
		v.findViewById(R.id.btnCheckin).performClick();
		// Row 1 is the only student not yet signed in, so it is the one the button ticks.
		assertTrue(checked(row(list, 1)));
		v.findViewById(R.id.btnCheckin).performClick();
		assertFalse(checked(row(list, 1)));

		// 签退 ticks those signed in; the absent one shows 未到
		v.findViewById(R.id.btnCheckout).performClick();
		// In 签退 mode row 0 now has a visible, ticked box, while the absent row shows a status text
		// instead.
		assertTrue(checked(row(list, 0)));
		assertEquals("未到", text(row(list, 1), R.id.status));
		// 签到 mode sends none of the 签退 ticks it hides; back in 签退 the kept tick is cleared, then set
		v.findViewById(R.id.btnCheckin).performClick();
		v.findViewById(R.id.btnCheckin).performClick();
		// This toast shows that the tick kept from 签退 mode was not sent while 签到 mode hides it.
		toast(publishButton(main), "没有选择对象.");
		v.findViewById(R.id.btnCheckout).performClick();
		v.findViewById(R.id.btnCheckout).performClick();
		assertTrue(checked(row(list, 0)));
		toast(publishButton(main), "提交签退成功。");
		awaitStatus(list, 0, "已签退");
	}

	@Test
	public void homeworkWithPhotosReachesTheParentAndTheDisplayScreen() throws Exception {
		// The nanoTime suffix makes the content unique, so awaitHomework cannot match seed
		// homework or homework from another run.
		String content = "作业" + System.nanoTime();
		GalroVanMain main = TestSupport.login("t1", PWD);
		View v = menu(main, 12, "发布作业", SendHomeworkFragment.class);
		// onlyMine true means the class picker must be opened with KEY_MY_CLASS set; only row 0 is
		// ticked.
		chooseClasses(main, v, true, 0);
		// The class names are joined with a trailing space after each, hence "大一班 " with its
		// space.
		assertEquals("大一班 ", text(v, R.id.classNames));

		v.findViewById(R.id.next).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 1);
		// next moves the publish day one step on from today; Locale.US keeps the digits ASCII, and
		// the Chinese letters come from the pattern itself.
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日", Locale.US).format(day.getTime()), text(v, R.id.textToday));
		((EditText) v.findViewById(R.id.editContent)).setText(content);
		((EditText) v.findViewById(R.id.editTeacherPrompt)).setText("提示" + content);

		// camera: the shot, then the crop of it
		Intent camera = openPicker(main, v, R.id.take_photo_view_camera);
		// A real JPEG is written at that path before the result is delivered, because the camera
		// activity is never run.
		image(output(camera));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		// After a camera result the screen starts a crop intent, which again names an output file
		// to fill.
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		image(output(crop));
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// album (several photos in Bimp.bmpUrls)
		Intent album = openPicker(main, v, R.id.take_photo_view_album);
		// The album activity is not run either; its chosen photos are put straight into
		// Bimp.bmpUrls, then RESULT_OK is delivered.
		Bimp.bmpUrls.add(image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album1.jpg")));
		shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent());
		// One thumbnail row holding two photos: the cropped shot and the album photo.
		assertEquals(Arrays.asList(2), rowSizes((ViewGroup) v.findViewById(R.id.picsPanel)));

		toast(publishButton(main), "发布成功。");
		// A successful publish empties the content field.
		assertEquals("", text(v, R.id.editContent));

		// 查看: the class and day on DisplayHomeworkActivity
		v.findViewById(R.id.btnDisplayClass).performClick();
		// The 查看 button opens a class dialog; item 0 is chosen, and the positive button then
		// starts the display screen once the looper is idled.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DisplayHomeworkActivity display = launch(main, DisplayHomeworkActivity.class);
		assertEquals("作业—大一班", text(display, R.id.titleText));
		// One step on from today is the day the homework was published for.
		display.findViewById(R.id.next).performClick();
		Homework shown = awaitHomework((ListView) display.findViewById(R.id.listView), content);
		assertEquals("提示" + content, shown.tips);
		// pics is a comma-separated list of the stored photos, two here.
		assertEquals(2, shown.pics.split(",").length);
		// from today two quick steps on: the day after tomorrow has no homework, and shows none
		display.findViewById(R.id.prev).performClick();
		// A step back is today, which shows the seed's homework.
		awaitHomework((ListView) display.findViewById(R.id.listView), "回家给爸爸妈妈讲一个今天学的故事。");
		display.findViewById(R.id.next).performClick();
		display.findViewById(R.id.next).performClick();
		// A fixed wait, because the empty state is an absence that no poll can wait for.
		TestSupport.idleFor(1000);
		assertEquals(View.VISIBLE, display.findViewById(R.id.emptyText).getVisibility());

		// the parent of class 1 sees it on that day
		TestSupport.reset();
		GalroVanMain parent = TestSupport.login("s1", PWD);
		View hw = menu(parent, 4, "我的作业", HomeworkFragment.class);
		hw.findViewById(R.id.next).performClick();
		// The parent sees the same pics string the teacher's display screen showed.
		assertEquals(shown.pics, awaitHomework((ListView) hw.findViewById(R.id.listView), content).pics);
	}

	@Test
	public void dailyReportsForOneStudentAndForAllReachTheParent() throws Exception {
		String comment = "评语" + System.nanoTime();
		GalroVanMain main = TestSupport.login("t1", PWD);
		View v = menu(main, 13, "家园共育", HomeSterileFragment.class);
		ListView list = (ListView) v.findViewById(R.id.list);
		awaitNames(list, "刘小红", "张小明");
		// Before any report the row's report mark is hidden.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.tvHasDailyReport).getVisibility());

		// Clicking the row starts PublishStatusActivity; started() takes its intent so the test
		// can build and drive it.
		list.performItemClick(row(list, 1), 1, 1);
		Intent edit = started(main, PublishStatusActivity.class);
		PublishStatusActivity ps = Robolectric.buildActivity(PublishStatusActivity.class, edit).setup().get();
		// Two status groups are set, one to bad and one to general, and the rest keep their
		// defaults; the parent's icons below check what was stored.
		ps.findViewById(R.id.statusText2).performClick();
		ps.findViewById(R.id.btnStatusBad).performClick();
		ps.findViewById(R.id.statusText6).performClick();
		ps.findViewById(R.id.btnStatusGeneral).performClick();
		((EditText) ps.findViewById(R.id.editReply)).setText(comment);
		ps.findViewById(R.id.btnSendReplay).performClick();
		// Feeding the editor's result back to the main screen is what ticks the row, as the next
		// line checks.
		shadowOf(main).receiveResult(edit, shadowOf(ps).getResultCode(), shadowOf(ps).getResultIntent());
		assertTrue(checked(row(list, 1)));
		toast(publishButton(main), "日评发布成功.");
		// awaitReported also checks that the reported row's checkbox is hidden.
		awaitReported(list, 1);

		// 全选 gives the unreported one a good report, published in one request
		v.findViewById(R.id.btnAll).performClick();
		assertTrue(checked(row(list, 0)));
		toast(publishButton(main), "日评发布成功.");
		awaitReported(list, 0);
		// Queries the server directly with the teacher's token to read what 全选 stored for that
		// student.
		RequestQueryDailyReport s2 = TestSupport.request(new RequestQueryDailyReport(App.getUsersConfig().userToken,
				now(), "1", "12", null));
		// The default report is stored as the good status plus the default comment text.
		assertEquals("好 今天在园状态很好呵！", s2.data.get(0).eat + " " + s2.data.get(0).content);

		TestSupport.reset();
		GalroVanMain parent = TestSupport.login("s1", PWD);
		// The parent opens today's status from the trend screen's panel.
		menu(parent, 1, "我的动态", StudentTrendFragment.class).findViewById(R.id.studentTodayStatusPanel).performClick();
		StudentTrendTodayActivity today = launch(parent, StudentTrendTodayActivity.class);
		// Polls until the comment written above appears, then compares each icon by the resource
		// id its drawable was created from.
		TestSupport.idleUntil("the report", () -> comment.equals(text(today, R.id.content)));
		assertEquals(R.drawable.smiley, icon(today, R.id.iconTemperature));
		assertEquals(R.drawable.weep, icon(today, R.id.iconEat));
		assertEquals(R.drawable.homesterile_s_general_f, icon(today, R.id.iconEmotion));
	}

	@Test
	public void growthFilesShowAStudentsPhotoAndVideoTrends() throws Exception {
		String tag = "成长" + System.nanoTime();
		GalroVanMain main = TestSupport.login("t1", PWD);
		// Three trends are published through the API for one student: one with a photo, one with a
		// video, one with text only.
		pubTrend(tag + "照片", "/uploadfiles/trend1.jpg", null);
		pubTrend(tag + "视频", null, "/uploadfiles/v1.mp4");
		pubTrend(tag + "文字", null, null);
		ListView list = (ListView) menu(main, 14, "成长档案", GrowingupFilesFragment.class).findViewById(R.id.list);
		awaitNames(list, "刘小红", "张小明");
		row(list, 1).findViewById(R.id.btnDetail).performClick();
		GrowingupFilesActivity a = launch(main, GrowingupFilesActivity.class);
		ListView trends = (ListView) a.findViewById(R.id.listView);
		// Waits for the video trend, then the photo trend must be listed too and the text-only one
		// must not.
		TestSupport.idleUntil("the trends", () -> trendContents(trends).contains(tag + "视频"));
		List<String> shown = trendContents(trends);
		assertTrue(shown.contains(tag + "照片"));
		assertFalse(shown.contains(tag + "文字"));
		// The header shows the student's name and age.
		assertEquals("张小明，5岁", text(a, R.id.logoText));
	}

	/** Pulled for more (0) or refreshed (1) while its first page request is still unanswered, the growth file shows each record once. */
	@Test
	public void growthFilesShowEachRecordOnceWhenPulledWhileAPageIsAwaited() throws Exception {
		String tag = "分页" + System.nanoTime();
		GalroVanMain main = TestSupport.login("t1", PWD);
		// 25 distinct contents, so any record shown twice is caught by the set comparison at the
		// end.
		for (int i = 0; i < 25; i++) {
			pubTrend(tag + "-" + i, "/uploadfiles/trend1.jpg", null);
		}
		ListView list = (ListView) menu(main, 14, "成长档案", GrowingupFilesFragment.class).findViewById(R.id.list);
		awaitNames(list, "刘小红", "张小明");
		row(list, 1).findViewById(R.id.btnDetail).performClick();
		Intent files = started(main, GrowingupFilesActivity.class);
		// Pass 0 taps the list footer to load more; pass 1 drags the list down to refresh.
		for (int pull = 0; pull < 2; pull++) {
			ListView trends;
			// the server answers nothing until the gesture is made
			synchronized (TestSupport.serverStore()) {
				// A fresh growth-file screen is built from the same intent on each pass, so each
				// gesture starts from an unanswered first page.
				trends = (ListView) Robolectric.buildActivity(GrowingupFilesActivity.class, files).setup().get().findViewById(R.id.listView);
				if (pull == 0) {
					trends.findViewById(R.id.xlistview_footer_content).performClick();
				} else {
					// A press at y=10, four moves to y=110, 210, 310 and 410, then a release: a
					// 400-pixel downward drag.
					trends.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
					for (int y = 110; y <= 410; y += 100) {
						trends.onTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 50, y, 0));
					}
					trends.onTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 50, 410, 0));
				}
				// Two seconds of looper time pass while the lock is still held, so the gesture's
				// own work runs before any reply can arrive.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			}
			final ListView shown = trends;
			// Record 0 was published first; the wait runs until it shows, then 500 ms more let any
			// late page reply land before counting.
			TestSupport.idleUntil("every page", () -> trendContents(shown).contains(tag + "-0"));
			TestSupport.idleFor(500);
			// Equal sizes mean no trend content appears twice in the list.
			assertEquals(trendContents(shown).size(), new HashSet<String>(trendContents(shown)).size());
		}
	}

	@Test
	public void parentsReviewsShowAsTotalsItemsCommentsAndHistory() throws Exception {
		String said = "点评" + System.nanoTime();
		// Six scores each; one parent also writes a comment, the other leaves it empty.
		review("s1", said, "3", "2", "1", "3", "3", "2");
		review("s2", "", "3", "3", "3", "3", "3", "3");
		GalroVanMain main = TestSupport.login("t1", PWD);
		main.onMenuSelect(new MenuFragment.FunctionInfo(101, "家长评价"));
		ParentReviewActivity pr = launch(main, ParentReviewActivity.class);
		ListView teachers = (ListView) pr.findViewById(R.id.listView);
		awaitNames(teachers, "王老师");
		View t1 = row(teachers, 0);
		// Totals across both reviews: the 3s are 3 from the first parent plus 6 from the second,
		// so 9; the 2s are 2 and the 1s are 1, giving "9 2 1".
		assertEquals("9 2 1", texts(t1, R.id.numOk, R.id.numGeneral, R.id.numBad));

		t1.performClick();
		ParentReviewResultActivity result = launch(pr, ParentReviewResultActivity.class);
		TestSupport.idleUntil("the summary", () -> "王老师".equals(text(result, R.id.teacherName)));
		// Two parents have taken part this month.
		assertEquals("(参评人数 2 人)", text(result, R.id.reviewCount));
		// Good, general and bad counts for three of the items; one item reads 1 0 1 because one
		// parent scored it 3 and the other scored it 1.
		assertEquals("2 0 0 1 0 1 1 1 0", texts(result.getWindow().getDecorView(), R.id.tvNumWearingGood, R.id.tvNumWearingGeneral,
				R.id.tvNumWearingBad, R.id.tvNumCareBabyGood, R.id.tvNumCareBabyGeneral, R.id.tvNumCareBabyBad,
				R.id.tvNumCommunicationGood, R.id.tvNumCommunicationGeneral, R.id.tvNumCommunicationBad));

		result.findViewById(R.id.btnShowParentReview).performClick();
		ShowParentReview comments = launch(result, ShowParentReview.class);
		ListView parents = (ListView) comments.findViewById(R.id.listView);
		// Three rows: every parent in the teacher's classes, including one who has no review this
		// month.
		awaitRows(parents, 3);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			texts.add(text(row(parents, i), R.id.parentName) + ":" + text(row(parents, i), R.id.tvContent));
		}
		assertEquals(Arrays.asList("大一班 张小明 家长:" + said, "大一班 刘小红 家长:本月没有点评", "小一班 陈小华 家长:本月还没有评价"), texts);
		// a row reused for the one without a review shows no date
		assertEquals("", text(parents.getAdapter().getView(2, row(parents, 0), parents), R.id.tvDate));

		row(parents, 0).findViewById(R.id.btnHistroyReview).performClick();
		ParentHistroyReviewActivity history = launch(comments, ParentHistroyReviewActivity.class);
		ListView past = (ListView) history.findViewById(R.id.listView);
		awaitRows(past, 1);
		// A history row names the reviewed teacher; its content is the comment sent above.
		assertEquals("点评 王老师 老师 ", text(row(past, 0), R.id.parentName));
		assertEquals(said, text(row(past, 0), R.id.tvContent));

		// the month: a later one is refused, an earlier one shows that month's totals
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, 1);
		Calendar today = Calendar.getInstance();
		pickMonth(pr, month);
		// Next month is refused: the year message shows if that month falls in the next year, as
		// it does from December, and the month message shows otherwise.
		assertEquals(month.get(Calendar.YEAR) > today.get(Calendar.YEAR) ? "年超出范围" : "月超出范围", ShadowToast.getTextOfLatestToast());
		// The shown month stays the current one; Calendar.MONTH counts from 0, hence the +1.
		assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", text(pr, R.id.tvDate));
		// Two months back from next month is last month, which is accepted.
		month.add(Calendar.MONTH, -2);
		pickMonth(pr, month);
		assertEquals(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月", text(pr, R.id.tvDate));
		// Last month's totals come from the seed, not from the reviews published above.
		TestSupport.idleUntil("last month's seed review", () -> "4 2 0".equals(texts(row(teachers, 0), R.id.numOk, R.id.numGeneral, R.id.numBad)));
	}

	// ---- rules and mended slips ----

	@Test
	public void groupManagerSendsToAllClassesOnlyAfterChoosingThem() throws Exception {
		String content = "全园作业" + System.nanoTime();
		GalroVanMain main = TestSupport.login("m1", PWD);
		View v = menu(main, 12, "发布作业", SendHomeworkFragment.class);
		((EditText) v.findViewById(R.id.editContent)).setText(content);
		// With content but no class chosen, publishing is refused.
		toast(publishButton(main), "没有选择班级！");
		// A group manager's picker is opened without KEY_MY_CLASS, and with no rows given the
		// helper uses 全选.
		chooseClasses(main, v, false);
		assertEquals("大一班 小一班 ", text(v, R.id.classNames));
		toast(publishButton(main), "发布成功。");
		// Reads the homework back from the server to confirm the publish reached it.
		RequestQueryHomework q = TestSupport.request(new RequestQueryHomework(App.getUsersConfig().userToken, now(), "1", "2",
				null, null));
		assertEquals(content, q.data.get(0).content);
	}

	/** Mended slip: `++index == 3` started a new row only once, so photos 7+ piled into row two. */
	@Test
	public void homeworkThumbnailsAreLaidOutInRowsOfThree() throws Exception {
		GalroVanMain main = TestSupport.login("t1", PWD);
		View v = menu(main, 12, "发布作业", SendHomeworkFragment.class);
		Intent album = openPicker(main, v, R.id.take_photo_view_album);
		// Seven album photos must lay out as rows of 3, 3 and 1.
		for (int i = 0; i < 7; i++) {
			Bimp.bmpUrls.add(image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "row" + i + ".jpg")));
		}
		shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList(3, 3, 1), rowSizes((ViewGroup) v.findViewById(R.id.picsPanel)));
		// a photo that cannot be uploaded stops the publish, and says so
		assertTrue(new File(Bimp.bmpUrls.get(0)).delete());
		toast(publishButton(main), "图片上传失败，请重试！");
	}

	/** Mended slip: 全选 counted reported students as unselected, so once one existed it never cleared. */
	@Test
	public void selectAllClearsAgainWhenSomeStudentsAreAlreadyReported() throws Exception {
		GalroVanMain main = TestSupport.login("t1", PWD);
		// A report is published through the API before the screen opens, so row 1 starts out
		// reported.
		RequestPubDailyReport pub = TestSupport.request(new RequestPubDailyReport(App.getUsersConfig().userToken, now(), "1",
				"11", null, "好", "好", "好", "好", "好", "好", "好", null));
		assertEquals(0, pub.responseCode);
		View v = menu(main, 13, "家园共育", HomeSterileFragment.class);
		ListView list = (ListView) v.findViewById(R.id.list);
		pickClass(v, "大一班");
		awaitReported(list, 1);
		// The first 全选 ticks the unreported row; the second must clear it even though a reported
		// row exists.
		v.findViewById(R.id.btnAll).performClick();
		assertTrue(checked(row(list, 0)));
		v.findViewById(R.id.btnAll).performClick();
		assertFalse(checked(row(list, 0)));
	}

	/** Mended slip: the red name span ran to the length of the teacher's realName, not the student's. */
	@Test
	public void reportScreenColoursTheStudentsName() throws Exception {
		TestSupport.login("t1", PWD);
		// Gives the teacher a ten-character real name, longer than the three-character student
		// name.
		TestSupport.request(new RequestModifyMyProfile(App.getUsersConfig().userToken, now(), "1", null, null, null,
				"王老师的名字比较长些", null, null));
		// Signs in again so the app holds the new profile.
		TestSupport.reset();
		GalroVanMain main = TestSupport.login("t1", PWD);
		ListView list = (ListView) menu(main, 13, "家园共育", HomeSterileFragment.class).findViewById(R.id.list);
		awaitNames(list, "刘小红", "张小明");
		list.performItemClick(row(list, 1), 1, 1);
		PublishStatusActivity ps = launch(main, PublishStatusActivity.class);
		Spanned name = (Spanned) ((TextView) ps.findViewById(R.id.name)).getText();
		assertEquals("张小明小朋友今天在园的表现", name.toString());
		ForegroundColorSpan red = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
		// The red span must cover just the student's name at the start, characters 0 to 3.
		assertEquals("0-3", name.getSpanStart(red) + "-" + name.getSpanEnd(red));
	}

	/** A sign-in reply that lands once the screen is gone is dropped. */
	@Test
	public void checkinReplyAfterTheScreenIsGoneIsDropped() throws Exception {
		GalroVanMain first = TestSupport.login("t1", PWD);
		// A second main screen is built from the first one's intent, so the test controls its
		// lifecycle through the controller.
		ActivityController<GalroVanMain> screen = Robolectric.buildActivity(GalroVanMain.class, first.getIntent()).setup();
		GalroVanMain main = screen.get();
		ListView list = (ListView) menu(main, 11, "签到点名", CheckinFragment.class).findViewById(R.id.list);
		awaitNames(list, "刘小红", "张小明");
		row(list, 0).findViewById(R.id.checkBox).performClick();
		// Reset so that any later toast can only come from this publish's reply.
		ShadowToast.reset();
		publishButton(main).performClick();
		// the reply is queued while the teacher leaves the app
		Thread.sleep(1000);
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// No toast is shown for the reply that arrives after destruction.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	/** Reports published for one class are not sent again with the next class's. */
	@Test
	public void reportsOfAnEarlierClassAreNotPublishedAgain() throws Exception {
		GalroVanMain main = TestSupport.login("t1", PWD);
		View v = menu(main, 13, "家园共育", HomeSterileFragment.class);
		ListView list = (ListView) v.findViewById(R.id.list);
		awaitNames(list, "刘小红", "张小明");
		// The first report is published and the row is marked reported.
		report(main, list, 1, "第一次");
		toast(publishButton(main), "日评发布成功.");
		awaitReported(list, 1);
		// the report is changed again elsewhere, e.g. on the teacher's other phone
		String token = App.getUsersConfig().userToken;
		// The same student's report is changed through the API to "第二次".
		TestSupport.request(new RequestPubDailyReport(token, now(), "1", "11", null, null, null, null, null, null, null, "第二次", null));
		pickClass(v, "小一班");
		awaitNames(list, "陈小华");
		// After switching class, a report for the other class is published.
		report(main, list, 0, "小一班");
		toast(publishButton(main), "日评发布成功.");
		// A fixed wait, because a resend of the older report can only be ruled out after time has
		// passed.
		TestSupport.idleFor(500);
		RequestQueryDailyReport q = TestSupport.request(new RequestQueryDailyReport(token, now(), "1", "11", null));
		// The stored comment is still the API's, so the earlier class's report was not sent again.
		assertEquals("第二次", q.data.get(0).content);
	}

	/** After a report query fails, published reports are still answered. */
	@Test
	public void reportsPublishAfterAFailedQuery() throws Exception {
		GalroVanMain main = TestSupport.login("t1", PWD);
		View v = menu(main, 13, "家园共育", HomeSterileFragment.class);
		ListView list = (ListView) v.findViewById(R.id.list);
		awaitNames(list, "刘小红", "张小明");
		// 刘小红 has left the school, while the phone's contacts still list her
		@SuppressWarnings("unchecked")
		Map<Object, Object> users = (Map<Object, Object>) TestSupport.field(TestSupport.serverStore(), "users");
		// remove returns the entry, so the finally block can put it back unchanged.
		Object left = users.remove(12);
		try {
			ShadowToast.reset();
			pickClass(v, "大一班");
			// String.valueOf turns a missing toast into "null", so startsWith cannot throw while
			// polling.
			TestSupport.idleUntil("the failed query", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("查询日评报告 失败！"));
			report(main, list, 1, "评语");
			// A report published after the failed query still gets its success toast.
			toast(publishButton(main), "日评发布成功.");
		} finally {
			// the other tests still log her parent in
			users.put(12, left);
		}
	}

	// ---- helpers ----

	private static String now() {
		// The current epoch milliseconds, passed as the time argument of every direct request.
		return String.valueOf(System.currentTimeMillis());
	}

	/** Selects a menu entry, lets the fragment switch it commits run, and returns that fragment's view. */
	private static View menu(GalroVanMain main, int id, String name, Class<? extends Fragment> type) {
		main.onMenuSelect(new MenuFragment.FunctionInfo(id, name));
		// Idling the main looper runs the fragment transaction that the menu selection committed,
		// so the fragment exists and has its view.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		// Fails the test if no fragment of the wanted type was added.
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Builds the activity of the given class that the screen started last. */
	private static <T extends Activity> T launch(Activity from, Class<T> cls) {
		// Builds the started activity through its full setup, so it is created, started and
		// resumed before the test reads it.
		return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
	}

	private static Intent started(Activity from, Class<?> cls) {
		// Drains started intents in order and drops those for other classes, so a later call
		// cannot see them; it returns the first match.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		// Fails if no intent for the class was started since the last drain.
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	private static View publishButton(GalroVanMain main) {
		View bar = main.getSupportActionBar().getCustomView();
		// The publish button is the first child of the publish layout inside the action bar's
		// custom view.
		return ((ViewGroup) bar.findViewById(R.id.btnPublishInfoLayout)).getChildAt(0);
	}

	private static void toast(View button, String text) {
		// Resetting first stops an earlier toast with the same text from satisfying the wait.
		ShadowToast.reset();
		button.performClick();
		TestSupport.idleUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens a row's report screen, sends it back with the comment, and so ticks the row. */
	private static void report(GalroVanMain main, ListView list, int i, String comment) {
		// Same steps as the report test: click the row, build the editor from its intent, send,
		// and return the editor's result to the main screen.
		list.performItemClick(row(list, i), i, i);
		Intent edit = started(main, PublishStatusActivity.class);
		PublishStatusActivity ps = Robolectric.buildActivity(PublishStatusActivity.class, edit).setup().get();
		((EditText) ps.findViewById(R.id.editReply)).setText(comment);
		ps.findViewById(R.id.btnSendReplay).performClick();
		shadowOf(main).receiveResult(edit, shadowOf(ps).getResultCode(), shadowOf(ps).getResultIntent());
	}

	private static void pickClass(View screen, String name) {
		screen.findViewById(R.id.btnSelectClass).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Finds the item's index by its text in the class dialog; a name not in the list gives
		// index -1.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(name));
	}

	/** Chooses classes with ClassListSelectActivity: ticks the given rows, or 全选 when none, and confirms. */
	private static void chooseClasses(GalroVanMain main, View screen, boolean onlyMine, int... rows) {
		screen.findViewById(R.id.btnSelectClass).performClick();
		Intent pick = started(main, ClassListSelectActivity.class);
		// The extra defaults to false when absent, so onlyMine false also passes when the picker
		// sends no extra.
		assertEquals(onlyMine, pick.getBooleanExtra("KEY_MY_CLASS", false));
		ClassListSelectActivity select = Robolectric.buildActivity(ClassListSelectActivity.class, pick).setup().get();
		ListView classes = (ListView) select.findViewById(R.id.list);
		// Waits for both classes to load before any row is ticked.
		awaitRows(classes, 2);
		// No rows given means select all instead of ticking single rows.
		if (rows.length == 0) {
			select.findViewById(R.id.btnSelectAll).performClick();
		}
		for (int r : rows) {
			row(classes, r).findViewById(R.id.checkBox).performClick();
		}
		select.findViewById(R.id.btnConfirm).performClick();
		shadowOf(main).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/** A freshly bound row of the list's adapter. */
	private static View row(ListView list, int i) {
		// A null convertView makes the adapter bind a new view from its current data on each call,
		// so changes to the returned view do not reach the list.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String texts(View parent, int... ids) {
		StringBuilder out = new StringBuilder();
		for (int id : ids) {
			// Joins the texts with single spaces, e.g. three counts read "9 2 1".
			out.append(out.length() > 0 ? " " : "").append(text(parent, id));
		}
		return out.toString();
	}

	private static void awaitRows(ListView list, int n) {
		// Also waits for an adapter to be set at all, since it can still be null right after a
		// screen opens.
		TestSupport.idleUntil(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == n);
	}

	private static boolean checked(View row) {
		CheckBox box = (CheckBox) row.findViewById(R.id.checkBox);
		// A hidden checkbox counts as unchecked, so signed-in or reported rows never read as
		// ticked.
		return box.getVisibility() == View.VISIBLE && box.isChecked();
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		// A list with no adapter yet gives an empty list of names.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(text(row(list, i), R.id.contactName));
		}
		return out;
	}

	private static void awaitNames(ListView list, String... expected) {
		// Order matters: the names must match the given ones exactly and in sequence.
		TestSupport.idleUntil("rows " + Arrays.toString(expected), () -> names(list).equals(Arrays.asList(expected)));
	}

	private static void awaitStatus(ListView list, int i, String status) {
		TestSupport.idleUntil("status " + status, () -> status.equals(text(row(list, i), R.id.status)));
		// Once a status is final, the row's checkbox must be gone.
		assertEquals(View.GONE, row(list, i).findViewById(R.id.checkBox).getVisibility());
	}

	private static void awaitReported(ListView list, int i) {
		TestSupport.idleUntil("report mark " + i,
				() -> row(list, i).findViewById(R.id.tvHasDailyReport).getVisibility() == View.VISIBLE);
		// A reported row may not be ticked again, so its checkbox must be hidden.
		assertEquals(View.GONE, row(list, i).findViewById(R.id.checkBox).getVisibility());
	}

	/** Touches the A–Z bar at the given letter (0 = "#") and returns the overlay's text. */
	private static String touchLetter(Activity main, View screen, int letter) {
		View bar = screen.findViewById(R.id.MyLetterListView);
		// Splits the bar into 27 equal slots and aims at the middle of one, e.g. height 270 and
		// letter 26 gives y = 26.5 * 270 / 27 = 265.
		float y = (letter + 0.5f) * bar.getHeight() / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		// The letter overlay is a view added to the window manager; the first visible TextView
		// there is taken as that overlay.
		ShadowWindowManagerImpl wm = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
		for (View view : wm.getViews()) {
			if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
				return ((TextView) view).getText().toString();
			}
		}
		// Null when no overlay is visible.
		return null;
	}

	/** Opens TakePhotoView from 添加图片 and taps camera or album; returns the picker's intent. */
	private static Intent openPicker(GalroVanMain main, View screen, int choice) {
		screen.findViewById(R.id.btnPics).performClick();
		// 添加图片 opens a popup window; the chosen camera or album view in it is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
		// The intent that the click started is returned without being run.
		return shadowOf(main).getNextStartedActivity();
	}

	private static File output(Intent intent) {
		// The file the picker was told to write to, from the EXTRA_OUTPUT Uri's path.
		return new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	/** Writes a small real JPEG and returns its path. */
	private static String image(File f) throws Exception {
		f.getParentFile().mkdirs();
		// A 16 by 12 RGB image; the assertion fails if ImageIO has no JPEG writer.
		assertTrue(ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", f));
		return f.getAbsolutePath();
	}

	private static List<Integer> rowSizes(ViewGroup panel) {
		List<Integer> out = new ArrayList<Integer>();
		// Each child of the panel is a row group, and its child count is the number of thumbnails
		// in that row.
		for (int i = 0; i < panel.getChildCount(); i++) {
			out.add(((ViewGroup) panel.getChildAt(i)).getChildCount());
		}
		return out;
	}

	private static Homework awaitHomework(ListView list, String content) {
		// Also requires the list to be shown, not only to hold the item.
		TestSupport.idleUntil("homework " + content, () -> homework(list, content) != null && list.isShown());
		return homework(list, content);
	}

	private static Homework homework(ListView list, String content) {
		// Only adapter items that are Homework are searched; the first whose content matches is
		// returned.
		for (Homework h : items(list, Homework.class)) {
			if (content.equals(h.content)) {
				return h;
			}
		}
		return null;
	}

	private static <T> List<T> items(ListView list, Class<T> type) {
		List<T> out = new ArrayList<T>();
		Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Skips items of other types, so a mixed adapter still yields only the wanted ones.
			if (type.isInstance(a.getItem(i))) {
				out.add(type.cast(a.getItem(i)));
			}
		}
		return out;
	}

	private static int icon(Activity a, int id) {
		// The resource id the shown drawable was created from, so icons are compared by id.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void pubTrend(String content, String pics, String videos) throws Exception {
		RequestPubStudentTrend r = TestSupport.request(new RequestPubStudentTrend(App.getUsersConfig().userToken, now(), "1",
				content, pics, videos, null, null, "11"));
		// Any non-zero response code fails the test with the server's message.
		assertEquals(r.responseMessage, 0, r.responseCode);
	}

	private static List<String> trendContents(ListView list) {
		List<String> out = new ArrayList<String>();
		for (TrendListData t : items(list, TrendListData.class)) {
			out.add(t.studentTrend.content);
		}
		return out;
	}

	/** A parent's review of t1 for this month, as the parents' reviewing screen sends it. */
	private static void review(String parent, String content, String... scores) throws Exception {
		// Signs the parent in through the API to get its token, with no screens involved.
		RequestLogin login = TestSupport.request(new RequestLogin(parent, PWD, now()));
		RequestPubTeacherReview r = TestSupport.request(new RequestPubTeacherReview(login.data.userinfo.userToken, now(), "1",
				"1", scores[0], scores[1], scores[2], scores[3], scores[4], scores[5], content));
		assertEquals(r.responseMessage, 0, r.responseCode);
	}

	/** Picks a month with the screen's year-month dialog (its day column hidden). */
	private static void pickMonth(Activity screen, Calendar month) {
		ShadowToast.reset();
		screen.findViewById(R.id.btnSelectMonth).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DatePicker picker = dialog.getDatePicker();
		// Looks up the platform's own id for the date picker's day column, so the test can check
		// the dialog hides it.
		int day = Resources.getSystem().getIdentifier("day", "id", "android");
		assertEquals(View.GONE, picker.findViewById(day).getVisibility());
		// The day is fixed at 1, since only year and month are meant to count.
		picker.updateDate(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so the chosen month's toast, date text and reload happen before the caller checks
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
