/*
 * Returning true tells MediaPlayer the error was handled, so the completion callback is not also
 * called for this failure.
 */
package com.galrovan.androidapp.app;

import android.media.MediaPlayer;

/**
 * PlayService 播放出错时停止服务, 并表示错误已处理。
 */
public class ErrorListener implements MediaPlayer.OnErrorListener {
	private final PlayService service;

	public ErrorListener(PlayService service) {
		this.service = service;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		service.stopSelf();
		return true;
	}
}
