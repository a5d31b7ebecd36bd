package com.garrivik.utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one voice clip at a time from a local file. The completion listener is called when a clip
 * plays to its end.
 */
public class Player {
	private final String TAG = "Player";

	private MediaPlayer mediaPlayer;
	private MediaPlayer.OnCompletionListener listener;

	public Player(Context context) {
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops any clip that is playing and starts the file at path. Returns false when it cannot be
	 * played; the completion listener is then not called.
	 */
	public boolean startPlay(String path) {
		stopPlay();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlay();
					if (listener != null) {
						listener.onCompletion(mp);
					}
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.start();
			LogUtils.d(TAG, "start play " + path);
			return true;
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
			stopPlay();
			return false;
		}
	}

	public void stopPlay() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
				// stop throws when the player never got prepared.
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
