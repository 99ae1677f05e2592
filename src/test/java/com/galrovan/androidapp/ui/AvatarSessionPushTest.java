/*
 * Drives whole screens through Robolectric after logging in through the app's own login screen. It
 * covers changing the avatar by camera or album plus crop, logging out, being kicked out with an
 * expired session, binding the device and setting push tags, pushes in the foreground and the
 * background, the review prompt for a parent, and pressing back twice to exit. Each next screen is
 * built by hand from the intent the previous one recorded as started. Background work is awaited
 * by idling the main looper until a visible result appears, and the static session is reset after
 * each test.
 */
package com.galrovan.androidapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.baidupush.CustomActivity;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubHomework;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryUserProfile;
import com.galrovan.androidapp.business.userdata.Homework;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.ui.comm.KickoutConfirmActivity;
import com.galrovan.androidapp.ui.comm.ReviewConfirmActivity;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment.FunctionInfo;
import com.galrovan.androidapp.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import server.StubServer;

/** Issue 4, jobs 4-9: avatar, log out, kick-out, push, review prompt and exit. */
@RunWith(RobolectricTestRunner.class)
public class AvatarSessionPushTest {
	/**
	 * The test application, used for system services, its shadow's started intents and popups, and
	 * for sending push broadcasts.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/**
	 * Writes a real 8x8 JPEG at the path the intent named, so the screen finds an image it can
	 * decode where the camera or cropper would have saved one.
	 */
	private static void writeJpeg(Uri uri) throws Exception {
		File file = new File(uri.getPath());
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/**
	 * Presses the positive button of the most recently shown AlertDialog, then idles the main
	 * looper so the click's work runs.
	 */
	private static void confirmLatestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next intent the activity started off the queue, and returns its class name or null
	 * when none is waiting.
	 */
	private static String started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Sends the broadcast that push messages arrive as. custom_content.infoType in the JSON picks
	 * the kind of push. The 100 ms idle lets the receiver and any screen refresh run.
	 */
	private void push(String infoType) {
		Intent intent = new Intent("com.baidu.android.pushservice.action.MESSAGE");
		intent.putExtra("message_string", "{\"title\":\"新消息\",\"description\":\"有新内容\",\"custom_content\":{\"infoType\":\""
				+ infoType + "\"}}");
		app.sendBroadcast(intent);
		TestSupport.idleFor(100);
	}

	@Test
	public void avatarChainFromCameraAndAlbumRedrawsMenuHeader() throws Exception {
		GalroVanMain main = TestSupport.login("m1", "123456");
		String oldIcon = App.getUsersConfig().icon;
		ImageView head = (ImageView) main.findViewById(R.id.headIcon);

		// Clicking the header opens a popup whose buttons choose camera or album.
		head.performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.take_photo_view_camera).performClick();
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// Request codes the screen uses: camera 1, album 2, crop 3; the checks below rely on these
		// values.
		assertEquals(1, camera.requestCode);
		// The photo goes to the file named in EXTRA_OUTPUT, not into the result. That is why the
		// JPEG is written there and the result carries null data.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(photo);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(3, crop.requestCode);
		// The crop is given the camera's photo as its data.
		assertEquals(photo, crop.intent.getData());

		head.performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.take_photo_view_album).performClick();
		IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(2, album.requestCode);
		// The album returns the chosen image as the result's data Uri, which then feeds a crop
		// just like the camera path.
		shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(photo));
		crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(3, crop.requestCode);
		// The cropped image is expected at the crop intent's EXTRA_OUTPUT. Writing it before
		// RESULT_OK starts the upload.
		writeJpeg((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

		// The upload and profile update run in the background, so the test waits until the stored
		// icon path changes.
		TestSupport.idleUntil("the new icon", () -> !oldIcon.equals(App.getUsersConfig().icon));
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		String icon = App.getUsersConfig().icon;
		assertTrue(icon, icon.startsWith("/uploadfiles/") && icon.endsWith(".jpg"));
		// The profile is queried again from the server, to confirm the new icon was saved there
		// and not only locally.
		RequestQueryUserProfile profile = TestSupport.request(new RequestQueryUserProfile(
				App.getUsersConfig().userToken, "1", "1", String.valueOf(App.getUsersConfig().userId)));
		assertEquals(icon, profile.data.icon);
		String[] url = { icon };
		App.formatUrl(url);
		// The header counts as redrawn once the image loader is loading the full icon URL into it,
		// or holds a cached entry whose key begins with that URL.
		TestSupport.idleUntil("the header showing " + url[0], () -> url[0].equals(ImageLoader.getInstance().getLoadingUriForView(head))
				|| ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(url[0])));
	}

	@Test
	public void logoutUnbindsClearsUserAndLoginWorksAgain() throws Exception {
		GalroVanMain main = TestSupport.login("s2", "123456");
		// The test waits for binding to finish, so the logout has a binding and push tags to
		// remove.
		TestSupport.idleUntil("the bind", () -> Utils.isBindingDevice(app));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the logout entry only shows a toast. The network is then
		// restored so the second attempt can go through.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.onMenuSelect(new FunctionInfo(15, "注销"));
		assertEquals("网络不可用，请稍后再重试。", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);
		main.onMenuSelect(new FunctionInfo(15, "注销"));
		// Logout asks for confirmation first; confirming finishes the main screen and opens
		// StartApp.
		confirmLatestDialog();
		TestSupport.idleUntil("logout", main::isFinishing);
		assertEquals(StartApp.class.getName(), started(main));
		assertFalse(Utils.isLogin(app));
		assertFalse(Utils.isBindingDevice(app));
		assertTrue("tags left on the push service", pushTags().isEmpty());

		// After logout, a new launch must lead to LoginActivity and not to the main screen, and
		// logging in must work again.
		assertEquals(LoginActivity.class.getName(), TestSupport.launch().getComponent().getClassName());
		TestSupport.login("s2", "123456");
		assertEquals("刘小红", App.getUsersConfig().realName);
	}

	@Test
	public void expiredSessionOpensKickoutWhichLeadsToLogin() throws Exception {
		TestSupport.login("s2", "123456");
		// The server no longer knows the session when the remembered user starts the app again.
		App.getUsersConfig().userToken = "expired";
		Utils.setBingDevice(app, false);
		Intent next = TestSupport.launch();
		Robolectric.buildActivity(GalroVanMain.class, next).setup();
		TestSupport.idleUntil("the kick-out screen", () -> {
			// peek leaves the intent queued, so the get below can take the same kick-out intent.
			Intent i = shadowOf(app).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(KickoutConfirmActivity.class.getName());
		});
		Intent kick = shadowOf(app).getNextStartedActivity();
		assertTrue(App.appUserKickout);
		KickoutConfirmActivity screen = Robolectric.buildActivity(KickoutConfirmActivity.class, kick).setup().get();
		// The dialog shows the server's session-timeout text that came with the kick-out.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("用户未登录或超时"));
		confirmLatestDialog();
		// Confirming leads to LoginActivity and clears the login state.
		assertEquals(LoginActivity.class.getName(), started(screen));
		assertFalse(Utils.isLogin(app));
		TestSupport.login("s2", "123456");
		// A fresh login must clear the kick-out flag again.
		assertFalse(App.appUserKickout);
	}

	private Set<String> pushTags() {
		// The tag set the push layer keeps in preferences; it is null until tags have been set.
		return app.getSharedPreferences("push_service_stand_in", Context.MODE_PRIVATE).getStringSet("tags", null);
	}

	@Test
	public void firstStartBindsDeviceAndSetsTags() throws Exception {
		GalroVanMain main = TestSupport.login("t1", "123456");
		TestSupport.idleUntil("the bind", () -> Utils.isBindingDevice(app));
		TestSupport.idleUntil("the tags", () -> pushTags() != null);
		// The tags come from the school id and each class id of account t1.
		assertTrue(pushTags().containsAll(Arrays.asList("schoolId1", "classId1", "classId2")));
		// A teacher is not sent to the review prompt.
		assertNotEquals(ReviewConfirmActivity.class.getName(), started(main));

		// the server keeps the push ids the app posted with the terminal
		Object store = TestSupport.serverStore();
		// The stub server's store keeps, by user id, the device string the app posted. It must end
		// with the push user id and channel id the app saved.
		String kept = ((Map<?, ?>) TestSupport.field(store, "devices")).get(App.getUsersConfig().userId).toString();
		assertTrue(kept, kept.endsWith("&baiduUserId=" + Utils.getBaiduUserId(app) + "&channelId=" + Utils.getBaiduChannelId(app)));
	}

	@Test
	public void pushRaisesBadgeAndRefreshesOpenScreen() throws Exception {
		GalroVanMain main = TestSupport.login("s1", "123456");
		// An empty threadCache means the first loads are done. The unread counters are then
		// cleared so the badge starts empty.
		TestSupport.idleUntil("the first loads", () -> App.threadCache.isEmpty());
		for (Integer type : new ArrayList<Integer>(Cache.newsDatas.keySet())) {
			Cache.clearUnreadNews(main, type);
		}
		main.onMenuSelect(new FunctionInfo(8, "校园动态"));
		TestSupport.idleFor(50);
		// A zero count shows no badge; one news push raises it to "1".
		assertNull(StartLoginMenuTest.badge(main, 8));
		push(String.valueOf(PushType.news.getCode()));
		assertEquals("1", StartLoginMenuTest.badge(main, 8));

		main.onMenuSelect(new FunctionInfo(4, "我的作业"));
		TestSupport.idleUntil("the homework load", () -> App.threadCache.isEmpty());
		// Homework is published as the teacher through a raw request. The homework push must then
		// make the open homework screen reload and show it.
		String token = TestSupport.<RequestLogin>request(new RequestLogin("t1", "123456", "1")).data.userinfo.userToken;
		String text = "推送作业 " + System.nanoTime();
		// Today's date in yyyy-MM-dd form is used as the homework date.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		assertEquals(0, TestSupport.request(new RequestPubHomework(token, "1", "1", "1", today, text, "", "")).responseCode);
		push(String.valueOf(PushType.homework.getCode()));
		TestSupport.idleUntil("the homework screen refreshed", () -> Cache.homeWorks.values().stream()
				.anyMatch(list -> list.stream().anyMatch((Homework h) -> text.equals(h.content))));
		// The refresh must leave the homework screen open, not move to another one.
		assertEquals("我的作业", StartLoginMenuTest.title(main));
	}

	/**
	 * Logs in as TestSupport.login does, on the server App.SERVER_URL names, and stops the screens
	 * that finish, as a device does.
	 */
	private ActivityController<GalroVanMain> loginStoppingScreens(String account) {
		// StartApp and LoginActivity are stopped and destroyed once they hand over, so only the
		// main screen is alive and stopping it sends the app to the background.
		ActivityController<StartApp> start = Robolectric.buildActivity(StartApp.class).setup();
		Intent toLogin = shadowOf(start.get()).getNextStartedActivity();
		start.pause().stop().destroy();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
		((EditText) login.get().findViewById(R.id.editAccount)).setText(account);
		((EditText) login.get().findViewById(R.id.editPassword)).setText("123456");
		login.get().findViewById(R.id.btnLogin).performClick();
		// The test waits for whatever the login screen starts, then takes that intent to build the
		// main screen.
		TestSupport.idleUntil("the main screen", () -> shadowOf(login.get()).peekNextStartedActivity() != null);
		Intent toMain = shadowOf(login.get()).getNextStartedActivity();
		login.pause().stop().destroy();
		return Robolectric.buildActivity(GalroVanMain.class, toMain).setup();
	}

	@Test
	public void backgroundPushNotifiesAndOpensCustomActivity() throws Exception {
		ActivityController<GalroVanMain> main = loginStoppingScreens("s1");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push(String.valueOf(PushType.food.getCode()));
		// A push while a screen is in front updates the app directly and posts no notification.
		assertTrue("notified in the foreground", shadowOf(nm).getAllNotifications().isEmpty());

		// The user leaves the app.
		main.pause().stop();
		assertTrue(App.getInstance().isBackground());
		push(String.valueOf(PushType.food.getCode()));
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// Exactly one notification is posted, and tapping it opens CustomActivity.
		assertEquals(1, shown.size());
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(CustomActivity.class.getName(), open.getComponent().getClassName());

		while (shadowOf(app).getNextStartedActivity() != null) {
			// earlier screens' starts (e.g. the review prompt) are not under test here
		}
		ActivityController<CustomActivity> over = Robolectric.buildActivity(CustomActivity.class, open);
		// When it is not the task root, CustomActivity just finishes because the app is already
		// open below it. As root it starts StartApp, and with the user remembered StartApp leads
		// to the main screen.
		shadowOf(over.get()).setIsTaskRoot(false);
		assertNull(started(over.setup().get()));
		assertTrue(over.get().isFinishing());
		CustomActivity root = Robolectric.buildActivity(CustomActivity.class, open).setup().get();
		assertEquals(StartApp.class.getName(), started(root));
		assertEquals(GalroVanMain.class.getName(), TestSupport.launch().getComponent().getClassName());
	}

	@Test
	public void parentWhoHasNotReviewedSeesReviewPrompt() throws Exception {
		// Other test classes review t1 for every parent this month on the shared server; this
		// job needs a parent not reviewed yet, so it runs against a server fresh from the seed.
		StubServer fresh = StubServer.start(0);
		try {
			App.SERVER_URL = fresh.getBaseUrl();
			GalroVanMain main = loginStoppingScreens("s3").get();
			// Confirms that this login went to the fresh server.
			assertEquals(fresh.getBaseUrl(), App.getServerUrl());
			TestSupport.idleUntil("the review prompt", () -> {
				Intent i = shadowOf(main).peekNextStartedActivity();
				return i != null && i.getComponent().getClassName().equals(ReviewConfirmActivity.class.getName());
			});
			ReviewConfirmActivity prompt = Robolectric.buildActivity(ReviewConfirmActivity.class,
					shadowOf(main).getNextStartedActivity()).setup().get();
			// Confirming the prompt's dialog finishes the prompt screen.
			confirmLatestDialog();
			assertTrue(prompt.isFinishing());
		} finally {
			fresh.stop();
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		GalroVanMain main = TestSupport.login("s1", "123456");
		// One ACTION_UP back event is reused for every press.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Moves the main looper's clock 2.1 s past the first press, beyond the two-second window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		// the reset runs on the screen's own HandlerThread once the clock has passed 2 s
		TestSupport.idleFor(500);
		main.dispatchKeyEvent(back);
		// Once the window has passed, this press only counts as a new first press. The next press,
		// inside its window, finishes the screen.
		assertFalse("a second press after 2 s exited", main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}
}
