/*
 * Checks the settings screens and their neighbours under Robolectric. Most tests log in, open
 * Setting through the main screen's 设置 row, and then click through to a sub-screen, building each
 * activity from the intent the click fired. The checks cover cache cleaning, the message-sound
 * switch that decides whether App.playSound starts PlayService, the update check, changing the
 * password, feedback checked against the server's stored suggestions, and about-us text compared
 * with a direct query. ExceptionPromptActivity, PlayService and the school-trend tabs are built on
 * their own.
 */
package com.galrovan.androidapp.ui.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.PlayService;
import com.galrovan.androidapp.business.serveragent.datas.RequestModifyMyPassword;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryAboutUs;
import com.galrovan.androidapp.ui.LoginActivity;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.student.SchoolTrendFragment;
import com.galrovan.androidapp.ui.view.MySlipSwitch;
import com.mobclick.android.MobclickAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Issue 10: settings, change password, feedback, about us, exception prompt, welcome sound, school trend tabs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/** Other tests log in with s2 too: the password test changes it back in its finally block. */
	private static final String ACCOUNT = "s2";

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/** Logs in and opens Setting through the menu's 设置 entry. */
	private static Setting openSetting(String account) throws Exception {
		GalroVanMain main = TestSupport.login(account, "123456");
		return open(main, R.id.menuSetting, Setting.class);
	}

	private static Setting openSetting() throws Exception {
		return openSetting(ACCOUNT);
	}

	/** Clicks a row of the screen and builds the activity its intent names. */
	private static <T extends Activity> T open(Activity from, int row, Class<T> type) {
		// The click must start an activity of exactly this type. That intent is passed on to the
		// new activity, so any extras arrive with it.
		from.findViewById(row).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static void waitToast(String text) {
		// Server replies come back asynchronously, so the test polls until the latest toast
		// matches.
		TestSupport.idleUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// ---- 1. Settings

	@Test
	public void cacheSizeIsShownAndCleaningEmptiesTheFolder() throws Exception {
		// One 2048-byte file in the cache folder shows as "2.00KB" (2048 / 1024 with two
		// decimals). After cleaning, the folder must have no entries at all, and the img subfolder
		// counts as one.
		File dir = new File(Environment.getExternalStorageDirectory(), "galroVan");
		new File(dir, "img").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "img/a.jpg"));
		out.write(new byte[2048]);
		out.close();

		Setting setting = openSetting();
		assertEquals("2.00KB", text(setting, R.id.fileSize));

		setting.findViewById(R.id.setting_clean).performClick();
		assertEquals("0B", text(setting, R.id.fileSize));
		assertEquals(0, dir.list().length);
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newMessageSwitchIsKeptAndPlaySoundObeysIt() throws Exception {
		Setting setting = openSetting();
		App app = App.getInstance();
		// Clearing first means getNextStartedService sees only what playSound starts.
		shadowOf(app).clearStartedServices();
		app.playSound();
		assertEquals(PlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// the switch starts from the stored "on": one tap turns it off, the next on again
		MySlipSwitch remind = (MySlipSwitch) setting.findViewById(R.id.slipswitch);
		remind.performClick();
		assertFalse(App.getRemindOnoff());
		app.playSound();
		// While the switch is off, playSound starts no service at all.
		assertNull(shadowOf(app).getNextStartedService());

		remind.performClick();
		assertTrue(App.getRemindOnoff());
		app.playSound();
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void versionIsShownAndUpdateCheckAsksTheStandIn() throws Exception {
		Setting setting = openSetting();
		assertEquals("1.0", text(setting, R.id.version));

		// The private static listener field is read by reflection. It is cleared and the looper
		// drained first, so a non-null value afterwards can only come from the click.
		Field listener = MobclickAgent.class.getDeclaredField("updateListener");
		listener.setAccessible(true);
		listener.set(null, null);
		shadowOf(Looper.getMainLooper()).idle();
		setting.findViewById(R.id.settingVerUpdate).performClick();
		assertNotNull("no update listener given", listener.get(null));
		// A queued task on the main looper shows that the update check is waiting for an answer.
		// The final idle drains it so it cannot spill into later steps.
		assertFalse("update() was not asked: no answer is pending", shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- 2. Change password

	@Test
	public void changedPasswordIsNeededAtTheNextLogin() throws Exception {
		Setting setting = openSetting();
		// Read before the change, so the finally block can still put the original password back.
		String token = App.getUsersConfig().userToken;
		// "pw" plus up to five digits, so each run picks a password that differs from 123456.
		String newPassword = "pw" + System.nanoTime() % 100000;
		try {
			SettingChangePassword change = open(setting, R.id.setting_changePassword, SettingChangePassword.class);
			type(change, R.id.editOiginalPassword, "123456");
			type(change, R.id.editNewPassword, newPassword);
			type(change, R.id.editReNewPassword, newPassword);
			change.findViewById(R.id.btnConfirm).performClick();
			waitToast("修改密码成功");
			assertTrue(change.isFinishing());

			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			type(login, R.id.editAccount, ACCOUNT);
			type(login, R.id.editPassword, "123456");
			login.findViewById(R.id.btnLogin).performClick();
			waitToast("用户名或密码错误");
			type(login, R.id.editPassword, newPassword);
			login.findViewById(R.id.btnLogin).performClick();
			// The log-in reply is asynchronous. Each poll pops the next started activity until one
			// targets GalroVanMain.
			TestSupport.idleUntil("main screen", () -> {
				Intent i = shadowOf(login).getNextStartedActivity();
				return i != null && i.getComponent().getClassName().equals(GalroVanMain.class.getName());
			});
		} finally {
			// Restores 123456 whether the test passed or not, because other tests log in with this
			// account and that password.
			TestSupport.request(new RequestModifyMyPassword(token, "1", "1", newPassword, "123456"));
		}
	}

	@Test
	public void changePasswordMessages() throws Exception {
		SettingChangePassword change = open(openSetting(), R.id.setting_changePassword, SettingChangePassword.class);
		change.findViewById(R.id.btnConfirm).performClick();
		assertEquals("请输入原始密码", ShadowToast.getTextOfLatestToast());

		type(change, R.id.editOiginalPassword, "123456");
		type(change, R.id.editNewPassword, "abc123");
		type(change, R.id.editReNewPassword, "abc124");
		change.findViewById(R.id.btnConfirm).performClick();
		// A mismatch between the new and repeated passwords is caught before any request, so the
		// toast can be checked at once.
		assertEquals("新密码不符,请重新输入", ShadowToast.getTextOfLatestToast());

		type(change, R.id.editOiginalPassword, "wrong-old");
		// The new and repeated passwords now match. Only the wrong original is left for the server
		// to refuse, and the screen must stay open.
		type(change, R.id.editReNewPassword, "abc123");
		change.findViewById(R.id.btnConfirm).performClick();
		waitToast("原密码错误");
		assertFalse(change.isFinishing());
	}

	// ---- 3. Feedback, 4. About us

	@SuppressWarnings("unchecked")
	private static List<String> suggestions() throws Exception {
		// Reads the server's stored suggestions by reflection and collects the content field of
		// each one.
		Object store = TestSupport.serverStore();
		List<String> texts = new ArrayList<String>();
		for (Object note : (List<Object>) TestSupport.field(store, "suggestions"))
			texts.add(((Map<String, String>) TestSupport.field(note, "fields")).get("content"));
		return texts;
	}

	@Test
	public void feedbackSendsTheTypedTextAndNotAnEmptyOne() throws Exception {
		SettingFeedBack feedback = open(openSetting("t1"), R.id.settingFeedback, SettingFeedBack.class);
		int before = suggestions().size();
		// Text made only of spaces is refused like empty text. The 300 ms idle gives any stray
		// request time to land before the count is compared.
		type(feedback, R.id.editContent, "   ");
		feedback.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
		TestSupport.idleFor(300);
		assertEquals(before, suggestions().size());

		String text = "希望增加家长会通知 " + System.nanoTime();
		type(feedback, R.id.editContent, text);
		feedback.findViewById(R.id.btnSubmit).performClick();
		waitToast("提交成功，谢谢您的意见");
		assertTrue(feedback.isFinishing());
		assertTrue(suggestions().contains(text));
	}

	@Test
	public void aboutUsShowsTheServerText() throws Exception {
		SettingAboutUs about = open(openSetting("t1"), R.id.settingAboutus, SettingAboutUs.class);
		RequestQueryAboutUs reply = TestSupport.request(
				new RequestQueryAboutUs(App.getUsersConfig().userToken, "1", "1"));
		// The same about-us HTML is fetched directly and turned into plain text, and the screen
		// must end up showing exactly that text.
		String expected = Html.fromHtml(reply.data).toString();
		assertTrue(expected.contains("阳光幼儿园"));
		TestSupport.idleUntil("about text", () -> expected.equals(text(about, R.id.content)));
	}

	// ---- 5. Exception prompt

	@Test
	public void exceptionPromptShowsItsMessageAndClosesItself() {
		Intent intent = new Intent(App.getInstance(), ExceptionPromptActivity.class)
				.putExtra(ExceptionPromptActivity.KEY_PROMPT_MESSAGE, "网络异常, 请稍后重试");
		Activity prompt = Robolectric.buildActivity(ExceptionPromptActivity.class, intent).setup().get();
		// The message shows as a toast as soon as the activity is created.
		assertEquals("网络异常, 请稍后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(prompt.isFinishing());
		// 2.1 s of looper time is enough for the prompt to finish itself, while it is still open
		// right after setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(prompt.isFinishing());
	}

	// ---- 6. Welcome sound

	@Test
	public void welcomeSoundPlaysAndStopsItselfWhenDoneOrOnError() {
		// Robolectric plays nothing: it is told the sound's length (a 0.2 s tone)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records each player's shadow as it is created. The last one in the list belongs to the
		// service just started.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));

		PlayService service = Robolectric.buildService(PlayService.class).create().startCommand(0, 1).get();
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(R.raw.welcome, player.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue("not stopped after the sound ended", shadowOf(service).isStoppedBySelf());

		PlayService failing = Robolectric.buildService(PlayService.class).create().startCommand(0, 1).get();
		// Sends an error through the second service's player, which must also make the service
		// stop itself.
		players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue("not stopped after an error", shadowOf(failing).isStoppedBySelf());
	}

	// ---- 7. School trend tabs

	@Test
	public void schoolTrendTabsShowWhenHostedInTheMainScreen() throws Exception {
		GalroVanMain main = TestSupport.login(ACCOUNT, "123456");
		SchoolTrendFragment trend = new SchoolTrendFragment();
		// The fragment is added straight into the main screen's content container. The 200 ms idle
		// lets the transaction commit and the default news tab appear.
		main.getSupportFragmentManager().beginTransaction().add(R.id.content, trend).commit();
		TestSupport.idleFor(200);

		assertTrue(trend.getView().findViewById(R.id.student_btn_news).isShown());
		assertTrue(tab(trend) instanceof NewsFragment);
		// Each tab button replaces the fragment in TabFragmentContent. The 100 ms idle lets each
		// swap commit before tab() reads it.
		trend.getView().findViewById(R.id.student_btn_action).performClick();
		TestSupport.idleFor(100);
		assertTrue(tab(trend) instanceof ActionFragment);
		trend.getView().findViewById(R.id.student_btn_notice).performClick();
		TestSupport.idleFor(100);
		assertTrue(tab(trend) instanceof NoticeFragment);
		assertTrue(tab(trend).getView().isShown());

		trend.getView().findViewById(R.id.student_btn_about).performClick();
		// The about button starts AboutActivity from the hosting main screen.
		assertEquals(AboutActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static Fragment tab(SchoolTrendFragment trend) {
		return trend.getChildFragmentManager().findFragmentById(R.id.TabFragmentContent);
	}
}
