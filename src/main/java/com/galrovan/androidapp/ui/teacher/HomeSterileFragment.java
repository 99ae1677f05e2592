/*
 * Shows one class's students, read from the local database, in a list sorted by pinyin first
 * letter with a letter side bar, and lets a teacher publish today's daily reports for them.
 * loadData picks the class, fills students, starts one server query per student and builds a
 * ContactAdapter; onRequestResult forwards each reply as a message to requestResultHandler, where
 * updateView marks students that already have a report. Tapping a row opens PublishStatusActivity,
 * whose result is stored in statusMap by student id, while the all button fills statusMap with
 * default good reports. The publish button in the host's title bar sends either one batch request
 * for every unreported student or one request per flagged report, and a successful publish reloads
 * the class. The loading dialog is shown, updated and closed only through messages to handler.
 */
package com.galrovan.androidapp.ui.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubDailyReport;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryDailyReport;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.StudentDailyReport;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.business.userdata.enums.Status;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.MyLetterListView;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.utils.PinyinToolkit;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 家园共育
 */
public class HomeSterileFragment extends ImageLoaderFragment implements RequestListener {

    /**
     * Content text of every default good report, used both by the all button's entries and by the
     * batch publish.
     */
    private static final String GOOD = "今天在园状态很好呵！";
    private TextView className;
    /**
     * -1 means no class is chosen yet; while it stays -1, loadData defers to loadDataDelayed
     * instead of reading students.
     */
    private int currentClassId = -1;
    private ListView list;
    /**
     * The same list instance is handed to ContactAdapter as its users, so isSelected and
     * isDailyReport flags set here show up directly in the rows.
     */
    private ArrayList<UserInfo> students = new ArrayList<UserInfo>();
    private ContactAdapter adapter;
    // Loading dialog
    private LoadingDialog loading;
    /**
     * Host activity set in onAttach; used for dialogs, the title text, the publish button and the
     * finishing checks in handler.
     */
    private GalroVanMain context;
    /**
     * Message codes for handler; LOADING_UPDATE carries the status text as msg.obj.
     */
    private static final int LOADING_SHOW = 0;
    private static final int LOADING_UPDATE = 1;
    private static final int LOADING_CLOSE = 2;
    /**
     * Result of App.checkAndUpdateContact in onCreate; when true, the first load goes through
     * loadDataDelayed, which also resets the class to the first stored one.
     */
    private boolean isContactsUpdate = false;
    /**
     * Maps a section letter to the position of the first student with that letter; every
     * ContactAdapter constructor replaces it, and LetterListViewListener reads it.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Same length as the student list; only positions where a new letter starts hold a value, the
     * others stay null.
     */
    private String[] sections;
    /**
     * Runs both the overlay hide timer and the delayed load retries.
     */
    private Handler handlerOverlay;
    private OverlayThread overlayThread;
    private TextView overlay;
    private WindowManager windowManager;
    private MyLetterListView letterListView;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, StudentDailyReport> statusMap = new HashMap<Integer, StudentDailyReport>();
    /**
     * True only right after the all button selected everyone; any checkbox click or returned edit
     * resets it, so publishing then goes through the per-report path.
     */
    private boolean statusAllSelected = false;
    /**
     * Student whose row opened PublishStatusActivity; onActivityResult stores the returned report
     * under this id.
     */
    private int currentStudentId;
    /**
     * Set by the first failed query reply; it stops further query loops in loadData, drops later
     * query replies and suppresses repeated toasts, and is cleared when the fragment is shown
     * again.
     */
    private boolean isError = false;
    //控制加载对话框的显示、更新和关闭
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog exists only after initView and context only after onAttach, so earlier
            // messages are ignored.
            if (loading == null || context == null) return;
            switch (msg.what) {
                case LOADING_SHOW:
                    // Each case also checks isShowing, so showing twice or closing an already
                    // closed dialog does nothing; with several requests, one LOADING_SHOW opens it
                    // once.
                    if (!context.isFinishing() && !loading.isShowing()) {
                        loading.show();
                    }
                    break;
                case LOADING_UPDATE:
                    // Needs a String in msg.obj and an open dialog, otherwise the text update is
                    // dropped.
                    if (!context.isFinishing() && loading.isShowing() && msg.obj != null) {
                        loading.updateStatusText((String) msg.obj);
                    }
                    break;
                case LOADING_CLOSE:
                    if (!context.isFinishing() && loading.isShowing()) {
                        loading.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //check and update string contact
        isContactsUpdate = App.checkAndUpdateContact();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not taken from container.
        View view = inflater.inflate(R.layout.home_sterile_fragment, null);
        // initView reads context, which onAttach sets earlier in the fragment lifecycle.
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a contacts update the first load waits 200 ms and switches to the first stored
        // class.
        if (isContactsUpdate) {
            loadDataDelayed();
        } else {
            loadData();
        }
    }

    /**
     * After 200 ms sets currentClassId to the first stored class, if any, and calls loadData; when
     * no class exists and the id is still -1, loadData comes back here, so this repeats every 200
     * ms until a class appears.
     */
    private void loadDataDelayed() {
        handlerOverlay.postDelayed(new Runnable() {
            @Override
            public void run() {
                //update current class id
                List<ClassInfo> classes = DBModel.fetchClasses();
                if (classes != null && classes.size() > 0) {
                    currentClassId = classes.get(0).classId;
                }
                HomeSterileFragment.this.loadData();
            }
        }, 200);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity has to be GalroVanMain, or this cast throws.
        context = (GalroVanMain) activity;
    }

    @Override
    public void onDestroy() {
        // Paired with context.setPublishBtn in initTitleRightBtn.
        context.resetPublishBtn();
        if (windowManager != null) {
            // The overlay was added to the window manager in initOverlay rather than to this
            // fragment's view, so it has to be removed here by hand.
            windowManager.removeView(overlay);
        }
        // Ends the retries of loadDataDelayed, which would otherwise go on after the screen is gone.
        if (handlerOverlay != null) {
            handlerOverlay.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment again only clears isError; the next loadData call then queries
        // reports again, but nothing reloads here.
        if (!hidden) {
            isError = false;
        }
        super.onHiddenChanged(hidden);
    }

    public void onPause() {
        // Analytics session tracking, paired with the MobclickAgent.onResume call in onResume.
        MobclickAgent.onPause(context);
        super.onPause();
    }

    public void onResume() {
        MobclickAgent.onResume(context);
        super.onResume();
    }

    /**
     * Initial weidget
     *
     * @param view
     */
    @SuppressWarnings("deprecation")
    private void initView(View view) {
        // Sets the host title and publish button, then wires row clicks, the class picker, the all
        // button and the letter side bar.
        context.setTitleText("家园共育");
        loading = new LoadingDialog(context, R.style.LoadingDialogStyle);
        initTitleRightBtn();

        list = (ListView) view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, PublishStatusActivity.class);
                // position indexes students directly, since the adapter wraps that same list;
                // onActivityResult later reads this field back.
                currentStudentId = adapter.getItem(position).userId;
                intent.putExtra("KEY_STUDENT_ID", currentStudentId);
                // Request code 0 is the one onActivityResult accepts.
                startActivityForResult(intent, 0);
            }
        });
        className = (TextView) view.findViewById(R.id.className);
        Button btnSelectClass = (Button) view.findViewById(R.id.btnSelectClass);
        btnSelectClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keyed by class name, so two classes with the same name collapse to the one put
                // last, and picking either loads that class.
                final HashMap<String, Integer> selectMap = new HashMap<String, Integer>();
                List<ClassInfo> classes = DBModel.fetchClasses();
                // With no stored classes the button does nothing.
                if (classes == null || classes.size() == 0) {
                    return;
                }

                final String[] classNames = new String[classes.size()];
                for (int i = 0; i < classes.size(); i++) {
                    ClassInfo classInfo = classes.get(i);
                    classNames[i] = classInfo.className;
                    selectMap.put(classInfo.className, classInfo.classId);
                }
                new AlertDialog.Builder(context)
                        .setTitle("请选择班级")
                        .setItems(classNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which indexes classNames, built in the same order as classes.
                                currentClassId = selectMap.get(classNames[which]);
                                loadData();
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        });
        Button btnAll = (Button) view.findViewById(R.id.btnAll);
        btnAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset first; only the select path below sets it true again.
                statusAllSelected = false;
                boolean isAllSelected = isAllSelected();
                if (!isAllSelected) {
                    //选择全部
                    for (UserInfo user : students) {
                        // Students who already have a report show no checkbox and are skipped.
                        if (!user.isDailyReport) {
                            user.isSelected = true;
                            // An existing entry, such as one returned by PublishStatusActivity, is
                            // kept; note that while statusAllSelected stays true, publishing uses
                            // doPublishStatusBatch, which sends defaults and does not read
                            // statusMap.
                            if (!statusMap.containsKey(user.userId)) {
                                StudentDailyReport statusData = new StudentDailyReport();
                                statusData.temperature = Status.good.getDesc();
                                statusData.eat = Status.good.getDesc();
                                statusData.water = Status.good.getDesc();
                                statusData.sleeping = Status.good.getDesc();
                                statusData.urinate = Status.good.getDesc();
                                statusData.emotion = Status.good.getDesc();
                                statusData.content = GOOD;

                                statusMap.put(user.userId, statusData);
                            }
                        }
                    }
                    statusAllSelected = true;
                } else {
                    //清空选择
                    for (UserInfo user : students) {
                        user.isSelected = false;
                    }

                    // Clearing also drops reports entered through PublishStatusActivity.
                    statusMap.clear();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Placeholder until the first ContactAdapter replaces it.
        alphaIndexer = new HashMap<String, Integer>();
        handlerOverlay = new Handler();
        overlayThread = new OverlayThread();
        letterListView = (MyLetterListView) view.findViewById(R.id.MyLetterListView);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        initOverlay();
    }

    /**
     * Counts only students without a report, the ones that can be selected. True for an empty
     * list, so with no students the button takes the clear path.
     */
    private boolean isAllSelected() {
        for (UserInfo user : students) {
            if (!user.isDailyReport && !user.isSelected) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置标题右侧的发布按钮
     */
    public void initTitleRightBtn() {
        // Built in code and handed to the host's title bar; the null background leaves only the
        // text visible.
        Button confirmBtn = new Button(context);
        confirmBtn.setText(getResources().getString(R.string.btn_text_publish_status));
        confirmBtn.setTextColor(getResources().getColor(R.color.white));
        confirmBtn.setBackgroundDrawable(null);
        confirmBtn.setOnClickListener(rightBtnlistener);
        context.setPublishBtn(confirmBtn);
    }

    /**
     * 标题右边按钮事件
     */
    private View.OnClickListener rightBtnlistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            doPublishStatus();
        }
    };

    /**
     * publish status
     */
    private void doPublishStatus() {
        // The all button was the last selection change, so one request covers every unreported
        // student.
        if (statusAllSelected) {
            doPublishStatusBatch();
            return;
        }
        // checkSelect also sets the isSelect flags the loop below reads.
        int selectNum = checkSelect();
        if (selectNum > 0) {
            //执行发布
            Timestamp today = new Timestamp(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // One request thread per flagged report; with three flagged reports, three requests
            // start and three LOADING_UPDATE messages are sent, while the dialog opens once.
            for (Map.Entry<Integer, StudentDailyReport> item : statusMap.entrySet()) {
                StudentDailyReport report = item.getValue();
                if (report.isSelect) {
                    handler.sendEmptyMessage(LOADING_SHOW);
                    String userToken = App.getUsersConfig().userToken;
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
                    String studentId = String.valueOf(item.getKey());
                    // A null studentIds marks a single-student request; the batch path passes the
                    // reverse.
                    String studentIds = null;
                    String temperature = report.temperature;
                    String eat = report.eat;
                    String water = report.water;
                    String sleeping = report.sleeping;
                    String urinate = report.urinate;
                    String emotion = report.emotion;
                    String content = report.content;
                    // Device date in the default time zone as yyyy-MM-dd; Locale.US keeps the
                    // digits ASCII.
                    String reportDate = sdf.format(today);
                    RequestPubDailyReport pubRequest = new RequestPubDailyReport(
                            userToken, timestamp, schoolId, studentId, studentIds, temperature, eat, water, sleeping,
                            urinate, emotion, content, reportDate);
                    Message msg = handler.obtainMessage(LOADING_UPDATE, "日评发布中...");
                    handler.sendMessage(msg);
                    new RequestServerThread(pubRequest, null, this).start();
                }
            }
        } else {
            // Reached when no row is both checked and backed by a statusMap entry, even if some
            // checkboxes are ticked.
            Toast.makeText(context, "没有日评数据。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 发布全部
     */
    private void doPublishStatusBatch() {
        Timestamp today = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        //studentId
        String studentIds = "";
        for (UserInfo user : students) {
            if (!user.isDailyReport) {
                // Builds a leading-comma list, for students 12 and 15 giving ",12,15", which the
                // substring below turns into "12,15".
                studentIds += "," + user.userId;
            }
        }
        // If every student already has a report, the string stays empty and nothing is sent, with
        // no toast.
        if (studentIds.length() > 0) {
            studentIds = studentIds.substring(1);

            handler.sendEmptyMessage(LOADING_SHOW);
            String userToken = App.getUsersConfig().userToken;
            String timestamp = String.valueOf(System.currentTimeMillis());
            String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
            // Null studentId; the students go in studentIds instead.
            String studentId = null;
            String temperature = Status.good.getDesc();
            String eat = Status.good.getDesc();
            String water = Status.good.getDesc();
            String sleeping = Status.good.getDesc();
            String urinate = Status.good.getDesc();
            String emotion = Status.good.getDesc();
            String content = GOOD;
            String reportDate = sdf.format(today);
            RequestPubDailyReport pubRequest = new RequestPubDailyReport(
                    userToken, timestamp, schoolId, studentId, studentIds, temperature, eat, water, sleeping,
                    urinate, emotion, content, reportDate);
            Message msg = handler.obtainMessage(LOADING_UPDATE, "日评发布中...");
            handler.sendMessage(msg);
            new RequestServerThread(pubRequest, null, this).start();
        }
    }

    /**
     * Returns how many rows are both selected and hold a report. Selected rows with no report
     * entry are not counted and get nothing published. Reports kept for students of another class
     * are unflagged first, so they are not published again with this class.
     */
    private int checkSelect() {
        int selectNum = 0;
        for (StudentDailyReport report : statusMap.values()) {
            report.isSelect = false;
        }
        for (UserInfo user : students) {
            StudentDailyReport report = statusMap.get(user.userId);
            if (report != null) {
                if (user.isSelected) {
                    report.isSelect = true;
                    selectNum++;
                } else {
                    report.isSelect = false;
                }
            }
        }
        return selectNum;
    }

    /**
     * Reads students and the class name from the database, starts one report query per student,
     * then builds a new adapter over the list.
     */
    private void loadData() {
        if (currentClassId == -1) {
            loadDataDelayed();
            return;
        }
        //from local DB
        students.clear();
        students.addAll(DBModel.fetchClassStudents(currentClassId));
        ClassInfo classInfo = DBModel.fetchClassInfo(currentClassId);
        if (classInfo != null) {
            className.setText(classInfo.className);
        }
        //load each student daily report
        if (students != null && students.size() > 0) {
            for (UserInfo user : students) {
                if (!isError) {
                    queryDailyReport(String.valueOf(user.userId));
                } else {
                    break;
                }
            }
        }

        // A new adapter recomputes first letters, sorts the list and rebuilds alphaIndexer and
        // sections on each load.
        adapter = new ContactAdapter(students);
        list.setAdapter(adapter);
    }

    /**
     * One request per student for today's date; its reply comes back through onRequestResult.
     */
    private void queryDailyReport(String studentId) {
        //query daily report
        Timestamp today = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String userToken = App.getUsersConfig().userToken;
        String timestamp = String.valueOf(System.currentTimeMillis());
        String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
        String querytDate = sdf.format(today);
        RequestQueryDailyReport queryRequest = new RequestQueryDailyReport(userToken, timestamp, schoolId, studentId,
                querytDate);
        new RequestServerThread(queryRequest, null, this).start();
    }

    /**
     * Uses only the first report in the reply and matches it to a student by comparing the id as a
     * string; a student counts as reported when any of the six fields is non-empty. For example, a
     * report with only eat filled marks that student reported, and the row then shows
     * tvHasDailyReport instead of a checkbox.
     */
    private void updateView(ArrayList<StudentDailyReport> data) {
        if (students != null && students.size() > 0) {
            if (data != null && data.size() > 0) {
                for (UserInfo user : students) {
                    StudentDailyReport report = data.get(0);
                    if (report != null) {
                        if (String.valueOf(user.userId).equals(report.studentId)) {
                            boolean isTemperature = false;
                            boolean isEat = false;
                            boolean isWater = false;
                            boolean isSleeping = false;
                            boolean isUrinate = false;
                            boolean isEmotion = false;

                            if (report.temperature != null && report.temperature.length() != 0) {
                                isTemperature = true;
                            }
                            if (report.eat != null && report.eat.length() != 0) {
                                isEat = true;
                            }
                            if (report.water != null && report.water.length() != 0) {
                                isWater = true;
                            }
                            if (report.sleeping != null && report.sleeping.length() != 0) {
                                isSleeping = true;
                            }
                            if (report.urinate != null && report.urinate.length() != 0) {
                                isUrinate = true;
                            }
                            if (report.emotion != null && report.emotion.length() != 0) {
                                isEmotion = true;
                            }

                            if (!(isTemperature || isEat || isWater || isSleeping || isUrinate || isEmotion)) {
                                user.isDailyReport = false;
                            } else {
                                user.isDailyReport = true;
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // Stops after the first matching student.
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only request code 0 with RESULT_OK and a result intent.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            StudentDailyReport resultData = (StudentDailyReport) data
                    .getSerializableExtra("KEY_RESULT_DATA");
            // Replaces any earlier entry for this student, including a default from the all
            // button.
            statusMap.put(currentStudentId, resultData);
            // setChecked also clears statusAllSelected, so the next publish takes the per-report
            // path.
            adapter.setChecked(currentStudentId);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called once per finished request. While isError is set, later query results are dropped;
     * publish results still come through. Any result closes the loading dialog, so with several
     * publish requests in flight the dialog closes on the first reply.
     */
    @Override
    public void onRequestResult(RequestBase result) {
        if (isError && result instanceof RequestQueryDailyReport) return;
        // Close happens before the result is handled, so the dialog is gone when the toast
        // appears.
        handler.sendEmptyMessage(LOADING_CLOSE);
        Message msg = requestResultHandler.obtainMessage();
        msg.obj = result;
        requestResultHandler.sendMessage(msg);
    }

    /**
     * Dispatches each reply by comparing its request name with the simple class names of the two
     * request types.
     */
    private Handler requestResultHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj == null) return;
            RequestBase result = (RequestBase) msg.obj;
            if (result == null) return;
            //发布日评
            if (result.getRequestName().equals(RequestPubDailyReport.class.getSimpleName())) {
                if (result.responseCode == 0) {
                    Toast.makeText(context, "日评发布成功.", Toast.LENGTH_LONG).show();
                    // Reloads the whole class, re-querying every student so that just-published
                    // rows turn to reported.
                    loadData();
                } else {
                    Toast.makeText(context, "日评发布失败！" + result.responseMessage, Toast.LENGTH_LONG).show();
                }
            } else if (result.getRequestName().equals(RequestQueryDailyReport.class.getSimpleName())) {//查询日评报告
                if (result.responseCode == 0) {
                    // The request name matched RequestQueryDailyReport, which is what this cast
                    // relies on.
                    RequestQueryDailyReport requestQueryDailyReport = (RequestQueryDailyReport) result;
                    updateView(requestQueryDailyReport.data);
                } else {
                    // Only the first failure shows a toast; later ones just keep isError set.
                    if (!isError) {
                        Toast.makeText(context, "查询日评报告 失败！" + result.responseMessage, Toast.LENGTH_LONG).show();
                    }
                    isError = true;
                }
            }
        }
    };

    /**
     * Adapter over the shared student list; its constructor derives firstLetter from realName,
     * sorts by pinyin and fills alphaIndexer and sections for the side bar.
     */
    private class ContactAdapter extends BaseAdapter {

        private List<UserInfo> users = null;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public ContactAdapter(List<UserInfo> infos) {
            this.users = infos;
            if (users != null && users.size() > 0) {
                for (UserInfo user : infos) {
                    user.firstLetter = PinyinToolkit.cn2FirstSpell(user.realName);
                }

                App.sortPinying(users);
            }
            alphaIndexer = new HashMap<String, Integer>();
            // Sized to the list so a section's position can index it directly.
            sections = new String[users.size()];

            for (int i = 0; i < users.size(); i++) {
                // 当前汉语拼音首字母
                String currentStr = getAlpha(users.get(i).firstLetter.substring(0, 1));
                // 上一个汉语拼音首字母，如果不存在为" "
                String previewStr = (i - 1) >= 0 ? getAlpha(users.get(i - 1).firstLetter.substring(0, 1)) : " ";
                if (!previewStr.equals(currentStr)) {
                    // getAlpha reads only the first character, so this name equals currentStr.
                    String name = getAlpha(users.get(i).firstLetter);
                    alphaIndexer.put(name, i);
                    sections[i] = name;
                }
            }
        }

        /**
         * Marks the row for userId as selected after an edit returns, and clears
         * statusAllSelected.
         */
        public void setChecked(int userId) {
            for (UserInfo user : users) {
                if (user.userId == userId) {
                    user.isSelected = true;
                    statusAllSelected = false;
                    break;
                }
            }
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return users == null ? 0 : users.size();
        }

        @Override
        public UserInfo getItem(int position) {
            return users == null ? null : users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Views are inflated only when none is recycled; the holder caches the lookups in
                // the view's tag.
                convertView = context.getLayoutInflater().inflate(R.layout.contact_list_select_item, null);
                holder.headIcon = (ImageView) convertView.findViewById(R.id.headIcon);
                holder.contactName = (TextView) convertView.findViewById(R.id.contactName);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                holder.alpha = (TextView) convertView.findViewById(R.id.contact_alpha);
                holder.layoutAlpha = (LinearLayout) convertView.findViewById(R.id.alpha_layout);
                holder.tvHasDailyReport = (TextView) convertView.findViewById(R.id.tvHasDailyReport);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 当前汉语拼音首字母
            String currentStr = getAlpha(users.get(position).firstLetter);
            // 上一个汉语拼音首字母，如果不存在为" "
            String previewStr = (position - 1) >= 0 ? getAlpha(users.get(position - 1).firstLetter) : " ";
            if (!previewStr.equals(currentStr)) {
                holder.layoutAlpha.setVisibility(View.VISIBLE);
                holder.alpha.setText(currentStr);
            } else {
                holder.layoutAlpha.setVisibility(View.GONE);
            }
            //load user logo
            holder.headIcon.setVisibility(View.GONE);
            String imgUrl = users.get(position).icon;
            // Only server-relative upload paths are loaded, prefixed with App.getServerUrl().
            if (imgUrl != null && imgUrl.startsWith("/uploadfiles/")) {
                holder.headIcon.setVisibility(View.VISIBLE);
                imageLoader.displayImage(App.getServerUrl() + imgUrl, holder.headIcon, options,
                        animateFirstListener);
                holder.headIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.contactName.setText(users.get(position).realName);
            //check has daily report
            if (users.get(position).isDailyReport) {
                holder.tvHasDailyReport.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.tvHasDailyReport.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(users.get(position).isSelected);
                // Set on every bind because position is captured; a recycled checkbox must update
                // its current row, not the one it was first built for.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserInfo user = users.get(position);
                        user.isSelected = holder.checkBox.isChecked();

                        statusAllSelected = false;
                        ContactAdapter.this.notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }

        /**
         * 获取拼音检索字符串
         *
         * @param firstLetter
         * @return
         */
        private String getAlpha(String firstLetter) {
            if (firstLetter == null) {
                return "#";
            }
            if (firstLetter.trim().length() == 0) {
                return "#";
            }
            char c = firstLetter.trim().substring(0, 1).charAt(0);
            // 正则表达式匹配字母
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            if (pattern.matcher(c + "").matches()) {
                return (c + "").toUpperCase();
            } else {
                return "#";
            }
        }

        /**
         * Cached child views of one row, stored as the row view's tag.
         */
        private final class ViewHolder {
            public ImageView headIcon;
            public TextView contactName;
            public CheckBox checkBox;
            public TextView alpha;
            public LinearLayout layoutAlpha;
            public TextView tvHasDailyReport; //是否有日评
        }
    }

    /**
     * Jumps the list to the touched letter's first student and shows it in the overlay; letters
     * with no student do nothing.
     */
    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(final String s) {
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                list.setSelection(position);
                // sections holds a value at each position stored in alphaIndexer, so this is never
                // null.
                overlay.setText(sections[position]);
                overlay.setVisibility(View.VISIBLE);
                // Cancelling the pending hide restarts the one-second timer, so the overlay hides
                // one second after the last letter change.
                handlerOverlay.removeCallbacks(overlayThread);
                // 延迟一秒后执行，让overlay为不可见
                handlerOverlay.postDelayed(overlayThread, 1000);
            }
        }
    }

    /**
     * Plain Runnable posted on handlerOverlay; it runs on that handler's thread, not on a thread
     * of its own.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the overlay as a separate application window that is neither focusable nor touchable,
     * so touches pass through to the list underneath.
     */
    private void initOverlay() {
        overlay = (TextView) LayoutInflater.from(context).inflate(R.layout.overlay, null);
        // Stays invisible until a letter is touched.
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }
}
