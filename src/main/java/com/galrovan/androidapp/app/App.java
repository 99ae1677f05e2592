/*
 * Holds the process-wide session for the signed-in user. onCreate reads the server address, builds
 * the Gson instance and, if a serialized user is found in the preferences, reopens that user's
 * database. login persists the user and its function list, switches mDb to the per-user database
 * file and refills school and class rows; appShutDown detaches request threads and closes the
 * database. The user object, the request-thread map and the logout flags are static and shared
 * with request threads, so the user methods synchronize on the class. Contacts are refreshed on a
 * background thread; the rest are sort orders, preference flags, update checks and small UI
 * helpers.
 */
package com.galrovan.androidapp.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.business.serveragent.ParseResponse;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryClassContact;
import com.galrovan.androidapp.business.serveragent.datas.RequestQuerySchoolTeachers;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList.TrendListData;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.Info;
import com.galrovan.androidapp.business.userdata.SchoolInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.database.Database;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.utils.DateTimeHelper;
import com.galrovan.androidapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mobclick.android.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用对象: 当前登录用户、会话标志、每个用户的数据库、服务器地址和一些全局工具方法。
 */
public class App extends Application {
	private static final String TAG = "App";
	private static final String PREFS_NAME = "galrovan_app";
	private static final String KEY_USER = "current_user";
	/**
	 * Keys ending in an underscore get a user id appended (and, for activity registration, also an
	 * info id), so each user keeps separate values in the same preference file.
	 */
	private static final String KEY_FUNCTIONS = "functions_";
	private static final String KEY_UPDATE_DATE = "update_date";
	private static final String KEY_REMIND = "remind_onoff";
	private static final String KEY_SHOW_PASSWORD = "show_password_";
	private static final String KEY_ACTION_REGISTED = "action_reg_";

	private static App instance;

	/** 当前用户的数据库, 登录后(或启动时恢复用户后)打开 */
	public static Database mDb;
	/** 已注销或被踢出: RequestServerThread 不再请求和回调 */
	public static volatile boolean isLogout = false;
	/** 服务器返回 "用户未登录或超时" 后置位 */
	public static volatile boolean appUserKickout = false;
	/** 正在运行的请求数 */
	public static volatile int appStatus = 0;
	/** 正在运行的请求线程, 键为线程 id */
	public static ConcurrentHashMap<String, RequestServerThread> threadCache = new ConcurrentHashMap<String, RequestServerThread>();
	/** 服务器地址, onCreate 时从资源 server_url 读取 */
	public static String SERVER_URL;

	private static UserInfo usersConfig;
	/**
	 * Starts true, so the first checkAndUpdateContact after a user is available triggers a load; a
	 * failed load sets it back to true.
	 */
	private static volatile boolean contactsExpired = true;
	/**
	 * Held weakly so the application object does not keep a finished main screen alive;
	 * appShutDown clears it.
	 */
	private static WeakReference<Activity> mainActivity;
	/**
	 * Each LoadContactsThread run takes this lock, so two loads never replace the contacts at the
	 * same time.
	 */
	private static final Object CONTACT_LOCK = new Object();

	private Gson gson;
	/**
	 * Number of activities between onStart and onStop, maintained by LifecycleCounter.
	 */
	private int startedActivities = 0;

	/** 每分钟一次的时间广播(主界面注册), 目前不需要做什么 */
	public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		SERVER_URL = getString(R.string.server_url);
		// Fields without @Expose are skipped both when this instance writes JSON and when it reads
		// it.
		gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

		// 进程新建时这些都是初始值; 这里再复位一次, 免得同一进程里重建的 App 用到旧状态
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
		DBModel.clearDbTable();
		usersConfig = null;
		isLogout = false;
		appUserKickout = false;
		contactsExpired = true;

		// Registered before any activity of the process starts, so startedActivities counts every
		// started screen.
		registerActivityLifecycleCallbacks(new LifecycleCounter());

