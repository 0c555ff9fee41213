package com.talsadex.mp3.freedown;

import android.view.View;

/**
 * position is fixed at construction. A list change after that doesn't update it.
 */
class SearchResultPositionButtonListener implements View.OnClickListener {
	private final int position;
	private final Object target;

	public SearchResultPositionButtonListener(int position, Object target) {
		this.position = position;
		this.target = target;
	}

	@Override
	public void onClick(View view) {
		 ((MainActivity.SearchResultAdapter) target)._lambda$_com_talsadex_mp3_freedown_MainActivity$SearchResultAdapter_22457(position, view);
	}
}
