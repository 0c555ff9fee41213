package com.talsadex.mp3.freedown;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * target must be a Button. The static handler's result decides whether the touch is consumed.
 */
class SearchResultTouchListener implements View.OnTouchListener {
	private final Object target;

	public SearchResultTouchListener(Object target) {
		this.target = target;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return MainActivity.SearchResultAdapter._lambda$_com_talsadex_mp3_freedown_MainActivity$SearchResultAdapter_25993((Button) target, view, event);
	}
}
