/*
 * Runs the school-information screens under Robolectric. Each test first publishes news,
 * activities or notices directly through TestSupport requests as the teacher t1. It then logs in
 * as a parent or a teacher, opens SchoolInfoFragment from the menu, and checks what its tab
 * fragments, NewsDetailActivity, ImagePagerActivity and AboutActivity show. Every published title
 * carries the per-instance tag, so a test finds its own items among whatever the server already
 * holds. The list checks render adapter rows directly and poll with TestSupport.idleUntil, because
 * the lists fill asynchronously.
 */
package com.galrovan.androidapp.ui.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubNews;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubNewsReply;
import com.galrovan.androidapp.business.userdata.Info;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment;
import com.galrovan.androidapp.ui.teacher.SchoolInfoFragment;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;
import com.galrovan.androidapp.ui.view.xlistview.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Issue 5: school lists, detail and replies, sign-up, pictures and about, from GalroVanMain's first screen. */
@RunWith(RobolectricTestRunner.class)
public class SchoolInfoJobsTest {
	/**
	 * System.nanoTime() % 100000000 keeps at most eight digits: a nanoTime of 123456789012 gives
	 * "J56789012".
	 */
	private final String tag = "J" + System.nanoTime() % 100000000;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	// ---- jobs ----

	@Test
	public void parentSeesSchoolListsNewestFirst() throws Exception {
		checkLists("s1", 8, "校园动态");
	}

	@Test
	public void teacherSeesSchoolListsNewestFirst() throws Exception {
		// Teachers reach the school screen through menu id 0, while parents use id 8.
		checkLists("t1", 0, "校园信息");
	}

	private void checkLists(String account, int menuId, String menuName) throws Exception {
		Info classTwo = new Info();
		classTwo.scope = "2";
		// Published in order (class-two item, old news, new news, activity, notice), so
		// newest-first lists must show the later items higher up.
		publish(1, tag + "二班", "<p>二班</p>", classTwo);
		int old = publish(1, tag + "旧闻", "<p>旧</p>", null);
		publish(1, tag + "新闻", "<style>p{color:red}</style><p>摘要<b>" + tag + "</b></p>", null);
		publish(2, tag + "活动", "<p>活动内容</p>", null);
		publish(3, tag + "通知", "<script>var x=1;</script><p>通知" + tag + "</p>", null);
		reply(old, "好");
		GalroVanMain main = TestSupport.login(account, "123456");
		View bar = main.getSupportActionBar().getCustomView();
		assertEquals("校园信息", text(bar, R.id.titleText));
		// The bar's publish-button holder must have no children on this screen, for both roles.
		assertEquals(0, ((ViewGroup) bar.findViewById(R.id.btnPublishInfoLayout)).getChildCount());
		SchoolInfoFragment school = open(main, menuId, menuName);

		Fragment all = child(school, AllFragment.class);
		// The all tab prefixes each title with its type in brackets. Waiting for the oldest news
		// item means the rows have loaded far enough to compare positions.
		List<View> rows = awaitRows(all, "【新闻】" + tag + "旧闻");
		List<String> titles = texts(rows, R.id.newsTitle);
		assertTrue(titles.toString(), titles.indexOf("【通知】" + tag + "通知") < titles.indexOf("【活动】" + tag + "活动"));
		assertTrue(titles.indexOf("【新闻】" + tag + "新闻") < titles.indexOf("【新闻】" + tag + "旧闻"));

		school.getView().findViewById(R.id.btnNews).performClick();
		rows = awaitRows(child(school, NewsFragment.class), tag + "旧闻");
		titles = texts(rows, R.id.newsTitle);
		int i = titles.indexOf(tag + "新闻");
		// On the news tab, the new item must sit directly above the old one, since no news was
		// published between them.
		assertEquals(titles.toString(), i + 1, titles.indexOf(tag + "旧闻"));
		// The summary drops the style block and the markup but keeps the bold text: the published
		// HTML must render as the summary text followed by the tag.
		assertEquals("摘要" + tag, text(rows.get(i), R.id.newsContent).trim());
		// The single reply went to the old item, so only that row shows a count of 1.
		assertEquals("评论(1)", text(rows.get(i + 1), R.id.tvReply));
		assertEquals("评论(0)", text(rows.get(i), R.id.tvReply));
		// s1 is in class 1 only; t1 teaches classes 1 and 2
		assertEquals(menuId == 0, row(rows, tag + "二班") != null);

		school.getView().findViewById(R.id.btnActivity).performClick();
		rows = awaitRows(child(school, ActionFragment.class), tag + "活动");
		// Before any sign-up, the row's registered marker is gone.
		assertEquals(View.GONE, row(rows, tag + "活动").findViewById(R.id.registed).getVisibility());

		school.getView().findViewById(R.id.btnNotice).performClick();
		// Notice rows are matched with a null title (any row at all), because row() looks up
		// newsTitle. The newest notice, which is this test's own, comes first, with its script
		// block removed.
		rows = awaitRows(child(school, NoticeFragment.class), null);
		assertEquals("通知" + tag, texts(rows, R.id.noticeContent).get(0).trim());
	}

