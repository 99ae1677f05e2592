/*
 * The main screen after login: it builds the feature fragments that the logged-in user's function
 * list allows, stacks them hidden in one container, and switches between them when the side menu
 * reports a selection. It also sends server requests on RequestServerThread with itself as the
 * listener, including device binding, avatar upload, profile update and query, unbinding at
 * logout, and the teacher-review check. onRequestResult closes the loading dialog and hands each
 * result to requestResultHandler, which dispatches on the request's class name and sometimes
 * starts the next request. One example is the chain upload → modify profile → query profile →
 * broadcast to the menu. A second back press within 2000 ms finishes the activity.
 */
package com.galrovan.androidapp.ui.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.mobclick.android.MobclickAgent;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.baidupush.MessageReceiver;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestBindDevice;
import com.galrovan.androidapp.business.serveragent.datas.RequestModifyMyProfile;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryUserProfile;
import com.galrovan.androidapp.business.serveragent.datas.RequestShouldReviewTips;
import com.galrovan.androidapp.business.serveragent.datas.RequestUnbindDevice;
import com.galrovan.androidapp.business.serveragent.datas.RequestUploadFile;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.SchoolInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.business.userdata.enums.UserType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.StartApp;
import com.galrovan.androidapp.ui.comm.ReviewConfirmActivity;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment;
import com.galrovan.androidapp.ui.student.HomeworkFragment;
import com.galrovan.androidapp.ui.student.KnowledgeFragment;
import com.galrovan.androidapp.ui.student.OnlineMessageFragment;
import com.galrovan.androidapp.ui.student.StudentFoodFragment;
import com.galrovan.androidapp.ui.student.StudentReviewTeacherActivity;
import com.galrovan.androidapp.ui.student.StudentStoryFragment;
import com.galrovan.androidapp.ui.student.StudentTrendFragment;
import com.galrovan.androidapp.ui.student.WeekCourseFragment;
import com.galrovan.androidapp.ui.teacher.CheckinFragment;
import com.galrovan.androidapp.ui.teacher.GrowingupFilesActivity;
import com.galrovan.androidapp.ui.teacher.GrowingupFilesFragment;
import com.galrovan.androidapp.ui.teacher.HomeSterileFragment;
import com.galrovan.androidapp.ui.teacher.ParentReviewActivity;
import com.galrovan.androidapp.ui.teacher.SchoolInfoFragment;
import com.galrovan.androidapp.ui.teacher.SendHomeworkFragment;
import com.galrovan.androidapp.ui.teacher.TeacherOnlineMessageFragment;
import com.galrovan.androidapp.ui.teacher.TeacherTrendListFragment;
import com.galrovan.androidapp.ui.view.TakePhotoView;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.utils.ImageUtils;
import com.galrovan.androidapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements RequestListener so that every RequestServerThread started here reports back through
 * onRequestResult.
 */
public class GalroVanMain extends BaseActivity implements RequestListener {
	/**
	 * Message codes for the loading-dialog handler at the end of the class; uploadImage and
	 * onRequestResult send them.
	 */
	private static final int LOADING_SHOW = 0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE = 2;

	/**
	 * Stays -1 until onCreate copies the logged-in user's id; menu id 102 passes it to the
	 * growing-up files activity.
	 */
	private int userId = -1;

	/**
	 * The fragment currently visible in R.id.content. It is null when no school fragment was
	 * created, and switchTo handles that.
	 */
	private Fragment current;
	/**
	 * Each fragment field stays null unless functionMap holds its key. Student and teacher users
	 * share some of these fields.
	 */
	private SchoolInfoFragment schoolInfoFragment = null;
	private StudentTrendFragment myTrendFragment = null;
	private OnlineMessageFragment onlineMessage = null;
	private WeekCourseFragment weekCourseFragment = null;
	private HomeworkFragment homewordFragment = null;
	private StudentFoodFragment studentFoodFragment = null;
	private KnowledgeFragment knowledgeFragment = null;
	private StudentStoryFragment studentStroyFragment = null;
	private TeacherTrendListFragment publishTrendFragment = null;
	private TeacherOnlineMessageFragment teacherOnlineMessage = null;
	private CheckinFragment checkinFragment = null;
	private SendHomeworkFragment sendHomeWorkFragment = null;
	private HomeSterileFragment homeSterileFragment = null;
	private GrowingupFilesFragment growingupFilesFragment=null;
	/**
	 * Created by takePhoto; onActivityResult reads the camera's save file from it and dismisses
	 * it.
	 */
	private TakePhotoView menuWindow;
	private LoadingDialog loading;
	/**
	 * Function keys enabled for this user, loaded in onCreate. Only key presence is tested; the
	 * values are not read here.
	 */
	HashMap<String, String> functionMap;

