/*
 * Hands each buffering progress percent from the player to a static MainActivity handler, keeping
 * no state.
 */
package com.talsadex.mp3.freedown;

import android.media.MediaPlayer;

class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		MainActivity.onPlayerBufferingUpdate(mp, percent);
	}
}
