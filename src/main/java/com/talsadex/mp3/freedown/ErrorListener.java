/*
 * Relays player errors and their two codes to the activity and returns its answer. A false result
 * makes the player then call its completion listener.
 */
package com.talsadex.mp3.freedown;

import android.media.MediaPlayer;

class ErrorListener implements MediaPlayer.OnErrorListener {
	private final MainActivity target;

	public ErrorListener(MainActivity target) {
		this.target = target;
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		return target.onPlayerError(player, what, extra);
	}
}
