package com.talsadex.mp3.freedown;

import android.media.MediaPlayer;

/**
 * Forwards playback completion to MainActivity. target must be a MainActivity.
 */
class CompletionListener implements MediaPlayer.OnCompletionListener {
	private final Object target;

	public CompletionListener(Object target) {
		this.target = target;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		((MainActivity)target)._lambda$_com_talsadex_mp3_freedown_MainActivity_7196(player);
	}
}