	public GalroVanMain() {
		super(R.string.app_name);
	}

	/**
	 * Creates a fragment only for each function key present. All created fragments are added to
	 * R.id.content in a single transaction: every one is hidden except the school fragment, which
	 * is shown and becomes current.
	 */
	private void createStudentFragments() {

		if (functionMap.containsKey("校园动态")) {
			schoolInfoFragment = new SchoolInfoFragment();
		}
		
		if (functionMap.containsKey("我的动态")) {
			myTrendFragment = new StudentTrendFragment();
		}
		
		if (functionMap.containsKey("在线留言")) {
			onlineMessage = new OnlineMessageFragment();
		}
		
		if (functionMap.containsKey("每周课表")) {
			weekCourseFragment = new WeekCourseFragment();
		}
		
		if (functionMap.containsKey("我的作业")) {
			homewordFragment = new HomeworkFragment();
		}

		if (functionMap.containsKey("宝贝食谱")) {
			studentFoodFragment = new StudentFoodFragment();
		}
		
		if (functionMap.containsKey("育儿知识")) {
			knowledgeFragment = new KnowledgeFragment();
		}
		
		if (functionMap.containsKey("睡前故事")) {
			studentStroyFragment = new StudentStoryFragment();
		}

		// Every fragment lives in the same container, so only hide/show decides which one is
		// visible. switchTo relies on all of them being added here.
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();

		if (studentStroyFragment != null)
			t.add(R.id.content, studentStroyFragment).hide(studentStroyFragment);
		if (knowledgeFragment != null)
			t.add(R.id.content, knowledgeFragment).hide(knowledgeFragment);
		if (studentFoodFragment != null)
			t.add(R.id.content, studentFoodFragment).hide(studentFoodFragment);
		if (homewordFragment != null)
			t.add(R.id.content, homewordFragment).hide(homewordFragment);
		if (weekCourseFragment != null)
			t.add(R.id.content, weekCourseFragment).hide(weekCourseFragment);
		if (onlineMessage != null)
			t.add(R.id.content, onlineMessage).hide(onlineMessage);
		if (myTrendFragment != null)
			t.add(R.id.content, myTrendFragment).hide(myTrendFragment);
		if (schoolInfoFragment != null)
			t.add(R.id.content, schoolInfoFragment).show(schoolInfoFragment);
		t.commit();
		// If the school key is absent, current becomes null and the first switchTo has nothing to
		// hide.
		current = schoolInfoFragment;

	}

