/*
 * Records microphone audio to an AAC file and plays remote audio, reporting progress to UI
 * handlers. startRecord opens the output file, shows a level dialog and starts a thread that reads
 * 16 kHz mono PCM, encodes each chunk and writes it out, then sends the file path and length to
 * the caller's handler. stopRecord or a 60-second limit ends that loop. playRemoteSound queues a
 * PlayThread that waits out any track being replaced, then starts a MultiPlayer. The player's
 * callbacks send state messages to whichever handler registAudioHandler stored for the current
 * content id.
 */
package com.galrovan.androidapp.ui.audio;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.utils.FileUtils;
import com.sinaapp.bashell.VoAACEncoder;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class AudioModule {
	
	// 普通交互录音
	private static int RECORD_PRE = 1;
	private static int RECORD_ING = 1;
	private static int RECORD_END = 2;
	/**
	 * Static, so every AudioModule instance shares one recording state; startRecord only begins
	 * when it equals RECORD_END, and the record thread sets it back to RECORD_END on both success
	 * and failure.
	 */
	private static int recodeState = RECORD_END;
	/**
	 * Milliseconds since the record thread started; this becomes msg_audio_length in the result
	 * message.
	 */
	private static int recodeTime = 0;
	private static final int AUDIO_RECORD_RESULT = 6;
	private Handler mChatUiHandler;
	private Dialog dialog;
	private ImageView dialog_img;
	private long startTime;
	private long endTime;
	private boolean isStart;
	private FileOutputStream fos;
	private AudioRecord mRecorder;
	/**
	 * Root-mean-square level of the last PCM chunk, which setDialogImage reads to pick a frame; it
	 * drops to 0 whenever recording stops.
	 */
	private double voiceValue = 0.0;
	private Thread recordThread;

    private Context context;
	private String tag = "AudioModule";
	private String audioCachePath = Environment.getExternalStorageDirectory()+"/galroVan/voice/";
	private String curFile;
	
	/**
	 * Counts feed callbacks since playerStarted; each PLAYING message carries this count modulo 3.
	 */
	public int state = 0;
	/**
	 * These are the message codes sent to the handler registered for the current content id.
	 */
	public static final int AUDIO_PLAY_STATE_START = 0;
	public static final int AUDIO_PLAY_STATE_PREPARE = 1;
	public static final int AUDIO_PLAY_STATE_PLAYING = 2;
	public static final int AUDIO_PLAY_STATE_COMPLETE = 3;
	public static final int AUDIO_PLAY_STATE_FORCE_STOP = 4;
	public static final int AUDIO_PLAY_STATE_ERROR = 5;
	private static final int PLAY_STATE_IDLE = 0;
	private static final int PLAY_STATE_PREPARE = 1;
	private static final int PLAY_STATE_PLAYING = 2;
	/**
	 * playRemoteSound ignores requests while this is PREPARE, which is the span between PlayThread
	 * starting a player and playerStarted.
	 */
	private int playState = PLAY_STATE_IDLE;
	private int playContentId = -1;
	private HashMap<Integer, Handler> mapHandler = new HashMap<Integer, Handler>();
	private MultiPlayer multiPlayer = null;
	private PlayerCallback playCallBack = new PlayerCallback() {
		@Override
		public void playerStopped(int perf) {
			if (mapHandler.get(playContentId) != null) {
				Message msg;
				// playWait is set only when playRemoteSound replaces a track, so such a stop is
				// reported as FORCE_STOP rather than COMPLETE.
				if (playWait) {
					msg = mapHandler.get(playContentId).obtainMessage(AUDIO_PLAY_STATE_FORCE_STOP);
				} else {
					msg = mapHandler.get(playContentId).obtainMessage(AUDIO_PLAY_STATE_COMPLETE);
				}
				msg.obj = playContentId;
				msg.sendToTarget();
				playState = PLAY_STATE_IDLE;
			}
		}
		
		@Override
		public void playerStarted() {
			playState = PLAY_STATE_PLAYING;
			state = 0;
			// playRelease or removeAllAudioHandler may have dropped the handler meanwhile.
			if (mapHandler.get(playContentId) != null) {
				Message msg = mapHandler.get(playContentId).obtainMessage(AUDIO_PLAY_STATE_START);
				msg.obj = playContentId;
				msg.sendToTarget();
			}
		}
		
		@Override
		public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
				int audioBufferCapacityMs) {
			if (isPlaying) {
				state++;
				if (mapHandler.get(playContentId) != null) {
					Message msg = mapHandler.get(playContentId).obtainMessage(AUDIO_PLAY_STATE_PLAYING);
					// For example, three feeds after start send 1, 2, then 0, which lets the UI
					// cycle through three animation frames.
					msg.obj = (state % 3);
					msg.sendToTarget();
				}
			} else {
				if (mapHandler.get(playContentId) != null) {
					Message msg = mapHandler.get(playContentId).obtainMessage(AUDIO_PLAY_STATE_COMPLETE);
					msg.obj = playContentId;
					msg.sendToTarget();
				}
				playState = PLAY_STATE_IDLE;
				state = 0;
			}
		}
		
		@Override
		public void playerMetadata(String key, String value) {
			
		}
		
		@Override
		public void playerException(Throwable t) {
			if (mapHandler.get(playContentId) != null) {
				Message msg = mapHandler.get(playContentId).obtainMessage(AUDIO_PLAY_STATE_ERROR);
				msg.obj = "播放 "+playContentId+" 时，异常("+t.toString()+")";
				msg.sendToTarget();
			}
		}
	};
	
	 private Runnable RecordThread = new Runnable() {
		 // Built with the no-argument Handler while AudioModule is being constructed, so messages
		 // run on the constructing thread's Looper, where the dialog can be touched.
		 Handler imgHandle = new Handler() {
			 
			 public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				// What 0 ends an ongoing recording from this handler's thread, closing the dialog,
				// recorder and file.
				case 0:
					if (recodeState == RECORD_ING) {
						recodeState = RECORD_END;
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						try {
							mRecorder.stop();
							voiceValue = 0.0;
							mRecorder.release();
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 1:
					setDialogImage();
					break;
				default:
					break;
				}
			};
		};
		 
		@Override
		public void run() {
			isStart = true;
			recodeTime=0;
			startTime = System.currentTimeMillis();
			VoAACEncoder vo = new VoAACEncoder();

			try {
				short channel = 1;
				int bitrate = 32000;
				int samplerate = 16000;
				short format = 1;
				vo.Init(samplerate, bitrate, channel, format);
				int channelConfig = AudioFormat.CHANNEL_IN_MONO;
				int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
				int min = AudioRecord.getMinBufferSize(samplerate, channelConfig, audioEncoding);
				// The recorder buffer is never smaller than the 2048-byte chunk read each loop.
				if (min < 2048) {
					min = 2048;
				}
				// At 16000 Hz, mono and 16-bit, 2048 bytes hold 1024 samples, or 64 ms of the
				// 32000 bytes captured each second.
				byte[] pcmdata = new byte[2048];
				int bufferRead = 0;
				mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, channelConfig, audioEncoding, min);	
				mRecorder.startRecording();
				while (isStart || bufferRead > 0) {
					if (isStart) {
						recodeState = RECORD_ING;
						double sum = 0;
						bufferRead = mRecorder.read(pcmdata, 0, pcmdata.length);
						// The index advances by one, so every adjacent byte pair is read as a
						// big-endian short and squared. The sum is then divided by the number of
						// bytes read, so a full 2048-byte read divides by 2048.
						for (int i = 0; i < bufferRead; i++) {
							if (i + 1 < bufferRead) {
								byte[] byteRcd = new byte[] { pcmdata[i],pcmdata[i + 1] };
								short shortRcd = bytesToShort(byteRcd);
								sum += shortRcd * shortRcd;
							}
						}
						byte[] pcmbuf = vo.Enc(pcmdata);
						// Encoded data is written and the level is updated only when the read
						// returned bytes.
						if (bufferRead > 0) {
							double amplitude = sum / bufferRead;
							voiceValue = (int) Math.sqrt(amplitude);
							imgHandle.sendEmptyMessage(1);
							try {
								fos.write(pcmbuf);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						endTime = System.currentTimeMillis();	
						recodeTime = (int)(endTime - startTime);
						// Recording stops by itself after 60000 ms; the loop then ends at its next
						// pass.
						if(recodeTime>=60000){
							isStart=false;
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							voiceValue = 0.0;
						}
					} else {
						// Once isStart is false the loop ends here, whatever the last read
						// returned.
						break;
					}
				}
				// The recorder, encoder and file are closed before the result is sent, so the
				// reported file is complete when the UI receives it.
				if (mRecorder != null) {
					mRecorder.stop();
					Log.e(tag, "录音线程中终止mRecorder ");
					mRecorder.release();
					mRecorder = null;
				}
				vo.Uninit();
				fos.close();
				recodeState = RECORD_END;		
				startTime=0;
				endTime=0;
				// The result bundle holds the local file path and the recording length in
				// milliseconds.
				Message msg = mChatUiHandler.obtainMessage(AUDIO_RECORD_RESULT);
			 	Bundle bundle =new Bundle();
			 	bundle.putString("msg_audio_remote_url",curFile);
			 	bundle.putInt("msg_audio_length", recodeTime);
			 	msg.setData(bundle);
			 	msg.sendToTarget();
			} catch (Exception e) {
				Log.e(tag, e.toString());
				e.printStackTrace();
				// A failed recording still gives back the recorder, the encoder and the file, and
				// frees the shared state so that the next startRecord can run.
				if (mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				}
				vo.Uninit();
				try {
					fos.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				recodeState = RECORD_END;
			}
		}
	};
	
	/**
	 * Bundles the URL and content id that PlayThread needs.
	 */
	private class PlayParams {
		String contentUrl;
		int playContentId;
	}
	
	/**
	 * Set by playRemoteSound while an old track is being stopped; only playRelease clears it.
	 */
	private boolean playWait = false;
	private int count = 0;
	
	private class PlayThread extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			PlayParams playParam = (PlayParams) params[0];
			String audioRemoteUrl = playParam.contentUrl;
			// Polls every 10 ms while a previous track is being replaced, and gives up without
			// playing after more than 1000 polls, about 10 seconds.
			count = 0;
			while (playWait) {
				if (count > 1000) {		
					return null;
				}
				try {
					Thread.sleep(10);
					count++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			playContentId = playParam.playContentId;
			playState = PLAY_STATE_PREPARE;
			// A handler must already be registered for this id, because this lookup has no null
			// check.
			Message msg = mapHandler.get(playContentId).obtainMessage(AUDIO_PLAY_STATE_PREPARE);
			msg.sendToTarget();
			// Each request gets a new player; playAsync returns at once and progress arrives
			// through playCallBack.
			multiPlayer = new MultiPlayer(playCallBack, 500, 500);
			audioRemoteUrl = audioRemoteUrl.trim();
			multiPlayer.playAsync(audioRemoteUrl);
			return null;
		}
	}

	public AudioModule(Context context) {
		super();
		this.context = context;
	}
	
	/*********************普通交互服务接口*********************************/
	
	public void startRecord(Handler mChatUiHandler, String audioFileName){
		this.mChatUiHandler = mChatUiHandler;
		if (recodeState == RECORD_END) {
			// The output stream must exist before the record thread starts writing to fos, so
			// nothing starts when it cannot be opened.
			scanOldFile(audioFileName);		
			if (fos == null) {
				return;
			}
			recodeState = RECORD_PRE;
			showVoiceDialog();
			audioRecordthread();		
		} else {
			Log.d(tag, "startRecord 当前状态: " + recodeState);
		}
	}
	
	public void stopRecord(){
		isStart = false;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		voiceValue = 0.0;	
	}
	
	/**
	 * Treats b[0] as the high byte, so {0x01, 0x02} becomes 0x0102, which is 258.
	 */
	private short bytesToShort(byte[] b) {
		return (short) ((b[1] & 0xff) | (b[0] & 0xff) << 8);
	}
	
	void setDialogImage() {
		Log.e(tag, voiceValue+"");
		// Frames go up in steps of 250 above 13200, so 13300 shows frame 02 and 16300 shows frame
		// 14. A value exactly on a boundary matches no branch and keeps the current image.
		if (voiceValue < 13200.0) {
			dialog_img.setImageResource(R.drawable.record_animate_01);
		} else if (voiceValue > 13200.0 && voiceValue < 13450.0) {
			dialog_img.setImageResource(R.drawable.record_animate_02);
		} else if (voiceValue > 13450.0 && voiceValue < 13700.0) {
			dialog_img.setImageResource(R.drawable.record_animate_03);
		} else if (voiceValue > 13700.0 && voiceValue < 13950.0) {
			dialog_img.setImageResource(R.drawable.record_animate_04);
		} else if (voiceValue > 13950.0 && voiceValue < 14200.0) {
			dialog_img.setImageResource(R.drawable.record_animate_05);
		} else if (voiceValue > 14200.0 && voiceValue < 14450.0) {
			dialog_img.setImageResource(R.drawable.record_animate_06);
		} else if (voiceValue > 14450.0 && voiceValue < 14700.0) {
			dialog_img.setImageResource(R.drawable.record_animate_07);
		} else if (voiceValue > 14700.0 && voiceValue < 14950.0) {
			dialog_img.setImageResource(R.drawable.record_animate_08);
		} else if (voiceValue > 14950.0 && voiceValue < 15200.0) {
			dialog_img.setImageResource(R.drawable.record_animate_09);
		} else if (voiceValue > 15200.0 && voiceValue < 15450.0) {
			dialog_img.setImageResource(R.drawable.record_animate_10);
		} else if (voiceValue > 15450.0 && voiceValue < 15700.0) {
			dialog_img.setImageResource(R.drawable.record_animate_11);
		} else if (voiceValue > 15700.0 && voiceValue < 15950.0) {
			dialog_img.setImageResource(R.drawable.record_animate_12);
		} else if (voiceValue > 15950.0 && voiceValue < 16200.0) {
			dialog_img.setImageResource(R.drawable.record_animate_13);
		} else if (voiceValue > 16200.0) {
			dialog_img.setImageResource(R.drawable.record_animate_14);
		}	
	}
	
	/**
	 * This is true whenever a player exists for this id, whether it is preparing, playing or has
	 * finished.
	 */
	public boolean isPlaying(int playContentId) {
		if (multiPlayer != null && this.playContentId == playContentId) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Drops the current player and id and ends any replace wait, so a pending PlayThread goes
	 * ahead.
	 */
	public void playRelease() {
		multiPlayer = null;
		this.playWait = false;
		this.playContentId = -1;
	}
	
	/**
	 * With a player present, this returns if a replacement is already pending or a player is
	 * preparing. Otherwise it marks the wait and stops the old player before queuing the new one.
	 */
	public void playRemoteSound(int playContentID, String audioRemoteUrl){		
		if (multiPlayer != null) {
			if (playWait || playState == PLAY_STATE_PREPARE) {
				return;
			}
			playWait = true;
			playStop();
		}
		PlayParams playParam = new PlayParams();
		playParam.contentUrl = audioRemoteUrl;
		playParam.playContentId = playContentID;
		new PlayThread().execute(playParam);
	}
	
	public void playStop() {
		// The player is stopped on its own thread, and any exception from stop is ignored.
		new Thread() {		
			public void run() {
				try {
					if (multiPlayer != null) {
						multiPlayer.stop();
					}
				} catch (Exception e) {

				}
			}
		}.start();
		
	}
	
	void audioRecordthread() {
		recordThread = new Thread(RecordThread); 
		recordThread.start();
	}
	
	private void showVoiceDialog() {
		dialog = new Dialog(context, R.style.DialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.volume_dialog);
		dialog_img = (ImageView) dialog.findViewById(R.id.dialog_img);
		dialog.show();
	}
	
	/**
	 * Creates the cache directory and opens the target file, replacing any existing content; if
	 * either step fails, fos is left null.
	 */
	private void scanOldFile(String audioFileName) {
		try {
			new FileUtils().createSDDir(audioCachePath);
			curFile = audioCachePath + audioFileName;
			// 新建空文件
			fos = new FileOutputStream(curFile);
		} catch (Exception e) {
			e.printStackTrace();
			fos = null;
		}
	}
	
	public void registAudioHandler(int position, Handler handler) {
		// A later registration for the same position replaces the earlier handler.
		mapHandler.put(position, handler);
	}
	
	public void removeAllAudioHandler() {
		mapHandler.clear();
	}
	
}
