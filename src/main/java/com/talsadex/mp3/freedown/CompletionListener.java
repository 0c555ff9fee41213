/*
 * Holds the activity given at construction and calls its completion handler with the finished
 * player, adding no logic of its own.
 */
package com.talsadex.mp3.freedown;

import android.media.MediaPlayer;

/**
 * Forwards playback completion to MainActivity.
 */
class CompletionListener implements MediaPlayer.OnCompletionListener {
	private final MainActivity target;

	public CompletionListener(MainActivity target) {
		this.target = target;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		target.onPlayerCompletion(player);
	}
}
