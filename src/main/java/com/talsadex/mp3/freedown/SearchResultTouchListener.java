package com.talsadex.mp3.freedown;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * The static handler's result decides whether the touch is consumed.
 */
class SearchResultTouchListener implements View.OnTouchListener {
	private final Button target;

	public SearchResultTouchListener(Button target) {
		this.target = target;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return MainActivity.SearchResultAdapter.onDownloadButtonTouch(target, view, event);
	}
}
