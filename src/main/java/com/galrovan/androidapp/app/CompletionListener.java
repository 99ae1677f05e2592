/*
 * Keeps the PlayService it was built with and calls stopSelf on it when the MediaPlayer it is
 * registered on reaches the end of playback.
 */
package com.galrovan.androidapp.app;

import android.media.MediaPlayer;

/**
 * PlayService 播放完毕后停止服务; 播放器由服务的 onDestroy 释放。
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
	private final PlayService service;

	public CompletionListener(PlayService service) {
		this.service = service;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		service.stopSelf();
	}
}
