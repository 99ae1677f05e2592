/*
 * Robolectric tests of the daily-content screens opened from the main menu (homework, weekly
 * timetable, meals, parenting articles, bedtime stories) and of the pushes that reload them. Each
 * test logs in, opens a screen through open, and calls settle, which waits until App.threadCache
 * is empty, so every request thread has answered before anything is read. texts, rows and row read
 * what the lists show, pickDate drives the action bar's date picker, and replyLate holds the
 * server store's lock so a stale reply is handled after a newer tap. The field main is set by each
 * test and read by the instance helpers.
 */
package com.galrovan.androidapp.ui.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.PlayMusicSevice;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubHomework;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryFoodbook;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ContentDetailActivity;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Issue 6: homework, timetable, meals, parenting articles and bedtime stories from the menu. */
@RunWith(RobolectricTestRunner.class)
public class DailyContentTest {
	/**
	 * Set at the start of each test; open, find, push, pickDate and mealPhotos all read it, so it
	 * must be assigned before any of them runs.
	 */
	private GalroVanMain main;

	@After
	public void tearDown() {
		// Drops login and stored state so the next test starts from a clean app.
		TestSupport.reset();
	}

	@Test
	public void homeworkShowsTheDayMovesByDayAndOpensPhotos() throws Exception {
		main = TestSupport.login("s1", "123456");
		HomeworkFragment hw = open(4, "我的作业", HomeworkFragment.class);
		ListView list = (ListView) hw.getView().findViewById(R.id.listView);
		settle();
		String today = texts(list);
		assertTrue(today, today.contains("回家给爸爸妈妈讲一个今天学的故事。") && today.contains("请家长耐心倾听。")
				&& today.contains("来自:王老师"));

		hw.getView().findViewById(R.id.prev).performClick();
		settle();
		View row = row(list, "用彩笔画一幅春天的画。");
		// The label must follow the move, in the same pattern day produces for yesterday.
		assertEquals(day(-1, "yyyy年MM月dd日"), text(hw, R.id.textToday));
		ViewGroup pics = (ViewGroup) row.findViewById(R.id.picsLayout);
		((ViewGroup) pics.getChildAt(0)).getChildAt(0).performClick();
		Intent pager = next(main, ImagePagerActivity.class);
		assertEquals(Arrays.asList(App.getServerUrl() + "/uploadfiles/homework1.jpg"),
				Arrays.asList(pager.getStringArrayExtra("images")));
		assertEquals(0, pager.getIntExtra("image_index", -1));

		hw.getView().findViewById(R.id.next).performClick();
		settle();
		assertTrue(texts(list).contains("回家给爸爸妈妈讲一个今天学的故事。"));

		View prev = hw.getView().findViewById(R.id.prev);
		// prev's first tap asks for yesterday and the second for the day before, so yesterday's
		// reply arrives late; it must not be shown, since the screen has moved on.
		replyLate(prev, prev, () -> assertFalse(texts(list).contains("用彩笔画一幅春天的画。")));
		// After settle, the day before's own reply is shown, and it still lacks yesterday's
		// homework.
		assertFalse("yesterday's homework is not the day before's", texts(list).contains("用彩笔画一幅春天的画。"));
	}

	@Test
	public void homeworkCalendarDayWithoutHomeworkShowsEmptyText() throws Exception {
		main = TestSupport.login("s1", "123456");
		HomeworkFragment hw = open(4, "我的作业", HomeworkFragment.class);
		settle();
		// A date far in the past has no homework, so the list gives way to the empty text.
		pickDate(2001, 1, 1);
		settle();
		assertEquals("2001年01月01日", text(hw, R.id.textToday));
		assertEquals(View.VISIBLE, hw.getView().findViewById(R.id.emptyText).getVisibility());
		assertEquals(View.GONE, hw.getView().findViewById(R.id.listView).getVisibility());
	}

