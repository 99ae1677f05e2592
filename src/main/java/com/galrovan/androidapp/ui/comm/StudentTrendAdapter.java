/*
 * Adapter for the student trend list, with one row per TrendListData. getView reuses rows through
 * a ViewHolder. Each time it rebuilds the photo and video grids from comma-separated strings,
 * three per horizontal line, and shows addTime as year and month. Tapping a photo opens
 * ImagePagerActivity at that image. Tapping a video button hands the server URL plus the entry to
 * VideoUtil. Audio playback goes through AudioModule: doPlayAudio starts a clip, and
 * audioPlayHandler reacts to its end states.
 */
package com.galrovan.androidapp.ui.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList.TrendListData;
import com.galrovan.androidapp.ui.audio.AudioModule;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment.AnimateFirstDisplayListener;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;
import com.galrovan.androidapp.utils.VideoUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 學生軌跡適配器
 */
public class StudentTrendAdapter extends BaseAdapter {
	
	/**
	 * The adapter keeps its own list, filled from the constructor argument, so later additions or
	 * removals in the caller's list do not change getCount.
	 */
	private ArrayList<TrendListData> trends = new ArrayList<TrendListData>();
	private Activity context;
	/**
	 * One listener instance is shared by every photo shown through the image loader.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private int textColorDarkRed;
	private int splitLineBkColor;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	// 錄音相關
	private AudioModule audioModule;
	private String[] audios = null;
	private int audioIndex = 0;

	/**
	 * 構造函數
	 * 
	 * @param context
	 */
	public StudentTrendAdapter(Activity context, List<TrendListData> trends,
			ImageLoader imageLoader, DisplayImageOptions options) {
		this.context = context;
		this.audioModule = new AudioModule(context);
		// The trends argument must not be null, since addAll throws on a null collection.
		this.trends.addAll(trends);

		textColorDarkRed = context.getResources().getColor(R.color.dark_red);
		splitLineBkColor = context.getResources().getColor(
				R.color.button_bk_color);

		this.imageLoader = imageLoader;
		this.options = options;
	}

	public int getCount() {
		return trends.size();
	}

	public TrendListData getItem(int position) {
		return trends.get(position);
	}

	public long getItemId(int position) {
		// The item id is simply the row position.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no view to recycle; its child views are cached
		// in a ViewHolder stored as the tag, so reused rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = context.getLayoutInflater().inflate(
					R.layout.student_trend_detail_item, null);
			holder.photoLayout = (ViewGroup) convertView.findViewById(R.id.photoLayout);
			holder.videoLayout = (ViewGroup) convertView.findViewById(R.id.videoLayout);
			holder.pubDate = (TextView) convertView
					.findViewById(R.id.pubDate);
			holder.text_btn_loadmore = (TextView) convertView.findViewById(R.id.text_btn_loadmore);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows still hold the previous row's photos, so they are cleared before
		// refilling; without this, images would pile up across rows.
		holder.photoLayout.removeAllViews();
		if (trends.get(position).studentTrend.pics != null && trends.get(position).studentTrend.pics.length() > 0) {
			holder.photoLayout.setVisibility(View.VISIBLE);
			setPhotos(holder.photoLayout, trends.get(position).studentTrend.pics);
		}
		else{
			holder.photoLayout.setVisibility(View.GONE);
		}
		
