/*
 * Lets a signed-in user view their avatar, toggle password visibility, pick a birthday, and
 * replace the avatar with a cropped photo. Changing the avatar is a chain of steps. Tapping
 * headIcon opens a TakePhotoView, and onActivityResult sends the camera or album image to
 * cropping. The cropped file is uploaded, a successful upload sends a profile change carrying the
 * new icon name, and a successful change sends a profile query whose reply refreshes App's user
 * info and the avatar. Each request runs on a RequestServerThread and comes back through
 * onRequestResult, which passes it to requestResultHandler so the next step runs on the main
 * thread.
 */
package com.galrovan.androidapp.ui.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestModifyMyProfile;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryUserProfile;
import com.galrovan.androidapp.business.serveragent.datas.RequestUploadFile;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;
import com.galrovan.androidapp.ui.view.TakePhotoView;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.utils.DateTimeHelper;
import com.galrovan.androidapp.utils.ImageUtils;

import java.io.File;
import java.util.Date;

/**
 * 个人资料-小孩
 */
public class ProfileStudentActivity extends ImageLoaderActivity implements RequestListener {

	/**
	 * Message codes for handler, which drives the loading dialog; the values only need to differ
	 * from each other.
	 */
	private static final int LOADING_SHOW 	= 0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE 	= 2;
	/**
	 * Id given to showDialog and matched in onCreateDialog to build the birthday picker.
	 */
	private static final int DATE_PICKER_ID = 1;

	private ImageView 		 headIcon;
	private EditText 		 inputPassword;
	private ImageButton 	 showPassword;
	private TextView 	 	 birthday;
	private TakePhotoView 	 menuWindow;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	private LoadingDialog loading;
	