	@Test
	public void timetableForParentFollowsCalendarAndDays() throws Exception {
		main = TestSupport.login("s1", "123456");
		WeekCourseFragment wc = open(3, "每周课表", WeekCourseFragment.class);
		// A parent's timetable follows the child's class, so no class selector is shown.
		assertEquals(View.GONE, wc.getView().findViewById(R.id.selClassPanel).getVisibility());
		settle();
		pickDate(2015, 3, 2);	// a Monday
		settle();
		assertEquals("2015年03月02日", text(wc, R.id.textToday));
		assertTrue(courses(wc).contains("09:30-10:10    \n语言"));
		wc.getView().findViewById(R.id.next).performClick();
		settle();
		assertTrue(courses(wc).contains("09:30-10:10    \n数学"));
		wc.getView().findViewById(R.id.prev).performClick();
		settle();
		wc.getView().findViewById(R.id.prev).performClick();
		settle();
		// Two steps back from Tuesday is Sunday, 03-01, whose timetable differs from the
		// weekdays'.
		assertEquals("2015年03月01日", text(wc, R.id.textToday));
		assertTrue(courses(wc).contains("亲子阅读"));

		View next = wc.getView().findViewById(R.id.next);
		// From Sunday the first next asks for Monday and the second for Tuesday; Monday's reply,
		// handled late, must not replace Tuesday's.
		replyLate(next, next, () -> assertFalse("Monday's late reply", courses(wc).contains("语言")));
		assertTrue(courses(wc).contains("09:30-10:10    \n数学"));
	}

	@Test
	public void timetableForStaffShowsTheChosenClass() throws Exception {
		main = TestSupport.login("t1", "123456");
		WeekCourseFragment wc = open(3, "每周课表", WeekCourseFragment.class);
		settle();
		pickDate(2015, 3, 2);
		settle();
		assertTrue(courses(wc).contains("语言"));
		wc.getView().findViewById(R.id.btnSelectClass).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Finds the class by its label among the dialog's items, so the test does not depend on
		// their order.
		int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf("小一班");
		shadowOf(dialog).clickOnItem(index);
		settle();
		assertEquals("小一班", text(wc, R.id.classNames));
		assertTrue(courses(wc).contains("09:30-10:00    \n儿歌"));
	}

	/** With no class stored yet the timetable waits for one instead of asking for class 0. */
	@Test
	public void timetableWaitsForTheFirstStoredClass() throws Exception {
		TestSupport.login("s1", "123456");
		// With the stored classes deleted and main rebuilt, the timetable starts with no class to
		// ask about.
		DBModel.deleteUserClasses();
		main = Robolectric.buildActivity(GalroVanMain.class).setup().get();
		WeekCourseFragment wc = find(WeekCourseFragment.class);
		advance(1000);
		settle();
		// After a second there is still nothing to show, because no request was made.
		assertEquals("", courses(wc));
		ClassInfo c = new ClassInfo();
		c.classId = 1;
		c.className = "大一班";
		DBModel.setClassInfo(c);
		// Storing a class lets the screen's delayed check find it; 400 ms of looper time lets that
		// check run.
		advance(400);
		settle();
		// Accepts either of two course names, since the day shown is not fixed by the test.
		assertTrue(courses(wc).contains("晨间活动") || courses(wc).contains("周末兴趣班"));
	}

	@Test
	public void mealsShowFourMealsAndOpenEachMealsPhotos() throws Exception {
		main = TestSupport.login("s1", "123456");
		StudentFoodFragment fd = open(5, "宝贝食谱", StudentFoodFragment.class);
		settle();
		pickDate(2015, 3, 2);	// Monday: every meal has its own photos
		settle();
		ViewGroup panel = (ViewGroup) fd.getView().findViewById(R.id.foodContentPanel);
		String all = texts(panel);
		// (?s) lets . cross the newlines texts inserts, so the four headings and their dishes are
		// checked in order across lines.
		assertTrue(all, all.matches("(?s).*早餐食谱.*牛奶 鸡蛋 小馒头.*中餐食谱.*米饭 番茄炒蛋.*下午点心.*香蕉 饼干.*晚餐食谱.*小米粥 肉包.*"));
		assertEquals(Arrays.asList("/uploadfiles/food_l1.jpg", "/uploadfiles/food_l2.jpg"), mealPhotos(panel, "中餐食谱"));
		assertEquals(Arrays.asList("/uploadfiles/food_s1.jpg"), mealPhotos(panel, "下午点心"));
		assertEquals(Arrays.asList("/uploadfiles/food_d1.jpg"), mealPhotos(panel, "晚餐食谱"));

		fd.getView().findViewById(R.id.next).performClick();
		settle();
		assertTrue(texts(panel).contains("豆浆 花卷"));

		View next = fd.getView().findViewById(R.id.next);
		// From Tuesday the first next asks for Wednesday and the second for Thursday; Wednesday's
		// late reply must not be shown, and Thursday's is.
		replyLate(next, next, () -> assertFalse("Wednesday's late reply", texts(panel).contains("牛奶 蛋糕")));
		assertTrue(texts(panel).contains("小米粥 鸡蛋"));
	}

