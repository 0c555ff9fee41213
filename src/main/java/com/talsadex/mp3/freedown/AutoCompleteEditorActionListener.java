package com.talsadex.mp3.freedown;

import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

/**
 * Returns the handler's result, which tells the view whether the editor action was consumed.
 */
class AutoCompleteEditorActionListener implements TextView.OnEditorActionListener {
	private final MainActivity target;
	private final AutoCompleteTextView searchView;

	public AutoCompleteEditorActionListener(MainActivity target, AutoCompleteTextView searchView) {
		this.target = target;
		this.searchView = searchView;
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		return target.onSearchEditorAction(searchView, textView, actionId, event);
	}
}
