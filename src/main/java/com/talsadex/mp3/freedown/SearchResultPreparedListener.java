package com.talsadex.mp3.freedown;

import android.media.MediaPlayer;
import android.view.View;

import com.talsadex.mp3.freedown.model.Item;

/**
 * Runs once the player is prepared. The captured view and item are cast then, so wrong types
 * surface only at that point.
 */
class SearchResultPreparedListener implements MediaPlayer.OnPreparedListener {
	private final Object target;
	private final Object itemView;
	private final Object item;

	public SearchResultPreparedListener(Object target, Object itemView, Object item) {
		this.target = target;
		this.itemView = itemView;
		this.item = item;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		((MainActivity.SearchResultAdapter)target)._lambda$_com_talsadex_mp3_freedown_MainActivity$SearchResultAdapter_29830((View)itemView, (Item)item, player);
	}	
}