	@Test
	public void teacherReadsNewsDetailAndReplies() throws Exception {
		int id = publish(1, tag + "详情", "<p>正文" + tag + "</p>", null);
		reply(id, "第一条");
		GalroVanMain main = TestSupport.login("t1", "123456");
		SchoolInfoFragment school = open(main, 0, "校园信息");
		school.getView().findViewById(R.id.btnNews).performClick();
		NewsDetailActivity detail = openDetail(main, row(awaitRows(child(school, NewsFragment.class), tag + "详情"), tag + "详情"));
		assertEquals("新闻详细", text(detail, R.id.titleText));
		assertEquals(tag + "详情", text(detail, R.id.newsTitle));
		// Only the prefix is checked: the time label followed by a year that starts with 20.
		assertTrue(text(detail, R.id.newsTime).startsWith("时间 : 20"));
		assertEquals("<p>正文" + tag + "</p>",
				shadowOf((WebView) detail.findViewById(R.id.newsContent)).getLastLoadDataWithBaseURL().data);
		ViewGroup replies = (ViewGroup) detail.findViewById(R.id.replyListPanel);
		awaitText(replies, "王老师 : 第一条");

		EditText edit = (EditText) detail.findViewById(R.id.editReply);
		// An empty reply is refused with a toast and no request. After a real reply the field is
		// cleared, and the panel keeps the earlier reply next to the new one.
		detail.findViewById(R.id.replyCommit).performClick();
		assertEquals("请输入评论内容。", ShadowToast.getTextOfLatestToast());
		edit.setText("第二条" + tag);
		detail.findViewById(R.id.replyCommit).performClick();
		awaitText(replies, "王老师 : 第二条" + tag);
		assertEquals("", edit.getText().toString());
		assertTrue(allText(replies).contains("王老师 : 第一条"));
	}

	@Test
	public void parentSignsUpForActivityOnce() throws Exception {
		Info extra = new Info();
		extra.linkman = "赵老师";
		extra.telephone = "010-12345678";
		publish(2, tag + "报名", "<p>亲子活动</p>", extra);
		GalroVanMain main = TestSupport.login("s1", "123456");
		SchoolInfoFragment school = open(main, 8, "校园动态");
		school.getView().findViewById(R.id.btnActivity).performClick();
		Fragment actions = child(school, ActionFragment.class);
		View row = row(awaitRows(actions, tag + "报名"), tag + "报名");
		final NewsDetailActivity detail = openDetail(main, row);
		assertEquals("活动详细", text(detail, R.id.titleText));
		assertEquals("赵老师", text(detail, R.id.linkMan));
		assertEquals("010-12345678", text(detail, R.id.phone));
		View register = detail.findViewById(R.id.btnOnlineRegist);
		assertEquals(View.VISIBLE, register.getVisibility());
		register.performClick();
		// A successful sign-up finishes the detail screen, so the test polls until it is finishing
		// and only then reads the toast.
		TestSupport.idleUntil("the sign-up", () -> detail.isFinishing());
		assertEquals("活动报名成功", ShadowToast.getTextOfLatestToast());

		// Opening the same row again and signing up a second time is refused on the spot, and this
		// time the screen stays open.
		NewsDetailActivity again = openDetail(main, row);
		again.findViewById(R.id.btnOnlineRegist).performClick();
		assertEquals("您已经报名.", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());

		// The list is rendered again with rows(actions), so the marker reflects the sign-up
		// instead of the stale row view.
		assertEquals(View.VISIBLE, row(rows(actions), tag + "报名").findViewById(R.id.registed).getVisibility());
	}

