package com.talsadex.mp3.freedown;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * The returned value decides whether the touch is consumed. Casts happen on each event, so wrong
 * types fail there.
 */
class AutoCompleteTouchListener implements View.OnTouchListener {
	private final Object target;
	private final Object searchView;

	public AutoCompleteTouchListener(Object target, Object searchView) {
		this.target = target;
		this.searchView = searchView;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return  ((MainActivity) target)._lambda$_com_talsadex_mp3_freedown_MainActivity_11171((AutoCompleteTextView) searchView, view, event);
	}
}
