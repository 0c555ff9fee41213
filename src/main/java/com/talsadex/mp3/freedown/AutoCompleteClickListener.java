package com.talsadex.mp3.freedown;

import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * Both fields are cast only on click, so wrong types fail then, not at construction.
 */
class AutoCompleteClickListener implements View.OnClickListener {
	private final Object target;
	private final Object searchView;

	public AutoCompleteClickListener(Object target, Object searchView) {
		this.target = target;
		this.searchView = searchView;
	}

	@Override
	public void onClick(View view) {
		 ((MainActivity) target)._lambda$_com_talsadex_mp3_freedown_MainActivity_10293((AutoCompleteTextView) searchView, view);
	}
}