	@Test
	public void parentSwipesNewsPicturesFullScreen() throws Exception {
		Info pics = new Info();
		pics.pics = "/uploadfiles/news1.jpg,/uploadfiles/news2.jpg,/uploadfiles/school1.jpg";
		publish(1, tag + "图片", "<p>图</p>", pics);
		GalroVanMain main = TestSupport.login("s2", "123456");
		SchoolInfoFragment school = open(main, 8, "校园动态");
		school.getView().findViewById(R.id.btnNews).performClick();
		NewsDetailActivity detail = openDetail(main, row(awaitRows(child(school, NewsFragment.class), tag + "图片"), tag + "图片"));
		ViewGroup panel = (ViewGroup) detail.findViewById(R.id.picsPanel);
		// One thumbnail for each of the three comma-separated paths.
		assertEquals(3, panel.getChildCount());
		panel.getChildAt(1).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
		// The pager gets full URLs, so only the path suffix is compared. Index 1 is the clicked
		// second picture.
		assertTrue(intent.getStringArrayExtra("images")[1].endsWith("/uploadfiles/news2.jpg"));
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) pager.findViewById(R.id.image_pager);
		// The pager opens on the clicked index. The indicator counts from 1, so index 1 reads
		// "2/3".
		assertEquals(1, vp.getCurrentItem());
		assertEquals("2/3", text(pager, R.id.image_pager_indicator));
		vp.setCurrentItem(2);
		assertEquals("3/3", text(pager, R.id.image_pager_indicator));
		vp.setCurrentItem(0);
		assertEquals("1/3", text(pager, R.id.image_pager_indicator));
	}

	@Test
	public void teacherOpensAboutTheSchool() throws Exception {
		GalroVanMain main = TestSupport.login("t1", "123456");
		SchoolInfoFragment school = open(main, 0, "校园信息");
		// Cleared so that the About screen must load the school details itself instead of reading
		// them from the cache.
		Cache.schoolInfo = null;
		school.getView().findViewById(R.id.btnAbout).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		// the map shows the picture the server serves, not the 48x48 stub icon
		final Bitmap served = BitmapFactory.decodeStream(new URL(App.getServerUrl() + "/uploadfiles/school_map.png").openStream());
		final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		TestSupport.idleUntil("the school and its map", () -> text(about, R.id.phone).length() > 0
				&& ((BitmapDrawable) ((ImageView) about.findViewById(R.id.map)).getDrawable()).getBitmap().getWidth() == served.getWidth());
		assertEquals("010-88886666", text(about, R.id.phone));
		// Only the fax label shows, with nothing after it.
		assertEquals("传真：", text(about, R.id.fax));
		assertEquals("地址：幸福路 88 号", text(about, R.id.address));
		assertEquals("阳光幼儿园", Cache.schoolInfo.schoolName);
		boolean sent = false;
		// Scans every broadcast the application sent, looking for the school-info load action.
		for (Intent b : shadowOf(about.getApplication()).getBroadcastIntents()) {
			sent |= "INTENT_ACTION_LOAD_SCHOOL_INFO".equals(b.getAction());
		}
		assertTrue(sent);
		about.findViewById(R.id.map).performClick();
		Intent map = shadowOf(about).getNextStartedActivity();
		assertTrue(map.getStringArrayExtra("images")[0].endsWith("/uploadfiles/school_map.png"));
	}

	// ---- what the lists rest on ----

	@Test
	public void pagingSkipsWhatIsHeldAndRefreshStartsOver() throws Exception {
		// Twelve news items, 页0 to 页11. A page of 10 newest-first holds 页11 down to 页2, which
		// leaves 页1 and 页0 for the next page.
		for (int i = 0; i < 12; i++) {
			publish(1, tag + "页" + i, "<p>" + i + "</p>", null);
		}
		GalroVanMain main = TestSupport.login("t1", "123456");
		SchoolInfoFragment school = open(main, 0, "校园信息");
		school.getView().findViewById(R.id.btnNews).performClick();
		final Fragment news = child(school, NewsFragment.class);
		List<String> titles = texts(awaitRows(news, tag + "页2"), R.id.newsTitle);
		assertEquals(10, titles.size());
		assertEquals(tag + "页11", titles.get(0));
		assertFalse(titles.contains(tag + "页1"));

		listener(news).onLoadMore();
		// Two seconds of looper time let the next-page request and the list update run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		titles = texts(awaitRows(news, tag + "页0"), R.id.newsTitle);
		assertTrue(titles.size() > 10);
		Set<Integer> ids = new HashSet<Integer>();
		// Key 1 is news type 1. Adding each infoId to a set fails on the first id that shows up
		// twice, and the count check then ties the cache to the rendered rows.
		for (Info info : Cache.newsDatas.get(1)) {
			assertTrue("shown twice: " + info.title, ids.add(info.infoId));
		}
		assertEquals(titles.size(), ids.size());
		assertEquals(titles.indexOf(tag + "页2") + 1, titles.indexOf(tag + "页1"));

		publish(1, tag + "页12", "<p>12</p>", null);
		// After a new item, a refresh starts over from the first page: 10 rows from 页12 down to
		// 页3.
		listener(news).onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		titles = texts(awaitRows(news, tag + "页12"), R.id.newsTitle);
		assertEquals(10, titles.size());
		assertEquals(tag + "页12", titles.get(0));
		assertFalse(titles.contains(tag + "页1"));
	}

	// ---- helpers ----

	private static String token;

	/**
	 * Logs t1 in once through a direct request and keeps the token in a static field for every
	 * later publish and reply in this class.
	 */
	private static String staffToken() throws Exception {
		if (token == null) {
			RequestLogin login = TestSupport.request(new RequestLogin("t1", "123456", "1"));
			token = login.data.userinfo.userToken;
		}
		return token;
	}

	/** Publishes as the teacher t1, into class 1 unless info gives a scope; returns the new info id. */
	private static int publish(int type, String title, String content, Info info) throws Exception {
		if (info == null) {
			info = new Info();
		}
		info.content = content;
		if (info.scope == null) {
			info.scope = "1";
		}
		// Type 1 is news, 2 an activity and 3 a notice, as the tests use them. A non-zero response
		// code fails with the server's message, and the returned data must parse as the new info
		// id.
		RequestPubNews pub = TestSupport.request(new RequestPubNews(staffToken(), "" + System.currentTimeMillis(), "1",
				"" + type, title, info));
		assertEquals(pub.responseMessage, 0, pub.responseCode);
		return Integer.parseInt(pub.data);
	}

	private static void reply(int infoId, String content) throws Exception {
		RequestPubNewsReply r = TestSupport.request(new RequestPubNewsReply(staffToken(), "" + System.currentTimeMillis(),
				"1", content, "" + infoId));
		assertEquals(r.responseMessage, 0, r.responseCode);
	}

	/**
	 * Switches the main screen to the menu entry, idles 50 ms for the transaction, then returns
	 * the first visible SchoolInfoFragment. It fails if no such fragment is visible.
	 */
	private static SchoolInfoFragment open(GalroVanMain main, int id, String name) {
		main.onMenuSelect(new MenuFragment.FunctionInfo(id, name));
		TestSupport.idleFor(50);
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SchoolInfoFragment && f.isVisible()) {
				return (SchoolInfoFragment) f;
			}
		}
		throw new AssertionError("no school screen shown");
	}

	/**
	 * Returns the first child fragment of the given class and does not wait. Callers click the tab
	 * button first, so the fragment must already exist.
	 */
	private static Fragment child(Fragment parent, Class<?> type) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no tab " + type.getSimpleName());
	}

	private static XListView.IXListViewListener listener(Fragment list) {
		return (XListView.IXListViewListener) list;
	}

	/** The rows the list's adapter gives, rendered as the list renders them. */
	private static List<View> rows(Fragment list) {
		XListView view = (XListView) list.getView().findViewById(R.id.listView);
		ListAdapter adapter = view.getAdapter();
		// XListView wraps its adapter with header and footer rows, so the wrapped adapter is used
		// so that only data rows are counted.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(adapter.getView(i, null, view));
		}
		return out;
	}

	private static List<View> awaitRows(final Fragment list, final String title) {
		TestSupport.idleUntil("a row " + title, () -> {
			List<View> rows = rows(list);
			// A null title means any row at all will do.
			return title == null ? rows.size() > 0 : row(rows, title) != null;
		});
		return rows(list);
	}

	private static View row(List<View> rows, String title) {
		for (View r : rows) {
			// Matches on the end of the title, because the all tab prefixes titles with the item's
			// type.
			if (text(r, R.id.newsTitle).endsWith(title)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The row's click must start an activity on the main screen. That intent is then used to build
	 * the detail activity, so its extras arrive intact.
	 */
	private static NewsDetailActivity openDetail(GalroVanMain main, View row) {
		row.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
	}

	private static void awaitText(final ViewGroup panel, final String line) {
		TestSupport.idleUntil(line, () -> allText(panel).contains(line));
	}

	/**
	 * Collects only direct TextView children, so nested text is not included.
	 */
	private static List<String> allText(ViewGroup panel) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (panel.getChildAt(i) instanceof TextView) {
				out.add(((TextView) panel.getChildAt(i)).getText().toString());
			}
		}
		return out;
	}

	private static List<String> texts(List<View> rows, int id) {
		List<String> out = new ArrayList<String>();
		for (View r : rows) {
			out.add(text(r, id));
		}
		return out;
	}

	private static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		// Returns "" when the view lacks the id, which lets row() scan notice rows that have no
		// newsTitle.
		return t == null ? "" : t.getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