	/**
	 * Teacher variant of createStudentFragments. It checks a different key for the school fragment
	 * and adds teacher-only fragments, then uses the same hide-all-but-school transaction.
	 */
	private void createTeacherFragments() {
		if (functionMap.containsKey("校园信息")) {
			schoolInfoFragment = new SchoolInfoFragment();
		}
		if (functionMap.containsKey("动态信息")) {
			publishTrendFragment = new TeacherTrendListFragment();
		}
		if (functionMap.containsKey("在线留言")) {
			teacherOnlineMessage = new TeacherOnlineMessageFragment();
		}
		if (functionMap.containsKey("签到点名")) {
			checkinFragment = new CheckinFragment();
		}
		if (functionMap.containsKey("每周课表")) {
			weekCourseFragment = new WeekCourseFragment();
		}
		if (functionMap.containsKey("发布作业")) {
			sendHomeWorkFragment = new SendHomeworkFragment();
		}
		if (functionMap.containsKey("宝贝食谱")) {
			studentFoodFragment = new StudentFoodFragment();
		}
		if (functionMap.containsKey("育儿知识")) {
			knowledgeFragment = new KnowledgeFragment();
		}
		if (functionMap.containsKey("睡前故事")) {
			studentStroyFragment = new StudentStoryFragment();
		}
		if (functionMap.containsKey("家园共育")) {
			homeSterileFragment = new HomeSterileFragment();
		}
		if (functionMap.containsKey("成长档案")) {
			growingupFilesFragment = new GrowingupFilesFragment();
		}
		
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		
		// As in the student set, only schoolInfoFragment is shown; every other added fragment
		// starts hidden.
		if (growingupFilesFragment != null)
			t.add(R.id.content, growingupFilesFragment).hide(
					growingupFilesFragment);
		if (homeSterileFragment != null)
			t.add(R.id.content, homeSterileFragment).hide(homeSterileFragment);
		if (studentStroyFragment != null)
			t.add(R.id.content, studentStroyFragment).hide(studentStroyFragment);
		if (knowledgeFragment != null)
			t.add(R.id.content, knowledgeFragment).hide(knowledgeFragment);
		if (studentFoodFragment != null)
			t.add(R.id.content, studentFoodFragment).hide(studentFoodFragment);
		if (sendHomeWorkFragment != null)
			t.add(R.id.content, sendHomeWorkFragment).hide(sendHomeWorkFragment);
		if (weekCourseFragment != null)
			t.add(R.id.content, weekCourseFragment).hide(weekCourseFragment);
		if (checkinFragment != null)
			t.add(R.id.content, checkinFragment).hide(checkinFragment);
		if (teacherOnlineMessage != null)
			t.add(R.id.content, teacherOnlineMessage)
					.hide(teacherOnlineMessage);
		if (publishTrendFragment != null)
			t.add(R.id.content, publishTrendFragment).hide(publishTrendFragment);
		if (schoolInfoFragment != null)
			t.add(R.id.content, schoolInfoFragment).show(schoolInfoFragment);
		t.commit();
		current = schoolInfoFragment;

	}

	/**
	 * Picks the title bar text from the fragment's runtime type. An unmatched type or null leaves
	 * the title unchanged.
	 */
	private void setFragmentTitle(Fragment toFragment) {
		if (toFragment instanceof SchoolInfoFragment) {
			setTitleText("校园信息");
		} else if (toFragment instanceof StudentTrendFragment) {
			setTitleText("我的动态");
		} else if (toFragment instanceof OnlineMessageFragment) {
			setTitleText("在线留言");
		} else if (toFragment instanceof WeekCourseFragment) {
			setTitleText("每周课表");
		} else if (toFragment instanceof HomeworkFragment) {
			setTitleText("我的作业");
		} else if (toFragment instanceof StudentFoodFragment) {
			setTitleText("宝贝食谱");
		} else if (toFragment instanceof KnowledgeFragment) {
			setTitleText("育儿知识");
		} else if (toFragment instanceof StudentStoryFragment) {
			setTitleText("睡前故事");
		} else if (toFragment instanceof TeacherTrendListFragment) {
			setTitleText("动态发布");
		} else if (toFragment instanceof TeacherOnlineMessageFragment) {
			setTitleText("留言列表");
		} else if (toFragment instanceof CheckinFragment) {
			setTitleText("签到点名");
		} else if (toFragment instanceof SendHomeworkFragment) {
			setTitleText("发布作业");
		} else if (toFragment instanceof HomeSterileFragment) {
			setTitleText("家园共育");
		} else if (toFragment instanceof GrowingupFilesFragment){
			setTitleText("成长档案");
		}
	}

	// ----------------连续按下返回键2次退出程序--------------------------
	private class Exit {
		/**
		 * Set on the main thread and cleared on the HandlerThread started by doExitInOneSecond;
		 * dispatchKeyEvent reads it.
		 */
		private boolean isExit = false;

		/**
		 * Runs on the HandlerThread's own looper. Quitting that looper after clearing the flag
		 * lets the thread end instead of idling.
		 */
		private Runnable task = new Runnable() {
			public void run() {
				isExit = false;
				Looper.myLooper().quit();
			}
		};

