/*
 * Screen for writing a post with text, images, audio and video, choosing a class or one student as
 * its audience, and publishing it to the server. Images are held as bitmaps keyed by local path
 * and are uploaded one by one on a background thread just before publishing. Audio and video are
 * uploaded as soon as they are recorded, and their server file names are collected in lists that
 * doPublishTrend joins into the request. Every RequestServerThread reply comes back through
 * onRequestResult, which hands it to requestResultHandler so it is handled on the thread that
 * built the activity. The loading dialog is driven only by messages to handler, so any thread can
 * show, update or close it.
 */
package com.galrovan.androidapp.ui.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.ActivityStack;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.ParseResponse;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubStudentTrend;
import com.galrovan.androidapp.business.serveragent.datas.RequestUploadFile;
import com.galrovan.androidapp.business.userdata.enums.UserType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.album.Bimp;
import com.galrovan.androidapp.ui.audio.AudioModule;
import com.galrovan.androidapp.ui.teacher.ClassListSelectActivity;
import com.galrovan.androidapp.ui.teacher.StudentListSelectActivity;
import com.galrovan.androidapp.ui.view.TakePhotoView;
import com.galrovan.androidapp.ui.view.TakeVideoView;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;
import com.galrovan.androidapp.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 动态发布界面 */
public class TrendPublishActivity extends Activity implements RequestListener {

	/**
	 * Message codes for handler, which owns the loading dialog.
	 */
	private static final int LOADING_SHOW = 0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE = 2;
	/**
	 * Request codes for the class and student pickers; AUDIO_RECORD_RESULT is the message code
	 * that audioModule sends back to audioRecordandler.
	 */
	private static final int REQUEST_SELECT_CLASS = 0;
	private static final int REQUEST_SELECT_STUDENT = 5;
	private static final int AUDIO_RECORD_RESULT = 6;

	/**
	 * Scope values equal the item positions in the scope dialog ("选择班级" is 0, "选择个人" is 1),
	 * because the chosen position is stored directly in scopeType.
	 */
	private static final int SCOPE_TYPE_CLASS = 0;
	private static final int SCOPE_TYPE_STUDENT = 1;
	/**
	 * Values returned by getMediaType; they decide which file list an uploaded name joins.
	 */
	private static final int MEDIA_TYPE_UNDEFINE = -1;
	private static final int MEDIA_TYPE_AUDIO = 0;
	private static final int MEDIA_TYPE_VIDEO = 1;

	// 内容文本
	private EditText editContent;
	// 多媒体区
	private ViewGroup photoLayout;
	// 范围显示文本
	private TextView TvSelectedClassNames;
	/** 已选班级ID */
	private String selectedClassIds = null;
	/** 已选班级名称列表 */
	private ArrayList<String> selectedClassNames;
	/** 已选音频文件名列表 */
	private ArrayList<String> audioFileNames = new ArrayList<String>();
	/** 已选视频文件名列表 */
	private ArrayList<String> videoFileNames = new ArrayList<String>();
	// 音频文件列表
	private TextView audioFileList;
	// 视频文件列表
	private TextView videoFileList;

	// 已选学生ID
	private int selectedStudentId = -1;

	/** 已选图片数据,key值为本地路径 */
	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	/** 已选图片文件名列表 */
	private ArrayList<String> imageFileNames = new ArrayList<String>();

	// 数据加载框
	private LoadingDialog loading;

	// 可见范围
	private int scopeType = SCOPE_TYPE_CLASS;

	/**
	 * Created in initView and used by the record button's touch listener to stop playback and to
	 * start and stop recording.
	 */
	private AudioModule audioModule;
	// 录制按钮
	private TextView btnUploadAudio;
	// 录制按钮面板
	private ViewGroup bottomPanel;
	// 图片拍照按钮
	private ImageButton btnTakePhoto;
	// 图片拍照等照片选择窗口
	private TakePhotoView menuWindow;
	// 录像窗口
	private TakeVideoView videoWindow;