	/**
	 * Managed dialogs are built through onCreateDialog only on the first showDialog for an id and
	 * are reused afterwards, so the birthday text is read as the starting date only once.
	 */
	View.OnClickListener birthdayClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(DATE_PICKER_ID);
		}
	};
	
	private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			
			// DatePicker months are zero-based, so one is added, and single digits are padded to
			// two characters.
			String moth = ""+(monthOfYear + 1);
			if(monthOfYear + 1<10){
				moth = String.format("0%d", (monthOfYear + 1));
			}
			
			String day = ""+dayOfMonth;
			if(dayOfMonth<10){
				day = String.format("0%d", (dayOfMonth));
			}
			
			// For year 2015, monthOfYear 2 and dayOfMonth 7 this gives "2015-03-07", the
			// fixed-width shape onCreateDialog parses back by character position.
			String birthdayStr = String.valueOf(year) + "-" + moth + "-" + day;
			birthday.setText(birthdayStr);
		}
	};
	
	//读取本地图片
	private Uri imageUri = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_student_activity);
		
		initView();
	}
	
	/**
	 * Created on the main thread while the activity is constructed, so its messages run there even
	 * when they are sent from request threads.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// loading is assigned only in initView, so any message handled before that is dropped.
			if (null != loading){
				switch (msg.what)
				{
				// The isFinishing check keeps the dialog off an activity that is going away, and a
				// show while the dialog is already visible does nothing.
				case LOADING_SHOW:
					if (!isFinishing() && !loading.isShowing())
						loading.show();
					break;
					
				// Status text is set only while the dialog is visible, so an update handled before
				// a show is lost.
				case LOADING_UPDATE:
					if (!isFinishing() && loading.isShowing()){
						if (null != msg.obj)
							loading.updateStatusText((String)msg.obj);
					}
					break;
					
				case LOADING_CLOSE:
					if (!isFinishing() && loading.isShowing()) {
						loading.dismiss();
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Builds the loading dialog and wires the back, avatar, save, password and birthday controls;
	 * it is called once from onCreate after setContentView, which every findViewById here needs.
	 */
	private void initView(){
		
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 头像View
		headIcon = (ImageView) findViewById(R.id.headIcon);
		// Only server-relative paths under "/uploadfiles/" are loaded, joined to the server URL;
		// an empty or other icon leaves the layout's default image.
		if(App.getUsersConfig().icon != null && !"".equals(App.getUsersConfig().icon)){
			if(App.getUsersConfig().icon.startsWith("/uploadfiles/")){
				imageLoader.displayImage(App.getServerUrl() + App.getUsersConfig().icon, headIcon, options, animateFirstListener);
			}
		}
		headIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		
		// 保存个人资料
		ImageButton btnSave = (ImageButton)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});
		
		// 密码输入框
		inputPassword = (EditText)findViewById(R.id.inputPassword);
		showPassword = (ImageButton)findViewById(R.id.showPassword);
		// The visibility choice is stored through App per user id, so the field opens in the mode
		// this user last picked.
		setShowPasswordIcon(App.getShowPasswordFlag(App.getUsersConfig().userId));
		showPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new state is read back from App and inverted rather than kept in a field, so
				// App's stored flag stays the one source of truth.
				boolean showFlag = !App.getShowPasswordFlag(App.getUsersConfig().userId);

				App.setShowPasswordFlag(showFlag, App.getUsersConfig().userId);
				setShowPasswordIcon(showFlag);
			}
		});

		//生日日期
		birthday = (TextView)findViewById(R.id.birthday);
		birthday.setOnClickListener(birthdayClickListener);
	}
	
	//刷新头像显示
	private void updateView(){

		if(App.getUsersConfig().icon != null && !"".equals(App.getUsersConfig().icon)){
			if(App.getUsersConfig().icon.startsWith("/uploadfiles/")){
				imageLoader.displayImage(App.getServerUrl() + App.getUsersConfig().icon, headIcon, options, animateFirstListener);
			}
		}
	}
	
	/**
	 * Builds the birthday picker, starting at the date in the birthday text or at today when the
	 * text is empty.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog dialog = null;
		switch (id) {
		case DATE_PICKER_ID: {
			String birthdayStr = birthday.getText().toString();
			// On first opening with no birthday, today is formatted with BIRTHDAY_FORMATTER, which
			// must yield the same yyyy-MM-dd layout the substrings below expect.
			if("".equals(birthdayStr)){
				Date now = DateTimeHelper.getNowTime_Date();
				birthdayStr = DateTimeHelper.BIRTHDAY_FORMATTER.format(now);
			}
			// Fixed positions apply: for "2015-03-07" the year is chars 0-3 (2015), the month
			// chars 5-6 (3, minus one gives 2 for the zero-based picker) and the day chars 8-9
			// (7); text of any other shape throws here.
			int year = Integer.parseInt(birthdayStr.substring(0, 4));  
			int month = Integer.parseInt(birthdayStr.substring(5, 7)) - 1;	//需要减一，否则就认为是13
			int day = Integer.parseInt(birthdayStr.substring(8, 10));
			dialog = new DatePickerDialog(this, onDateSetListener, year, month, day);
			break;
		}
		default:
			break;
		}

		return dialog;
	}
	
	/**
	 * Switches the field between plain and masked text and shows the matching icon; both input
	 * types keep TYPE_CLASS_TEXT, because a variation only applies together with its class.
	 */
	private void setShowPasswordIcon(boolean isShow){
		if(isShow){
			inputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);//设置密码明文
			showPassword.setImageResource(R.drawable.pwd_show);
		}else{
			inputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);//设置密码暗文
			showPassword.setImageResource(R.drawable.pwd_unshow);
		}
	}
	
	private void saveProfile(){
	}
	
	/**
	 * The popup is kept in menuWindow because onActivityResult reads the camera file from it and
	 * dismisses it once cropping is done.
	 */
	private void takePhoto() {
		menuWindow = new TakePhotoView(this);
		menuWindow.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	/**
	 * Camera and album results are sent to cropping, and the cropped result returns as code 3 and
	 * is uploaded; results that are not RESULT_OK skip all of this and only reach the super call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			Uri srcImgUrl = null;
			switch (requestCode) {
			case TakePhotoView.REQUEST_CAMERA: 	//拍照
				// A screen made again while the camera was open has no popup and so no file; a camera
				// that saved nothing leaves no file either.
				File photo = null == menuWindow ? null : menuWindow.getSavePictrueFile();
				srcImgUrl = null != photo && photo.exists() ? Uri.fromFile(photo) : null;
				if (null != srcImgUrl) {
					// The 3 here is the request code the case 3 branch handles; the returned
					// string is kept in imageUri, and its path is what case 3 uploads after
					// cropping to 640 by 429.
					imageUri = Uri.parse(ImageUtils.cropImageWithUri(ProfileStudentActivity.this, srcImgUrl, 3, 640, 429));
				} else {
					if (null != menuWindow) {
						menuWindow.dismiss();
					}
					Toast.makeText(ProfileStudentActivity.this, "本地保存图片失败！", Toast.LENGTH_LONG).show();
				}
				break;
			case TakePhotoView.REQUEST_ALBUM: 	//相册
				// An album result with no Intent or no Uri is skipped silently, which leaves
				// imageUri as it was.
				if(data != null){
					srcImgUrl = data.getData();
					if (srcImgUrl != null) {
						imageUri = Uri.parse(ImageUtils.cropImageWithUri(ProfileStudentActivity.this, srcImgUrl, 3, 640, 429));
					}
				}
				break;
			// Closes the picker popup, then uploads the file at imageUri's path; the Intent's Uri
			// is used only when no crop location was stored.
			case 3:		//从相册或者相机获取到图片后，经过裁剪，最终获得的图片
				if (null != menuWindow) {
					menuWindow.dismiss();
				}
				if(imageUri == null){
					imageUri = data.getData();
				}
				if (null != imageUri) {
					// 上传图片
					uploadImage(imageUri.getPath());
				} else {
					Toast.makeText(ProfileStudentActivity.this, "获取相片失败", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
		// The base class still receives every result, whether or not it was handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Asks the server for this user's profile in the current school; requestResultHandler stores
	 * the reply in App.
	 */
	private void doQueryUserProfile(){
		
		String userToken 		= App.getUsersConfig().userToken;
		String timestamp 		= String.valueOf(System.currentTimeMillis());
		String schoolId 		= String.valueOf(DBModel.fetchSchool().schoolId);
		String queryUserId 		= String.valueOf(App.getUsersConfig().userId);

		RequestQueryUserProfile requestQueryUserProfile = new RequestQueryUserProfile(
				userToken, timestamp, schoolId, queryUserId);

		// A null file means the request has no upload body, and the reply comes to this activity
		// through onRequestResult.
		new RequestServerThread(requestQueryUserProfile, null, this).start();
	}
	
	/**
	 * Sends a profile change in which only the icon is set; every other field is passed as null.
	 */
	private void doModifyMyProfileIcon(String imageFile){
		String userToken 		= App.getUsersConfig().userToken;
		String timestamp 		= String.valueOf(System.currentTimeMillis());
		String schoolId 		= String.valueOf(DBModel.fetchSchool().schoolId);
		String telephone 		= null;
		String mobile 			= null;
		// The path is sent without its folder prefix; for example, "/uploadfiles/a.jpg" becomes
		// "a.jpg".
		String icon 			= imageFile.replace("/uploadfiles/", "");
		String realName 		= null;
		String age 				= null;
		String email 			= null;
		
		RequestModifyMyProfile requestModifyMyProfile = new RequestModifyMyProfile(
				userToken, timestamp, schoolId, telephone, mobile, icon, realName, age, email);

		new RequestServerThread(requestModifyMyProfile, null, this).start();
	}
	
	/**
	 * Shows the loading dialog with an uploading status, then uploads the file on a request
	 * thread.
	 */
	private void uploadImage(String filePath){
		
		handler.sendEmptyMessage(LOADING_SHOW);
		
		// The extension is the text after the last dot, so "/x/crop.jpg" gives "jpg"; a path with
		// no dot gives the whole path.
		String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
		File file = new File(filePath);
		UserInfo userInfo = App.getUsersConfig();
		RequestUploadFile requestUploadFile = new RequestUploadFile(
				userInfo.userToken, String.valueOf(System.currentTimeMillis()), ext);
		
		// Both show messages are queued before either runs, so the second finds the dialog already
		// showing and does nothing; the update then sets the status text.
		handler.sendEmptyMessage(LOADING_SHOW);
		Message msg = handler.obtainMessage(LOADING_UPDATE, "图像上传中...");
		handler.sendMessage(msg);
		
		new RequestServerThread(requestUploadFile, file, this).start();
	}
	
	/**
	 * Routes each finished request by its request name and moves the chain on from upload to
	 * profile change to query; failed changes and failed queries show nothing.
	 */
	@SuppressLint("HandlerLeak") private Handler requestResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(msg.obj != null){
				RequestBase result = (RequestBase)msg.obj;
				if (result != null) {
					if (result.getRequestName().equals(RequestUploadFile.class.getSimpleName())) {
						if (result.responseCode == 0) {
							RequestUploadFile requestUploadFile = (RequestUploadFile)result;
							
							// The upload reply's data becomes the new icon path, and the profile
							// change sent here leads back into this handler.
							doModifyMyProfileIcon(requestUploadFile.data);
							
							Toast.makeText(ProfileStudentActivity.this, "图像上传成功！", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ProfileStudentActivity.this, "图像上传失败！" + result.responseMessage, Toast.LENGTH_LONG).show();
						}
					} else if (result.getRequestName().equals(RequestModifyMyProfile.class.getSimpleName())) {
						
						if (result.responseCode == 0) {
							// 重新获取数据
							doQueryUserProfile();
							Toast.makeText(ProfileStudentActivity.this, "修改个人资料成功！", Toast.LENGTH_LONG).show();
						}
					} else if (result.getRequestName().equals(RequestQueryUserProfile.class.getSimpleName())) {

						if (result.responseCode == 0) {
						
							RequestQueryUserProfile requestQueryUserProfile = (RequestQueryUserProfile) result;
							UserInfo userInfo = requestQueryUserProfile.data;
							
							// App's stored user is replaced before updateView, because updateView
							// reads the icon from App.
							App.updateUserInfo(userInfo);
							
							// update view
							updateView();
							
							//更新侧滑菜单
							Intent intent = new Intent("INTENT_ACTION_MENU_UPDATE_PROFILE");
							// Other screens listening for this action can refresh their own
							// profile display.
							sendBroadcast(intent);	
							
							Toast.makeText(ProfileStudentActivity.this, "查询个人资料成功！", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	};
	
	/**
	 * Closes the loading dialog and passes the result to requestResultHandler, so the handling
	 * runs on the main thread whichever thread calls this.
	 */
	@Override
	public void onRequestResult(RequestBase result) {
		
		handler.sendEmptyMessage(LOADING_CLOSE);
		
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
	}
}