		/**
		 * Sets the flag and clears it 2000 ms later on a new HandlerThread. Each call starts its
		 * own thread, which ends once the flag is cleared.
		 */
		public void doExitInOneSecond() {
			isExit = true;
			HandlerThread thread = new HandlerThread("doTask");
			thread.start();
			new Handler(thread.getLooper()).postDelayed(task, 2000);
		}

		public boolean isExit() {
			return isExit;
		}
	}

	private Exit exit = new Exit();

	/**
	 * Only the back key's ACTION_UP is consumed here; its ACTION_DOWN and all other keys go to
	 * super. The up event never reaches super, so the default back handling does not run. Example:
	 * the first release shows the toast and sets the flag; a second release within 2000 ms calls
	 * finish(); after 2000 ms a release starts the cycle again.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (exit.isExit()) {
				finish();
			} else {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exit.doExitInOneSecond();
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	// -------------------------------------------------------------------------------

	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the functions must be loaded before the fragments are created, and
		// the fragments must exist before switchTo.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_content);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Ensures a galroVan directory exists at the external storage root. A plain file with that
		// name is deleted and replaced by a directory.
		File root = new File(Environment.getExternalStorageDirectory()+"/galroVan");
		if(!root.exists()){
			root.mkdir();
		}else if(!root.isDirectory()){
			root.delete();
			root.mkdir();
		}
		
		App.registMain(this);
		// The dialog is built before any request is sent, so the loading handler can show it. The
		// time-tick receiver registered next is unregistered in onDestroy.
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		// 注册广播监听
		registerReceiver(App.getInstance().timeTickReceiver, new IntentFilter(
				Intent.ACTION_TIME_TICK));
		
		App.setContactsExpired();
		this.userId = App.getUsersConfig().userId;
		
		// Keyed by the user id as a string, the same key used again for the review check below.
		functionMap = App
				.getFunctions(String.valueOf(App.getUsersConfig().userId));
		// Any user type other than the student code gets the teacher fragment set.
		if (App.getUsersConfig().userType == UserType.student.getCode()) {
			// 学生用户
			createStudentFragments();
		} else {
			// 老师用户
			createTeacherFragments();
		}
		
		// After creation, current already equals schoolInfoFragment, so no transaction is
		// committed. This call still resets the publish button, runs toggle() and sets the title.
		switchTo(schoolInfoFragment);

		// Binding is requested only while the stored bound flag is false. A success reply sets the
		// flag and the push tags in requestResultHandler.
		if (!Utils.isBindingDevice(this)) {
			this.bindDeveice(App.getUsersConfig());
		}
		
		//check if need update agent application
		if(App.getInstance().isNeedUpdate()){
			// The update date is recorded right after the update check is started.
			App.getInstance().UpdateAgentFun(this,false);
			App.getInstance().setUpdateDate();
		}
		
		// Only student users whose functions include the review key ask the server whether to
		// prompt. A true reply opens ReviewConfirmActivity through showReviewPrompt.
		if(App.getUsersConfig().userType== UserType.student.getCode()){
			//check is need review teacher
			if(App.getFunctions(String.valueOf(App.getUsersConfig().userId)).containsKey("评价老师")){
		       String userTokenString=App.getUsersConfig().userToken;
		       // Each request here carries the user token plus the current time in milliseconds as
		       // a decimal string.
		       String timestamp=""+System.currentTimeMillis();
		       String schoolID=""+DBModel.fetchSchool().schoolId;
		       RequestShouldReviewTips requestShouldReviewTips=new RequestShouldReviewTips(userTokenString, timestamp, schoolID);
		       new RequestServerThread(requestShouldReviewTips, null, this).start();
			}
		}
	}

	/**
	 * Undoes onCreate's receiver registration. The stored user is removed only when clearUser set
	 * App.isLogout; the kick-out flag is reset on every destroy.
	 */
	protected void onDestroy() {
		unregisterReceiver(App.getInstance().timeTickReceiver);
		App.clearThreadCache();
		if (App.isLogout) {
			App.removeUser();
		}
		App.appUserKickout = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause/resume calls are paired with the activity lifecycle.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	

	/**
	 * Sends the user token, the literal "3", a timestamp and the Baidu push user and channel ids.
	 * The reply is handled under RequestBindDevice in requestResultHandler.
	 */
	private void bindDeveice(UserInfo user) {
		RequestBindDevice requestBindDevice = new RequestBindDevice(
				user.userToken, "3", "" + System.currentTimeMillis(),
				Utils.getBaiduUserId(this), Utils.getBaiduChannelId(this));
		new RequestServerThread(requestBindDevice, null, this).start();
	}

	/**
	 * Builds push tags from the cached school and classes. Example: school 12 with classes 3 and 5
	 * gives ["schoolId12", "classId3", "classId5"]. The push call is skipped when no tag was
	 * built.
	 */
	private void setTags() {
		List<String> tags = new ArrayList<String>();
		SchoolInfo school = DBModel.fetchSchool();
		if (school != null) {
			tags.add("schoolId" + school.schoolId);
		}
		List<ClassInfo> classes = DBModel.fetchClasses();
		if (classes != null) {
			for (ClassInfo classInfo : classes) {
				tags.add("classId" + classInfo.classId);
			}
		}

		if (tags.size() > 0) {
			PushManager.setTags(getApplicationContext(), tags);
		}
	}

	/**
	 * Created on the main thread when the activity is constructed, so each handleMessage runs
	 * there. Results are told apart by comparing getRequestName() with request class simple names.
	 */
	private Handler requestResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (msg.obj == null) {
				return;
			}

			RequestBase result = (RequestBase) msg.obj;
			if (result == null) {
				return;
			}
			if (result.getRequestName().equals(
					RequestBindDevice.class.getSimpleName())) {
				// responseCode 0 means success for every request handled here.
				if (result.responseCode == 0) {
					Utils.setBingDevice(GalroVanMain.this, true);
					// 绑定设备成功就更新tag
					setTags();
				} else {
					Log.e("test", "绑定设备失败! " + result.responseMessage);
					Toast.makeText(GalroVanMain.this,
							"绑定设备失败!" + result.responseMessage, Toast.LENGTH_LONG).show();
				}
			}else if (result.getRequestName().equals(
					RequestUploadFile.class.getSimpleName())) {
				if (result.responseCode == 0) {
					// The upload's data holds the stored path; doModifyMyProfileIcon strips the
					// /uploadfiles/ prefix before saving it as the profile image.
					RequestUploadFile requestUploadFile=(RequestUploadFile)result;
					doModifyMyProfileIcon(requestUploadFile.data);
					Toast.makeText(GalroVanMain.this, "图像上传成功！",Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(GalroVanMain.this, "图像上传失败！"+result.responseMessage,Toast.LENGTH_LONG).show();
				}
			}
			else if (result.getRequestName().equals(
					RequestModifyMyProfile.class.getSimpleName())) {
				if (result.responseCode == 0) {
					// After a successful profile change, the profile is queried again so the
					// cached user and the menu receive the new icon.
					doQueryUserProfile();
					Toast.makeText(GalroVanMain.this,
							"修改个人资料成功！", Toast.LENGTH_LONG).show();
				}
			}
			else if (result.getRequestName().equals(
					RequestQueryUserProfile.class.getSimpleName())) {
				if (result.responseCode == 0) {
					RequestQueryUserProfile requestQueryUserProfile=(RequestQueryUserProfile)result;
					UserInfo userInfo=requestQueryUserProfile.data;
					// Adds the prefix that doModifyMyProfileIcon stripped. Example: "a.jpg"
					// becomes "/uploadfiles/a.jpg"; a value that already starts with it, or a null
					// icon, is left as is.
					if(userInfo.icon!=null&&!userInfo.icon.startsWith("/uploadfiles/")){
						userInfo.icon ="/uploadfiles/"+userInfo.icon;
					}
					App.updateUserInfo(userInfo);
					// Broadcast so the menu reloads the updated profile.
					Intent intent = new Intent("INTENT_ACTION_MENU_UPDATE_PROFILE");
					sendBroadcast(intent);
					Toast.makeText(GalroVanMain.this,
							"查询个人资料成功！", Toast.LENGTH_LONG).show();
				}
			} 
			 else if (result.getRequestName().equals(
					RequestUnbindDevice.class.getSimpleName())) {
				if (result.responseCode == 0) {
					Toast.makeText(GalroVanMain.this, "解除绑定成功!", Toast.LENGTH_LONG).show();
					// clearUser finishes this activity and opens StartApp; the push tags are then
					// listed on the application context.
					clearUser();
					PushManager.listTags(GalroVanMain.this.getApplication());
				} else {
					Toast.makeText(GalroVanMain.this, "解除绑定失败! 请重试", Toast.LENGTH_LONG)
							.show();
				}
			}else if (result.getRequestName().equals(
					RequestShouldReviewTips.class.getSimpleName())) {//是否需要评价老师
				RequestShouldReviewTips requestShouldReviewTips=(RequestShouldReviewTips)result;
				// Boolean.valueOf(String) is true only for "true" in any case. null or any other
				// text gives false, so no prompt appears.
				if(Boolean.valueOf(requestShouldReviewTips.data)){
					showReviewPrompt();
				}
			}
		}
	};

