/*
 * Checks the smaller rules the core relies on: turning server paths into full URLs, pinyin
 * initials and the letter-first contact sort, lenient date parsing and chat order, the logout
 * flags dropping requests, a second login replacing the first user's data, and a profile update
 * that keeps the stored token. Most checks are local. The stub server is still started for each
 * test, and the static session is cleared afterwards.
 */
package com.galrovan.androidapp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.serveragent.datas.RequestQuerySchool;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryUserProfile;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.utils.DateTimeHelper;
import com.galrovan.androidapp.utils.PinyinToolkit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Rules and branches the core's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	private static String ts() {
		return String.valueOf(System.currentTimeMillis());
	}

	@Test
	public void formatUrlPrefixesOnlyServerPaths() {
		String server = App.getServerUrl();
		// With a trailing slash on the server setting, the slash must not be doubled: paths with
		// and without a leading slash both come out as server plus a single slash plus the path.
		App.SERVER_URL = server + "/";
		String[] urls = {"/uploadfiles/a.jpg", "uploadfiles/b.aac", "http://other.example/c.jpg", "", null};
		App.formatUrl(urls);
		// An absolute URL stays as it is, an empty string stays empty, and a null entry becomes an
		// empty string.
		assertArrayEquals(new String[] {server + "/uploadfiles/a.jpg", server + "/uploadfiles/b.aac",
				"http://other.example/c.jpg", "", ""}, urls);
	}

	@Test
	public void pinyinInitialsSortLettersFirstAndHashLast() {
		// Each Chinese character becomes its lower-case pinyin initial, Latin letters keep their
		// case, and empty or null gives "#".
		assertEquals("zs", PinyinToolkit.cn2FirstSpell("张三"));
		assertEquals("Bobw", PinyinToolkit.cn2FirstSpell("Bob王"));
		assertEquals("#", PinyinToolkit.cn2FirstSpell(""));
		assertEquals("#", PinyinToolkit.cn2FirstSpell(null));

		List<UserInfo> users = new ArrayList<UserInfo>();
		for (String name : new String[] {"张三", "3号", "李四", null, "Bob王", "anna"}) {
			UserInfo u = new UserInfo();
			u.realName = name;
			u.firstLetter = PinyinToolkit.cn2FirstSpell(name);
			users.add(u);
		}
		// The expected result puts letter initials first, compared without regard to case ("anna"
		// before "Bobw", then "ls" before "zs"). The digit name and the null name ("#") come last,
		// in either order.
		App.sortPinying(users);
		List<String> order = new ArrayList<String>();
		for (UserInfo u : users)
			order.add(u.realName);
		assertEquals(Arrays.asList("anna", "Bob王", "李四", "张三"), order.subList(0, 4));
		assertTrue(order.toString(), order.subList(4, 6).containsAll(Arrays.asList("3号", null)));
	}

	@Test
	public void datesParseTolerantlyAndChatsSortByParsedTime() {
		Calendar c = Calendar.getInstance();
		// Fractional seconds are accepted, and the whole seconds (30) are kept.
		c.setTime(DateTimeHelper.parseDateTime("2015-04-09 10:05:30.123"));
		assertEquals(2015, c.get(Calendar.YEAR));
		assertEquals(30, c.get(Calendar.SECOND));
		// A 'T' between date and time parses to the same instant as a space.
		assertEquals(DateTimeHelper.parseDateTime("2015-04-09 10:05:30"),
				DateTimeHelper.parseDateTime("2015-04-09T10:05:30"));
		// A single-digit month and day parse without padding.
		c.setTime(DateTimeHelper.parseDateTime("2015-4-9"));
		assertEquals(Calendar.APRIL, c.get(Calendar.MONTH));
		assertEquals(9, c.get(Calendar.DAY_OF_MONTH));
		// The "/Date(ms)/" form gives exactly the milliseconds inside the brackets.
		assertEquals(1428563108907L, DateTimeHelper.parseDateTime("/Date(1428563108907)/").getTime());
		// Text that cannot be parsed still gives a Date, so callers never get null.
		assertNotNull("never null", DateTimeHelper.parseDateTime("不是时间"));

		// Oldest first: a "/Date(ms)/" of 2017 comes after text times of 2015, equal times by id.
		List<ChatMessage> chat = new ArrayList<ChatMessage>();
		for (String t : new String[] {"/Date(1500000000000)/", "2015-04-09T10:00:00", "2015-04-09 09:00:00", "2015-04-09T10:00:00"}) {
			ChatMessage m = new ChatMessage();
			// Ids are 10, 9, 8, 7 in the order of the times above. Sorted result: 8 (09:00), then
			// the two 10:00 messages by id (7, 9), then 10 (2017), giving {8, 7, 9, 10}.
			m.messageId = 10 - chat.size();
			m.addTime = t;
			chat.add(m);
		}
		Collections.sort(chat, App.getComparator());
		int[] ids = new int[chat.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = chat.get(i).messageId;
		assertArrayEquals(new int[] {8, 7, 9, 10}, ids);
	}

	@Test
	public void logoutDropsRequestsUntilTheNextLogin() throws Exception {
		RequestLogin reply = TestSupport.request(new RequestLogin("s1", "123456", ts()));
		String token = reply.data.userinfo.userToken;
		// Both flags are set as after a logout, and a request is then dropped with no reply, even
		// though the token is valid.
		App.isLogout = true;
		App.appUserKickout = true;
		assertNull("dropped after a logout", TestSupport.request(new RequestQuerySchool(token, ts(), "1")));

		// The new login must clear both flags, or every later request would still be dropped.
		App.login(reply);
		RequestQuerySchool school = TestSupport.request(new RequestQuerySchool(token, ts(), "1"));
		assertNotNull("the new login must reset the session flags", school);
		assertEquals("阳光幼儿园", school.data.schoolName);
	}

	@Test
	public void anotherLoginGetsItsOwnDatabaseAndClasses() throws Exception {
		RequestLogin teacher = TestSupport.request(new RequestLogin("t1", "123456", ts()));
		App.login(teacher);
		// A second login with no logout in between: classes and school must come from the new user
		// only.
		App.login(TestSupport.request(new RequestLogin("s3", "123456", ts())));

		List<String> classes = new ArrayList<String>();
		for (ClassInfo ci : DBModel.fetchClasses())
			classes.add(ci.className);
		assertEquals(Arrays.asList("小一班"), classes);
		assertEquals("阳光幼儿园", DBModel.fetchSchool().schoolName);
		// The first user's row is gone, and the lookup returns an empty UserInfo with userId 0
		// rather than null.
		assertEquals(0, DBModel.fetchUserInfo(teacher.data.userinfo.userId).userId);
		// Functions stay per user; a user without any gets an empty map, never null.
		assertTrue(App.getFunctions(String.valueOf(App.getUsersConfig().userId)).containsKey("我的作业"));
		assertTrue(App.getFunctions(String.valueOf(teacher.data.userinfo.userId)).containsKey("签到点名"));
		// An id with no stored functions gives an empty map, so callers can use containsKey
		// without a null check.
		assertTrue(App.getFunctions("-1").isEmpty());
	}

	@Test
	public void profileUpdateWithoutTokenKeepsTheToken() throws Exception {
		App.login(TestSupport.request(new RequestLogin("s2", "123456", ts())));
		String token = App.getUsersConfig().userToken;
		RequestQueryUserProfile reply = TestSupport.request(new RequestQueryUserProfile(token, ts(), "1", null));
		UserInfo profile = reply.data;
		// A profile with no token must not wipe the stored one. updateUserInfo keeps the token but
		// takes the new icon, both in memory and in the database row.
		profile.userToken = null;
		profile.icon = "/uploadfiles/core-rules-icon.jpg";
		App.updateUserInfo(profile);

		assertEquals(token, App.getUsersConfig().userToken);
		assertEquals("/uploadfiles/core-rules-icon.jpg", App.getUsersConfig().icon);
		UserInfo row = DBModel.fetchUserInfo(profile.userId);
		assertEquals(token, row.userToken);
		assertEquals("/uploadfiles/core-rules-icon.jpg", row.icon);
	}
}
