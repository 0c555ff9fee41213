package com.talsadex.mp3.freedown;

import android.view.View;

import com.talsadex.mp3.freedown.model.Item;

/**
 * The item is captured at construction and cast on click. target must be a SearchResultAdapter.
 */
class SearchResultClickListener implements View.OnClickListener {
	private final Object target;
	private final Object item;

	public SearchResultClickListener(Object target, Object item) {
		this.target = target;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		 ((MainActivity.SearchResultAdapter) target)._lambda$_com_talsadex_mp3_freedown_MainActivity$SearchResultAdapter_22533((Item) item, view);
	}
}
