/*
 * Relays each touch on the registered view to MainActivity. The search field held since
 * construction goes along with the touched view and the event.
 */
package com.talsadex.mp3.freedown;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * The returned value decides whether the touch is consumed.
 */
class AutoCompleteTouchListener implements View.OnTouchListener {
	private final MainActivity target;
	private final AutoCompleteTextView searchView;

	public AutoCompleteTouchListener(MainActivity target, AutoCompleteTextView searchView) {
		this.target = target;
		this.searchView = searchView;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The field and the touched view are passed as separate arguments.
		return target.onSearchTouch(searchView, view, event);
	}
}
