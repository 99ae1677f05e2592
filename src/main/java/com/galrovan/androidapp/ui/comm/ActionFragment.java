/*
 * Lists school news items of the action type in a pull-to-refresh XListView, fetching them from
 * the server ten at a time and keeping them in Cache.newsDatas under that type's code. loadData
 * builds a RequestQueryNewList and runs it on a RequestServerThread. The result comes back through
 * onRequestResult and is passed to requestResultHandler, which caches it and shows it with
 * updateView; updateView falls back to loadData only when nothing is cached. Pull-down clears the
 * cache and reloads from the start, pull-up fetches the next page, and a menu notification
 * broadcast also forces a refresh.
 */
package com.galrovan.androidapp.ui.comm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryNewList;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.Info;
import com.galrovan.androidapp.business.userdata.enums.NewsType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

public class ActionFragment extends ImageLoaderFragment implements
        RequestListener, XListView.IXListViewListener {

    /**
     * Page size sent as the request limit; each load asks for at most this many items after those
     * already cached.
     */
    private static final int DEFAULT_LIMIT = 10;

    private GalroVanMain context;

    private XListView listView;

    private ActionAdapter adapter;

    private RefreshReceiver receiver = new RefreshReceiver();

    private Handler mHandler;

    private String schoolId;

    /**
     * The first visible row is captured before each request and restored after the list is
     * rebuilt, so appending a page keeps the scroll position.
     */
    private int curSelection = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        imageStyle = 20;
        super.onCreate(savedInstanceState);

        // 注册receiver
        context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_MENU_NOTIFICATION_ACTION"));
        // Read once at creation; every later request from this fragment uses this school id.
        schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.school_trend_fragment_common, null);

        initView(view);

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = (GalroVanMain) activity;
    }

    @Override
    public void onDestroy() {
        context.unregisterReceiver(receiver);
        super.onDestroy();
    }

    // fragment每次显示都会调用
    @Override
    public void onHiddenChanged(boolean hidden) {
        // The list is redisplayed or fetched only when the fragment becomes visible and a network
        // connection exists; hiding it does nothing here.
        if (!hidden) {
            if (NetUtil.isNetConnected(context)) {
                updateView();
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

    private void initView(View view) {
        listView = (XListView) view.findViewById(R.id.listView);
        listView.setPullLoadEnable(true);
        adapter = new ActionAdapter(null);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        // Created while onCreateView runs on the main thread, so the runnables it posts can touch
        // the list view.
        mHandler = new Handler();
    }

    private int getCurSelection() {
        // Before the list view exists this yields 0, which restores the top of the list.
        return listView != null ? listView.getFirstVisiblePosition() : 0;
    }

    private void loadData() {
        List<Info> list = Cache.newsDatas.get(NewsType.action.getCode());
        // Paging works by offset: the number of items already cached is sent as skip. For example,
        // 20 cached items give skip "20" and limit "10" for the next page.
        int skipCount = list == null ? 0 : list.size();
        curSelection = getCurSelection();

        // 获取班级条件
        String classIds = "";
        List<ClassInfo> classInfos = DBModel.fetchClasses();
        if (classInfos != null && classInfos.size() > 0) {
            for (ClassInfo info : classInfos) {
                // Builds a string with a leading comma, e.g. classes 3 and 7 give ",3,7", which
                // the substring below trims to "3,7"; with no classes it stays empty.
                classIds += "," + info.classId;
            }
            if (classIds.length() > 0) {
                classIds = classIds.substring(1);
            }
        }

        // create request
        String userToken = App.getUsersConfig().userToken;
        String time = "" + System.currentTimeMillis();
        String skip = String.valueOf(skipCount);
        String limit = String.valueOf(DEFAULT_LIMIT);
        String lastUpdateTime = DBModel
                .getLastUpdateTimeOfInfo(NewsType.action.getCode());
        if (lastUpdateTime == null) {
            // When no update time is stored for this type, the current time in milliseconds is
            // sent instead.
            lastUpdateTime = "" + System.currentTimeMillis();
        }
        RequestQueryNewList request = new RequestQueryNewList(userToken, time,
                classIds, schoolId, skip, limit,
                String.valueOf(NewsType.action.getCode()), lastUpdateTime);

        // start request thread
        RequestServerThread requestServerThread = new RequestServerThread(
                request, null, this);
        // The network call runs on its own thread; results arrive only through onRequestResult.
        requestServerThread.start();
    }

    private void refresh() {
        // Clearing this type's cached list makes the following loadData send skip 0, so the list
        // restarts from the first page.
        Cache.newsDatas.put(NewsType.action.getCode(), null);
        loadData();
    }

    private void updateView() {
        List<Info> data = new ArrayList<Info>();
        if (Cache.newsDatas != null && Cache.newsDatas.size() > 0) {
            List<Info> list = Cache.newsDatas.get(NewsType.action.getCode());
            if (list != null) {
                data.addAll(list);
                // Sorts a copy and leaves the cached list's order unchanged; a new adapter is
                // built on each call rather than updating the old one.
                App.sortInfoList(data);
                adapter = new ActionAdapter(data);
                listView.setAdapter(adapter);
                listView.setSelection(curSelection);
                return;
            }
        }

        // Reached when no list is cached for this type, so showing the fragment with an empty
        // cache triggers a first fetch.
        loadData();
    }

    @Override
    public void onRequestResult(RequestBase request) {
        // The result is passed on as a message so that caching and the list rebuild run on
        // requestResultHandler's looper; onLoad likewise posts the header and footer reset to
        // mHandler.
        Message msg = requestResultHandler.obtainMessage();
        msg.obj = request;
        requestResultHandler.sendMessage(msg);
        onLoad();
    }

    private void onLoad() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listView.stopRefresh();
                listView.stopLoadMore();
                // Resets the pull header and footer after every result, whether or not the request
                // succeeded.
                listView.setRefreshTime("刚刚");
            }
        });
    }

    /** 网络请求回调 */
    private Handler requestResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if (msg.obj != null) {

                RequestBase requestResult = (RequestBase) msg.obj;

                if (requestResult != null) {
                    // Only RequestQueryNewList results with response code 0 and a non-empty list
                    // are handled; failures and empty pages leave the cache and the list
                    // unchanged.
                    if (requestResult.getRequestName().equals(
                            RequestQueryNewList.class.getSimpleName())) {

                        if (requestResult.responseCode == 0) {
                            RequestQueryNewList request = (RequestQueryNewList) requestResult;
                            if (request.data.list != null
                                    && request.data.list.size() > 0) {
                                // The cache key comes from the first returned item's infoType, not
                                // from the type that was requested.
                                int infoType = request.data.list.get(0).infoType;
                                Cache.cacheNewsDatas(infoType,
                                        request.data.list);
                                updateView();
                            }
                        }
                    }
                }
            }
        }

    };

    @Override
    public void onRefresh() {
        // Both pull gestures wait 2000 ms before starting the reload or the next page.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 2000);
    }

    private class ActionAdapter extends BaseAdapter {

        private List<Info> infos = new ArrayList<Info>();
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        /**
         * Copies the given items into its own list; a null list yields an empty adapter.
         */
        public ActionAdapter(List<Info> infos) {
            this.infos.clear();
            if (infos != null) {
                this.infos.addAll(infos);
            }
        }

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Info getItem(int position) {
            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The row views are inflated and looked up once per new row; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = context.getLayoutInflater().inflate(
                        R.layout.news_item, null);

                holder.newImg = (ImageView) convertView
                        .findViewById(R.id.newsImg);

                holder.newsTitle = (TextView) convertView
                        .findViewById(R.id.newsTitle);
                holder.newsContent = (TextView) convertView
                        .findViewById(R.id.newsContent);
                holder.tvFrom = (TextView) convertView.findViewById(R.id.tvFrom);
                holder.tvReply = (TextView) convertView
                        .findViewById(R.id.tvReply);
                holder.tvPublishTime = (TextView) convertView
                        .findViewById(R.id.tvPublishTime);
                holder.registed = (TextView) convertView
                        .findViewById(R.id.registed);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The image and the registered marker are hidden first because a recycled row still
            // shows the previous item's state.
            holder.newImg.setVisibility(View.GONE);
            String pics = infos.get(position).pics;
            if (pics != null) {
                // pics is a comma-separated list of paths, and only the first is shown, only if it
                // starts with "/uploadfiles/". For example,
                // "/uploadfiles/a.jpg,/uploadfiles/b.jpg" shows a.jpg with the server URL
                // prefixed.
                String[] picsList = pics.split(",");
                if (picsList.length > 0
                        && picsList[0].startsWith("/uploadfiles/")) {
                    holder.newImg.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(App.getServerUrl() + picsList[0],
                            holder.newImg, options, animateFirstListener);
                    holder.newImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
            holder.newsTitle.setText(infos.get(position).title);
            // The content is HTML and is rendered with MxgsaTagHandler passed as the tag handler.
            holder.newsContent.setText(Html.fromHtml(infos.get(position).content,
                    null,
                    new MxgsaTagHandler(context)));
            String realName = infos.get(position).realName;

            String name = realName == null ? "" : realName;
            holder.tvFrom.setText("来自:" + name);
            String reply = context.getResources().getString(
                    R.string.form_text_reply);
            // A null comment count clears the reply text instead of formatting the reply string.
            if (infos.get(position).commentCount != null) {
                holder.tvReply.setText(String.format(reply,
                        infos.get(position).commentCount));
            } else {
                holder.tvReply.setText("");
            }
            holder.tvPublishTime.setText(infos.get(position).friendTime);
            holder.registed.setVisibility(View.GONE);
            // The marker shows when App reports the current user id and this item's infoId as
            // registered.
            boolean isRegisted = App.getActionRegistedFlag(String.valueOf(App.getUsersConfig().userId), String.valueOf(infos.get(position).infoId));
            if(isRegisted){
                holder.registed.setVisibility(View.VISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NewsDetailActivity.class);
                    intent.putExtra("KEY_NEWS_TYPE",
                            NewsType.action.getCode());
                    // The item is read from the fragment's current adapter field at click time,
                    // using the position bound when the row was drawn.
                    intent.putExtra("KEY_NEWS_DATA",
                            adapter.getItem(position));
                    startActivity(intent);
                }
            });

            return convertView;
        }

        private final class ViewHolder {
            public ImageView newImg;
            public TextView newsTitle;
            public TextView newsContent;
            public TextView tvFrom;
            public TextView tvReply;
            public TextView tvPublishTime;
            public TextView registed;
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This broadcast clears the cache for this type and reloads from the first page.
            if ("INTENT_ACTION_MENU_NOTIFICATION_ACTION".equals(action)) {
                refresh();
            }
        }
    };
}