		// 视频
		holder.videoLayout.setVisibility(View.GONE);
		if (trends.get(position).studentTrend.videos != null && trends.get(position).studentTrend.videos.length() > 0) {
			String[] videoList = trends.get(position).studentTrend.videos.split(",");
			holder.videoLayout.removeAllViews();
			holder.videoLayout.setVisibility(View.VISIBLE);
			int videoNum = videoList.length;
            // Number of rows is videoNum divided by three, rounded up; with 7 videos that is 2 + 1
            // = 3 rows holding 3, 3 and 1.
            int lines = videoNum / 3 + (videoNum % 3 == 0 ? 0 : 1);
            for (int i = 0; i < lines; i++) {
                LinearLayout lay = createHorizonalLayout();
                for (int j = 0; j < 3; j++) {
                    // Position in the flat list. The break ends the last row early when fewer than
                    // three remain.
                    final int index = i * 3 + j;
                    if (index >= videoNum) {
                        break;
                    }
                    ImageButton videoBtn = new ImageButton(context);
                    videoBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_video_paly));
                    lay.addView(videoBtn);
                    // Each button gets its own listener holding just its entry of the split list.
                    videoBtn.setOnClickListener(new VideoClickListener(videoList[index]));
                }
                holder.videoLayout.addView(lay);
            }
		}
		
		try {
			// Parsing and formatting with the same yyyy-MM pattern shows only the year and month.
			// Text that fails to parse leaves the label empty.
			Date date = MONTH_FORMATTER.parse(trends.get(position).studentTrend.addTime);
			holder.pubDate.setText(MONTH_FORMATTER.format(date));
		} catch (ParseException e) {
			e.printStackTrace();
			holder.pubDate.setText("");
		}
		
		// The listener is set again on every getView, replacing the one left from a recycled row.
		holder.text_btn_loadmore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(context, "点击了", Toast.LENGTH_LONG).show();
			}
		});

		return convertView;
	}
	private class VideoClickListener implements OnClickListener{
		
		private String url;
		public VideoClickListener(String url){
			this.url = url;
		}
		@Override
		public void onClick(View v) {
			// The entry is appended to the server URL as it is, with no separator added.
			VideoUtil.startVideo(context, App.getServerUrl() + url);
		}
    	
    }
	/** 設置圖片信息 */
	private void setPhotos(ViewGroup photoLayout, String photosStr) {
		// The split array goes through App.formatUrl before use, and the same final array is later
		// handed whole to the pager.
		final String[] photos = photosStr.split(",");
		App.formatUrl(photos);
        int photoNum = photos.length;
        // Same rounded-up row count as for videos; with 4 photos that is 1 + 1 = 2 rows.
        int lines = photoNum / 3 + (photoNum % 3 == 0 ? 0 : 1);
        for (int i = 0; i < lines; i++) {
            LinearLayout lay = createHorizonalLayout();
            for (int j = 0; j < 3; j++) {
                final int index = i * 3 + j;
                if (index >= photoNum) {
                    break;
                }
                ImageView image = new ImageView(context);
                if(photos[index].startsWith("http://")){
    				imageLoader.displayImage(photos[index], image, options, animateFirstListener);
    			}
    			else{
    				image.setImageResource(R.drawable.default_school_trend_pics);
    			}
                image.setScaleType(ScaleType.CENTER_CROP);
                
                // Each thumbnail is 80 by 80 with a margin of 1 on every side, both converted
                // through App.PX.
                LayoutParams lp = new LayoutParams(App.PX(80.0F), App.PX(80.0F));
            	lp.setMargins(App.PX(1.0F), App.PX(1.0F), App.PX(1.0F), App.PX(1.0F));
                image.setLayoutParams(lp);
                lay.addView(image);
                image.setOnClickListener(new OnClickListener() {

        			@Override
        			public void onClick(View arg0) {
        				Intent intent = new Intent(context, ImagePagerActivity.class);
        				// The pager gets every photo plus the tapped index so it can start at that
        				// image; index is final per iteration, so each listener keeps its own
        				// value.
        				intent.putExtra("images", photos);
        				intent.putExtra("image_index", index);
        				context.startActivity(intent);
        			}
        		});
            }
            photoLayout.addView(lay);
        }
	}

	private LinearLayout createHorizonalLayout() {
        LinearLayout lay = new LinearLayout(context);
        // Each line spans the parent's width and wraps its height; the thumbnails sit side by side
        // in it.
        lay.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        lay.setOrientation(LinearLayout.HORIZONTAL);
        return lay;
    }
	// 錄音相關
	@SuppressLint("HandlerLeak")
	Handler audioPlayHandler = new Handler() {
		// Every end state releases the player. Only a normal completion goes on to call
		// doPlayAudio with the next value of audioIndex.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AudioModule.AUDIO_PLAY_STATE_COMPLETE:
				audioModule.playRelease();
				doPlayAudio(audioIndex++);
				break;
			case AudioModule.AUDIO_PLAY_STATE_FORCE_STOP:
				audioModule.playRelease();
				break;
			case AudioModule.AUDIO_PLAY_STATE_ERROR:
				audioModule.playRelease();
				break;
			}
		}
	};

	// 開始播放
	private void doPlayAudio(int index) {
		// The chain stops once index reaches the length of audios.
		if (index < audios.length) {
			audioModule.registAudioHandler(0, audioPlayHandler);
			audioModule.playRemoteSound(0, audios[index]);
		}
	}

	private class ViewHolder {
		public ViewGroup photoLayout;
		public ViewGroup videoLayout;
		public TextView pubDate;
		public TextView text_btn_loadmore;// 加载更多按钮
	}

	/**
	 * One formatter per adapter, used only from getView. Locale.US keeps the digits and month
	 * numbers independent of the device locale.
	 */
	private DateFormat MONTH_FORMATTER = new SimpleDateFormat("yyyy-MM",
			Locale.US);
}
