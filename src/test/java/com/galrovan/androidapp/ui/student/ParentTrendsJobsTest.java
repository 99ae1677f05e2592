/*
 * Robolectric tests that log in as the parent account s1 and check the 我的动态 hub and the screens it
 * opens, against a test server that is started before each test and reset after it. Each test
 * first seeds the server with t1's token through direct requests: trends, replies, daily reports
 * or sign times. It then reaches a screen by clicking a hub panel or menu entry, picking the
 * intent that was started and building that activity. Because loading is asynchronous, the tests
 * wait with idleUntil or advance the main looper before asserting on the views. Seeded contents
 * carry the per-instance tag, so lookups by content skip data left by other tests.
 */
package com.galrovan.androidapp.ui.student;

import static com.galrovan.androidapp.TestSupport.idleFor;
import static com.galrovan.androidapp.TestSupport.idleUntil;
import static com.galrovan.androidapp.TestSupport.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubDailyReport;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubSignInfo;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubStudentTrend;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubStudentTrendReply;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList.TrendListData;
import com.galrovan.androidapp.ui.calendar.DateWidget;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment;
import com.galrovan.androidapp.ui.teacher.GrowingupFilesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Issue 7: the parent's 我的动态 hub and the screens it opens, with t1 publishing first. */
@RunWith(RobolectricTestRunner.class)
public class ParentTrendsJobsTest {
	/**
	 * nanoTime modulo 1,000,000 gives a per-instance prefix such as "T7-234567 ". find compares
	 * contents exactly, so a trend from another run or test never matches this test's strings.
	 */
	private final String tag = "T7-" + System.nanoTime() % 1000000 + " ";

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/**
	 * Logs the account in with password "123456" and returns the userToken from the reply. Every
	 * seeding request needs it as its first argument.
	 */
	static String token(String account) throws Exception {
		return TestSupport.<RequestLogin>request(new RequestLogin(account, "123456", "1")).data.userinfo.userToken;
	}

	/**
	 * Current time in milliseconds as a string, passed as each request's second argument.
	 */
	static String now() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Sends the request and fails the test, showing responseMessage, unless responseCode is 0. The
	 * reply is cast to whatever type the caller assigns it to.
	 */
	static <T extends RequestBase> T ok(RequestBase r) throws Exception {
		T reply = request(r);
		assertEquals(reply.responseMessage, 0, reply.responseCode);
		return reply;
	}

	/** A class-1 trend by t1 (or, with a student id, one for that child). */
	static String pubTrend(String t1, String content, String pics, String videos, String audios, String student) throws Exception {
		// The class argument is "classId1" only when no student is given; with a student id it is
		// null. data is the new trend's id, which replies later use as their target.
		RequestPubStudentTrend r = ok(new RequestPubStudentTrend(t1, now(), "1", content, pics, videos, audios,
				student == null ? "classId1" : null, student));
		return r.data;
	}