	/**
	 * Hides current and shows the target, then runs the per-fragment setup and sets the title. It
	 * is called by onCreate and onMenuSelect.
	 */
	private void switchTo(Fragment toFragment) {
		resetPublishBtn();

		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		// Hide and show run only on a real change. Selecting the current fragment commits nothing.
		// current is null when the functions lack the school entry; there is nothing to hide then.
		if (current != toFragment) {
			if (current != null)
				t.hide(current);
			t.show(toFragment).commit();
			current = toFragment;
		}
		// Runs on every call, including when the target is already current.
		toggle();

		// The teacher trend list reloads from scratch each time it is selected: the shared cache
		// is cleared before loadData.
		if (current != null && current == publishTrendFragment) {
			Cache.studentTrendDatas.clear();
			publishTrendFragment.loadData();
		}

		// Only fragments that own a title-bar right button set it up again, after resetPublishBtn
		// cleared it at the top.
		if (toFragment instanceof CheckinFragment) {
			checkinFragment.initTitleRightBtn();
		} else if (toFragment instanceof TeacherTrendListFragment) {
			publishTrendFragment.initTitleRightBtn();
		} else if (toFragment instanceof HomeSterileFragment) {
			homeSterileFragment.initTitleRightBtn();
		} else if (toFragment instanceof SendHomeworkFragment) {
			sendHomeWorkFragment.initTitleRightBtn();
		} else if (toFragment instanceof HomeworkFragment) {
			homewordFragment.initTitleRightBtn();
		} else if (toFragment instanceof WeekCourseFragment) {
			weekCourseFragment.initTitleRightBtn();
		} else if (toFragment instanceof StudentFoodFragment) {
			studentFoodFragment.initTitleRightBtn();
		}
		setFragmentTitle(toFragment);
	}