	private View.OnTouchListener audioRecordListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// Press starts a recording and release (or a cancelled touch) stops it. Returning false
			// lets the button's own press handling still run.
			case MotionEvent.ACTION_DOWN:
				// Any playback is stopped before a new recording starts.
				audioModule.playStop();
				String audioFileName = creatAudioFileName();
				audioModule.startRecord(audioRecordandler, audioFileName);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				audioModule.stopRecord();
				break;
			}

			return false;
		}
	};

	/**
	 * localAudioUrl is filled from each recording result, and videoUrl from a camera recording
	 * before it is uploaded.
	 */
	private String localAudioUrl = null;
	private String videoUrl = null;
	/**
	 * Receives the finished recording from audioModule and uploads it at once, so the audio file
	 * list only grows when that upload succeeds.
	 */
	@SuppressLint("HandlerLeak")
	private Handler audioRecordandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case AUDIO_RECORD_RESULT:
				// The value read under this key is opened below as a local File to upload.
				localAudioUrl = msg.getData().getString("msg_audio_remote_url");
				int audioLength = msg.getData().getInt("msg_audio_length");

				// A length under 1000 is only logged: nothing is uploaded and the record panel
				// stays open.
				if (audioLength < 1000) {
					Log.e("test", "录制的语音过短，请重新录音。");
				} else if (localAudioUrl != null) {
					resetAudioBottomPanel();
					File file = new File(localAudioUrl);
					// The extension is always sent as "aac", which matches the name from
					// creatAudioFileName. No loading dialog is shown for this upload; the
					// LOADING_CLOSE sent by onRequestResult is then ignored because the dialog is
					// not showing.
					RequestUploadFile requestUploadFile = new RequestUploadFile(
							App.getUsersConfig().userToken, System
									.currentTimeMillis()
									+ "", "aac");
					new RequestServerThread(requestUploadFile, file,
							TrendPublishActivity.this).start();
				}
				Log.d("test", "音频文件长度：" + audioLength + "s");
				break;
			}
		}
	};

	/**
	 * Each case checks isFinishing and whether the dialog is already showing, so show and dismiss
	 * never run twice or on a closing window. An update is applied only while the dialog shows and
	 * the message carries text.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (loading != null) {
				switch (msg.what) {
				case LOADING_SHOW:
					if (!TrendPublishActivity.this.isFinishing()
							&& !loading.isShowing()) {
						loading.show();
					}
					break;
				case LOADING_UPDATE:
					if (!TrendPublishActivity.this.isFinishing()
							&& loading.isShowing() && msg.obj != null) {
						loading.updateStatusText((String) msg.obj);
					}
					break;
				case LOADING_CLOSE:
					if (!TrendPublishActivity.this.isFinishing()
							&& loading.isShowing()) {
						loading.dismiss();
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.trend_publish_activity);
		// Paired with ActivityStack.pop in onDestroy.
		ActivityStack.push(this);
		initView();
	}

	private void initView() {

		// Built before any listener can post to handler. handler skips every message while this is
		// still null.
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		// back buttton
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				TrendPublishActivity.this.finish();
			}
		});

		// content
		editContent = (EditText) findViewById(R.id.editContent);
		TvSelectedClassNames = (TextView) findViewById(R.id.selectedClassNames);
		TextView btnScope = (TextView) findViewById(R.id.btnScope);
		btnUploadAudio = (TextView) findViewById(R.id.btnUploadAudio);
		TextView btnUploadVideo = (TextView) findViewById(R.id.btnUploadVideo);

		btnScope.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] selecter = { "选择班级", "选择个人" };
				new AlertDialog.Builder(TrendPublishActivity.this)
						.setTitle("选择目标")
						.setItems(selecter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The chosen position becomes the scope. An earlier selection for
								// the other scope is kept, but checkParams and doPublishTrend only
								// look at the selection for the current scope. Cancelling the
								// dialog leaves scopeType unchanged.
								scopeType = which;
								if (scopeType == SCOPE_TYPE_CLASS) {
									Intent intent = new Intent(
											TrendPublishActivity.this,
											ClassListSelectActivity.class);
									// Users who are not group managers get KEY_MY_CLASS, so the
									// picker receives a flag that it does not receive for group
									// managers.
									if (App.getUsersConfig().userType != UserType.groupMamager
											.getCode()) {
										intent.putExtra("KEY_MY_CLASS", true);
									}
									startActivityForResult(intent,
											REQUEST_SELECT_CLASS);
								} else if (scopeType == SCOPE_TYPE_STUDENT) {
									Intent intent = new Intent(
											TrendPublishActivity.this,
											StudentListSelectActivity.class);
									startActivityForResult(intent,
											REQUEST_SELECT_STUDENT);
								}
							}
						}).setCancelable(true).show();
			}
		});

		btnUploadAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows or hides the record panel; a successful recording hides it again through
				// resetAudioBottomPanel.
				if (bottomPanel.getVisibility() == View.VISIBLE) {
					bottomPanel.setVisibility(View.GONE);
				} else {
					bottomPanel.setVisibility(View.VISIBLE);
				}
			}
		});

		btnUploadVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takeVideo();
			}
		});

		// audio record
		Button recordAudio = (Button) findViewById(R.id.recordAudio);
		// audioModule is assigned just below. This is fine because the listener only reads it when
		// a touch arrives, after initView has returned.
		recordAudio.setOnTouchListener(audioRecordListener);
		bottomPanel = (ViewGroup) findViewById(R.id.bottomRecordPanel);
		audioModule = new AudioModule(this);

		// publish button
		ImageButton btnPublish = (ImageButton) findViewById(R.id.btnPublish);
		btnPublish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// With images, the upload and the publish both run on a new thread. Without
				// images, publishing starts here on the UI thread, which only launches a
				// RequestServerThread.
				if (checkParams()) {
					handler.sendEmptyMessage(LOADING_SHOW);
					if (images.size() > 0) {
						// syncUploadImages makes blocking HTTP calls, so it runs off the UI
						// thread. Looper.prepare is needed because it shows Toasts from this
						// thread, and a Toast needs a Looper on the calling thread. The loop
						// runs as long as a long Toast shows, then ends with the thread.
						new Thread() {
							@Override
							public void run() {
								super.run();
								Looper.prepare();
								syncUploadImages();
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										Looper.myLooper().quit();
									}
								}, 5000);
								Looper.loop();
							}

						}.start();
					} else {
						doPublishTrend();
					}
				}

			}
		});

		photoLayout = (ViewGroup) findViewById(R.id.photoLayout);
		btnTakePhoto = (ImageButton) findViewById(R.id.btnTakePhoto);
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				takePhoto();
			}
		});

		audioFileList = (TextView) findViewById(R.id.audioFileList);
		videoFileList = (TextView) findViewById(R.id.videoFileList);
	}

	/**
	 * Checks run in order and stop at the first failure, which shows one Toast. Empty text fails,
	 * but text of only spaces passes. Class scope needs selectedClassIds to be non-null, and
	 * student scope needs an id other than -1.
	 */
	private boolean checkParams() {
		boolean valid = true;
		if (editContent.getText().toString().length() == 0) {
			valid = false;
			Toast.makeText(this, "请输入动态内容！", Toast.LENGTH_LONG).show();
		} else {
			switch (scopeType) {
			case SCOPE_TYPE_CLASS: {
				if (selectedClassIds == null) {
					Toast.makeText(this, "当前范围为班级，请选择班级！", Toast.LENGTH_LONG)
							.show();
					valid = false;
				}
				break;
			}
			case SCOPE_TYPE_STUDENT: {
				if (selectedStudentId == -1) {
					Toast.makeText(this, "当前范围为个人，请选择学生！", Toast.LENGTH_LONG)
							.show();
					valid = false;
				}
				break;
			}
			}
		}

		return valid;
	}

	/**
	 * Builds the name as the user id, an underscore, the current time to the second as fourteen
	 * digits, and ".aac". For user id 42 this is 42_ followed by those digits and .aac.
	 */
	private String creatAudioFileName() {
		Time t = new Time();
		t.setToNow();
		String timeName = t.format("%Y%m%d%H%M%S") + ".aac";
		String fileName = App.getUsersConfig().userId + "_" + timeName;
		return fileName;
	}

	private void resetAudioBottomPanel() {
		bottomPanel.setVisibility(View.GONE);
	}

	/**
	 * Called on the UI thread when there are no images, or at the end of syncUploadImages on the
	 * upload thread. The dialog text is changed through handler so that both work.
	 */
	private void doPublishTrend() {

		Message msg = handler.obtainMessage(LOADING_UPDATE, "动态发布中...");
		handler.sendMessage(msg);

		String userToken = App.getUsersConfig().userToken;
		String timestamp = System.currentTimeMillis() + "";
		String schoolId = "" + DBModel.fetchSchool().schoolId;
		String content = editContent.getText().toString();
		String pics = "";
		// Each list is built as ",a,b" and the leading comma is then cut off, so ["a.jpg","b.jpg"]
		// becomes "a.jpg,b.jpg". An empty list stays "".
		if (imageFileNames.size() > 0) {
			for (String fileName : imageFileNames) {
				pics = pics + "," + fileName;
			}
			pics = pics.substring(1);
		}
		String videos = "";
		if (videoFileNames.size() > 0) {
			for (String fileName : videoFileNames) {
				videos = videos + "," + fileName;
			}
			videos = videos.substring(1);
		}
		String audios = "";
		if (audioFileNames.size() > 0) {
			for (String fileName : audioFileNames) {
				audios = audios + "," + fileName;
			}
			audios = audios.substring(1);
		}

		// Exactly one of scope and studentId is set; the other is sent as null. Any scopeType
		// other than class is treated as student scope.
		String scope = null;
		String studentId = null;

		if (scopeType == SCOPE_TYPE_CLASS) {
			scope = selectedClassIds;
		} else {
			studentId = String.valueOf(selectedStudentId);
		}

		RequestPubStudentTrend requestPubStudentTrend = new RequestPubStudentTrend(
				userToken, timestamp, schoolId, content, pics, videos, audios,
				scope, studentId);

		// The server reply arrives in onRequestResult. On success the activity finishes with
		// RESULT_OK.
		new RequestServerThread(requestPubStudentTrend, null, this).start();
	}

	/**
	 * Used for a camera video. The extension is the text after the last dot, so "/a/clip.mp4"
	 * sends "mp4". A path with no dot sends the whole path.
	 */
	private void doUploadFile(String url) {
		handler.sendEmptyMessage(LOADING_SHOW);

		String userToken = App.getUsersConfig().userToken;
		String timestamp = System.currentTimeMillis() + "";
		String fileextend = url.substring((url.lastIndexOf(".") + 1));
		File file = new File(url);

		RequestUploadFile requestUploadFile = new RequestUploadFile(userToken,
				timestamp, fileextend);
		Message msg = handler.obtainMessage(LOADING_UPDATE, "文件上传中，请稍候...");
		handler.sendMessage(msg);
		new RequestServerThread(requestUploadFile, file, this).start();
	}

	/**
	 * Each name is followed by a space, so ["A","B"] shows "A B ". A null list clears the text.
	 */
	private void updateClassNames() {
		String classNames = "";
		if (selectedClassNames != null) {
			for (String name : selectedClassNames) {
				classNames = classNames + name + " ";
			}
		}
		TvSelectedClassNames.setText(classNames);
	}

	/**
	 * A new popup is made on every tap and kept in videoWindow so that onActivityResult can
	 * dismiss it.
	 */
	private void takeVideo() {
		videoWindow = new TakeVideoView(this);
		videoWindow.showAtLocation(findViewById(R.id.root),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 拍照
	private void takePhoto() {
		// Kept in menuWindow because onActivityResult reads the saved camera file from it and
		// dismisses it.
		menuWindow = new TakePhotoView(this);
		menuWindow.setMultipleChoice(true);
		menuWindow.showAtLocation(findViewById(R.id.root),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 重置缩略图
	private void resetPhotos() {

		// Rebuilds the whole thumbnail grid from images with three per row. Seven images give rows
		// of 3, 3 and 1.
		photoLayout.removeAllViews();
		int index = 0;
		LinearLayout lay = null;

		// All paths are gathered first so each thumbnail can open the pager at its own position.
		// Both loops walk the same unchanged HashMap, so positions match, but the order is the
		// map's and not the order of selection.
		String[] imageFileNames = new String[images.size()];
		// 将所有图片路径转为字符串数组
		int i = 0;
		for (Map.Entry<String, Bitmap> item : images.entrySet()) {
			imageFileNames[i++] = item.getKey();
		}
		for (Map.Entry<String, Bitmap> item : images.entrySet()) {
			// A new row starts at every index divisible by 3, so lay is always set before the
			// first addView.
			if (index % 3 == 0) {
				lay = createHorizonalLayout();
				photoLayout.addView(lay);
			}
			lay.addView(greateImageView(item.getKey(), item.getValue(),
					imageFileNames));
			index++;
		}

	}

	// 生成图片显示View
	private View greateImageView(final String key, Bitmap image,
			String[] imageFileNames) {
		FrameLayout imageLayout = new FrameLayout(this);
		imageLayout.setLayoutParams(new LinearLayout.LayoutParams(App.PX(60),
				App.PX(60)));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(App.PX(60),
				App.PX(60));
		// This second set of layout params, with margins, replaces the one set just above.
		lp.setMargins(App.PX(10), App.PX(10), 0, App.PX(10));
		imageLayout.setLayoutParams(lp);
		ImageView vImage = new ImageView(this);
		vImage.setImageBitmap(image);
		vImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		vImage.setOnClickListener(new ImageListener(imageFileNames, key));

		ImageView vIcon = new ImageView(this);
		vIcon.setImageDrawable(getResources().getDrawable(R.drawable.delete_btn));
		FrameLayout.LayoutParams lpIcon = new FrameLayout.LayoutParams(App.PX(20), App.PX(20));
		lpIcon.gravity = Gravity.RIGHT;
		vIcon.setLayoutParams(lpIcon);
		// Deleting removes the bitmap by its path and redraws the grid. Server names from an
		// earlier upload are rebuilt by syncUploadImages anyway.
		vIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				images.remove(key);
				resetPhotos();
			}
		});
		imageLayout.addView(vImage);
		imageLayout.addView(vIcon);
		return imageLayout;
	}

	private LinearLayout createHorizonalLayout() {
		LinearLayout lay = new LinearLayout(this);
		lay.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		lay.setOrientation(LinearLayout.HORIZONTAL);
		return lay;
	}

	private Uri imageUri = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result returns before any branch, so popups that are still open stay open.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		// 拍摄照片
		case TakePhotoView.REQUEST_CAMERA:
			// The camera branch only prepares imageUri through ImageUtils.cropImageWithUri. The
			// image itself is added in the case 3 branch.
			Uri srcImgUrl = Uri.fromFile(menuWindow.getSavePictrueFile());
			if (srcImgUrl != null) {
				String tempImgUri = ImageUtils.cropImageWithUri(this,
						srcImgUrl, 3, 640, 429);
				imageUri = Uri.parse(tempImgUri);
			} else {
				menuWindow.dismiss();
				Toast.makeText(this, "本地保存图片失败！", Toast.LENGTH_LONG).show();
			}
			break;
		// 多选相片
		case TakePhotoView.REQUEST_ALBUM:
			if (Bimp.bmpUrls.size() > 0) {
				// The limit counts existing and new images together. With 10 kept and 3 picked,
				// the total is 13 and the whole selection is rejected. A path that is already
				// present replaces its bitmap instead of adding a second one.
				if (Bimp.bmpUrls.size() + images.size() <= 12) {
					for (String key : Bimp.bmpUrls) {
						Uri uri = Uri.parse(key);
						Bitmap bitmap = ImageUtils
								.decodeImageFormLocalFileNoCompress(this, uri);
						images.put(key, bitmap);
					}
					resetPhotos();
				} else {
					Toast.makeText(this, "图片最多12张.", Toast.LENGTH_LONG).show();
				}
				if (menuWindow != null) {
					menuWindow.dismiss();
				}
			}
			break;
		case 3:
			if (menuWindow != null) {
				menuWindow.dismiss();
			}
			// Uses the URI from the camera branch when set, else the data of the returned intent.
			if (imageUri == null) {
				imageUri = data.getData();
			}
			// A single image is added only while fewer than 12 are held.
			if (images.size() < 12) {
				if (imageUri != null) {
					Bitmap photo = ImageUtils.decodeImageFormLocalFile(this,
							imageUri);
					if (photo != null) {
						images.put(imageUri.getPath(), photo);
						resetPhotos();
					}
				} else {
					Toast.makeText(this, "获取相片失败", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "图片最多12张.", Toast.LENGTH_LONG).show();
			}
			break;
		case REQUEST_SELECT_CLASS:
			if (resultCode == RESULT_OK && data != null) {
				selectedClassIds = data.getStringExtra("KEY_RESULT_CLASSID");
				selectedClassNames = (ArrayList<String>) data
						.getSerializableExtra("KEY_RESULT_CLASSNAMES");
				updateClassNames();
			}
			break;
		case REQUEST_SELECT_STUDENT:
			if (resultCode == RESULT_OK && data != null) {
				// A missing id gives -1, which checkParams rejects. The student's name replaces
				// the class names in the same text view.
				selectedStudentId = data.getIntExtra("KEY_RESULT_STUDENT_ID",
						-1);
				String studentName = data
						.getStringExtra("KEY_RESULT_STUDENT_NAME");
				TvSelectedClassNames.setText(studentName);
			}
			break;
		case TakeVideoView.REQUEST_RECORD:
			if (resultCode == RESULT_OK && data != null) {
				// A camera video is uploaded at once, and its server name joins videoFileNames
				// when the upload reply arrives.
				videoUrl = data.getStringExtra("KEY_RESULT_VIDEO_URL");
				doUploadFile(videoUrl);
			}
			if (videoWindow != null) {
				videoWindow.dismiss();
			}
			break;
		case TakeVideoView.REQUEST_CHOOSE:
			if (videoWindow != null) {
				videoWindow.dismiss();
			}
			if (resultCode == RESULT_OK && data != null) {
				ArrayList<String> videoUrlList = data
						.getStringArrayListExtra("KEY_RESULT_VIDEO_NAME_LIST");
				if (videoUrlList != null && videoUrlList.size() > 0) {
					// Names from REQUEST_CHOOSE are added straight to the list and shown, with no
					// upload here.
					videoFileNames.addAll(videoUrlList);
					updateFileListView();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Uploads run one by one on the calling thread. The first failure or null response shows a
	 * Toast, closes the loading dialog and returns without publishing. The list is cleared first,
	 * so a retry rebuilds it from scratch. The server names are collected in map iteration order.
	 */
	private void syncUploadImages() {
		Message msg = handler.obtainMessage(LOADING_UPDATE, "资源上传中...");
		handler.sendMessage(msg);

		imageFileNames.clear();
		String userToken = App.getUsersConfig().userToken;
		for (Map.Entry<String, Bitmap> item : images.entrySet()) {
			String imagePath = item.getKey();
			String timestamp = System.currentTimeMillis() + "";
			// The extension is the text after the last dot, as in doUploadFile.
			String fileextend = imagePath
					.substring((imagePath.lastIndexOf(".") + 1));
			File imageFile = new File(imagePath);
			RequestUploadFile requestUploadFile = new RequestUploadFile(
					userToken, timestamp, fileextend);
			String jsonResponse = null;
			try {
				// A blocking HTTP call on the upload thread. An exception is only logged, which
				// leaves jsonResponse null and so counts as a failure.
				jsonResponse = NetUtil.httpRequest(requestUploadFile.action,
						requestUploadFile.toPostParams(), imageFile, "POST");
			} catch (Exception e) {
				Log.e("test", e.toString());
			}
			if (jsonResponse != null) {
				RequestUploadFile result = (RequestUploadFile) ParseResponse
						.parse(requestUploadFile.getRequestName(), jsonResponse);

				// A response code of 0 means success, and data then holds the server's file name
				// for doPublishTrend to join.
				if (result.responseCode == 0) {
					imageFileNames.add(result.data);
				} else {
					Toast.makeText(this, "图片上传失败，请重试！", Toast.LENGTH_LONG)
							.show();
					handler.sendEmptyMessage(LOADING_CLOSE);
					return;
				}
			} else {
				Toast.makeText(this, "图片上传失败，请重试！", Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(LOADING_CLOSE);
				return;
			}
		}

		// Reached only when every image has uploaded; it still runs on the upload thread.
		doPublishTrend();

	}

	/**
	 * Audio is tested first, so a name that has ".aac" anywhere after its first character counts
	 * as audio even if it ends in ".mp4". The test is case-sensitive, so "x.MP4" is undefined and
	 * is added to neither list.
	 */
	private int getMediaType(String filename) {
		int type = MEDIA_TYPE_UNDEFINE;
		if (filename.lastIndexOf(".aac") > 0) {
			type = MEDIA_TYPE_AUDIO;
		} else if (filename.lastIndexOf(".mp4") > 0) {
			type = MEDIA_TYPE_VIDEO;
		}
		return type;
	}

	/**
	 * Each list is shown under its heading with "/uploadfiles/" removed, so "/uploadfiles/a.aac"
	 * shows as "a.aac". An empty list leaves its text view unchanged.
	 */
	private void updateFileListView() {
		if (audioFileNames.size() > 0) {
			String filelist = "音频文件:";
			for (String name : audioFileNames) {
				filelist = filelist + "\n"
						+ name.replace("/uploadfiles/", "");
			}
			audioFileList.setText(filelist);
		}
		if (videoFileNames.size() > 0) {
			String filelist = "视频文件:";
			for (String name : videoFileNames) {
				filelist = filelist + "\n"
						+ name.replace("/uploadfiles/", "");
			}
			videoFileList.setText(filelist);
		}
	}

	private class ImageListener implements android.view.View.OnClickListener {

		private String[] fileNames;
		private int index;

		/**
		 * Finds the position of the tapped path in the array. If the path is not found, the index
		 * stays 0.
		 */
		public ImageListener(String[] fileNames, String selectFileName) {
			this.fileNames = fileNames;
			for (int i = 0; i < fileNames.length; i++) {
				if (fileNames[i].equals(selectFileName)) {
					index = i;
					break;
				}
			}
		}

		@Override
		public void onClick(View arg0) {

			Intent intent = new Intent(TrendPublishActivity.this,
					ImagePagerActivity.class);
			// 图片路径列表
			intent.putExtra("images", fileNames);
			// image index
			intent.putExtra("image_index", index);
			startActivity(intent);
		}

	}

	@Override
	public void onRequestResult(RequestBase result) {

		// Closes the dialog first, then passes the result on to requestResultHandler to be
		// handled.
		handler.sendEmptyMessage(LOADING_CLOSE);
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);

	}

	/**
	 * Replies are told apart by request name. An upload reply adds its file name to the audio or
	 * video list by extension. A successful publish reply sets RESULT_OK and finishes. A null
	 * result only shows a failure Toast.
	 */
	private Handler requestResultHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				RequestBase result = (RequestBase) msg.obj;
				if (result != null) {
					if (result.getRequestName().equals(
							RequestUploadFile.class.getSimpleName())) {
						if (result.responseCode == 0) {
							RequestUploadFile requestUploadFile = (RequestUploadFile) result;
							Toast.makeText(TrendPublishActivity.this,
									"上传成功。", Toast.LENGTH_LONG).show();
							// 添加上传文件名到列表
							if (getMediaType(requestUploadFile.data) == MEDIA_TYPE_AUDIO) {
								audioFileNames.add(requestUploadFile.data);
							} else if (getMediaType(requestUploadFile.data) == MEDIA_TYPE_VIDEO) {
								videoFileNames.add(requestUploadFile.data);
							}
							updateFileListView();
						} else {
							Toast.makeText(TrendPublishActivity.this,
									"上传失败！" + result.responseMessage,
									Toast.LENGTH_LONG).show();
							Log.d("test", "上传失败！");
						}
					} else if (result
							.getRequestName()
							.equals(RequestPubStudentTrend.class
									.getSimpleName())) {
						if (result.responseCode == 0) {
							Toast.makeText(TrendPublishActivity.this,
									"动态上传成功。", Toast.LENGTH_LONG).show();
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(
									TrendPublishActivity.this,
									"动态上传失败。" + result.responseMessage,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(TrendPublishActivity.this, "接口调用失败.",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(TrendPublishActivity.this, "接口调用失败.",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onPause() {

		// Reports the pause to MobclickAgent before the platform call; onResume reports the resume
		// the same way.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {

		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removes the screen from ActivityStack, matching the push in onCreate.
		ActivityStack.pop(this);
		super.onDestroy();
	}

}
