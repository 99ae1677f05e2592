/*
 * Runs the core's main jobs end to end against the stub server: logging in and what that leaves in
 * App, Cache and the database, refused logins and kick-outs, contact sync, a file upload that is
 * then downloaded again, and local read state that must survive a restart. Each test starts from a
 * raw request or a fresh login. tearDown clears the static session, so the next test starts logged
 * out.
 */
package com.galrovan.androidapp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.business.serveragent.ParseResponse;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.serveragent.datas.RequestQuerySchool;
import com.galrovan.androidapp.business.serveragent.datas.RequestUploadFile;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.Info;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.business.userdata.enums.ContentType;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.KickoutConfirmActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Issue 3's jobs: the core (App, NetUtil, the DAOs) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

	@Before
	public void setUp() throws Exception {
		// The server starts only on the first call. Each later call just points App.SERVER_URL at
		// it again before the test.
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Robolectric keeps static fields from one test to the next. Without this reset, the
		// logged-in user and the kick-out flags would carry over.
		TestSupport.reset();
	}

	/** Logs in through RequestServerThread/ParseResponse and hands the reply to App, as LoginActivity does. */
	static RequestLogin login(String account) throws Exception {
		// The request goes through RequestServerThread and is parsed like a real reply. A null
		// reply means nothing came back within 15 s or the parse dropped it.
		RequestLogin reply = TestSupport.request(new RequestLogin(account, "123456", ts()));
		assertNotNull("no login reply", reply);
		// The server's message is used as the failure text, so a refused login shows why. A
		// response code of 0 means success.
		assertEquals(reply.responseMessage, 0, reply.responseCode);
		// App.login stores the user, school and classes. The tests below read them back from App,
		// Cache and DBModel.
		App.login(reply);
		return reply;
	}

	/**
	 * Current time in milliseconds as a string, passed as each request's timestamp argument.
	 */
	static String ts() {
		return String.valueOf(System.currentTimeMillis());
	}

	private static List<String> names(List<UserInfo> users) {
		List<String> names = new ArrayList<String>();
		for (UserInfo u : users)
			names.add(u.realName);
		return names;
	}

	@Test
	public void loginLeavesUserSchoolClassesAndFunctions() throws Exception {
		// Account t1 is expected to be a teacher (userType 2) of two classes, whose functions
		// include roll call but not the homework entry.
		RequestLogin reply = login("t1");

		UserInfo user = App.getUsersConfig();
		assertEquals("王老师", user.realName);
		assertEquals(reply.data.userinfo.userToken, user.userToken);
		assertEquals(2, user.userType);
		// The logged-in user must be held in App's config and also stored in the database under
		// its userId.
		assertEquals("王老师", DBModel.fetchUserInfo(user.userId).realName);

		assertEquals("阳光幼儿园", DBModel.fetchSchool().schoolName);
		// The in-memory school and the stored school must agree, so screens that read either one
		// show the same school.
		assertEquals(DBModel.fetchSchool().schoolId, Cache.schoolInfo.schoolId);
		List<String> classes = new ArrayList<String>();
		for (ClassInfo c : DBModel.fetchClasses())
			classes.add(c.className);
		assertTrue(classes.toString(), classes.containsAll(Arrays.asList("大一班", "小一班")));
		// The size check together with containsAll catches duplicate or extra class rows that
		// containsAll alone would let through.
		assertEquals(2, classes.size());

		// Functions are looked up by the user id turned into a string, so each user has their own
		// map.
		assertTrue(App.getFunctions(String.valueOf(user.userId)).containsKey("签到点名"));
		assertFalse(App.getFunctions(String.valueOf(user.userId)).containsKey("我的作业"));
	}

	@Test
	public void wrongPasswordIsRefusedAndUnknownTokenKicksOut() throws Exception {
		// A wrong password gives response code 2 and the wrong-password message. That is a
		// refusal, not a session error, so appUserKickout must stay false.
		RequestLogin wrong = TestSupport.request(new RequestLogin("s1", "654321", ts()));
		assertNotNull(wrong);
		assertEquals(2, wrong.responseCode);
		assertEquals("用户名或密码错误", wrong.responseMessage);
		assertFalse("a refused login is no kick-out", App.appUserKickout);

		// An unknown token must make the parse return null instead of a reply. It must also set
		// appUserKickout and open KickoutConfirmActivity with the server's message in
		// KEY_ERROR_MESSAGE.
		RequestBase school = TestSupport.request(new RequestQuerySchool("no-such-token", ts(), "1"));
		assertNull(school);
		assertTrue(App.appUserKickout);
		// The kick-out screen is started from the application, not from an activity, so the
		// application's shadow is the one that records it.
		Intent kick = shadowOf(App.getInstance()).getNextStartedActivity();
		assertNotNull("no kick-out screen", kick);
		assertEquals(KickoutConfirmActivity.class.getName(), kick.getComponent().getClassName());
		assertTrue(kick.getStringExtra(KickoutConfirmActivity.KEY_ERROR_MESSAGE).contains("用户未登录或超时"));
	}

	@Test
	public void anEmptyReplyParsesToNothing() {
		// An empty body parses to null without setting the kick-out flag, so a blank reply is
		// never taken as an expired session.
		assertNull(ParseResponse.parse(RequestQuerySchool.class.getSimpleName(), ""));
		assertFalse(App.appUserKickout);
	}

	@Test
	public void contactSyncFillsTheDatabase() throws Exception {
		login("t1");
		// The first call starts a sync and returns true. A second call while it is still running
		// returns false instead of starting another one.
		assertTrue(App.checkAndUpdateContact());
		assertFalse("started twice", App.checkAndUpdateContact());

		// The sync delivers through the main looper, so the test idles until class 2's students
		// and the teachers have both been stored.
		TestSupport.idleUntil("the contacts", () -> !DBModel.fetchClassStudents(2).isEmpty()
				&& !DBModel.fetchTeachers().isEmpty());
		assertTrue(names(DBModel.fetchClassStudents(1)).containsAll(Arrays.asList("张小明", "刘小红")));
		assertTrue(names(DBModel.fetchClassStudents(2)).contains("陈小华"));
		List<String> teachers = names(DBModel.fetchTeachers());
		assertTrue(teachers.toString(), teachers.contains("李园长"));
		// The logged-in user is left out of the teacher list, but the sync must not delete or
		// overwrite the user's own row.
		assertFalse("the user is no contact of his own", teachers.contains("王老师"));
		assertEquals("the user's own row stays", "王老师",
				DBModel.fetchUserInfo(App.getUsersConfig().userId).realName);
	}

	@Test
	public void uploadComesBackUnderUploadfiles() throws Exception {
		login("s1");
		// nanoTime makes the content unique, so downloaded bytes can only match this upload and
		// not an older file.
		byte[] content = ("core-upload-" + System.nanoTime()).getBytes("UTF-8");
		File file = File.createTempFile("core", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();

		final AtomicReference<RequestBase> reply = new AtomicReference<RequestBase>();
		// Passing the file as the second argument makes RequestServerThread send it with the
		// request. TestSupport.request passes null there.
		RequestServerThread thread = new RequestServerThread(
				new RequestUploadFile(App.getUsersConfig().userToken, ts(), "jpg"), file,
				new RequestListener() {
					@Override
					public void onRequestResult(RequestBase result) {
						reply.set(result);
					}
				});
		thread.start();
		thread.join(15000);
		RequestUploadFile upload = (RequestUploadFile) reply.get();
		assertNotNull("no upload reply", upload);
		assertEquals(upload.responseMessage, 0, upload.responseCode);
		// The reply data is a path on the server, not a full URL, which is why formatUrl is needed
		// before downloading.
		assertTrue(upload.data, upload.data.startsWith("/uploadfiles/") && upload.data.endsWith(".jpg"));

		String[] urls = {upload.data};
		// formatUrl rewrites the array in place, putting the server's base URL in front of the
		// path.
		App.formatUrl(urls);
		HttpURLConnection c = (HttpURLConnection) new URL(urls[0]).openConnection();
		assertEquals(200, c.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = c.getInputStream();
		byte[] buf = new byte[1024];
		// The loop stops when read returns -1 at end of stream; a 0 would also stop it.
		for (int n; (n = in.read(buf)) > 0; )
			body.write(buf, 0, n);
		in.close();
		assertArrayEquals(content, body.toByteArray());
	}

	@Test
	public void unreadCountersAndHasReadIdsSurviveAReopen() throws Exception {
		login("s2");
		int userId = App.getUsersConfig().userId;
		// Two homework increments should read back as 2. The food counter is raised and then
		// cleared, so it should read back as 0.
		DBModel.increaseUnread(PushType.homework.getCode());
		DBModel.increaseUnread(PushType.homework.getCode());
		DBModel.increaseUnread(PushType.food.getCode());
		DBModel.clearUnread(PushType.food.getCode());
		DBModel.setHasRead(ContentType.news.getCode(), 90417);
		DBModel.setHasRead(ContentType.trend.getCode(), Arrays.asList(90418, 90419));
		Info first = new Info();
		first.infoId = 90501;
		Info second = new Info();
		second.infoId = 90502;
		// saveInfos returns the number of rows written. Saving the same two infoIds again writes
		// 0, so stored infos are keyed by infoId.
		assertEquals("rows written", 2, DBModel.saveInfos(Arrays.asList(first, second)));
		assertEquals("both kept already", 0, DBModel.saveInfos(Arrays.asList(first, second)));

		// The process ends and starts again: the session goes, the stored user and its database stay.
		App.appShutDown();
		// After appShutDown the user's database is closed, so the write affects 0 rows instead of
		// failing.
		assertEquals("no database after the logout", 0, DBModel.setHasRead(ContentType.trend.getCode(), Arrays.asList(90420)));
		// Calling onCreate by hand acts as a new process start: it loads the stored user and opens
		// that user's database again. startServer then points SERVER_URL back at the stub server,
		// since onCreate reads the setting again.
		App.getInstance().onCreate();
		TestSupport.startServer();

		assertEquals(userId, App.getUsersConfig().userId);
		assertEquals(2, DBModel.fetchUnreadCount(PushType.homework.getCode()));
		assertEquals(0, DBModel.fetchUnreadCount(PushType.food.getCode()));
		assertTrue(DBModel.isHasRead(ContentType.news.getCode(), 90417));
		assertTrue(DBModel.fetchHashReadMap(ContentType.trend.getCode()).containsKey(90419));
		// The same id marked as read for news is not read for story, because read marks are kept
		// separately for each content type.
		assertFalse("kept per content type", DBModel.isHasRead(ContentType.story.getCode(), 90417));
	}
}