	/**
	 * 点击左边栏
	 * 
	 * @param item
	 */
	public void onMenuSelect(MenuFragment.FunctionInfo item) {
		switch (item.id) {
		case 0:
			switchTo(schoolInfoFragment);
			break;
		case 1:
			DBModel.clearUnread(PushType.trend.getCode());
			switchTo(myTrendFragment);
			break;
		case 2:
			switchTo(onlineMessage);
			break;
		case 3:
			DBModel.clearUnread(PushType.schedual.getCode());
			switchTo(weekCourseFragment);
			break;
		case 4:
			DBModel.clearUnread(PushType.homework.getCode());
			switchTo(homewordFragment);
			break;
		case 5:
			DBModel.clearUnread(PushType.food.getCode());
			switchTo(studentFoodFragment);
			break;
		case 6:
			DBModel.clearUnread(PushType.knowledge.getCode());
			switchTo(knowledgeFragment);
			break;
		case 7:
			DBModel.clearUnread(PushType.story.getCode());
			switchTo(studentStroyFragment);
			break;
		case 8:
			DBModel.clearUnread(PushType.news.getCode());
			switchTo(schoolInfoFragment);
			break;

		case 9:
			DBModel.clearUnread(PushType.trend.getCode());
			switchTo(publishTrendFragment);
			break;
		case 10:
			switchTo(teacherOnlineMessage);
			break;
		case 11:
			switchTo(checkinFragment);
			break;
		case 12:
			switchTo(sendHomeWorkFragment);
			break;
		case 13:
			switchTo(homeSterileFragment);
			break;
		case 14:
			switchTo(growingupFilesFragment);
			break;
		case 15:
			doLogout();
			break;
		case 100:
			 Intent intent=new Intent(this,StudentReviewTeacherActivity.class);
			 startActivity(intent);
			break;
		case 101:
			 startActivity(new Intent(this,ParentReviewActivity.class));
			break;
		case 102:
			 Intent filesIntent=new Intent(this,GrowingupFilesActivity.class);
			 // Passes the userId read in onCreate, so it is -1 only if onCreate has not run.
			 filesIntent.putExtra("KEY_STUDENT_ID", userId);
			 startActivity(filesIntent);
			break;
		default:
			break;
		}

		// Sent after every id, including logout and unknown ids, so the menu always refreshes.
		Intent intent = new Intent("INTENT_ACTION_MENU_REFRESH");
		sendBroadcast(intent);

	}

