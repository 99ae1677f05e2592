/*
 * Binds student trend posts into list rows: the poster's icon, name, time and text, a tap-to-play
 * audio bar, a photo grid of three per row, video buttons, like and reply counts, and a panel
 * listing likers and replies. getView reuses each row's ViewHolder and clears and rebuilds the
 * photo, video and reply views on every bind, so a recycled row never shows an earlier trend's
 * content. Audio playback uses one MediaPlayer field shared by all rows, and each play listener
 * captures its own row's holder to drive that row's progress bar. Like and reply taps go out
 * through TrendListener, photo taps open ImagePagerActivity, and video taps pass a server URL to
 * VideoUtil.
 */
package com.galrovan.androidapp.ui.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList.Reply;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList.TrendListData;
import com.galrovan.androidapp.business.userdata.enums.ReplyType;
import com.galrovan.androidapp.ui.audio.AudioModule;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment.AnimateFirstDisplayListener;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;
import com.galrovan.androidapp.utils.DateTimeHelper;
import com.galrovan.androidapp.utils.VideoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrendAdapter extends BaseAdapter {

	private Activity context;
	/**
	 * A separate list filled by the constructor, so later changes to the caller's list do not
	 * reach the adapter.
	 */
	private ArrayList<TrendListData> trends = new ArrayList<TrendListData>();
	private TrendListener listener;
	private int textColorDarkRed;
	private int splitLineBkColor;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Filled on each play tap by splitting the trend's comma-separated audio string, then passed
	 * through App.formatUrl; doPlayAudio reads it by index.
	 */
	private String[] audios = null;
	private int audioIndex = 0;
	private AudioModule audioModule;
	/**
	 * Shared by every row and holds the player from the most recent play tap; the next tap or that
	 * player's completion decides when it is released.
	 */
	private MediaPlayer mediaPlayer;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener(); 
	/**
	 * Replaced in the constructor by the application's display metrics; setPhotos sizes photos
	 * from its widthPixels.
	 */
	private DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Scratch values rewritten by the playback ticker on each tick; every row's ticker writes
	 * these same fields.
	 */
	private int elapsedSeconds;
	private int totalSeconds;
	private String elapsedText;
	private String totalText;
	private String minutesText;
	private String secondsText;

	/**
	 * Colors are read from resources once here rather than on every bind.
	 */
	public TrendAdapter(Activity context, List<TrendListData> trends, TrendListener listener, ImageLoader imageLoader, DisplayImageOptions options) {
		super();
		this.context = context;
		this.audioModule = new AudioModule(context);
		this.trends.addAll(trends);
		this.listener = listener;
		this.textColorDarkRed = context.getResources().getColor(R.color.dark_red);
		this.splitLineBkColor = context.getResources().getColor(R.color.button_bk_color);
		this.imageLoader = imageLoader;
		this.options = options;
		this.dm = context.getApplicationContext().getResources().getDisplayMetrics();
	}

	@Override
	public int getCount()
	{
		return trends.size();
	}

	@Override
	public TrendListData getItem(int position)
	{
		return trends.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are plain positions, so they do not follow a trend when the list changes.
		return position;
	}

	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder
	{
		public ImageView headIcon;
		public TextView teacherName;
		public TextView time;
		public TextView content;
		public ViewGroup playAudio ;
		public ProgressBar pro;
		public TextView pro_time;
		public ViewGroup photoLayout;
		public ViewGroup videoLayout;
		public ImageButton btnGoodHits;
		public TextView TextGoodHits;
		public ImageButton btnReply;
		public TextView TextReply;
		public ViewGroup replyListPanel;
		public LinearLayout iconLinear;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();

			final LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.student_trend_item, null);

			holder.headIcon = (ImageView) convertView.findViewById(R.id.headIcon);
			holder.teacherName = (TextView) convertView.findViewById(R.id.teacherName);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.playAudio = (ViewGroup) convertView.findViewById(R.id.playAudio);
			holder.pro = (ProgressBar) convertView.findViewById(R.id.pro);
			holder.pro_time = (TextView) convertView.findViewById(R.id.pro_time);
			holder.photoLayout = (ViewGroup) convertView.findViewById(R.id.photoLayout);
			holder.videoLayout = (ViewGroup) convertView.findViewById(R.id.videoLayout);
			holder.btnGoodHits = (ImageButton) convertView.findViewById(R.id.btnGoodHits);
			holder.TextGoodHits = (TextView) convertView.findViewById(R.id.TextGoodHits);
			holder.btnReply = (ImageButton) convertView.findViewById(R.id.btnReply);
			holder.TextReply = (TextView) convertView.findViewById(R.id.TextReply);
			holder.replyListPanel = (ViewGroup) convertView.findViewById(R.id.replyListPanel);
			holder.iconLinear = (LinearLayout)convertView.findViewById(R.id.iconLinear);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		System.out.println("左边宽"+holder.iconLinear.getWidth()+"右边宽"+holder.content.getWidth());
		// Hidden first so a recycled row does not keep the last trend's icon; shown only for paths
		// under "/uploadfiles/", which get the server URL prepended.
		holder.headIcon.setVisibility(View.GONE);
		if (trends.get(position).pubUser.icon != null && trends.get(position).pubUser.icon.startsWith("/uploadfiles/"))
		{
			holder.headIcon.setVisibility(View.VISIBLE);
			String iconUrl = App.getServerUrl() + trends.get(position).pubUser.icon;
		 	imageLoader.displayImage(iconUrl, holder.headIcon, options, animateFirstListener);
			holder.headIcon.setScaleType(ScaleType.CENTER_CROP);
		}
		
		holder.teacherName.setText(trends.get(position).pubUser.realName);
		
		if (trends.get(position).studentTrend.addTime!=null) {
			SimpleDateFormat sdf;
			// A "T" between date and time becomes a space before parsing, and the result is shown
			// as month-day hour:minute with a US locale.
			Date date = DateTimeHelper.parseDateTime(trends.get(position).studentTrend.addTime.replace("T", " "));
			sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
			holder.time.setText(sdf.format(date));
		} else {
			holder.time.setText("");
		}
		if (trends.get(position).studentTrend.content!=null) {
			holder.content.setText(trends.get(position).studentTrend.content);
		} else {
			holder.content.setText("");
		}
		
		// The play bar starts hidden and its listener is attached only when the trend has audio,
		// so a recycled row that once had audio keeps its old listener behind a GONE view.
		holder.playAudio.setVisibility(View.GONE);
		if (trends.get(position).studentTrend.audios != null && trends.get(position).studentTrend.audios.length() > 0) {
			// Captures this row's holder so the ticker and the completion callback update the row
			// that was tapped.
			final ViewHolder playHolder = holder;
			holder.playAudio.setVisibility(View.VISIBLE);
			holder.playAudio.setOnClickListener(new View.OnClickListener()
			{
				// Only schedules ticker on the thread that built it, the UI thread that runs getView.
				final Handler handler = new Handler() {  
		            public void handleMessage(Message msg) {   
		                super.handleMessage(msg);
		            }      
		    	};
				// updates the progress bar and the "elapsed/total" time text every 100 ms
				final Runnable ticker = new Runnable(){
					int count = 0;
					public void run() {
						playHolder.pro.setProgress(mediaPlayer.getCurrentPosition());
						
						// Milliseconds are divided as ints before floor, so 75300 ms gives 75 s.
						elapsedSeconds = (int) Math.floor(mediaPlayer.getCurrentPosition() / 1000);
						totalSeconds = (int) Math.floor(mediaPlayer.getDuration() / 1000);

						// Worked examples: 7 s gives "00:07", 42 s gives "00:42", 75 s gives
						// "01:15", and 3725 s gives "62:05" because the minutes are padded only
						// below 10.
						if (elapsedSeconds < 10) {
							elapsedText = "00:0" + elapsedSeconds;
						} else if (elapsedSeconds < 60) {
							elapsedText = "00:" + elapsedSeconds;
						} else {
							minutesText = String.valueOf((int) Math.floor(elapsedSeconds / 60));
							secondsText = String.valueOf(elapsedSeconds % 60);
							if ((int) Math.floor(elapsedSeconds / 60) < 10) {
								minutesText = "0" + (int) Math.floor(elapsedSeconds / 60);
							}
							if (elapsedSeconds % 60 < 10) {
								secondsText = "0" + elapsedSeconds % 60;
							}
							elapsedText = minutesText + ":" + secondsText;
						}
						if (totalSeconds < 10) {
							totalText = "00:0" + totalSeconds;
						} else if (totalSeconds < 60) {
							totalText = "00:" + totalSeconds;
						} else {
							minutesText = String.valueOf((int) Math.floor(totalSeconds / 60));
							secondsText = String.valueOf(totalSeconds % 60);
							if ((int) Math.floor(totalSeconds / 60) < 10) {
								minutesText = "0" + (int) Math.floor(totalSeconds / 60);
							}
							if (totalSeconds % 60 < 10) {
								secondsText = "0" + totalSeconds % 60;
							}
							totalText = minutesText + ":" + secondsText;
						}
						playHolder.pro_time.setText(elapsedText + "/" + totalText);
						// Reposts itself every 100 ms, so it keeps running until the completion
						// callback removes it.
						handler.postDelayed(ticker, 100);
						System.out.println(mediaPlayer.getCurrentPosition()+"               "+count);
					}
				};
				@Override
				public void onClick(View v)
				{
					// Only the first comma-separated URL is played.
					audios = trends.get(position).studentTrend.audios.split(",");
					App.formatUrl(audios);
					// Kept disabled until playback completes or the player fails to load or start,
					// so repeated taps don't stack players.
					playHolder.playAudio.setEnabled(false);
					// The last tap's player is released here unless it still plays; one that
					// still plays is released by its own completion.
					if (mediaPlayer != null && !mediaPlayer.isPlaying())
					{
						mediaPlayer.release();
					}
					// MediaPlayer.create returns an already prepared player, or null when the
					// source cannot be opened.
					mediaPlayer = MediaPlayer.create(context, Uri.parse(audios[0]));
					System.out.println("audios[0]"+audios[0]);
					if (mediaPlayer == null)
					{
						playHolder.playAudio.setEnabled(true);
						return;
					}
					// Max is the duration in milliseconds, the same unit that getCurrentPosition
					// feeds to setProgress.
					playHolder.pro.setMax(mediaPlayer.getDuration());
					mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							handler.removeCallbacks(ticker);
							playHolder.pro_time.setText("");
							playHolder.pro.setProgress(0);
							playHolder.playAudio.setEnabled(true);
							// A player that a later tap has replaced is read by no ticker, so it
							// goes now; the current one goes at the next tap.
							if (arg0 != mediaPlayer) {
								arg0.release();
							}
						}
					});
					// The prepared player is stopped and prepared again before start.
					try {
						  if(mediaPlayer!=null)
						  {
							  mediaPlayer.stop();
						  }
						  mediaPlayer.prepare();//初始化
						  mediaPlayer.start();
						 }catch(Exception e){
						  e.printStackTrace();
						  // A player that cannot start never completes, so the row is given back
						  // here and no ticker runs.
						  playHolder.playAudio.setEnabled(true);
						  return;
						 }
					// The ticker starts only after start has succeeded.
					handler.post(ticker);
				}
			});
		}

		// Photo views are built per item, so they are cleared on every bind before any are added.
		holder.photoLayout.removeAllViews();
		if (trends.get(position).studentTrend.pics != null && trends.get(position).studentTrend.pics.length() > 0)
		{
			holder.photoLayout.setVisibility(View.VISIBLE);
			setPhotos(holder.photoLayout, trends.get(position).studentTrend.pics,holder.iconLinear);
		}
		else
		{
			holder.photoLayout.setVisibility(View.GONE);
		}

		holder.videoLayout.setVisibility(View.GONE);
		if (trends.get(position).studentTrend.videos != null && trends.get(position).studentTrend.videos.length() > 0)
		{
			final String[] videoList = trends.get(position).studentTrend.videos.split(",");

			holder.videoLayout.removeAllViews();
			holder.videoLayout.setVisibility(View.VISIBLE);
			int videoNum = videoList.length;
			// Row count is count/3 rounded up: 7 videos give 2 + 1 = 3 rows holding 3, 3 and 1.
			int lines = videoNum / 3 + ((videoNum % 3 == 0) ? 0 : 1);
			for (int i = 0; i < lines; i++)
			{
				final LinearLayout lay = createHorizonalLayout();

				for (int j = 0; j < 3; j++)
				{
					final int index = i * 3 + j;
					if (index >= videoNum)
					{
						break;
					}

					final ImageButton videoBtn = new ImageButton(context);
					videoBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_video_paly));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(App.PX(100), App.PX(100));
					lp.setMargins(App.PX(2), App.PX(2), App.PX(2), App.PX(2));
					videoBtn.setLayoutParams(lp);
					lay.addView(videoBtn);
					// Holds the raw entry; the server URL is prepended only when the button is
					// clicked.
					videoBtn.setOnClickListener(new VideoClickListener(videoList[index]));
				}
				holder.videoLayout.addView(lay);
			}
		}

		holder.btnGoodHits.setImageResource(R.drawable.btn_icon_goodhits);
		// The like icon turns hollow when the current user's real name appears among the likers;
		// matching is by name only.
		String selfName = App.getUsersConfig().realName;
		if (trends.get(position).goodHitList.size() > 0)
		{
			for (Reply goodHits : trends.get(position).goodHitList)
			{
				if (selfName.equals(goodHits.realName))
				{
					holder.btnGoodHits.setImageResource(R.drawable.btn_icon_goodhits_hollow);
					break;
				}
			}
		}
		String TextgoodHitsRes = context.getResources().getString(R.string.form_text_goodhits);
		// The like count is formatted into the string resource.
		holder.TextGoodHits.setText(String.format(TextgoodHitsRes, trends.get(position).goodHitList.size()));
		holder.btnGoodHits.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					// Sends the like reply-type code as a string, empty content and the trend
					// itself.
					listener.onPublishReply(String.valueOf(ReplyType.goodHit.getCode()), "",
							trends.get(position).studentTrend);
				}
			}
		});

		String TextReplyRes = context.getResources().getString(R.string.form_text_reply);
		holder.TextReply.setText(String.format(TextReplyRes, trends.get(position).replyList.size()));
		holder.btnReply.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					// The reply button reports only the row position; the listener looks up the
					// trend itself.
					listener.onBtnReplyClick(position);
				}
			}
		});

		// 点赞与回复列表
		holder.replyListPanel.setVisibility(View.GONE);
		// Hidden and emptied first, then rebuilt as a split line, one row of liker names, and one
		// text view per reply.
		holder.replyListPanel.removeAllViews();
		if (trends.get(position).goodHitList.size() > 0 || trends.get(position).replyList.size() > 0)
		{
			holder.replyListPanel.setVisibility(View.VISIBLE);

			final LinearLayout splitLine = new LinearLayout(context);
			splitLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, App.PX(1)));
			splitLine.setOrientation(LinearLayout.HORIZONTAL);
			splitLine.setBackgroundColor(splitLineBkColor);
			holder.replyListPanel.addView(splitLine);

			if (trends.get(position).goodHitList.size() > 0)
			{
				LinearLayout lay = createHorizonalLayout();
				lay.setGravity(Gravity.CENTER_VERTICAL);

				ImageView hollow = new ImageView(context);
				hollow.setImageResource(R.drawable.btn_icon_goodhits_hollow);
				LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(App.PX(10), 0, App.PX(10), 0);
				hollow.setLayoutParams(lp);
				lay.addView(hollow);

				String goodhitsNames = "";
				for (Reply goodHits : trends.get(position).goodHitList)
				{
					// Names are joined by spaces, leaving a trailing space.
					goodhitsNames += (goodHits.realName + " ");
				}
				TextView tvGoodhitsNames = new TextView(context);
				tvGoodhitsNames.setTextColor(textColorDarkRed);
				tvGoodhitsNames.setText(goodhitsNames);
				lay.addView(tvGoodhitsNames);

				holder.replyListPanel.addView(lay);
			}

			if (trends.get(position).replyList.size() > 0)
			{
				for (Reply reply : trends.get(position).replyList)
				{

					String replyString = reply.realName + " : " + reply.content;
					SpannableString ssText = new SpannableString(replyString);
					ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);// 设置数据颜色
					// Only the name prefix is red and the rest stays black; "Ana : hi" colors
					// characters 0 to 3.
					ssText.setSpan(fcs, 0, reply.realName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					TextView tvReply = new TextView(context);
					tvReply.setTextColor(Color.BLACK);
					tvReply.setText(ssText);
					tvReply.setPadding(App.PX(10), 0, 0, App.PX(10));
					holder.replyListPanel.addView(tvReply);
				}
			}
		}

		return convertView;
	}

	private void setPhotos(ViewGroup photoLayout, String photosStr,LinearLayout iconLinear)
	{
		final String photos[] = photosStr.split(",");
		App.formatUrl(photos);
		int photoNum = photos.length;
		// Same row math as the videos: 4 photos give 2 rows holding 3 and 1.
		int lines = photoNum / 3 + ((photoNum % 3 == 0) ? 0 : 1);
		for (int i = 0; i < lines; i++)
		{
			LinearLayout lay = createHorizonalLayout();

			for (int j = 0; j < 3; j++)
			{
				final int index = i * 3 + j;
				if (index >= photoNum)
				{
					break;
				}
				ImageView image = new ImageView(context);

				if (photos[index].startsWith("http://"))
				{
					imageLoader.displayImage(photos[index], image, photoOptions, animateFirstListener);
				}
				else
				{
					image.setImageResource(R.drawable.default_school_trend_pics);
				}
				image.setScaleType(ScaleType.CENTER_CROP);
				System.out.println("icon宽"+iconLinear.getWidth()+"        屏幕宽"+dm.widthPixels+"        照片数"+photoNum+"         "+(dm.widthPixels-iconLinear.getWidth()-35-(photoNum-1)*3)/photoNum);
				// Side = (widthPixels*3/4.2 - 35 - (n-1)*3)/n, where n is the count in a row (at
				// most 3). At 1080 px wide, 3 or more photos give (771.4-35-6)/3 ≈ 243 px.
				int n = Math.min(photoNum, 3);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) ((dm.widthPixels*3/4.2-35-(n-1)*3)/n), (int) ((dm.widthPixels*3/4.2-35-(n-1)*3)/n));
				// Margins are raw pixels, unlike the App.PX values used for videos.
				lp.setMargins(3, 3, 3, 3);
				image.setLayoutParams(lp);
				lay.addView(image);
				image.setOnClickListener( new View.OnClickListener(){
	
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ImagePagerActivity.class);
						// The whole array goes with the tapped index, so the pager opens on that
						// photo and can page through the rest.
						intent.putExtra("images", photos);
						intent.putExtra("image_index", index);
						context.startActivity(intent);
					}
				});
			}

			photoLayout.addView(lay);
		}
	}
	/**
	 * Field initializers run before the constructor body, so this is ready before any bind; it
	 * shows a stub while loading, caches in memory and on disk, and uses a corner radius of 0.
	 */
	private DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()  
	.showStubImage(R.drawable.icon)
	.cacheInMemory(true)  
	.cacheOnDisc(true)
	.displayer(new RoundedBitmapDisplayer(0))
	.build();
	/**
	 * A full-width horizontal row that is only as tall as its content, used for the photo, video
	 * and liker rows.
	 */
	private LinearLayout createHorizonalLayout()
	{
		final LinearLayout lay = new LinearLayout(context);
		lay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		lay.setOrientation(LinearLayout.HORIZONTAL);
		return lay;
	}

	/**
	 * Plays audios[audioIndex] on AudioModule channel 0 with audioPlayHandler registered; an index
	 * past the end does nothing, and audios must first be set by a play tap.
	 */
	private void doPlayAudio(int audioIndex)
	{
		if (audioIndex < audios.length)
		{
			audioModule.registAudioHandler(0, audioPlayHandler);
			audioModule.playRemoteSound(0, audios[audioIndex]);
		}
	}

	/**
	 * Releases the AudioModule player on completion, forced stop or error; other messages are
	 * ignored.
	 */
	@SuppressLint("HandlerLeak")
	Handler audioPlayHandler = new Handler()
	{// 处理发过来的消息
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case AudioModule.AUDIO_PLAY_STATE_COMPLETE:
				{
					audioModule.playRelease();
					break;
				}

				case AudioModule.AUDIO_PLAY_STATE_FORCE_STOP:
				{
					audioModule.playRelease();
					break;
				}

				case AudioModule.AUDIO_PLAY_STATE_ERROR:
				{
					audioModule.playRelease();
					break;
				}

			}
		}
	};


	/**
	 * Keeps one video's path and opens it with the server URL prefixed when clicked.
	 */
	private class VideoClickListener implements View.OnClickListener
	{
		private String url;

		public VideoClickListener(String url)
		{
			this.url = url;
		}

		@Override
		public void onClick(View v)
		{
			VideoUtil.startVideo(context, App.getServerUrl() + url);
		}
	}
}
