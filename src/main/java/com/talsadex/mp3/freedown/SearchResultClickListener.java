package com.talsadex.mp3.freedown;

import android.view.View;

import com.talsadex.mp3.freedown.model.Item;

/**
 * Forwards a row's download click with the item captured at construction.
 */
class SearchResultClickListener implements View.OnClickListener {
	private final MainActivity.SearchResultAdapter target;
	private final Item item;

	public SearchResultClickListener(MainActivity.SearchResultAdapter target, Item item) {
		this.target = target;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		target.onDownloadClick(item, view);
	}
}
