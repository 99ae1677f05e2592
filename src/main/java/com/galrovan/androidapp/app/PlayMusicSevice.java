/*
 * Plays a list of server audio files as background music. Each start command replaces the list,
 * resolves relative paths through App.formatUrl and starts from the first entry. playCurrent
 * builds a fresh MediaPlayer for each track and prepares it asynchronously; onPrepared starts it,
 * and completion or errors move on through playNext, wrapping around to the first track.
 */
package com.galrovan.androidapp.app;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 睡前故事的背景音乐: 按顺序循环播放 KEY_MUSIC_URLS 中的音频(逗号分隔的服务器路径)。
 * 只能 startService 启动, 由启动者 stopService 停止。
 */
public class PlayMusicSevice extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public static final String KEY_MUSIC_URLS = "KEY_MUSIC_URLS";
	private static final String TAG = "PlayMusicSevice";

	private MediaPlayer mediaPlayer;
	private final List<String> urls = new ArrayList<String>();
	private int current = 0;
	private int failures = 0;		// 连续失败次数, 全部失败时停止

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String text = intent != null ? intent.getStringExtra(KEY_MUSIC_URLS) : null;
		// Each new start replaces the previous list and restarts from the first track.
		urls.clear();
		if (text != null) {
			for (String url : text.split(",")) {
				if (url.trim().length() > 0)
					urls.add(url.trim());
			}
		}
		if (urls.isEmpty()) {
			stopSelf();
			return START_NOT_STICKY;
		}

		// formatUrl rewrites the array in place, so the list is rebuilt from it afterwards.
		String[] array = urls.toArray(new String[urls.size()]);
		App.formatUrl(array);
		urls.clear();
		for (String url : array)
			urls.add(url);

		current = 0;
		failures = 0;
		playCurrent();
		return START_NOT_STICKY;
	}

	private void playCurrent() {
		// The previous player is released first, so only one player exists at a time.
		releasePlayer();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			mediaPlayer.setDataSource(urls.get(current));
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "play failed: " + urls.get(current), e);
			playNext(true);
		}
	}

	private void playNext(boolean failed) {
		// A success resets the count and a failure adds one; once every entry has failed in a row,
		// playback stops, so with three URLs the third consecutive failure stops the service.
		failures = failed ? failures + 1 : 0;
		if (failures >= urls.size()) {
			stopSelf();
			return;
		}
		// Wraps around: with three URLs, index 2 is followed by 0.
		current = (current + 1) % urls.size();
		playCurrent();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		failures = 0;
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playNext(false);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playNext(true);
		// Returning true keeps MediaPlayer from also calling onCompletion, so a failed track
		// advances only once.
		return true;
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				// 尚未开始播放
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}
}
