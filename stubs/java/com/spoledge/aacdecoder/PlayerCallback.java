/*
 * STAND-IN for an unserved library (an AAC stream decoder/player). The project's own code: the
 * five callbacks ui.audio.AudioModule implements, and nothing more.
 */
package com.spoledge.aacdecoder;

public interface PlayerCallback {

	/** Playback has started. */
	void playerStarted();

	/**
	 * Called regularly while playing (isPlaying true). Sizes are in milliseconds.
	 */
	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	/** Playback ended, by itself or through stop(). perf: percentage of time the decoder kept up. */
	void playerStopped(int perf);

	void playerException(Throwable t);

	void playerMetadata(String key, String value);
}
