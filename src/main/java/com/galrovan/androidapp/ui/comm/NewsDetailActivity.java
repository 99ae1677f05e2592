/*
 * Shows one news, activity or notice item passed in through the intent, and loads and posts its
 * replies. The news type code picks the page title, whether pictures and the title appear, and
 * whether the activity registration panel is built. Each server call builds a request, runs it on
 * a RequestServerThread with this activity as listener, and drives the loading dialog through
 * handler messages. onRequestResult closes the dialog and hands the result to
 * requestResultHandler. That handler dispatches on the request name: refresh the reply list,
 * reload after a posted reply, or record a registration and finish.
 */
package com.galrovan.androidapp.ui.comm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubActivityRegister;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubNewsReply;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryNewsReply;
import com.galrovan.androidapp.business.userdata.Info;
import com.galrovan.androidapp.business.userdata.InfoReply;
import com.galrovan.androidapp.business.userdata.enums.NewsType;
import com.galrovan.androidapp.business.userdata.enums.UserType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;
import com.galrovan.androidapp.utils.DateTimeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NewsDetailActivity extends ImageLoaderActivity implements
        RequestListener {
    /**
     * Message codes for handler: each request sends SHOW and then UPDATE with status text, and
     * every result sends CLOSE.
     */
    private static final int LOADING_SHOW = 0;
    private static final int LOADING_UPDATE = 1;
    private static final int LOADING_CLOSE = 2;
    private LoadingDialog loading;

    /**
     * Intent extra keys: KEY_NEWS_TYPE holds an int compared with NewsType codes, and
     * KEY_NEWS_DATA holds a Serializable Info.
     */
    public static final String KEY_NEWS_TYPE = "KEY_NEWS_TYPE";
    public static final String KEY_NEWS_DATA = "KEY_NEWS_DATA";

    private int newsType;
    private EditText editReply;
    private ViewGroup replyListPanel;
    private Button replyCommit;
    /**
     * Read once in initView and used as the background of the one-pixel divider drawn by
     * updateView.
     */
    private int splitLineBkColor;

    private Info newsData;
    private TextView startTime;
    private TextView endTime;
    private TextView phone;
    private TextView linkMan;
    private ViewGroup actionRPanel;
    private Button btnOnlineRegist;

    /**
     * Handler() binds to the Looper of the thread that creates the activity, so dialog calls
     * queued from any request path run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are ignored while loading is null, and no branch touches the dialog once
            // the activity is finishing.
            if (loading != null) {
                switch (msg.what) {
                    case LOADING_SHOW:
                        if (!NewsDetailActivity.this.isFinishing()) {
                            // SHOW only shows a dialog that is not already up, so overlapping
                            // requests do not stack dialogs.
                            if (!loading.isShowing()) {
                                loading.show();
                            }
                        }
                        break;
                    case LOADING_UPDATE:
                        if (!NewsDetailActivity.this.isFinishing()) {
                            if (loading.isShowing()) {
                                // UPDATE changes the text only while the dialog is showing and
                                // only when a String was attached as obj.
                                if (msg.obj != null) {
                                    loading.updateStatusText((String) msg.obj);
                                }
                            }
                        }
                        break;
                    case LOADING_CLOSE:
                        if (!NewsDetailActivity.this.isFinishing()) {
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                        }
                        break;
                }
            }
        }
    };

    private ViewGroup picsPanel;
    /**
     * One listener shared by every picture that createBannerImage loads.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        imageStyle = 1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail_activity);
        Intent intent = getIntent();
        // Without the extra, newsType is -1, and initView falls through to its generic title
        // unless some NewsType code is -1.
        newsType = intent.getIntExtra(KEY_NEWS_TYPE, -1);
        // newsData must not be null: initView reads its title, addTime and content straight away.
        newsData = (Info) intent.getSerializableExtra(KEY_NEWS_DATA);
        // initView must run first, because it creates the loading dialog and replyListPanel that
        // loadData's messages and the later result use.
        initView();
        loadData();
    }

    private void initView() {
        loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
        loading.setCancelable(false);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NewsDetailActivity.this.finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.titleText);
        // Picks the header title by type code; any code that matches none of the three gets the
        // generic title.
        if (newsType == NewsType.news.getCode()) {
            titleText.setText("新闻详细");
        } else if (newsType == NewsType.action.getCode()) {
            titleText.setText("活动详细");
        } else if (newsType == NewsType.notice.getCode()) {
            titleText.setText("通知详细");
        } else {
            titleText.setText("全部详细");
        }

        TextView newsTitle = (TextView) findViewById(R.id.newsTitle);
        // Notices hide the title view; every other type shows newsData.title.
        if (newsType == NewsType.notice.getCode()) {
            newsTitle.setVisibility(View.GONE);
        } else {
            newsTitle.setText(newsData.title);
        }

        TextView newsTime = (TextView) findViewById(R.id.newsTime);
        // The "T" between date and time is replaced by a space before DateTimeHelper parses
        // addTime.
        Date date = DateTimeHelper.parseDateTime(newsData.addTime.replace("T",
                " "));
        // Date-only pattern with literal unit characters; the same formatter is reused below for
        // the registration start and end times.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.US);
        String timeString = "时间 : " + sdf.format(date);
        newsTime.setText(timeString);

        // Pictures are built only for the news and action types.
        if (newsType == NewsType.news.getCode()
                || newsType == NewsType.action.getCode()) {
            setPics(newsData.pics);
        }
        WebView newsContent = (WebView) findViewById(R.id.newsContent);
        newsContent.setBackgroundColor(getResources().getColor(
                R.color.backgroud_default));
        // Relative links and images in the HTML content resolve against the server URL given as
        // the base.
        newsContent.loadDataWithBaseURL(
                App.getServerUrl(),
                newsData.content,
                "", "utf-8", "");

        editReply = (EditText) findViewById(R.id.editReply);
        replyCommit = (Button) findViewById(R.id.replyCommit);
        replyCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // doPublishNewsReply checks for empty text itself; the keyboard is hidden whether
                // or not a request was sent.
                doPublishNewsReply();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(editReply.getWindowToken(), 0);
            }
        });
        replyListPanel = (ViewGroup) findViewById(R.id.replyListPanel);

        splitLineBkColor = getResources().getColor(R.color.button_bk_color);

        // The registration panel and its views are bound only for the action type, so startTime,
        // endTime, linkMan, phone and actionRPanel stay null for other types.
        if (newsType == NewsType.action.getCode()) {
            actionRPanel = (ViewGroup) findViewById(R.id.actionRPanel);
            actionRPanel.setVisibility(View.VISIBLE);
            startTime = (TextView) findViewById(R.id.startTime);
            Date startDate = DateTimeHelper.parseDateTime(newsData.registerStartTime
                    .replace("T", " "));
            startTime.setText(sdf.format(startDate));

            endTime = (TextView) findViewById(R.id.endTime);
            Date endDate = DateTimeHelper.parseDateTime(newsData.registerEndTime
                    .replace("T", " "));
            endTime.setText(sdf.format(endDate));

            linkMan = (TextView) findViewById(R.id.linkMan);
            linkMan.setText(newsData.linkman);

            phone = (TextView) findViewById(R.id.phone);
            phone.setText(newsData.telephone);
            // The number is only clickable when non-empty; ACTION_DIAL opens the dialer with the
            // number filled in rather than placing the call.
            if(newsData.telephone!=null&&newsData.telephone.length()>0){
                phone.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + newsData.telephone));
                        startActivity(intent);
                    }
                });
            }
            // Only users whose type is student see the online registration button.
            if (UserType.student.getCode() == App.getUsersConfig().userType) {
                btnOnlineRegist = (Button) findViewById(R.id.btnOnlineRegist);
                btnOnlineRegist.setVisibility(View.VISIBLE);
                btnOnlineRegist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is keyed by user id and info id as strings, and
                        // requestResultHandler sets it after a successful registration, so a
                        // second tap shows a message instead of sending another request.
                        boolean registered = App.getActionRegistedFlag(""
                                        + App.getUsersConfig().userId, ""
                                        + newsData.infoId);
                        if (!registered) {
                            doPubActivityRegister();
                        } else {
                            Toast.makeText(NewsDetailActivity.this, "您已经报名.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Splits the comma-separated URL list, adds one full-width image per non-null entry, and makes
     * each image open the pager at its own position.
     */
    private void setPics(String pics) {
        if (pics != null && pics.length() > 0) {
            // String.split drops trailing empty strings, so pics "," yields an empty array and the
            // length check below leaves the panel hidden.
            final String[] imageUrls = pics.split(",");
            if (imageUrls.length > 0) {
                picsPanel = (ViewGroup) findViewById(R.id.picsPanel);
                picsPanel.setVisibility(View.VISIBLE);
                final HashMap<String, Integer> map = new HashMap<String, Integer>();
                // formatUrl gets the array before the loop reads it, so any change it makes to the
                // entries is what is displayed and passed to the pager.
                App.formatUrl(imageUrls);
                for (int i = 0; i < imageUrls.length; i++) {
                    final String url = imageUrls[i];
                    if (url != null) {
                        // The index is keyed by URL, so a duplicate entry overwrites it: for
                        // "a,b,a" the map holds a→2 and b→1, and tapping either "a" image opens
                        // index 2.
                        map.put(url, i);
                        ImageView image = createBannerImage(url);
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(NewsDetailActivity.this,
                                        ImagePagerActivity.class);
                                // The whole array goes to the pager so the user can swipe across
                                // all pictures from the tapped one.
                                intent.putExtra("images", imageUrls);
                                intent.putExtra("image_index", map.get(url));
                                startActivity(intent);
                            }
                        });
                        picsPanel.addView(image);
                    }
                }
            }
        }
    }

    /**
     * Builds a full-width image with a top margin of App.PX(10), loaded asynchronously with the
     * inherited imageLoader and options.
     */
    private ImageView createBannerImage(String url) {
        ImageView image = new ImageView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, App.PX(10), 0, 0);
        image.setLayoutParams(lp);
        imageLoader.displayImage(url, image, options, animateFirstListener);
        // With wrap_content height, adjustViewBounds lets the view take the picture's aspect ratio
        // instead of a fixed box.
        image.setAdjustViewBounds(true);
        return image;
    }

    /**
     * 活动报名
     */
    private void doPubActivityRegister() {
        // SHOW is queued before the thread starts and UPDATE after it; the handler processes them
        // in order, so the text is set once the dialog is showing.
        handler.sendEmptyMessage(LOADING_SHOW);
        String userToken = App.getUsersConfig().userToken;
        String timestamp = String
                .valueOf(System.currentTimeMillis());
        String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
        String infoId = String.valueOf(newsData.infoId);
        // Concatenating "" turns a null realName or mobile into the text "null" instead of passing
        // null.
        String linkman = App.getUsersConfig().realName + "";
        String mobile = App.getUsersConfig().mobile + "";
        RequestPubActivityRegister requestPubActivityRegister = new RequestPubActivityRegister(
                userToken, timestamp, schoolId, infoId, linkman, mobile);
        RequestServerThread thread = new RequestServerThread(
                requestPubActivityRegister, null, this);
        thread.start();
        Message msg = handler
                .obtainMessage(LOADING_UPDATE, "活动报名中，请稍候...");
        handler.sendMessage(msg);
    }

    /**
     * Fetches the reply list for this item; it is also called again after a reply is posted, to
     * refresh the list.
     */
    private void loadData() {
        handler.sendEmptyMessage(LOADING_SHOW);
        String userToken = App.getUsersConfig().userToken;
        String timestamp = String
                .valueOf(System.currentTimeMillis());
        String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
        String infoId = String.valueOf(newsData.infoId);
        RequestQueryNewsReply requestQueryNewsReply = new RequestQueryNewsReply(
                userToken, timestamp, schoolId, infoId);
        RequestServerThread thread = new RequestServerThread(
                requestQueryNewsReply, null, this);
        thread.start();
        Message msg = handler.obtainMessage(LOADING_UPDATE, "查询新闻评论，请稍候...");
        handler.sendMessage(msg);
    }

    private void doPublishNewsReply() {
        // Only an empty field is rejected; whitespace-only text still passes this length check and
        // is sent.
        if (editReply.getText().toString().length() > 0) {
            handler.sendEmptyMessage(LOADING_SHOW);
            String userToken = App.getUsersConfig().userToken;
            String timestamp = String
                    .valueOf(System.currentTimeMillis());
            String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
            String content = editReply.getText().toString();
            String infoId = String.valueOf(newsData.infoId);
            RequestPubNewsReply requestPubNewsReply = new RequestPubNewsReply(
                    userToken, timestamp, schoolId, content, infoId);
            RequestServerThread thread = new RequestServerThread(
                    requestPubNewsReply, null, this);
            thread.start();
            Message msg = handler.obtainMessage(LOADING_UPDATE, "新闻发布中，请稍候...");
            handler.sendMessage(msg);
        } else {
            Toast.makeText(this, "请输入评论内容。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the reply list: a null or empty list returns early and keeps whatever is shown;
     * otherwise the panel is cleared, a one-pixel divider is added, and one TextView is added per
     * reply.
     */
    private void updateView(List<InfoReply> replyList) {
        if (replyList == null || replyList.size() == 0) {
            return;
        }
        replyListPanel.removeAllViews();

        LinearLayout splitLine = new LinearLayout(this);
        splitLine.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, App.PX(1)));
        splitLine.setOrientation(LinearLayout.HORIZONTAL);
        splitLine.setBackgroundColor(splitLineBkColor);
        replyListPanel.addView(splitLine);

        String replyString;
        if (replyList.size() > 0) {
            for (InfoReply reply : replyList) {
                replyString = reply.realName + " : " + reply.content;
                SpannableString ssText = new SpannableString(replyString);
                // Only the name is coloured red: for realName "Li" and content "ok" the text is
                // "Li : ok" with the span over characters 0 to 2.
                ssText.setSpan(new ForegroundColorSpan(Color.RED), 0,
                        reply.realName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView tvReply = new TextView(this);
                tvReply.setTextColor(Color.BLACK);
                tvReply.setText(ssText);
                tvReply.setPadding(App.PX(10), 0, 0, App.PX(10));
                replyListPanel.addView(tvReply);
            }
        }
    }

    @Override
    public void onRequestResult(RequestBase result) {
        // Every result closes the loading dialog, whether or not it succeeded, before the result
        // itself is handled.
        handler.sendEmptyMessage(LOADING_CLOSE);
        // The result is handed to requestResultHandler, which runs on the activity's thread, so
        // the UI work below happens there.
        Message msg = requestResultHandler.obtainMessage();
        msg.obj = result;
        requestResultHandler.sendMessage(msg);
    }

    private Handler requestResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                RequestBase result = (RequestBase) msg.obj;
                if (result != null) {
                    // Results are told apart by comparing getRequestName with the request class's
                    // simple name; a name matching none of the three is ignored.
                    if (result.getRequestName().equals(
                            RequestQueryNewsReply.class.getSimpleName())) {
                        // A responseCode of 0 counts as success; a failed reply query shows no
                        // message and leaves the current list in place.
                        if (result.responseCode == 0) {
                            RequestQueryNewsReply requestQueryNewsReply = (RequestQueryNewsReply) result;
                            updateView(requestQueryNewsReply.data.list);
                        }
                    } else if (result.getRequestName().equals(
                            RequestPubNewsReply.class.getSimpleName())) {
                        if (result.responseCode == 0) {
                            // The input is cleared before loadData, which shows the dialog again
                            // and replaces the list when the query returns.
                            editReply.setText("");
                            loadData();
                            Toast.makeText(NewsDetailActivity.this, "发布新闻评论成功.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(NewsDetailActivity.this,
                                    "发布新闻评论失败！" + result.responseMessage,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else if (result.getRequestName().equals(
                            RequestPubActivityRegister.class.getSimpleName())) {
                        if (result.responseCode == 0) {
                            Toast.makeText(NewsDetailActivity.this, "活动报名成功",
                                    Toast.LENGTH_LONG).show();
                            // The registration flag is stored before finish, so reopening the item
                            // shows the already-registered message instead of sending another
                            // request.
                            App.setActionRegistedFlag(""
                                    + App.getUsersConfig().userId, ""
                                    + newsData.infoId);
                            NewsDetailActivity.this.finish();
                        } else {
                            Toast.makeText(NewsDetailActivity.this,
                                    "活动报名失败！" + result.responseMessage,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };
}
