/*
 * Drives the app end to end under Robolectric, from the start screen through log-in to the main
 * screen and its sliding menu. Before each test TestSupport starts its server, and after each test
 * TestSupport.reset runs. The static helpers read the main screen directly: the menu's entry ids
 * in adapter order, a row's unread badge and the custom action-bar title. The tests compare these
 * with what each role should see after log-in and with where each menu choice leads: a content
 * screen or a separate activity.
 */
package com.galrovan.androidapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment.FunctionInfo;
import com.galrovan.androidapp.ui.student.StudentReviewTeacherActivity;
import com.galrovan.androidapp.ui.teacher.GrowingupFilesActivity;
import com.galrovan.androidapp.ui.teacher.ParentReviewActivity;
import com.galrovan.androidapp.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Issue 4, jobs 1-3: start, log in, the main screen and its menu. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginMenuTest {
	/**
	 * Taken from RuntimeEnvironment in setUp; the tests use it to register receivers, send
	 * broadcasts and read shared preferences.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Runs after every test. menuOffersWhatMainHandlesPerRole also calls it partway through so
		// that its second log-in starts from a clean state.
		TestSupport.reset();
	}

	static ListView menuList(GalroVanMain main) {
		return (ListView) main.findViewById(R.id.menuList);
	}

	/**
	 * Builds the array in adapter order, so assertArrayEquals checks both which entries exist and
	 * their order. Every adapter item must be a FunctionInfo, or the cast throws.
	 */
	static int[] menuIds(GalroVanMain main) {
		ListAdapter adapter = menuList(main).getAdapter();
		int[] ids = new int[adapter.getCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((FunctionInfo) adapter.getItem(i)).id;
		}
		return ids;
	}

	/** The badge text of the entry with this id, or null when it is hidden. */
	static String badge(GalroVanMain main, int id) {
		ListView list = menuList(main);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((FunctionInfo) adapter.getItem(i)).id == id) {
				// Renders the row fresh with a null convertView, so the badge reflects the counts
				// as they are now. Any visibility other than VISIBLE counts as hidden and gives
				// null.
				TextView unread = (TextView) adapter.getView(i, null, list).findViewById(R.id.menuUnread);
				return unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : null;
			}
		}
		// Throwing here, instead of returning null, keeps a missing entry apart from an entry
		// whose badge is hidden.
		throw new AssertionError("no menu entry " + id);
	}

	static String title(GalroVanMain main) {
		return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.titleText)).getText().toString();
	}

	@Test
	public void startSendsToLoginThenToMainAndStartsPush() throws Exception {
		// Records the action of every broadcast that matches the filter below, so the test can
		// check that the app sent its own net-connect action.
		final List<String> seen = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				seen.add(i.getAction());
			}
		}, new IntentFilter("INTENT_ACTION_NET_CONNECT"));

		// TestSupport.launch returns the intent the start screen fired. With no one logged in,
		// that intent targets LoginActivity.
		Intent first = TestSupport.launch();
		assertEquals(LoginActivity.class.getName(), first.getComponent().getClassName());
		// The push bind result arrives asynchronously, so the test idles until a push user id is
		// stored before it checks the channel id.
		TestSupport.idleUntil("the push bind result", () -> Utils.getBaiduUserId(app).length() > 0);
		assertTrue(Utils.getBaiduChannelId(app).length() > 0);

		// A system connectivity broadcast should lead to the app's INTENT_ACTION_NET_CONNECT
		// broadcast. The 100 ms idle lets the main looper deliver both.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.idleFor(100);
		assertTrue(seen.contains("INTENT_ACTION_NET_CONNECT"));

		TestSupport.login("s2", "123456");
		// Once a log-in has succeeded, the same start route leads straight to GalroVanMain.
		Intent again = TestSupport.launch();
		assertEquals(GalroVanMain.class.getName(), again.getComponent().getClassName());
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordThenLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, TestSupport.launch()).setup().get();
		EditText account = (EditText) login.findViewById(R.id.editAccount);
		EditText password = (EditText) login.findViewById(R.id.editPassword);
		account.setText("");
		password.setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		account.setText("s1");
		password.setText("");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// An empty App.threadCache is taken as proof that neither refused click started a request.
		// Empty fields are refused before anything is sent.
		assertTrue("a request went out", App.threadCache.isEmpty());

		password.setText("wrong");
		login.findViewById(R.id.btnLogin).performClick();
		// The wrong password does reach the server, so the test waits for the refusal toast and
		// then checks that no activity was started.
		TestSupport.idleUntil("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());

		// Set to true first, so the assertFalse below proves that a successful log-in clears it.
		App.isLogout = true;
		GalroVanMain main = TestSupport.login("s1", "123456");
		assertFalse(App.isLogout);
		assertEquals("张小明", App.getUsersConfig().realName);
		assertEquals(1, DBModel.fetchSchool().schoolId);
		assertEquals(1, DBModel.fetchClasses().get(0).classId);
		assertNotNull(main);

		// The account is remembered: the next login screen offers it with its password.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AutoCompleteTextView remembered = (AutoCompleteTextView) next.findViewById(R.id.editAccount);
		EditText pwd = (EditText) next.findViewById(R.id.editPassword);
		assertEquals("s1", remembered.getText().toString());
		assertEquals("123456", pwd.getText().toString());
		pwd.setText("");
		// The item-click listener takes the list as its parent, so a throwaway ListView carrying
		// the field's adapter is passed in. Choosing position 0 must restore the cleared password.
		ListView dropDown = new ListView(next);
		dropDown.setAdapter(remembered.getAdapter());
		remembered.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
		assertEquals("123456", pwd.getText().toString());
	}

	@Test
	public void menuOffersWhatMainHandlesPerRole() throws Exception {
		GalroVanMain parent = TestSupport.login("s1", "123456");
		assertEquals("张小明", ((TextView) parent.findViewById(R.id.userName)).getText().toString());
		assertEquals("校园信息", title(parent));
		// The parent's entry ids, in menu order. Clicking position 3 reaches id 3, and positions 8
		// and 9 reach ids 100 and 102.
		assertArrayEquals(new int[] { 8, 1, 2, 3, 4, 5, 6, 7, 100, 102, 15 }, menuIds(parent));
		ListView list = menuList(parent);
		assertTrue(parent.getSlidingMenu().isMenuShowing());
		list.performItemClick(null, 3, 3);
		assertEquals("每周课表", title(parent));
		// Choosing an entry closes the sliding menu; the action button opens it again.
		assertFalse(parent.getSlidingMenu().isMenuShowing());
		parent.getSupportActionBar().getCustomView().findViewById(R.id.btnAction).performClick();
		assertTrue(parent.getSlidingMenu().isMenuShowing());
		// Ids 100 and 102 start their own activities instead of swapping the content screen.
		list.performItemClick(null, 8, 8);
		assertEquals(StudentReviewTeacherActivity.class.getName(),
				shadowOf(parent).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 9, 9);
		assertEquals(GrowingupFilesActivity.class.getName(),
				shadowOf(parent).getNextStartedActivity().getComponent().getClassName());
		TestSupport.reset();

		GalroVanMain staff = TestSupport.login("t1", "123456");
		assertArrayEquals(new int[] { 8, 9, 10, 11, 3, 12, 5, 6, 7, 13, 14, 101, 15 }, menuIds(staff));
		// These titles belong to positions 0 to 10 of the staff menu (ids 8 to 14). Id 101, at
		// position 11, starts an activity instead and is checked separately below.
		String[] titles = { "校园信息", "动态发布", "留言列表", "签到点名", "每周课表", "发布作业", "宝贝食谱", "育儿知识", "睡前故事", "家园共育", "成长档案" };
		for (int i = 0; i < titles.length; i++) {
			menuList(staff).performItemClick(null, i, i);
			// The 50 ms idle lets the fragment switch commit before the title is read.
			TestSupport.idleFor(50);
			assertEquals(titles[i], title(staff));
		}
		staff.onMenuSelect(new FunctionInfo(101, "家长评价"));
		assertEquals(ParentReviewActivity.class.getName(),
				shadowOf(staff).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainWithoutTheSchoolEntrySwitchesToTheOthers() throws Exception {
		TestSupport.login("s1", "123456");
		// The per-user key functions_<userId> is rewritten so the stored list lacks the school
		// entry. commit() writes synchronously, so the main screen built next finds the new value.
		app.getSharedPreferences("galrovan_app", Context.MODE_PRIVATE).edit()
				.putString("functions_" + App.getUsersConfig().userId, "我的动态,每周课表").commit();
		GalroVanMain main = Robolectric.buildActivity(GalroVanMain.class).setup().get();
		main.onMenuSelect(new FunctionInfo(3, "每周课表"));
		TestSupport.idleFor(50);
		assertEquals("每周课表", title(main));
	}

	@Test
	public void menuBadgesFollowUnreadCountsAndSurviveANullNewsList() throws Exception {
		GalroVanMain main = TestSupport.login("s1", "123456");
		// Clearing first and then adding two makes the expected count exactly 2, whatever earlier
		// tests left behind.
		DBModel.clearUnread(PushType.homework.getCode());
		DBModel.increaseUnread(PushType.homework.getCode());
		DBModel.increaseUnread(PushType.homework.getCode());
		app.sendBroadcast(new Intent("INTENT_ACTION_MENU_REFRESH"));
		TestSupport.idleFor(50);
		assertEquals("2", badge(main, 4));

		// A null news list in the cache must not break the menu refresh, and the homework badge
		// must still read 2.
		Cache.newsDatas.put(PushType.news.getCode(), null);
		app.sendBroadcast(new Intent("INTENT_ACTION_MENU_REFRESH"));
		TestSupport.idleFor(50);
		assertEquals("2", badge(main, 4));

		// Opening the entry hides its badge and switches the title.
		main.onMenuSelect(new FunctionInfo(4, "我的作业"));
		TestSupport.idleFor(50);
		assertNull(badge(main, 4));
		assertEquals("我的作业", title(main));
	}
}
