/*
 * Lets a teacher compose and publish homework from inside the main activity. The teacher picks
 * target classes, steps the homework date a day at a time, types content and tips, and attaches
 * photos from the camera (via a crop step) or the album. The title-bar publish button has two
 * paths. With no photos it publishes at once; with photos a worker thread first uploads each one,
 * collects the server file names, then publishes with them comma-joined. Server replies come back
 * through onRequestResult, which forwards them to Handlers, and every loading-dialog change also
 * goes through a Handler. A second button lets the teacher choose one class and open
 * DisplayHomeworkActivity for it.
 */
package com.galrovan.androidapp.ui.teacher;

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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.ParseResponse;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubHomework;
import com.galrovan.androidapp.business.serveragent.datas.RequestUploadFile;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.enums.UserType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.album.Bimp;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.TakePhotoView;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;
import com.galrovan.androidapp.utils.ImageUtils;

import java.io.File;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SendHomeworkFragment extends Fragment implements
		RequestListener {

	/**
	 * Set in onAttach by a cast, so hosting this fragment in any other activity throws
	 * ClassCastException. initView can use it because onAttach runs before onCreateView.
	 */
	private GalroVanMain context;

	private View layout;
	private LoadingDialog loading;
	private TakePhotoView menuWindow;
	
	/**
	 * FORMATTER_E is the stored and sent form of currentDate; FORMATTER_C is used only for the
	 * title text. Locale.US keeps the digits ASCII whatever the device language.
	 */
	private DateFormat FORMATTER_C = new SimpleDateFormat("yyyy年MM月dd日", Locale.US);
	private DateFormat FORMATTER_E = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * The switch in onActivityResult compiles only if this value, TakePhotoView.REQUEST_CAMERA,
	 * REQUEST_ALBUM and the literal 3 are all distinct constants.
	 */
	private final static int REQUEST_SELECT_CLASS = 0;
	/**
	 * Message what codes understood by handler; any other code is ignored.
	 */
	private static final int LOADING_SHOW = 0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE = 2;
	
	private TextView tvClassNames;
	private TextView tvTextToday;
	/**
	 * Always held in yyyy-MM-dd form because the prev/next steps parse it back with FORMATTER_E
	 * and it is sent as the homework date.
	 */
	private String currentDate;
	private EditText editContent;
	private EditText editTeacherPrompt;
	private ImageButton prev;
	private ImageButton next;
	private ViewGroup picsPanel;
	private ImageButton btnPics;

	/**
	 * Stays null until the class picker returns a result, and checkHomeworkParams refuses to
	 * publish while it is null.
	 */
	private String selectedClassIds = null;
	private ArrayList<String> selectedClassNames = null;

	/**
	 * State for the display-class dialog. status is the row checked when the dialog opens, so a
	 * later opening starts on the previous pick. curClassIdDis receives the clicked row index as
	 * it stands.
	 */
	private int curClassIdDis = 0;
	/**
	 * Starts as the first cached class name (set in initView), so pressing OK without touching the
	 * list still sends a name.
	 */
	private String curClassNameDis = "";
	private int status = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		App.checkAndUpdateContact();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = inflater.inflate(
				R.layout.send_homework_fragment, null);
		initView(layout);

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = (GalroVanMain) activity;
	}
	
	/**
	 * Runs when the fragment is shown or hidden by its activity. On each show with a network
	 * connection it resets the date to today, discarding any day the teacher stepped to.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			if (NetUtil.isNetConnected(context)) {
				Timestamp today = new Timestamp(System.currentTimeMillis());
				currentDate = FORMATTER_E.format(today);
				setTitleDate();
			}
		}	
		
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(context);
		super.onPause();
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(context);
		super.onResume();
	}

	/**
	 * The loading dialog is created here, so handler messages that arrive before initView are
	 * dropped by its null check.
	 */
	private void initView(View view) {
		context.setTitleText("发布作业");
		
		initTitleRightBtn();

		Button btnSelectClass = (Button) view.findViewById(R.id.btnSelectClass);
		btnSelectClass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						ClassListSelectActivity.class);
				// Anyone who is not a group manager is sent with KEY_MY_CLASS, which limits the
				// picker to their own classes.
				if (App.getUsersConfig().userType != UserType.groupMamager
						.getCode()) {
					intent.putExtra("KEY_MY_CLASS", true);
				}
				startActivityForResult(intent, REQUEST_SELECT_CLASS);

			}
		});
		
		List<ClassInfo> classes = DBModel.fetchClasses();
		if (classes != null && classes.size() > 0)
			curClassNameDis = classes.get(0).className;
		Button btnDisplayClass = (Button) view.findViewById(R.id.btnDisplayClass);
		btnDisplayClass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final HashMap<String, Integer> selectMap = new HashMap<String, Integer>();
				// Reloaded on every click so the list follows the current database contents; with
				// no classes the click does nothing.
				List<ClassInfo> classes = DBModel.fetchClasses();
				if (classes == null || classes.size() == 0)
					return;
				final String[] classNames = new String[classes.size()];
				for (int i = 0; i < classes.size(); i++) {
					ClassInfo classInfo = classes.get(i);
					classNames[i] = classInfo.className;
					selectMap.put(classInfo.className, classInfo.classId);
				}
				new AlertDialog.Builder(context)
				.setTitle("请选择班级")
				.setSingleChoiceItems(classNames, status, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// These fields change as soon as a row is clicked, so pressing Cancel
						// afterwards still keeps the new choice for the next opening.
						status = which;
						curClassIdDis = which;
						curClassNameDis = classNames[which];
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, DisplayHomeworkActivity.class);
						intent.putExtra("classId", curClassIdDis);
						intent.putExtra("className", curClassNameDis);
						startActivity(intent);
						dialog.dismiss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(true)
				.show();
			}
		});

		loading = new LoadingDialog(context, R.style.LoadingDialogStyle);

		tvClassNames = (TextView) view.findViewById(R.id.classNames);

		tvTextToday = (TextView) view.findViewById(R.id.textToday);
		// The first text shown is in FORMATTER_E form; only after a prev/next click or a reshow
		// does setTitleDate switch it to the FORMATTER_C form.
		Timestamp today = new Timestamp(System.currentTimeMillis());
		currentDate = FORMATTER_E.format(today);
		tvTextToday.setText(currentDate);

		editContent = (EditText) view.findViewById(R.id.editContent);
		editTeacherPrompt = (EditText) view.findViewById(R.id.editTeacherPrompt);
		prev = (ImageButton) view.findViewById(R.id.prev);
		next = (ImageButton) view.findViewById(R.id.next);
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPrevDate();
				setTitleDate();
			}
		});
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getNextDate();
				setTitleDate();
			}
		});

		picsPanel = (ViewGroup) view.findViewById(R.id.picsPanel);
		btnPics = (ImageButton) view.findViewById(R.id.btnPics);
		btnPics.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens only while fewer than 5 photos are held; onActivityResult
				// separately caps the total at 12, so one album pick can pass 5.
				if (images.size() < 5) {
					takePhoto();
				} else {
					Toast.makeText(context, "最大只能拍摄5张图片.", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

	}

	/**
	 * Builds a fresh publish button on each call and hands it to the activity, which places it in
	 * its title bar.
	 */
	public void initTitleRightBtn() {
		ImageButton publishBtn = new ImageButton(context);
		publishBtn.setBackgroundDrawable(null);
		publishBtn.setImageResource(R.drawable.btn_publish_content);
		publishBtn.setOnClickListener(rightBtnlistener);
		context.setPublishBtn(publishBtn);
	}
	
	private View.OnClickListener rightBtnlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog is shown before branching so both paths show it. doPublishHomework sends
			// LOADING_SHOW again, but handler skips it while the dialog is already showing.
			handler.sendEmptyMessage(LOADING_SHOW);
			if (images.size() > 0) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						// Looper.prepare() is needed because a failed upload or doPublishHomework
						// with no class chosen shows a Toast on this thread, and Toast needs a
						// Looper on the calling thread. The loop runs as long as a long Toast
						// shows, then ends with the thread.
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
				// With no photos the publish runs on the main thread; the network call itself
				// happens in RequestServerThread.
				doPublishHomework();
			}
		}
	};

	/**
	 * Converts currentDate to the display form. If parsing fails, the title is set to an empty
	 * string rather than left unchanged.
	 */
	private void setTitleDate() {
		String titleDate = "";
		try {
			Date date = FORMATTER_E.parse(currentDate);
			titleDate = FORMATTER_C.format(date);
		} catch (ParseException e) {
			Log.e("test", e.toString());
		}
		tvTextToday.setText(titleDate);
	}

	/**
	 * Calendar.add normalises across boundaries, so stepping back from the first day of a month
	 * gives the last day of the previous month (and likewise across years). If parsing fails,
	 * currentDate stays as it was.
	 */
	private void getPrevDate() {
		try {
			Calendar curDate = Calendar.getInstance();
			curDate.setTime(FORMATTER_E.parse(currentDate));
			curDate.add(Calendar.DAY_OF_YEAR, -1);
			currentDate = FORMATTER_E.format(curDate.getTime());
		} catch (ParseException e) {
			Log.e("test", e.toString());
		}
	}

	/**
	 * Same as getPrevDate but one day forward; the last day of December steps to January 1 of the
	 * next year.
	 */
	private void getNextDate() {
		try {
			Calendar curDate = Calendar.getInstance();
			curDate.setTime(FORMATTER_E.parse(currentDate));
			curDate.add(Calendar.DAY_OF_YEAR, 1);
			currentDate = FORMATTER_E.format(curDate.getTime());
		} catch (ParseException e) {
			Log.e("test", e.toString());
		}
	}

	/**
	 * Called only after onActivityResult has just set selectedClassNames. For names A and B the
	 * text is "A B " with a trailing space.
	 */
	private void updateClassNames() {
		String classNames = "";
		for (String className : selectedClassNames) {
			classNames += className + " ";
		}

		tvClassNames.setText(classNames);
	}

	/**
	 * The only rule checked is that classes were chosen; empty content and tips are accepted. The
	 * Toast here can run on the upload thread, which is why that thread prepares a Looper.
	 */
	private boolean checkHomeworkParams() {
		boolean result = true;

		if (selectedClassIds == null) {
			Toast.makeText(context, "没有选择班级！", Toast.LENGTH_LONG).show();
			result = false;
		}

		return result;
	}
	
	/**
	 * Each name gets a leading comma and the first character is then dropped, so ["a.jpg","b.jpg"]
	 * becomes ",a.jpg,b.jpg" and then "a.jpg,b.jpg". With no names it returns null, and the
	 * request carries a null pics value.
	 */
	private String getPics() {
		if (imageFileNames.size() > 0) {
			String pics = "";
			for (String fileName : imageFileNames) {
				pics += "," + fileName;
			}

			if (pics.length() > 0)
				return pics.substring(1);
		}

		return null;
	}

	/**
	 * Reached either from the publish button on the main thread or from syncUploadImages on the
	 * worker thread, so dialog changes go through handler. When the check fails, the dialog the
	 * button opened is closed again.
	 */
	private void doPublishHomework() {
		if (checkHomeworkParams()) {
			handler.sendEmptyMessage(LOADING_SHOW);
			// Sent after LOADING_SHOW on the same handler, so the show is processed first and the
			// status update finds the dialog showing.
			Message msg = handler.obtainMessage(LOADING_UPDATE, "今日作业发布中，请稍候...");
			handler.sendMessage(msg);
			String userToken = App.getUsersConfig().userToken;
			String timestamp = String.valueOf(System.currentTimeMillis());
			
			String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
			
			// Every occurrence of the literal text "classId" is removed, so an id list such as
			// "classId12,classId7" is sent as "12,7".
			String classIds = selectedClassIds.replace("classId", "");
			String homeworkDate = currentDate;
			String content = editContent.getText().toString();
			String tips = editTeacherPrompt.getText().toString();
			String pics = getPics();

			RequestPubHomework requestPubHomework = new RequestPubHomework(
					userToken, timestamp, schoolId, classIds, homeworkDate,
					content, tips, pics);

			// The reply arrives through onRequestResult on this fragment, which passes it to
			// Handlers, so it works whichever thread delivers it.
			new RequestServerThread(requestPubHomework, null, this).start();
		} else {
			handler.sendEmptyMessage(LOADING_CLOSE);
		}
	}

	/**
	 * Clears content, tips, thumbnails, local photos and uploaded names, but keeps the chosen
	 * classes and date for the next publish.
	 */
	private void clearEditContent() {
		editContent.setText("");
		editTeacherPrompt.setText("");
		picsPanel.removeAllViews();
		imageFileNames.clear();
		images.clear();
	}
	
	/**
	 * Bound to the Looper of the thread that constructs the fragment. Only replies named
	 * RequestPubHomework produce a message, and responseCode 0 counts as success, which also
	 * clears the form.
	 */
	private Handler requestResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj == null)
				return;

			RequestBase result = (RequestBase) msg.obj;

			if (result == null)
				return;

			if (result.getRequestName().equals(
					RequestPubHomework.class.getSimpleName())) {
				if (result.responseCode == 0) {
					Toast.makeText(context, "发布成功。", Toast.LENGTH_LONG).show();
					clearEditContent();
				} else
					Toast.makeText(context, "发布失败！ " + result.responseMessage,
							Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onRequestResult(RequestBase result) {
		// The dialog close is queued before the result, so the dialog is gone by the time the
		// success or failure toast appears.
		handler.sendEmptyMessage(LOADING_CLOSE);
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
	}

	/**
	 * The popup is anchored at the bottom of the root view. Passing this fragment routes the
	 * camera and album results back to onActivityResult below, and multiple choice lets the album
	 * return several pictures.
	 */
	private void takePhoto() {
		menuWindow = new TakePhotoView(this, false);
		menuWindow.setMultipleChoice(true);
		menuWindow.showAtLocation(layout.findViewById(R.id.root),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Set by the camera case from the crop call and read by case 3 when the crop result comes
	 * back.
	 */
	private Uri imageUri = null;
	/**
	 * Keyed by local file path, so the same path picked twice is stored once. The key is also the
	 * file uploaded and the source of its extension. As a HashMap its iteration order is not the
	 * pick order.
	 */
	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	/**
	 * Rebuilds the thumbnail grid from scratch, three per row. With 4 photos, rows are added after
	 * the 3rd, so the 4th sits alone on row two. Exactly 3 photos leave an empty trailing row. The
	 * path array is built once so every thumbnail's viewer gets the same list.
	 */
	private void resetPhotos() {
		picsPanel.removeAllViews();
		int index = 0;
		String[] imageFileNames = new String[images.size()];
		for (Map.Entry<String, Bitmap> item : images.entrySet()) {
			imageFileNames[index++] = item.getKey();
		}

		index = 0;
		LinearLayout lay = createHorizonalLayout();
		picsPanel.addView(lay);
		for (Map.Entry<String, Bitmap> item : images.entrySet()) {
			lay.addView(greateImageView(item.getKey(), item.getValue(),
					imageFileNames));
			if (++index % 3 == 0) {
				lay = createHorizonalLayout();
				picsPanel.addView(lay);
			}
		}
	}
	
	/**
	 * Each thumbnail is a square App.PX(60) frame with a delete icon in its top-right corner.
	 * Deleting removes the path from images and rebuilds the whole grid.
	 */
	private View greateImageView(final String key, Bitmap image, String[] imageFileNames) {
		//框架
		FrameLayout imageLayout = new FrameLayout(context);
		imageLayout.setLayoutParams(new LinearLayout.LayoutParams(App.PX(60), App.PX(60)));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(App.PX(60), App.PX(60));
		lp.setMargins(App.PX(10), App.PX(10), 0, App.PX(10));
		imageLayout.setLayoutParams(lp);
		//图片
		ImageView vImage = new ImageView(context);
		vImage.setImageBitmap(image);
		vImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		vImage.setOnClickListener(new ImageListener(imageFileNames, key));
		//删除图标
		ImageView vIcon = new ImageView(context);
		vIcon.setImageDrawable(getResources().getDrawable(R.drawable.delete_btn));
		FrameLayout.LayoutParams lpIcon = new FrameLayout.LayoutParams(App.PX(20), App.PX(20));
		lpIcon.gravity = Gravity.RIGHT;
		vIcon.setLayoutParams(lpIcon);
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
	
	/**
	 * index stays 0 if the chosen name is not in the array, so the viewer then opens on the first
	 * picture.
	 */
	private class ImageListener implements View.OnClickListener {
		private String[] fileNames;
		private int index;
		
		public ImageListener(String[] fileNames, String selectFileName) {
			this.fileNames = fileNames;

			for (int i = 0; i < fileNames.length; i++) {
				String fileName = fileNames[i];
				if (fileName.equals(selectFileName)) {
					index = i;
					break;
				}
			}	
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ImagePagerActivity.class);
			intent.putExtra("images", fileNames);
			intent.putExtra("image_index", index);
			startActivity(intent);
		}
	}

	private LinearLayout createHorizonalLayout() {
		LinearLayout lay = new LinearLayout(context);
		lay.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		lay.setOrientation(LinearLayout.HORIZONTAL);
		return lay;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results other than RESULT_OK, such as a cancelled camera, are ignored here, though super
		// is still called.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TakePhotoView.REQUEST_CAMERA:
				// 当选择拍照时调用
				Uri srcImgUrl = Uri.fromFile(menuWindow.getSavePictrueFile());
				if (srcImgUrl != null) {
					// 生成截取后图片的URI
					imageUri = Uri.parse(ImageUtils.cropImageWithUri(this,
							srcImgUrl, 3, 640, 429));
				} else {
					menuWindow.dismiss();
					Toast.makeText(context, "本地保存图片失败！", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case TakePhotoView.REQUEST_ALBUM:
				// Bimp.bmpUrls holds the album picks. The batch is all or nothing: with 10 photos
				// held, 3 picks give 13 > 12, so none are added. The popup is closed in both
				// cases.
				if (Bimp.bmpUrls.size() > 0) {
					if (Bimp.bmpUrls.size() + images.size() <= 12) {
						for (String imagePath : Bimp.bmpUrls) {
							Uri uri = Uri.parse(imagePath);
							Bitmap bitmap = ImageUtils.decodeImageFormLocalFileNoCompress(context, uri);
							images.put(imagePath, bitmap);
						}
						resetPhotos();	
					} else {
						Toast.makeText(context, "图片最多12张.", Toast.LENGTH_LONG).show();
					}
					if (menuWindow != null) {
						menuWindow.dismiss();
					}
				}

				break;
			// Falls back to the returned Intent's data when no crop output was recorded. The new
			// photo is keyed by its URI path and is added only while fewer than 12 are held.
			case 3:
				if (menuWindow != null) {
					menuWindow.dismiss();
				}
				
				// 没有截图输出URI时，从返回数据中取图片
				if (imageUri == null) {
					imageUri = data.getData();
				}
				if (images.size() < 12) {
					if (imageUri != null) {
						Bitmap photo = ImageUtils.decodeImageFormLocalFile(context, imageUri);
						if (photo != null) {
							images.put(imageUri.getPath(), photo);
							resetPhotos();	
						}	
					} else {
						Toast.makeText(context, "获取相片失败", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, "图片最多12张.", Toast.LENGTH_LONG).show();
				}
				break;

			case REQUEST_SELECT_CLASS:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// The id string is kept as returned and is only stripped of "classId" at
					// publish time.
					selectedClassIds = data
							.getStringExtra("KEY_RESULT_CLASSID");
					selectedClassNames = (ArrayList) data
							.getSerializableExtra("KEY_RESULT_CLASSNAMES");

					updateClassNames();
				}
				break;
			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Lets the upload thread drive the dialog on this Handler's thread. The guards drop messages
	 * before initView or onAttach, and skip any change while the activity is finishing, since
	 * showing a dialog on a window that is going away can fail.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (loading == null)
				return;

			if (context == null)
				return;

			switch (msg.what) {
			case LOADING_SHOW:
				if (!context.isFinishing()) {
					if (!loading.isShowing())
						loading.show();
				}
				break;
			case LOADING_UPDATE:
				if (!context.isFinishing()) {
					if (loading.isShowing()) {
						if (msg.obj != null) {
							loading.updateStatusText((String) msg.obj);
						}
					}
				}
				break;
			case LOADING_CLOSE:
				if (!context.isFinishing()) {
					if (loading.isShowing())
						loading.dismiss();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Server-side names of the uploaded photos, in upload order. syncUploadImages fills it,
	 * getPics reads it, and a new upload or a successful publish clears it.
	 */
	private ArrayList<String> imageFileNames = new ArrayList<String>();
	/**
	 * Runs on the worker thread started by the publish button, so all dialog updates go through
	 * handler rather than touching views directly. The publish call at the end happens only after
	 * every image has been uploaded.
	 */
	private void syncUploadImages() {
		Message msg = handler.obtainMessage(LOADING_UPDATE, "资源上传中...");
		handler.sendMessage(msg);
		imageFileNames.clear();
		String userToken = App.getUsersConfig().userToken;
		for (Map.Entry<String, Bitmap> item : images.entrySet()) {
			String imagePath = item.getKey();
			// Each upload gets its own timestamp at the moment its request is built.
			String timestamp = ""
					+ System.currentTimeMillis();
			// The text after the last dot, so "/x/photo.jpg" gives "jpg". A path with no dot gives
			// lastIndexOf -1, so the whole path is sent as the extension.
			String fileextend = imagePath.substring(imagePath.lastIndexOf(".") + 1);
			File imageFile = new File(imagePath);
			RequestUploadFile requestUploadFile = new RequestUploadFile(userToken, timestamp, fileextend);
			String jsonResponse = null;
			try {
				jsonResponse = NetUtil.httpRequest(requestUploadFile.action,
						requestUploadFile.toPostParams(), imageFile, "POST");
			} catch (Exception e) {
				Log.e("test", e.toString());
			}

			// An image whose upload threw, returned nothing or was refused stops the publish, so
			// homework never goes out without one of its photos.
			if (jsonResponse != null) {
				requestUploadFile = (RequestUploadFile) ParseResponse.parse(
						requestUploadFile.getRequestName(), jsonResponse);
			}
			if (jsonResponse == null || requestUploadFile == null || requestUploadFile.responseCode != 0) {
				handler.sendEmptyMessage(LOADING_CLOSE);
				Toast.makeText(context, "图片上传失败，请重试！", Toast.LENGTH_LONG).show();
				return;
			}
			// The data field of the parsed reply is taken as the file's server name and later
			// joined by getPics.
			imageFileNames.add(requestUploadFile.data);
		}
		
		// Called on the worker thread, so its possible Toast relies on the Looper prepared before
		// this method ran.
		doPublishHomework();
	}
}