	/**
	 * A reply without any menu for the day (data absent) shows the empty text. The server replacement
	 * has a menu for every weekday, so the reply is handed to the screen as the request thread does.
	 */
	@Test
	public void mealsDayWithoutMenuShowsEmptyText() throws Exception {
		main = TestSupport.login("s1", "123456");
		StudentFoodFragment fd = open(5, "宝贝食谱", StudentFoodFragment.class);
		settle();
		// A request that was never sent has no data, which is the reply shape the screen treats as
		// no menu for the day.
		RequestQueryFoodbook none = new RequestQueryFoodbook(App.getUsersConfig().userToken, "0", "1",
				StudentFoodFragment.currentDate, StudentFoodFragment.currentDate);
		// Response code 0 marks the reply as a success, so the screen takes the no-data branch
		// rather than the error branch.
		none.responseCode = 0;
		fd.onRequestResult(none);
		settle();
		assertEquals(View.VISIBLE, fd.getView().findViewById(R.id.emptyText).getVisibility());
		assertEquals(View.GONE, fd.getView().findViewById(R.id.foodPanel).getVisibility());
	}

	@Test
	public void articlesLoadRefreshPageByTenAndOpenTheDetail() throws Exception {
		main = TestSupport.login("s1", "123456");
		KnowledgeFragment kn = open(6, "育儿知识", KnowledgeFragment.class);
		ListView list = (ListView) kn.getView().findViewById(R.id.listView);
		settle();
		// The first page holds 10 articles, counted without the list's header and footer.
		assertEquals(10, rows(list).getCount());
		assertEquals("如何培养孩子的阅读习惯", ((TextView) rows(list).getView(0, null, list).findViewById(R.id.title)).getText().toString());
		loadMore(list);
		assertTrue(rows(list).getCount() > 10);
		pull(list);
		// Pulling down reloads from the start, dropping the extra page back to 10.
		assertEquals(10, rows(list).getCount());

		rows(list).getView(0, null, list).performClick();
		Intent intent = next(main, ContentDetailActivity.class);
		// Articles open the shared detail screen with content type 4 and the first article's id.
		assertEquals(4, intent.getIntExtra("KEY_CONTENT_TYPE", 0));
		assertEquals("701", intent.getStringExtra("KEY_CONTENT_ID"));
		Activity detail = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup().get();
		assertEquals("如何培养孩子的阅读习惯", ((TextView) detail.findViewById(R.id.titleText)).getText().toString());
	}

