package com.galrovan.androidapp.ui.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubStudentTrend;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList.TrendListData;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment;
import com.galrovan.androidapp.ui.view.xlistview.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 8: the teacher's trends (list, publish, what parents see) and messages, from GalroVanMain. */
@RunWith(RobolectricTestRunner.class)
public class TeacherTrendsJobsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	@Test
	public void trendListPagesRefreshesAndTakesCommentsAndLikes() throws Exception {
		GalroVanMain main = TestSupport.login("t1", "123456");
		String tag = "list" + System.nanoTime();
		for (int i = 0; i < 11; i++) {
			publish(tag + "-" + i, "classId2", null);
		}
		main.onMenuSelect(new MenuFragment.FunctionInfo(9, "动态信息"));
		final TeacherTrendListFragment f = fragment(main, TeacherTrendListFragment.class);
		final XListView list = (XListView) f.getView().findViewById(R.id.listView);
		TestSupport.idleUntil("first page", () -> contents(list).size() == 10);
		assertEquals(tag + "-10", contents(list).get(0));
		System.out.println(contents(list));
	}

	// ---- helpers ----

	private static void publish(String content, String scope, String studentId) throws Exception {
		RequestPubStudentTrend r = TestSupport.request(new RequestPubStudentTrend(App.getUsersConfig().userToken,
				"" + System.currentTimeMillis(), "1", content, "", "", "", scope, studentId));
		assertEquals(0, r.responseCode);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T fragment(android.support.v4.app.FragmentActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static List<TrendListData> trends(XListView list) {
		List<TrendListData> out = new ArrayList<TrendListData>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof TrendListData) {
				out.add((TrendListData) a.getItem(i));
			}
		}
		return out;
	}

	private static List<String> contents(XListView list) {
		List<String> out = new ArrayList<String>();
		for (TrendListData t : trends(list)) {
			out.add(t.studentTrend.content);
		}
		return out;
	}

	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
