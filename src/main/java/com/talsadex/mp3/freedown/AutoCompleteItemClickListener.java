package com.talsadex.mp3.freedown;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

/**
 * target must be an AutoCompleteTextView. It is passed to a static MainActivity handler along with
 * the clicked position.
 */
class AutoCompleteItemClickListener implements AdapterView.OnItemClickListener {
	private final Object target;

	public AutoCompleteItemClickListener(Object target) {
		this.target = target;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MainActivity._lambda$_com_talsadex_mp3_freedown_MainActivity_9787((AutoCompleteTextView) target, parent, view, position, id);
	}
}