	@Test
	public void storiesPageAndTheDetailPlaysMusicAndVideo() throws Exception {
		main = TestSupport.login("s1", "123456");
		StudentStoryFragment st = open(7, "睡前故事", StudentStoryFragment.class);
		ListView list = (ListView) st.getView().findViewById(R.id.listView);
		settle();
		assertEquals(10, rows(list).getCount());
		loadMore(list);
		assertTrue(rows(list).getCount() > 10);
		View row = rows(list).getView(0, null, list);
		// Prefix match, because the loader's key for a view may carry more after the URL.
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.image))
				.startsWith(App.getServerUrl() + "/uploadfiles/story1.jpg"));

		row.performClick();
		Intent intent = next(main, ContentDetailActivity.class);
		assertEquals(5, intent.getIntExtra("KEY_CONTENT_TYPE", 0));
		String music = App.getServerUrl() + "/uploadfiles/story1_music1.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The create listener keeps the shadow of the player the service makes, which the test
		// cannot reach otherwise.
		final AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer s) -> player.set(s));
		ActivityController<ContentDetailActivity> detail = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup();
		assertEquals("小兔子乖乖", ((TextView) detail.get().findViewById(R.id.titleText)).getText().toString());

		Intent started = shadowOf(detail.get()).getNextStartedService();
		assertEquals(PlayMusicSevice.class.getName(), started.getComponent().getClassName());
		// The detail screen hands the service the story's music as relative paths joined by
		// commas; the first is the one registered above with the server URL in front.
		assertEquals("/uploadfiles/story1_music1.mp3,/uploadfiles/story1_music2.mp3", started.getStringExtra(PlayMusicSevice.KEY_MUSIC_URLS));
		// Robolectric does not run started services by itself, so the service is built from the
		// captured intent and given one start command.
		ServiceController<PlayMusicSevice> service = Robolectric.buildService(PlayMusicSevice.class, started).create().startCommand(0, 1);
		settle();
		assertEquals(DataSource.toDataSource(music), player.get().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());

		detail.get().findViewById(R.id.btnPlayVideo).performClick();
		Intent video = shadowOf(detail.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(App.getServerUrl() + "/uploadfiles/story1.mp4", video.getDataString());
		assertEquals("video/*", video.getType());

		// Destroying the detail screen must stop the service; destroying the service must release
		// its player.
		detail.pause().stop().destroy();
		Intent stopped = shadowOf(detail.get()).getNextStoppedService();
		assertEquals(PlayMusicSevice.class.getName(), stopped.getComponent().getClassName());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.get().getState());
	}

	@Test
	public void pushesClearTheUnreadCountAndReload() throws Exception {
		main = TestSupport.login("s1", "123456");
		HomeworkFragment hw = open(4, "我的作业", HomeworkFragment.class);
		settle();
		ListView hwList = (ListView) hw.getView().findViewById(R.id.listView);
		// find throws if these screens were never attached, so the test relies on the menu
		// attaching them in advance.
		ListView kn = (ListView) find(KnowledgeFragment.class).getView().findViewById(R.id.listView);
		ListView st = (ListView) find(StudentStoryFragment.class).getView().findViewById(R.id.listView);
		ViewGroup food = (ViewGroup) open(5, "宝贝食谱", StudentFoodFragment.class).getView().findViewById(R.id.foodContentPanel);
		settle();

		RequestLogin t1 = TestSupport.request(new RequestLogin("t1", "123456", "2"));
		String text = "推送作业 " + System.nanoTime();
		// Publishes today's homework as t1, so the homework push has new content to load.
		RequestPubHomework pub = TestSupport.request(new RequestPubHomework(t1.data.userinfo.userToken, "0", "1", "1",
				day(0, "yyyy-MM-dd"), text, "", null));
		assertEquals(0, pub.responseCode);

		push(PushType.homework);
		assertTrue(texts(hwList).contains(text));
		View firstMeal = food.getChildAt(0);
		push(PushType.food);
		// A reloaded meal panel rebuilds its children, so the first child must be a different
		// view.
		assertNotSame(firstMeal, food.getChildAt(0));
		ListAdapter articles = kn.getAdapter();
		push(PushType.knowledge);
		// Reloaded article and story lists get a new adapter, so an identity check proves the
		// reload.
		assertNotSame(articles, kn.getAdapter());
		ListAdapter stories = st.getAdapter();
		push(PushType.story);
		assertNotSame(stories, st.getAdapter());
	}

	// ---------------------------------------------------------------- helpers

	/** A push as the push service delivers it; the screen clears the count the menu raised. */
	private void push(PushType type) {
		// Raises the unread count first, so the count returning to 0 proves the screen, not this
		// helper, handled the push.
		DBModel.increaseUnread(type.getCode());
		Intent intent = new Intent("com.baidu.android.pushservice.action.MESSAGE");
		intent.putExtra("message_string", "{\"title\":\"t\",\"description\":\"d\",\"custom_content\":{\"infoType\":\""
				+ type.getCode() + "\",\"infoId\":\"1\"}}");
		main.sendBroadcast(intent);
		settle();
		assertEquals(type.name(), 0, DBModel.fetchUnreadCount(type.getCode()));
	}

	private <T extends Fragment> T open(int id, String name, Class<T> type) {
		main.onMenuSelect(new MenuFragment.FunctionInfo(id, name));
		// Idling runs the fragment transaction the menu posted, before find looks for the
		// fragment.
		shadowOf(Looper.getMainLooper()).idle();
		T fragment = find(type);
		assertTrue(fragment.isVisible());
		return fragment;
	}

	private <T extends Fragment> T find(Class<T> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Returns the first attached fragment of the type, subclasses included.
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Waits until every request thread has answered and its reply has been handled. */
	private static void settle() {
		// The cache empties when every request thread has finished; the 50 ms after that let the
		// main looper handle the replies they posted.
		TestSupport.idleUntil("the replies", () -> App.threadCache.isEmpty());
		TestSupport.idleFor(50);
	}

	/**
	 * Taps first and lets its reply come back unhandled, then taps second while the server holds the
	 * second request, so the first reply is handled late; check runs then.
	 */
	private static void replyLate(View first, View second, Runnable check) throws Exception {
		first.performClick();
		// Waits in real time, up to 15 s, for the first request's thread to finish without idling
		// the looper, so its reply stays queued and unhandled.
		for (long end = System.currentTimeMillis() + 15000; !App.threadCache.isEmpty() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		// While this lock is held, the server cannot answer the second request, and idling the
		// looper handles the first reply, now stale.
		synchronized (TestSupport.serverStore()) {
			second.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			check.run();
		}
		// Runs after the lock is released, so the second request is answered and shown before the
		// caller's checks.
		settle();
	}

	/** Moves the main looper's clock on, for the screens' delayed work. */
	private static void advance(long ms) {
		// Steps in 100 ms slices so delayed tasks run in time order; a value that is not a
		// multiple of 100 rounds up, so 150 runs two slices, 200 ms.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private void pickDate(int year, int month, int day) {
		// The date button is the first child of the action bar's btnPublishInfoLayout.
		ViewGroup bar = (ViewGroup) main.getSupportActionBar().getCustomView().findViewById(R.id.btnPublishInfoLayout);
		bar.getChildAt(0).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Callers give months from 1, and DatePickerDialog counts from 0, hence the - 1.
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static Intent next(Activity from, Class<?> target) {
		// Consumes started intents until one names the target; the ones skipped are gone, and
		// intents without a component are passed over.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
				return i;
			}
		}
		throw new AssertionError(target.getSimpleName() + " not opened");
	}

	private static void loadMore(ListView list) {
		ListAdapter all = list.getAdapter();
		// The footer is the last item of the full adapter, not of rows, and tapping its content
		// asks for the next page.
		all.getView(all.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content).performClick();
		advance(2000);
		settle();
	}

	/** Pulls the list down from the top and lets go, as a finger does. */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, moves to 100, 350 and 600 in steps of 250, and up at 600 by 700 ms, a drag
		// long enough to trigger the refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 600; y += 250) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 10, 600, 0));
		advance(2000);
		settle();
	}

	private static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		assertNotNull("list not filled", a);
		// Unwraps the header adapter the pull-to-refresh list adds, so counts and positions are
		// the data rows only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static View row(ListView list, String content) {
		ListAdapter a = rows(list);
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			if (texts(v).contains(content)) {
				return v;
			}
		}
		// The message lists every row's text to show what was there instead.
		throw new AssertionError("no row " + content + " in " + texts(list));
	}

	/** Every text of a view tree, or of a list's rows, one a line. */
	private static String texts(View v) {
		StringBuilder out = new StringBuilder();
		// Checked before ViewGroup, since a ListView is one; its rows come from the adapter, not
		// from its laid-out children, and a ListView with no adapter falls through to the
		// ViewGroup branch.
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			ListAdapter a = rows((ListView) v);
			for (int i = 0; i < a.getCount(); i++) {
				out.append(texts(a.getView(i, null, (ListView) v)));
			}
		} else if (v instanceof TextView) {
			// Each text ends with a newline, which is why expected strings elsewhere end in "\n".
			out.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out.toString();
	}

	private static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private static String courses(WeekCourseFragment wc) {
		// Only the morning panel is read, so course checks see morning lessons alone.
		return texts(wc.getView().findViewById(R.id.coursePanelMorning));
	}

	/** Taps the picture of the meal with that title and returns the photos the pager gets. */
	private List<String> mealPhotos(ViewGroup panel, String title) {
		for (int i = 0; i < panel.getChildCount(); i++) {
			View meal = panel.getChildAt(i);
			// A meal block is matched when its collected text starts with the title, meaning the
			// heading comes first in the block.
			if (meal instanceof ViewGroup && texts(meal).startsWith(title)) {
				((ViewGroup) meal).getChildAt(0).performClick();
				String[] images = next(main, ImagePagerActivity.class).getStringArrayExtra("images");
				for (int k = 0; k < images.length; k++) {
					// Strips the server URL, so photos compare as server paths such as
					// /uploadfiles/food_s1.jpg.
					images[k] = images[k].substring(App.getServerUrl().length());
				}
				return Arrays.asList(images);
			}
		}
		throw new AssertionError("no meal " + title);
	}

	private static String day(int offset, String pattern) {
		// The L literal makes the product long, so offset -1 subtracts 86400000 ms, giving
		// yesterday's date in the screen's own pattern.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}
}
