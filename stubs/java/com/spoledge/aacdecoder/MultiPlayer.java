/*
 * STAND-IN for an unserved library (an AAC stream decoder/player). The project's own small
 * implementation: it hands the URL on to android.media.MediaPlayer, which plays AAC (ADTS) files,
 * and reports through PlayerCallback.
 */
package com.spoledge.aacdecoder;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Contract kept for the caller: playerStarted once playback starts; playerPCMFeedBuffer(true, ..)
 * every feed period while playing (never false); playerStopped exactly once, at the natural end,
 * after stop(), or right after playerException on a failure.
 */
public class MultiPlayer {

	private static final int FEED_PERIOD_MS = 200;

	private final PlayerCallback callback;
	private final int audioBufferCapacityMs;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private MediaPlayer player;
	private boolean started;
	private boolean finished;
	private boolean stopReported;

	/** decodeBufferCapacityMs is accepted for the caller; MediaPlayer keeps its own buffers. */
	public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.callback = callback;
		this.audioBufferCapacityMs = audioBufferCapacityMs;
	}

	/** Returns at once; the player prepares and plays on the main thread's looper. */
	public void playAsync(final String url) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				play(url);
			}
		});
	}

	private synchronized void play(String url) {
		if (finished) {
			return;
		}
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					onPreparedPlayer(mp);
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					finish(true);
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					fail(new IllegalStateException("MediaPlayer error " + what + "/" + extra));
					return true;
				}
			});
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			fail(e);
		}
	}

	private synchronized void onPreparedPlayer(MediaPlayer mp) {
		if (finished || mp != player) {
			return;
		}
		try {
			mp.start();
		} catch (Exception e) {
			fail(e);
			return;
		}
		started = true;
		callback.playerStarted();
		mainHandler.postDelayed(feed, FEED_PERIOD_MS);
	}

	private final Runnable feed = new Runnable() {
		@Override
		public void run() {
			synchronized (MultiPlayer.this) {
				if (finished || player == null) {
					return;
				}
			}
			callback.playerPCMFeedBuffer(true, audioBufferCapacityMs, audioBufferCapacityMs);
			mainHandler.postDelayed(this, FEED_PERIOD_MS);
		}
	};

	/** Stops playback; playerStopped follows (from this thread). May be called from any thread. */
	public void stop() {
		finish(false);
	}

	private void finish(boolean natural) {
		synchronized (this) {
			if (stopReported) {
				return;
			}
			stopReported = true;
			finished = true;
			mainHandler.removeCallbacks(feed);
			releasePlayer();
		}
		callback.playerStopped(natural || started ? 100 : 0);
	}

	/** Reports the failure, then the stop, as a decoder thread ending on an error would. */
	private void fail(Throwable t) {
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = true;
			mainHandler.removeCallbacks(feed);
			releasePlayer();
		}
		callback.playerException(t);
		finish(false);
	}

	private void releasePlayer() {
		if (player != null) {
			try {
				player.release();
			} catch (Exception e) {
				// already released
			}
			player = null;
		}
	}
}