	/**
	 * 更换头像
	 */
	public void onChangeIcon() {
		// The rest of the avatar flow continues in onActivityResult once the popup starts the
		// camera or album.
		takePhoto();
	}
	
	/**
	 * 显示无评价老师提示
	 */
	private void showReviewPrompt(){
		// Opened when the review-check reply is true.
		Intent intent=new Intent(this,ReviewConfirmActivity.class);
		 startActivity(intent);
	}

	@Override
	public void onRequestResult(RequestBase requestBase) {
		// Only posts messages, so it can be called from the request thread. Closing the loading
		// dialog and handling the result both happen on the handlers' thread.
		handler.sendEmptyMessage(LOADING_CLOSE);
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = requestBase;
		requestResultHandler.sendMessage(msg);
	}

	/**
	 * 登出
	 */
	private void doLogout() {
		// The network is checked first because logout needs the server's unbind reply. Local data
		// is cleared only after that reply succeeds.
		if (!NetUtil.isNetConnected(this)) {
			Toast.makeText(this, "网络不可用，请稍后再重试。", Toast.LENGTH_LONG).show();
		} else {
			final AlertDialog.Builder comfirmDialog = new AlertDialog.Builder(
					this);
			comfirmDialog.setMessage("您真的要注销账户吗?");
			comfirmDialog.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
							doUnbinding();
						}
					});
			comfirmDialog.setNegativeButton("不，稍后再说",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
						}
					});
			// Not cancelable, so the dialog closes only through one of its two buttons.
			comfirmDialog.setCancelable(false);
			comfirmDialog.show();
		}
	}

	/**
	 * 注销删除相关信息
	 */
	private void clearUser() {
		// Local state is cleared before leaving: push listener, bind and device flags, cache,
		// login flag, then app shutdown.
		MessageReceiver.unregistPushMessageListener();
		Utils.setBind(this, false);
		Utils.setBingDevice(this, false);
		Cache.clear();
		Utils.setLogin(this, false);

		App.appShutDown();

		finish();
		Intent intent = new Intent(this, StartApp.class);
		// Set before onDestroy runs, which happens after finish(), so onDestroy also removes the
		// stored user.
		App.isLogout = true;
		startActivity(intent);
	}

	/**
	 * Sends the same Baidu ids used for binding. The reply goes to the RequestUnbindDevice branch,
	 * which calls clearUser on success.
	 */
	private void doUnbinding() {
		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String baiduUserId = Utils.getBaiduUserId(this);
		String baiduChannelId = Utils.getBaiduChannelId(this);

		RequestUnbindDevice requestUnbindDevice = new RequestUnbindDevice(
				userToken, timestamp, baiduUserId, baiduChannelId);
		new RequestServerThread(requestUnbindDevice, null, this).start();
	}

	// 拍照
	private void takePhoto() {
		menuWindow = new TakePhotoView(GalroVanMain.this);
		// Anchored to the bottom centre of the R.id.root view.
		menuWindow.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Set by the crop step for camera or album images; request code 3 reads it to upload.
	 */
	private Uri imageUri = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored here but still passed to super.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TakePhotoView.REQUEST_CAMERA:
				// The camera writes to the file the popup chose, so the URI comes from menuWindow
				// rather than from data.
				Uri uri = Uri
						.fromFile(menuWindow.getSavePictrueFile());

				if (uri != null) {

					// Crops the image with the arguments 3, 640 and 429. Request code 3 below then
					// uploads imageUri.
					imageUri = Uri.parse(ImageUtils.cropImageWithUri(this, uri,
							3, 640, 429));

				} else {
					menuWindow.dismiss();
					Toast.makeText(this, "本地保存图片失败！", Toast.LENGTH_LONG).show();
				}
				break;
			case TakePhotoView.REQUEST_ALBUM:
				if (data != null) {
					Uri pickedUri = data.getData();
					if (pickedUri != null) {
						imageUri = Uri.parse(ImageUtils.cropImageWithUri(this,
								pickedUri, 3, 640, 429));
					}
				}
				break;
			case 3:
				if (menuWindow != null) {
					menuWindow.dismiss();
				}
				
				// If no crop URI was stored, falls back to the URI in the returned intent.
				if(imageUri==null&&data!=null){
					imageUri=data.getData();
				}
			
				if (imageUri != null) {
					uploadImage(imageUri.getPath());
				} else {
					Toast.makeText(this, "获取相片失败", Toast.LENGTH_LONG).show();
				}
				
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Takes the extension after the last dot. Example: "/sdcard/p/a.jpg" gives "jpg"; a path
	 * without a dot gives the whole path, since lastIndexOf returns -1.
	 */
	private void uploadImage(String path) {
		handler.sendEmptyMessage(LOADING_SHOW);
		String ext = path.substring(path.lastIndexOf(".") + 1);
		File file = new File(path);
		UserInfo user = App.getUsersConfig();
		RequestUploadFile requestUploadFile = new RequestUploadFile(
				user.userToken, String.valueOf(System.currentTimeMillis()), ext);

		handler.sendEmptyMessage(LOADING_SHOW);
		// Queued after LOADING_SHOW on the same handler, so the dialog is already showing when the
		// status text is set.
		Message msg = handler.obtainMessage(LOADING_UPDATE, "图像上传中...");
		handler.sendMessage(msg);

		new RequestServerThread(requestUploadFile, file, this).start();

	}
	
	/**
	 * Changes only the profile image; every other field is sent as null. Example:
	 * "/uploadfiles/a.jpg" is sent as "a.jpg".
	 */
	private void doModifyMyProfileIcon(String icon) {
		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId=String.valueOf(DBModel.fetchSchool().schoolId);

		String telephone = null;
		String mobilePhone = null;
		String image = icon.replace("/uploadfiles/", "");
		String realname = null;
		String age = null;
		String email = null;

		RequestModifyMyProfile requestModifyMyProfile = new RequestModifyMyProfile(
				userToken, timestamp,schoolId,telephone, mobilePhone,image,
				realname, age,email);
		new RequestServerThread(requestModifyMyProfile, null, this).start();

	}
	
	/**
	 * Fetches the current user's profile; the reply updates App's user and broadcasts a profile
	 * update.
	 */
	private void doQueryUserProfile() {
		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId=String.valueOf(DBModel.fetchSchool().schoolId);
		String userId=String.valueOf(App.getUsersConfig().userId);
		
		RequestQueryUserProfile requestQueryUserProfile = new RequestQueryUserProfile(
				userToken, timestamp,schoolId,userId);
		new RequestServerThread(requestQueryUserProfile, null, this).start();

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Messages that arrive before onCreate builds the dialog are dropped.
			if (loading == null) {
				return;
			}

			switch (msg.what) {
			case LOADING_SHOW:
				if (!isFinishing() && !loading.isShowing()) {
					loading.show();
				}
				break;
			case LOADING_UPDATE:
				if (!isFinishing() && loading.isShowing() && msg.obj != null) {
					loading.updateStatusText((String) msg.obj);
				}
				break;
			case LOADING_CLOSE:
				if (!isFinishing() && loading.isShowing()) {
					loading.dismiss();
				}
				break;
			default:
				break;
			}

		}
	};

}
