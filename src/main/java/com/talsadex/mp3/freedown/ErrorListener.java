package com.talsadex.mp3.freedown;

import android.media.MediaPlayer;

/**
 * Returning true marks the error handled. False makes MediaPlayer call its completion listener as
 * well.
 */
class ErrorListener implements MediaPlayer.OnErrorListener {
	private final Object target;

	public ErrorListener(Object target) {
		this.target = target;
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		return ((MainActivity) target)._lambda$_com_talsadex_mp3_freedown_MainActivity_6816(player, what, extra);
	}
}
