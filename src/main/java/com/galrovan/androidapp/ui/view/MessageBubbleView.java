/*
 * Binds one chat message to a bubble layout: it finds the child views, shows the send time, loads
 * an avatar and shows the text or hides it. For voice messages it wires the play button and the
 * surrounding row to the same behaviour: build a MediaPlayer from the server URL, start it, and
 * drive a progress bar and an "mm:ss/mm:ss" label from a Runnable reposted every 100 ms until
 * playback completes. initView must run after the layout is inflated, since it relies on
 * findViewById. setLeftViewFlag must be called before it, because the flag picks which avatar
 * loads. The player and the time-text fields are shared by both listeners.
 */
package com.galrovan.androidapp.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;
import com.galrovan.androidapp.ui.comm.OnlineMsgChatActivity;
import com.galrovan.androidapp.utils.DateTimeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageBubbleView extends LinearLayout
{
	private ImageView headIcon;
	private Context context;
	private ImageButton btnPlayAudio;
	private TextView createTime;
	private TextView tv_chatcontent_text;
	
	private ProgressBar pro;
	private TextView pro_time;
	private LinearLayout playAudio;
	private ChatMessage message;
	
	private MediaPlayer mediaPlayer;
	private OnlineMsgChatActivity activity;
	/**
	 * Row index handed to activity.playAudio by doAudioPlay.
	 */
	private int position;
	/**
	 * Copied from activity.sender in initView; its icon is shown only on left-side bubbles.
	 */
	private UserInfo sender;
	
	/**
	 * False means the bubble shows the current user's own avatar; true shows the sender's.
	 */
	private boolean leftViewFlag = false;
	
	public MessageBubbleView(Context context)
	{
		super(context);
	}

	public MessageBubbleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Only this constructor stores the context, and the play listeners pass it to
		// MediaPlayer.create.
		this.context = context;
	}
	
	public void setLeftViewFlag(boolean leftViewFlag)
	{
		this.leftViewFlag = leftViewFlag;
	}
	
	//---音频文件---------------------------
		private int elapsedSeconds;
		/**
		 * Written by whichever ticker is running and rebuilt from scratch on every tick, so they
		 * carry no meaning between ticks.
		 */
		private int totalSeconds;
		private String elapsedText;
		private String totalText;
		private String minutesText;
		private String secondsText;
	/**
	 * Resets visibility of the text and audio parts on each call, so the bubble's look depends
	 * only on the message given here.
	 */
	public void initView(final OnlineMsgChatActivity activity, final int position, final ChatMessage message)
	{
		this.activity = activity;
		this.position = position;
		this.message = message;
		this.sender = activity.sender;
		
		headIcon = (ImageView) findViewById(R.id.headIcon);
		btnPlayAudio = (ImageButton) findViewById(R.id.btnPlayAudio);
		playAudio = (LinearLayout) findViewById(R.id.playAudio);
		pro= (ProgressBar) findViewById(R.id.pro);
		pro_time = (TextView) findViewById(R.id.pro_time);
		createTime = (TextView) findViewById(R.id.createTime);
		tv_chatcontent_text = (TextView) findViewById(R.id.tv_chatcontent_text);
		
		// The 'T' separating date and time in addTime is replaced by a space before DateTimeHelper
		// formats it for display.
		createTime.setText(DateTimeHelper.getShowFormatDateTime(message.addTime.replace("T", " ")));
		
		// 设置头像
		String selfIcon = App.getUsersConfig().icon;
		// Only server paths beginning with "/uploadfiles/" are prefixed with the server URL and
		// loaded; any other icon value requests no image here. The leftViewFlag test means at most
		// one of the two loads runs.
		if (selfIcon != null && selfIcon.startsWith("/uploadfiles/") && !leftViewFlag) 
		{
            activity.imageLoader.displayImage(App.getServerUrl() + selfIcon, headIcon, activity.options, animateFirstListener);
            headIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
		if (sender.icon != null && sender.icon.startsWith("/uploadfiles/") && leftViewFlag)
		{
	           activity.imageLoader.displayImage(App.getServerUrl() + sender.icon, headIcon, activity.options, animateFirstListener);
	           headIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		        
		}

		// Hidden first and shown again only for non-empty content, so a text view left visible by
		// an earlier bind does not stay on screen.
		tv_chatcontent_text.setVisibility(View.GONE);
		if(message.content != null && !"".equals(message.content))
		{
			tv_chatcontent_text.setVisibility(View.VISIBLE);
			tv_chatcontent_text.setText(message.content);
		}
		else
		{
			tv_chatcontent_text.setText("");
		}
		
		playAudio.setVisibility(View.GONE);
		// A non-empty voice path is the only thing that makes the player row visible and attaches
		// the listeners.
		if(message.voice != null && message.voice.length() > 0)
		{//音频
			System.out.println("voice" + message.voice);
			playAudio.setVisibility(View.VISIBLE);
			
			btnPlayAudio.setOnClickListener(new View.OnClickListener()
			{
				// Each listener owns its own handler and ticker, so removeCallbacks in
				// onCompletion cancels only the ticker that same listener posted.
				final Handler handler = new Handler()
				{
		            @Override
		            public void handleMessage(Message msg)
		            {
		                super.handleMessage(msg);
		            }
		        };
		       
		        // Reads the shared mediaPlayer field on every tick and reposts itself, so it runs
		        // until onCompletion removes it.
		        final Runnable ticker = new Runnable()
		        {
		        	int count = 0;
		            public void run()
		            {
		            	System.out.println("当前" + mediaPlayer.getCurrentPosition());
		            	// The bar's max is the duration in milliseconds, so the current position
		            	// in milliseconds maps straight onto it.
		            	pro.setProgress(mediaPlayer.getCurrentPosition());
		            	
		            	// Both divisions are integer divisions, so the values are already whole
		            	// seconds before Math.floor; 75 400 ms gives 75.
		            	elapsedSeconds = (int) Math.floor(mediaPlayer.getCurrentPosition()/1000);
		            	totalSeconds = (int) Math.floor(mediaPlayer.getDuration()/1000);

		            	// Under a minute the text is "00:" plus two-digit seconds, so 7 gives
		            	// "00:07" and 42 gives "00:42". From 60 on, minutes and seconds are each
		            	// zero-padded: 75 gives "01:15" and 605 gives "10:05". Beyond 99 minutes
		            	// the minutes simply grow past two digits.
		            	if(elapsedSeconds<10)
		            	{
		            		elapsedText="00:0"+elapsedSeconds;
		            	}
		            	else if(elapsedSeconds<60)
		            	{
		            		elapsedText="00:"+elapsedSeconds;
		            	}
		            	else
		            	{
		            		minutesText=String.valueOf((int)Math.floor(elapsedSeconds/60));
		            		secondsText=String.valueOf(elapsedSeconds%60);
		            		if((int)Math.floor(elapsedSeconds/60)<10)
		            		{
		            			minutesText="0"+(int)Math.floor(elapsedSeconds/60);
		            		}
		            		if(elapsedSeconds%60<10)
		            		{
		            			secondsText="0"+(elapsedSeconds%60);
		            		}
		            		elapsedText=minutesText+":"+secondsText;
		            	}
		            	// The total uses the same three cases as the elapsed time, so a 75 second
		            	// clip shows "01:15".
		            	if(totalSeconds<10)
		            	{
		            		totalText="00:0"+totalSeconds;
		            	}
		            	else if(totalSeconds<60)
		            	{
		            		totalText="00:"+totalSeconds;

		            	}
		            	else
		            	{
		            		minutesText=String.valueOf((int)Math.floor(totalSeconds/60));
		            		secondsText=String.valueOf(totalSeconds%60);
		            		if((int)Math.floor(totalSeconds/60)<10)
		            		{
		            			minutesText="0"+(int)Math.floor(totalSeconds/60);
		            		}

		            		if(totalSeconds%60<10)
		            		{
		            			secondsText="0"+(totalSeconds%60);
		            		}
		            		totalText=minutesText+":"+secondsText;
		            	}
		            	// For example, 7 seconds into a 75 second clip the label reads
		            	// "00:07/01:15".
		            	pro_time.setText(elapsedText+ "/" + totalText);
		             
		            	handler.postDelayed(ticker, 100);
		            	System.out.println(mediaPlayer.getCurrentPosition() + "               " + count);
		            }
		        };

				@Override
				public void onClick(View v)
				{
					// The row and its button stay disabled while playing and are re-enabled in
					// onCompletion.
					playAudio.setEnabled(false);
					btnPlayAudio.setEnabled(false);
					pro_time.setVisibility(View.VISIBLE);
					// The URL is the server address followed by the message's voice path.
					mediaPlayer = MediaPlayer.create(context, Uri.parse(App.getServerUrl() + message.voice));
					// create gives null when the voice cannot be loaded; the row is given back.
					if(mediaPlayer == null)
					{
						playAudio.setEnabled(true);
						btnPlayAudio.setEnabled(true);
						pro_time.setVisibility(View.GONE);
						return;
					}
					// The maximum is set before any tick runs, so the first setProgress already
					// uses the right scale.
					pro.setMax(mediaPlayer.getDuration());
					
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							// This stops the ticker and resets the bar and time text so the next
							// click starts from zero, and releases the finished player.
							handler.removeCallbacks(ticker);
							pro_time.setText("");
							pro.setProgress(0);
							playAudio.setEnabled(true);
							btnPlayAudio.setEnabled(true);
							pro_time.setVisibility(View.GONE);
							mp.release();
						}
					});
					try
					{
						if(mediaPlayer != null)
						{
							// create hands back a prepared player. stop moves it to the stopped
							// state, prepare is allowed again from there, and start then plays
							// from the beginning.
							mediaPlayer.stop();
						}
						mediaPlayer.prepare();
						mediaPlayer.start();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// A player that cannot start never completes: it is released and the row
						// given back here, and no ticker is posted.
						mediaPlayer.release();
						playAudio.setEnabled(true);
						btnPlayAudio.setEnabled(true);
						pro_time.setVisibility(View.GONE);
						return;
					}
					
					// Posted only after start succeeded, so the ticker never reads a released
					// player from this click.
					handler.post(ticker);
				}
				
			});
			
			// Mirrors the button's listener with its own handler and ticker. Both disable the
			// button and the row, so neither can start a second player while one is playing.
			playAudio.setOnClickListener(new View.OnClickListener()
			{
				final Handler handler = new Handler()
				{
		            @Override
		            public void handleMessage(Message msg)
		            {
		                super.handleMessage(msg);
		            }
		        };
		       
		        final Runnable ticker = new Runnable()
		        {
		        	int count = 0;
		            public void run()
		            {
		            	System.out.println("当前" + mediaPlayer.getCurrentPosition());
		            	pro.setProgress(mediaPlayer.getCurrentPosition());
		            	
		            	elapsedSeconds = (int) Math.floor(mediaPlayer.getCurrentPosition()/1000);
		            	totalSeconds = (int) Math.floor(mediaPlayer.getDuration()/1000);

		            	if(elapsedSeconds<10)
		            	{
		            		elapsedText="00:0"+elapsedSeconds;
		            	}
		            	else if(elapsedSeconds<60)
		            	{
		            		elapsedText="00:"+elapsedSeconds;
		            	}
		            	else
		            	{
		            		minutesText=String.valueOf((int)Math.floor(elapsedSeconds/60));
		            		secondsText=String.valueOf(elapsedSeconds%60);
		            		if((int)Math.floor(elapsedSeconds/60)<10)
		            		{
		            			minutesText="0"+(int)Math.floor(elapsedSeconds/60);
		            		}
		            		if(elapsedSeconds%60<10)
		            		{
		            			secondsText="0"+(elapsedSeconds%60);
		            		}
		            		elapsedText=minutesText+":"+secondsText;
		            	}
		            	if(totalSeconds<10)
		            	{
		            		totalText="00:0"+totalSeconds;
		            	}
		            	else if(totalSeconds<60)
		            	{
		            		totalText="00:"+totalSeconds;

		            	}
		            	else
		            	{
		            		minutesText=String.valueOf((int)Math.floor(totalSeconds/60));
		            		secondsText=String.valueOf(totalSeconds%60);
		            		if((int)Math.floor(totalSeconds/60)<10)
		            		{
		            			minutesText="0"+(int)Math.floor(totalSeconds/60);
		            		}

		            		if(totalSeconds%60<10)
		            		{
		            			secondsText="0"+(totalSeconds%60);
		            		}
		            		totalText=minutesText+":"+secondsText;
		            	}
		            	pro_time.setText(elapsedText+ "/" + totalText);
		             
		            	handler.postDelayed(ticker, 100);
		            	System.out.println(mediaPlayer.getCurrentPosition() + "               " + count);
		            }
		        };

				@Override
				public void onClick(View v)
				{
					// Same disabling as the button's listener: both controls stay off until
					// completion, failure or a null player gives them back.
					playAudio.setEnabled(false);
					btnPlayAudio.setEnabled(false);
					pro_time.setVisibility(View.VISIBLE);
					// Overwrites the shared field that both tickers read, so the running ticker
					// always follows the latest player.
					mediaPlayer = MediaPlayer.create(context, Uri.parse(App.getServerUrl() + message.voice));
					if(mediaPlayer == null)
					{
						playAudio.setEnabled(true);
						btnPlayAudio.setEnabled(true);
						pro_time.setVisibility(View.GONE);
						return;
					}
					pro.setMax(mediaPlayer.getDuration());
					System.out.println("长度" + mediaPlayer.getDuration());
					
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							// Cancels this listener's ticker before resetting the bar and label,
							// so no tick repaints them after the reset.
							handler.removeCallbacks(ticker);
							pro_time.setText("");
							pro.setProgress(0);
							playAudio.setEnabled(true);
							btnPlayAudio.setEnabled(true);
							pro_time.setVisibility(View.GONE);
							mp.release();
						}
					});
					try
					{
						if(mediaPlayer != null)
						{
							mediaPlayer.stop();
						}
						mediaPlayer.prepare();
						mediaPlayer.start();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// When prepare or start throws, the player is released and both controls
						// re-enabled. The early return means no ticker is posted.
						mediaPlayer.release();
						playAudio.setEnabled(true);
						btnPlayAudio.setEnabled(true);
						pro_time.setVisibility(View.GONE);
						return;
					}
					handler.post(ticker);
				}
				
			});
			
			// Voice-only messages leave the text view empty, matching the reset done earlier in
			// initView.
			if(message.content == null || "".equals(message.content))
			{
				tv_chatcontent_text.setText("");
			}
		}
	}
	
	/**
	 * Hands playback of this bubble's row to the activity, using the position stored by initView.
	 */
	private void doAudioPlay()
	{
		activity.playAudio(position);
	}
	
	/**
	 * Passed to every avatar load in initView; as a field initializer it is ready before initView
	 * can run.
	 */
	private ImageLoadingListener animateFirstListener = new ImageLoaderFragment.AnimateFirstDisplayListener();
	/**
	 * Year-month-day with 24-hour time to the minute, using US locale so digits and separators do
	 * not change with the device language.
	 */
	private DateFormat FORMATTER_E = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
}