	/** The next activity the screen started of this class (other starts skipped). */
	static Intent started(Activity from, Class<?> cls) {
		// Drains the started-activity queue in order. Intents for other classes are consumed and
		// lost, and an empty queue throws.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	/** Runs delayed work: the screens wait 2 s after a pull before asking. */
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * ListView wraps its adapter in a HeaderViewListAdapter when it has headers or footers.
	 * Unwrapping makes positions count data items only, so find, trend and row agree on indices.
	 */
	static ListAdapter wrapped(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/**
	 * Depth-first join of every TextView's text, each followed by a newline; other leaf views add
	 * nothing. A cell holding "3" and "入 08:05" yields "3\n入 08:05\n". EditTexts and Buttons count
	 * as TextViews here.
	 */
	static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Unlike the overload above, this adds no trailing newline, so callers can compare exact
	 * strings.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Position of the trend with this content in a list, or -1. */
	static int find(ListView list, String content) {
		// A null adapter counts as an empty list and gives -1. Every item is assumed to be a
		// TrendListData.
		ListAdapter a = wrapped(list);
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (content.equals(((TrendListData) a.getItem(i)).studentTrend.content)) {
				return i;
			}
		}
		return -1;
	}

	static TrendListData trend(ListView list, String content) {
		// Expects the content to be present in the list.
		return (TrendListData) wrapped(list).getItem(find(list, content));
	}

	static View row(ListView list, String content) {
		// getView gets no recycled view, so each call builds a new row from the adapter's current
		// data. That is why rows are fetched again after a reload instead of being reused.
		return wrapped(list).getView(find(list, content), null, list);
	}

	static ViewGroup child(View v, int id, int index) {
		// Child at index inside the container with this id. The tests use it for a row of photos
		// or for the video layout's first entry.
		return (ViewGroup) ((ViewGroup) v.findViewById(id)).getChildAt(index);
	}

	/** The count the menu shows for an entry, 0 when hidden. */
	static int badge(GalroVanMain main, int id) {
		// Finds the menu entry whose FunctionInfo id matches, renders its row and reads the
		// menuUnread label. Any visibility other than VISIBLE counts as 0.
		ListView menu = (ListView) main.findViewById(R.id.menuList);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuFragment.FunctionInfo) menu.getAdapter().getItem(i)).id == id) {
				TextView t = (TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.menuUnread);
				return t.getVisibility() == View.VISIBLE ? Integer.parseInt(t.getText().toString()) : 0;
			}
		}
		throw new AssertionError("no menu entry " + id);
	}

	static GalroVanMain hub() throws Exception {
		// Selecting menu entry 1 shows the hub. A 100 ms idle lets it lay out before the panels
		// are read.
		GalroVanMain main = TestSupport.login("s1", "123456");
		main.onMenuSelect(new MenuFragment.FunctionInfo(1, "我的动态"));
		idleFor(100);
		return main;
	}

	static <T extends Activity> T open(GalroVanMain main, int panel, Class<T> cls) {
		// The panel click only queues an intent. The activity is then built from that intent and
		// taken through setup, that is create, start and resume.
		main.findViewById(panel).performClick();
		return Robolectric.buildActivity(cls, started(main, cls)).setup().get();
	}

	static StudentTrendListActivity openFeed(GalroVanMain main) {
		StudentTrendListActivity feed = open(main, R.id.studentTrendPanel, StudentTrendListActivity.class);
		ListView list = (ListView) feed.findViewById(R.id.listView);
		// The feed loads asynchronously. Waiting for at least one item keeps callers from
		// searching an empty adapter.
		idleUntil("the feed", () -> wrapped(list) != null && wrapped(list).getCount() > 0);
		return feed;
	}

	@Test
	public void hubShowsChildAvatarNameAgeAndPanels() throws Exception {
		GalroVanMain main = hub();
		assertEquals("张小明，5岁", ((TextView) main.findViewById(R.id.logoText)).getText().toString());
		for (int id : new int[] { R.id.studentTrendPanel, R.id.studentTodayStatusPanel, R.id.calendarPanel }) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
		ImageView logo = (ImageView) main.findViewById(R.id.logo);
		// The avatar is downloaded. Only a BitmapDrawable 8 px wide shows that the server image,
		// and not a placeholder, is in the view.
		idleUntil("the avatar from the server (8 px)", () -> logo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 8);
	}

	/**
	 * Three image paths joined by commas, the form in which pubTrend sends pics.
	 */
	static final String PICS3 = "/uploadfiles/avatar_t1.png,/uploadfiles/avatar_m1.png,/uploadfiles/avatar_s1.png";

	@Test
	public void feedShowsTrendsRefreshesLoadsMoreAndClearsTheBadge() throws Exception {
		String t1 = token("t1"), s2 = token("s2");
		// "最早" is published first, then nine numbered trends, "三图" and "四图". With "新" added later
		// it is the oldest of this test's 13 trends.
		pubTrend(t1, tag + "最早", null, null, null, null);
		for (int i = 0; i < 9; i++) {
			pubTrend(t1, tag + i, null, null, null, null);
		}
		pubTrend(t1, tag + "三图", PICS3, null, null, null);
		String id = pubTrend(t1, tag + "四图", PICS3 + ",/uploadfiles/avatar_s2.png", "/uploadfiles/v.mp4", "/uploadfiles/a.aac", null);
		// Two replies by s2 on the four-picture trend. Type "1" with text and type "2" with empty
		// text are counted below as one comment and one like.
		ok(new RequestPubStudentTrendReply(s2, now(), "1", tag + "回复", id, "1"));
		ok(new RequestPubStudentTrendReply(s2, now(), "1", "", id, "2"));

		GalroVanMain main = hub();
		StudentTrendListActivity feed = openFeed(main);
		ListView list = (ListView) feed.findViewById(R.id.listView);
		View four = row(list, tag + "四图");
		ViewGroup photos = (ViewGroup) four.findViewById(R.id.photoLayout);
		// Four photos at three per row give two rows, and the second row holds one photo.
		assertEquals("rows of three", 2, photos.getChildCount());
		assertEquals(1, ((ViewGroup) photos.getChildAt(1)).getChildCount());
		assertEquals("four photos keep a full row's size", child(row(list, tag + "三图"), R.id.photoLayout, 0).getChildAt(0).getLayoutParams().width,
				((ViewGroup) photos.getChildAt(0)).getChildAt(0).getLayoutParams().width);
		assertEquals(View.VISIBLE, four.findViewById(R.id.playAudio).getVisibility());
		// the audio plays to its end, and the next tap lets that player go
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getServerUrl() + "/uploadfiles/a.aac"), new ShadowMediaPlayer.MediaInfo(500, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer s) -> players.add(s));
		four.findViewById(R.id.playAudio).performClick();
		advance(600);
		assertTrue(four.findViewById(R.id.playAudio).isEnabled());
		four.findViewById(R.id.playAudio).performClick();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		child(four, R.id.videoLayout, 0).getChildAt(0).performClick();
		// The video tap starts an activity whose data is the server URL joined with the video
		// path.
		assertEquals(App.getServerUrl() + "/uploadfiles/v.mp4", shadowOf(feed).getNextStartedActivity().getDataString());
		assertEquals("赞(1)", text(four, R.id.TextGoodHits));
		assertEquals("评论(1)", text(four, R.id.TextReply));
		assertTrue(text(four.findViewById(R.id.replyListPanel)).contains("刘小红 : " + tag + "回复"));
		// Opening the feed is expected to clear both the cached unread count and the badge on menu
		// entry 1.
		assertEquals(0, Cache.getUnreadTrend());
		assertEquals(0, badge(main, 1));

		pubTrend(t1, tag + "新", null, null, null, null);
		// After the refresh the new trend must be first, and "最早" must have fallen off the first
		// page.
		feed.onRefresh();
		advance(2000);
		idleUntil("the refreshed feed", () -> find(list, tag + "新") == 0);
		assertEquals(-1, find(list, tag + "最早"));
		// Loading more brings "最早" back, now at a position after the first.
		feed.onLoadMore();
		advance(2000);
		idleUntil("the next page", () -> find(list, tag + "最早") > 0);
	}

	@Test
	public void commentAndLikeShowAfterReloadAndAnEmptyCommentIsNotSent() throws Exception {
		pubTrend(token("t1"), tag + "评论", null, null, null, null);
		StudentTrendListActivity feed = openFeed(hub());
		ListView list = (ListView) feed.findViewById(R.id.listView);
		View panel = feed.findViewById(R.id.replyEditPanel);
		row(list, tag + "评论").findViewById(R.id.btnReply).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// With the edit box empty, the send button leaves the panel open and shows no toast.
		feed.findViewById(R.id.btnSendReplay).performClick();
		idleFor(500);
		assertEquals("empty: not sent", View.VISIBLE, panel.getVisibility());
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		((EditText) feed.findViewById(R.id.editReply)).setText(tag + "好");
		feed.findViewById(R.id.btnSendReplay).performClick();
		idleUntil("the comment sent", () -> "发布评论成功。".equals(ShadowToast.getTextOfLatestToast()));
		// The comment and the like show the same toast text. Resetting it makes the second wait
		// see only the like's toast.
		ShadowToast.reset();
		row(list, tag + "评论").findViewById(R.id.btnGoodHits).performClick();
		idleUntil("the like sent", () -> "发布评论成功。".equals(ShadowToast.getTextOfLatestToast()));
		// The sent comment does not show in the loaded data until the feed is refreshed.
		assertEquals("not before a reload", 0, trend(list, tag + "评论").replyList.size());

		feed.onRefresh();
		advance(2000);
		idleUntil("the reloaded feed", () -> find(list, tag + "评论") >= 0 && trend(list, tag + "评论").replyList.size() == 1);
		View row = row(list, tag + "评论");
		assertTrue(text(row.findViewById(R.id.replyListPanel)).contains("张小明 : " + tag + "好"));
		assertEquals("赞(1)", text(row, R.id.TextGoodHits));
		// After the reload the like button is expected to show the hollow icon resource.
		assertEquals(R.drawable.btn_icon_goodhits_hollow,
				shadowOf(((ImageView) row.findViewById(R.id.btnGoodHits)).getDrawable()).getCreatedFromResId());
	}

	static int icon(Activity a, int id) {
		// The shadow reports which resource id the drawable was created from, so icons can be
		// compared as ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void pickDate(Activity a, LocalDate d) {
		a.findViewById(R.id.btnQueryDate).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are 0-based, so month 3 is passed as 2. Idling the looper
		// afterwards runs the date-set handling before the caller asserts.
		dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** t1's daily report for s1: temperature, eat, water, sleeping, urinate, emotion. */
	static void pubReport(String t1, LocalDate day, String content, String... s) throws Exception {
		// s holds the six ratings in the order named above and needs at least six entries. The day
		// is sent as LocalDate's ISO string.
		ok(new RequestPubDailyReport(t1, now(), "1", "11", null, s[0], s[1], s[2], s[3], s[4], s[5], content, day.toString()));
	}

	@Test
	public void todayShowsTheReportsSixIconsAndCommentAndAnotherDate() throws Exception {
		String t1 = token("t1");
		LocalDate earlier = LocalDate.now().minusDays(3);
		pubReport(t1, LocalDate.now(), tag + "今天", "好", "一般", "差", "好", "一般", "差");
		pubReport(t1, earlier, tag + "那天", "差", "差", "差", "差", "差", "一般");
		StudentTrendTodayActivity today = open(hub(), R.id.studentTodayStatusPanel, StudentTrendTodayActivity.class);
		idleUntil("today's report", () -> (tag + "今天").equals(text(today.getWindow().getDecorView(), R.id.content)));
		// The ratings map to icons this way: 好 to smiley, 一般 to the general face, 差 to weep.
		int good = R.drawable.smiley, general = R.drawable.homesterile_s_general_f, bad = R.drawable.weep;
		int[] ids = { R.id.iconTemperature, R.id.iconEat, R.id.iconWater, R.id.iconSleeping, R.id.iconUrinate, R.id.iconEmotion };
		int[] want = { good, general, bad, good, general, bad };
		for (int i = 0; i < 6; i++) {
			assertEquals(want[i], icon(today, ids[i]));
		}
		pickDate(today, earlier);
		idleUntil("that day's report", () -> (tag + "那天").equals(text(today.getWindow().getDecorView(), R.id.content)));
		// The shown date has no zero padding: month 3, day 7 reads "-3-7" after the year.
		assertEquals(earlier.getYear() + "-" + earlier.getMonthValue() + "-" + earlier.getDayOfMonth(),
				text(today.getWindow().getDecorView(), R.id.tvCurrentDay));
		assertEquals(bad, icon(today, R.id.iconTemperature));
		assertEquals(general, icon(today, R.id.iconEmotion));
	}

	@Test
	public void todayRefusesAFutureDateAndSaysSoForADayWithoutReport() throws Exception {
		// A day 1000 days back cannot clash with the today or three-days-back reports of the other
		// test.
		LocalDate day = LocalDate.now().minusDays(1000);
		pubReport(token("t1"), day, tag + "有", "好", "好", "好", "好", "好", "好");
		StudentTrendTodayActivity today = open(hub(), R.id.studentTodayStatusPanel, StudentTrendTodayActivity.class);
		View screen = today.getWindow().getDecorView();
		idleFor(500);
		String shown = text(screen, R.id.tvCurrentDay);
		// Tomorrow is refused with a toast, and the date shown before the pick stays unchanged.
		pickDate(today, LocalDate.now().plusDays(1));
		assertEquals("查询日期超出了范围。", ShadowToast.getTextOfLatestToast());
		assertEquals(shown, text(screen, R.id.tvCurrentDay));

		pickDate(today, day);
		idleUntil("the report", () -> (tag + "有").equals(text(screen, R.id.content)));
		pickDate(today, day.minusDays(1));
		// The day before the report has no report of its own, so the screen shows the
		// no-evaluation text.
		idleUntil("no report", () -> "今天还没评价".equals(text(screen, R.id.content)));
	}

	/** The texts of the grid's cell for a day. */
	static String cell(DateWidget w, int day) {
		// Scans each grid row across seven columns. Matching on the day number followed by a
		// newline keeps day 1 from matching "15\n…".
		ViewGroup grid = (ViewGroup) w.findViewById(R.id.date_widget_grid);
		for (int r = 0; r < grid.getChildCount(); r++) {
			for (int c = 0; c < 7; c++) {
				String t = text(((ViewGroup) grid.getChildAt(r)).getChildAt(c));
				if (t.startsWith(day + "\n")) {
					return t;
				}
			}
		}
		throw new AssertionError("no day " + day);
	}

	@Test
	public void calendarShowsTheMonthsSignTimesAndMovesByMonth() throws Exception {
		String t1 = token("t1");
		LocalDate now = LocalDate.now(), before = now.minusMonths(1).withDayOfMonth(15);
		// A day of the current month other than today: the 1st, or the 2nd when today is the 1st.
		LocalDate here = now.withDayOfMonth(now.getDayOfMonth() == 1 ? 2 : 1);
		// Each day gets two records, one with only an arrival time and one with only a leave time.
		// The cell is expected to show both.
		for (String[] s : new String[][] { { here + "", "08:05", null }, { here + "", null, "17:10" }, { before + "", "07:55", null },
				{ before + "", null, "16:40" } }) {
			ok(new RequestPubSignInfo(t1, now(), "1", "1", "11", s[1], s[2], s[0]));
		}
		DateWidget w = open(hub(), R.id.calendarPanel, DateWidget.class);
		TextView month = (TextView) w.findViewById(R.id.date_widget_month);
		assertEquals(now.getYear() + "年" + now.getMonthValue() + "月", month.getText().toString());
		idleUntil("this month's times", () -> cell(w, here.getDayOfMonth()).endsWith("入 08:05\n离 17:10\n"));
		// Only checks that the month's last day has a cell; cell throws otherwise.
		cell(w, now.lengthOfMonth());

		((ViewGroup) w.findViewById(R.id.date_widget_prev)).getChildAt(0).performClick();
		assertEquals(before.getYear() + "年" + before.getMonthValue() + "月", month.getText().toString());
		idleUntil("last month's times", () -> cell(w, 15).endsWith("入 07:55\n离 16:40\n"));
		((ViewGroup) w.findViewById(R.id.date_widget_next)).getChildAt(0).performClick();
		idleUntil("this month again", () -> cell(w, here.getDayOfMonth()).contains("入 08:05"));
	}

	@Test
	public void growthFilesShowTheChildsTrendsWithPhotosOrVideos() throws Exception {
		String t1 = token("t1");
		// All three trends are for student 11. Only those with photos or videos are expected in
		// the growth files.
		pubTrend(t1, tag + "照片", "/uploadfiles/avatar_s1.png", null, null, "11");
		pubTrend(t1, tag + "视频", null, "/uploadfiles/v.mp4", null, "11");
		pubTrend(t1, tag + "文字", null, null, null, "11");
		GalroVanMain main = TestSupport.login("s1", "123456");
		// Menu entry 102 opens the growth files for the logged-in parent's child, whose id arrives
		// as an intent extra.
		main.onMenuSelect(new MenuFragment.FunctionInfo(102, "成长档案"));
		Intent intent = started(main, GrowingupFilesActivity.class);
		assertEquals(11, intent.getIntExtra(GrowingupFilesActivity.KEY_STUDENT_ID, -1));
		GrowingupFilesActivity files = Robolectric.buildActivity(GrowingupFilesActivity.class, intent).setup().get();
		ListView list = (ListView) files.findViewById(R.id.listView);
		idleUntil("the growth files", () -> find(list, tag + "照片") >= 0 && find(list, tag + "视频") >= 0);
		// A trend with text only is left out of the growth files.
		assertEquals(-1, find(list, tag + "文字"));
		assertTrue(((ViewGroup) row(list, tag + "照片").findViewById(R.id.photoLayout)).getChildCount() > 0);
		assertTrue(((ViewGroup) row(list, tag + "视频").findViewById(R.id.videoLayout)).getChildCount() > 0);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("张小明，5岁", text(files.getWindow().getDecorView(), R.id.logoText));
	}
}
