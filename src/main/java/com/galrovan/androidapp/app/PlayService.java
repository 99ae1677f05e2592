/*
 * Plays the bundled welcome audio resource as a started service. onCreate builds the player, each
 * start command begins playback and attaches completion and error listeners built with this
 * service, and onDestroy stops and releases the player.
 */
package com.galrovan.androidapp.app;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

import com.galrovan.androidapp.R;

public class PlayService extends Service {

	private MediaPlayer mediaPlayer;

	@Override
	public IBinder onBind(Intent intent) {

		// Returning null means clients cannot bind, so the service runs only through start
		// commands.
		return null;

	}

	@Override

	public void onCreate() {

		try {

			mediaPlayer = new MediaPlayer();

			mediaPlayer.release();

			mediaPlayer = MediaPlayer.create(this, R.raw.welcome);

			mediaPlayer.prepare();

		} catch (IllegalStateException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		super.onCreate();

	}

	@Override

	public void onDestroy() {

		// Uses the player assigned in onCreate, stopping it before release frees its resources.
		mediaPlayer.stop();

		mediaPlayer.release();

		super.onDestroy();

	}

	@Override

	public int onStartCommand(Intent intent, int flags, int startId) {

		mediaPlayer.start();

		mediaPlayer.setOnCompletionListener(new CompletionListener(this));

		mediaPlayer.setOnErrorListener(new ErrorListener(this));

		// Returns the superclass's default start mode for the system's restart handling.
		return super.onStartCommand(intent, flags, startId);

	}

}
