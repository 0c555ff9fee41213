package com.talsadex.mp3.freedown;

import android.media.MediaPlayer;
import android.view.View;

import com.talsadex.mp3.freedown.model.Item;

/**
 * Runs once the player is prepared, with the row's play view and item captured at construction.
 */
class SearchResultPreparedListener implements MediaPlayer.OnPreparedListener {
	private final MainActivity.SearchResultAdapter target;
	private final View itemView;
	private final Item item;

	public SearchResultPreparedListener(MainActivity.SearchResultAdapter target, View itemView, Item item) {
		this.target = target;
		this.itemView = itemView;
		this.item = item;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		target.onPlayerPrepared(itemView, item, player);
	}	
}