		// 已登录的用户: 恢复用户并打开其数据库
		if (getUsersConfig() != null)
			openUserDb(this);
	}

	public Gson getGson() {
		return gson;
	}

	/** 服务器地址, 不以 "/" 结尾 */
	public static String getServerUrl() {
		// Falls back to the resource when onCreate has not run yet; with no instance at all the
		// result is an empty string. Trailing slashes are stripped one at a time, so "x//" becomes
		// "x".
		if (SERVER_URL == null && instance != null)
			SERVER_URL = instance.getString(R.string.server_url);
		String url = SERVER_URL != null ? SERVER_URL : "";
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	private static SharedPreferences prefs() {
		// Needs instance, so every preference helper depends on onCreate having run first.
		return instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// ---------------------------------------------------------------- 登录用户

	/**
	 * 登录成功后调用(LoginActivity): 保存用户、功能、学校和班级, 打开该用户的数据库,
	 * 复位 isLogout 和 appUserKickout, 置登录标志。
	 */
	public static synchronized void login(RequestLogin login) {
		// A response without user data leaves the current session untouched.
		if (login == null || login.data == null || login.data.userinfo == null)
			return;
		RequestLogin.Data data = login.data;
		UserInfo user = data.userinfo;

		// The flags are cleared first so that request threads started for the new user are not
		// dropped as logged out.
		isLogout = false;
		appUserKickout = false;

		// 关闭上一个用户的数据库
		DBModel.clearDbTable();
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
		// saveUser must come before openUserDb because getDbName reads usersConfig; for example,
		// userId 12 opens galrovan_12.db.
		saveUser(user);
		setFunctions(String.valueOf(user.userId), data.functions);
		openUserDb(instance);

		DBModel.setUserInfo(user);
		if (data.schoolinfo != null) {
			DBModel.setSchoolInfo(data.schoolinfo);
			Cache.schoolInfo = data.schoolinfo;
		}
		// Class rows are deleted and then rewritten from the login response, so a class that is no
		// longer returned does not remain.
		DBModel.deleteUserClasses();
		if (data.classinfos != null) {
			for (ClassInfo classInfo : data.classinfos)
				DBModel.setClassInfo(classInfo);
		}

		Utils.setLogin(instance, true);
		// Forces the next checkAndUpdateContact to reload contacts for the new user.
		setContactsExpired();
	}

	/** 当前登录用户; 没有登录用户时为 null */
	public static synchronized UserInfo getUsersConfig() {
		// Reads the persisted user lazily; a missing or failed read keeps null, so the next call
		// tries again.
		if (usersConfig == null && instance != null)
			usersConfig = loadUser();
		return usersConfig;
	}

	/** 用 queryUserProfile 的结果替换当前用户, 没有返回的 token 保留原值 */
	public static synchronized void updateUserInfo(UserInfo info) {
		if (info == null)
			return;
		UserInfo old = getUsersConfig();
		if (old != null) {
			// Values missing from the profile response keep their old values: a null token or a
			// classId of 0 is taken from the previous user object.
			if (info.userToken == null)
				info.userToken = old.userToken;
			if (info.classId == 0)
				info.classId = old.classId;
		}
		saveUser(info);
		DBModel.updateUserInfo(info);
	}

	/** 删除保存的用户, 下次启动进入登录界面 */
	public static synchronized void removeUser() {
		usersConfig = null;
		if (instance != null)
			prefs().edit().remove(KEY_USER).commit();
	}

	/** 每个用户一个数据库 */
	public static String getDbName() {
		UserInfo user = getUsersConfig();
		return user != null ? "galrovan_" + user.userId + ".db" : "galrovan.db";
	}

	/**
	 * Writes the user with Java serialization, encoded as one-line Base64 so it fits in a string
	 * preference. The in-memory copy is set even when writing fails, which is only logged.
	 */
	private static void saveUser(UserInfo user) {
		usersConfig = user;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(user);
			out.close();
			prefs().edit().putString(KEY_USER,
					Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			Log.e(TAG, "save user failed", e);
		}
	}

	private static UserInfo loadUser() {
		// Any decoding or class error is logged and handled the same as no stored user.
		String text = prefs().getString(KEY_USER, null);
		if (text == null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
					Base64.decode(text, Base64.NO_WRAP)));
			try {
				return (UserInfo) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "load user failed", e);
			return null;
		}
	}

	private static void openUserDb(Context context) {
		// Callers close any previous mDb before this call, as login and onCreate do.
		mDb = Database.getInstance(context, getDbName());
		DBModel.iniDbTable(context);
		SchoolInfo school = DBModel.fetchSchool();
		// A schoolId of 0 is taken to mean no stored school, so Cache.schoolInfo keeps its current
		// value.
		if (school.schoolId != 0)
			Cache.schoolInfo = school;
	}

	// ---------------------------------------------------------------- 功能菜单

	/** 登录返回的功能名(逗号分隔), 按用户保存 */
	private static void setFunctions(String userId, String functions) {
		// A null list is stored as an empty string, which getFunctions turns into an empty map.
		prefs().edit().putString(KEY_FUNCTIONS + userId, functions != null ? functions : "").commit();
	}

	/** 用户可用的功能, 键和值都是功能名; 不返回 null */
	public static HashMap<String, String> getFunctions(String userId) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (instance == null)
			return map;
		String functions = prefs().getString(KEY_FUNCTIONS + userId, "");
		// Splits on ASCII and full-width commas and semicolons; for example, "news, notice；" gives
		// the keys news and notice, and empty pieces are dropped.
		for (String name : functions.split("[,，;；]")) {
			name = name.trim();
			if (name.length() > 0)
				map.put(name, name);
		}
		return map;
	}

	// ---------------------------------------------------------------- 会话

	public static void registMain(Activity main) {
		mainActivity = new WeakReference<Activity>(main);
	}

	/** 断开所有请求线程的回调并清空缓存 */
	public static void clearThreadCache() {
		// Running threads are not stopped; they lose their listener, so their results are no
		// longer delivered. The map is emptied afterwards.
		for (RequestServerThread thread : threadCache.values())
			thread.listener = null;
		threadCache.clear();
	}

	/** 注销或被踢出时结束会话(不结束进程): 关闭数据库, 丢掉内存中的用户 */
	public static synchronized void appShutDown() {
		// Leaves isLogout, appUserKickout and the stored user to the caller; only in-memory state
		// and the open database are dropped here.
		clearThreadCache();
		DBModel.clearDbTable();
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
		usersConfig = null;
		mainActivity = null;
		ActivityStack.clearAllActivity();
	}

	// ---------------------------------------------------------------- 通讯录

	/** 通讯录过期: 下次 checkAndUpdateContact 时重新加载 */
	public static void setContactsExpired() {
		contactsExpired = true;
	}

	/** 通讯录过期时开始后台加载并返回 true, 否则返回 false */
	public static synchronized boolean checkAndUpdateContact() {
		// The flag is cleared while the class lock is still held, so concurrent callers start at
		// most one thread for each expiry.
		if (!contactsExpired || getUsersConfig() == null)
			return false;
		contactsExpired = false;
		new LoadContactsThread().start();
		return true;
	}

	/**
	 * 加载各班级通讯录和学校老师, 替换本地数据库中的通讯录。
	 * 失败时通讯录重新标为过期。
	 */
	public static class LoadContactsThread extends Thread {

		public LoadContactsThread() {
		}

		@Override
		public void run() {
			// Loads are serialized by CONTACT_LOCK; an exception or a false result marks contacts
			// as expired, so the next check retries.
			synchronized (CONTACT_LOCK) {
				try {
					if (!load())
						setContactsExpired();
				} catch (Exception e) {
					Log.e(TAG, "load contacts failed", e);
					setContactsExpired();
				}
			}
		}

		private boolean load() throws Exception {
			UserInfo user = getUsersConfig();
			// Gives up at once when no user is signed in or the session has logged out.
			if (user == null || isLogout)
				return false;
			String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
			List<UserInfo> contacts = new ArrayList<UserInfo>();

			// Any missing or non-zero response aborts the whole load before the database is
			// touched, so the old contacts stay as they were.
			for (ClassInfo classInfo : DBModel.fetchClasses()) {
				RequestQueryClassContact result = (RequestQueryClassContact) request(
						new RequestQueryClassContact(user.userToken, timestamp(), schoolId,
								String.valueOf(classInfo.classId), null));
				if (result == null || result.responseCode != 0)
					return false;
				if (result.data != null) {
					for (UserInfo contact : result.data) {
						// Each contact is tagged with the class it was fetched for.
						contact.classId = classInfo.classId;
						contacts.add(contact);
					}
				}
			}

			RequestQuerySchoolTeachers teachers = (RequestQuerySchoolTeachers) request(
					new RequestQuerySchoolTeachers(user.userToken, timestamp(), schoolId, null));
			if (teachers == null || teachers.responseCode != 0)
				return false;
			if (teachers.data != null)
				contacts.addAll(teachers.data);

			// 注销后不再写数据库
			if (isLogout || getUsersConfig() == null)
				return false;
			// Old contacts are removed only after every request has succeeded, and are then
			// replaced by the combined class and teacher list.
			DBModel.removeContacts();
			DBModel.setUserInfos(contacts);
			return true;
		}

		private static RequestBase request(RequestBase request) throws Exception {
			// A null body from the network layer becomes null, which load counts as a failure.
			String json = NetUtil.httpRequest(request.action, request.toPostParams(), null, "POST");
			return json != null ? ParseResponse.parse(request.getRequestName(), json) : null;
		}

		private static String timestamp() {
			// Milliseconds since the epoch, sent as the request timestamp.
			return String.valueOf(System.currentTimeMillis());
		}
	}

	// ---------------------------------------------------------------- 排序

	/** 按拼音首字母排序, A-Z 在前, 非字母("#")在后 */
	public static void sortPinying(List<UserInfo> users) {
		// Letter keys sort before "#" and other non-letter keys; within each group keys compare as
		// strings, so "b", null and "A" end up as A, B, #.
		Collections.sort(users, new Comparator<UserInfo>() {
			@Override
			public int compare(UserInfo a, UserInfo b) {
				String ka = pinyinKey(a.firstLetter);
				String kb = pinyinKey(b.firstLetter);
				boolean la = isLetter(ka);
				boolean lb = isLetter(kb);
				if (la != lb)
					return la ? -1 : 1;
				return ka.compareTo(kb);
			}
		});
	}

	private static String pinyinKey(String firstLetter) {
		// Null or empty first letters map to "#"; others are upper-cased with a fixed locale, so
		// letter case does not affect the order.
		return firstLetter == null || firstLetter.length() == 0 ? "#" : firstLetter.toUpperCase(Locale.US);
	}

	private static boolean isLetter(String key) {
		char c = key.charAt(0);
		return c >= 'A' && c <= 'Z';
	}

	/** 新闻、活动、通知: 最新的在前 */
	public static void sortInfoList(List<Info> infos) {
		Collections.sort(infos, new Comparator<Info>() {
			@Override
			public int compare(Info a, Info b) {
				// The arguments are swapped to put the newest first. Unparsable times count as 0
				// and sink to the end, and equal times put the larger infoId first.
				int c = compareLong(timeOf(b.addTime), timeOf(a.addTime));
				return c != 0 ? c : compareLong(b.infoId, a.infoId);
			}
		});
	}

	/** 学生动态: 最新的在前 */
	public static void sortTrendList(List<TrendListData> trends) {
		Collections.sort(trends, new Comparator<TrendListData>() {
			@Override
			public int compare(TrendListData a, TrendListData b) {
				// A missing studentTrend is treated as time 0 and infoId 0, so such entries sort
				// last.
				String ta = a.studentTrend != null ? a.studentTrend.addTime : null;
				String tb = b.studentTrend != null ? b.studentTrend.addTime : null;
				int c = compareLong(timeOf(tb), timeOf(ta));
				if (c != 0)
					return c;
				long ia = a.studentTrend != null ? a.studentTrend.infoId : 0;
				long ib = b.studentTrend != null ? b.studentTrend.infoId : 0;
				return compareLong(ib, ia);
			}
		});
	}

	/** 聊天消息: 最早的在前 */
	public static Comparator<ChatMessage> getComparator() {
		return new Comparator<ChatMessage>() {
			@Override
			public int compare(ChatMessage a, ChatMessage b) {
				// Ascending by time, with equal times ordered by ascending messageId.
				int c = compareLong(timeOf(a.addTime), timeOf(b.addTime));
				return c != 0 ? c : compareLong(a.messageId, b.messageId);
			}
		};
	}

	private static long timeOf(String text) {
		Date date = DateTimeHelper.parseOrNull(text);
		// A null or unparsable time yields 0, the oldest possible value in every sort above.
		return date != null ? date.getTime() : 0;
	}

	private static int compareLong(long a, long b) {
		// Compares without subtracting, so a difference too large for an int cannot flip the sign.
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	// ---------------------------------------------------------------- 标志

	/** 该用户是否已报名该活动 */
	public static boolean getActionRegistedFlag(String userId, String infoId) {
		// The key combines user and info, so user 5 and info 9 read action_reg_5_9; an unset key
		// means not registered.
		return prefs().getBoolean(KEY_ACTION_REGISTED + userId + "_" + infoId, false);
	}

	public static void setActionRegistedFlag(String userId, String infoId) {
		prefs().edit().putBoolean(KEY_ACTION_REGISTED + userId + "_" + infoId, true).commit();
	}

	/** 个人资料中是否显示密码, 按用户保存 */
	public static boolean getShowPasswordFlag(int userId) {
		return prefs().getBoolean(KEY_SHOW_PASSWORD + userId, false);
	}

	public static void setShowPasswordFlag(boolean show, int userId) {
		prefs().edit().putBoolean(KEY_SHOW_PASSWORD + userId, show).commit();
	}

	/** 新消息提醒开关, 默认打开 */
	public static boolean getRemindOnoff() {
		return prefs().getBoolean(KEY_REMIND, true);
	}

	public static void setRemindOnoff(boolean on) {
		prefs().edit().putBoolean(KEY_REMIND, on).commit();
	}

	// ---------------------------------------------------------------- 版本更新

	private static String today() {
		// The fixed US locale keeps the digits in ASCII, so stored and current strings compare
		// equal whatever the device language.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/** 今天还没有检查过更新 */
	public boolean isNeedUpdate() {
		// The empty default never equals a date, so this returns true until setUpdateDate has run
		// on the current day.
		return !today().equals(prefs().getString(KEY_UPDATE_DATE, ""));
	}

	public void setUpdateDate() {
		prefs().edit().putString(KEY_UPDATE_DATE, today()).commit();
	}

	/** 检查新版本(更新服务自己提示新版本); showNoUpdate 为 true 时没有新版本也提示 */
	public void UpdateAgentFun(Context context, final boolean showNoUpdate) {
		// An offline device skips the check silently, even when showNoUpdate is set.
		if (!NetUtil.isNetConnected(context))
			return;
		// The listener is replaced on every call, so only the latest showNoUpdate value applies.
		MobclickAgent.setUpdateListener(new MobclickAgent.UpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus) {
				if (updateStatus == MobclickAgent.UPDATE_STATUS_NO && showNoUpdate)
					showToast("当前已是最新版本");
			}
		});
		MobclickAgent.update(context);
	}

	public String getAppVersionName() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName != null ? info.versionName : "";
		} catch (Exception e) {
			return "";
		}
	}

	// ---------------------------------------------------------------- 提示

	/** 新消息提示音(提醒开关打开时) */
	public void playSound() {
		if (!getRemindOnoff())
			return;
		try {
			// A failure to start the service is only logged and is not passed to the caller.
			startService(new Intent(this, PlayService.class));
		} catch (Exception e) {
			Log.e(TAG, "play sound failed", e);
		}
	}

	/** 没有界面在前台 */
	public boolean isBackground() {
		// Zero or fewer started screens counts as background.
		return startedActivities <= 0;
	}

	/** 在主线程显示 Toast, 可在任何线程调用 */
	public static void showToast(final String text) {
		final App app = instance;
		if (app == null || text == null)
			return;
		// Posting to the main looper makes this callable from request threads; calls with no app
		// or null text are ignored.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** dp 转 px */
	public static int PX(float dp) {
		float density = instance != null ? instance.getResources().getDisplayMetrics().density : 1.0f;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
		// Before onCreate the density is taken as 1.
		return (int) (dp * density + 0.5f);
	}

	/** 把服务器相对路径(如 "/uploadfiles/x.jpg")改成完整地址, 原地修改 */
	public static void formatUrl(String[] urls) {
		if (urls == null)
			return;
		String server = getServerUrl();
		for (int i = 0; i < urls.length; i++) {
			String url = urls[i] != null ? urls[i].trim() : "";
			// Empty entries and absolute http or https addresses are kept as they are, only
			// trimmed.
			if (url.length() == 0 || url.startsWith("http://") || url.startsWith("https://")) {
				urls[i] = url;
				continue;
			}
			// A slash is added only when missing, so with server S both "a.jpg" and "/a.jpg"
			// become "S/a.jpg".
			urls[i] = server + (url.startsWith("/") ? "" : "/") + url;
		}
	}

	/** 统计已启动的界面数, 用于 isBackground */
	private class LifecycleCounter implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityStarted(Activity activity) {
			// Start and stop calls come in pairs, so the count returns to zero once every screen
			// is stopped.
			startedActivities++;
		}

		@Override
		public void onActivityStopped(Activity activity) {
			startedActivities--;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
