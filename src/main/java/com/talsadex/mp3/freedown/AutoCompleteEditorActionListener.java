package com.talsadex.mp3.freedown;

import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

/**
 * Returns the handler's result, which tells the view whether the editor action was consumed.
 * Fields are cast only when an action fires.
 */
class AutoCompleteEditorActionListener implements TextView.OnEditorActionListener {
	private final Object target;
	private final Object searchView;

	public AutoCompleteEditorActionListener(Object target, Object searchView) {
		this.target = target;
		this.searchView = searchView;
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		return ((MainActivity) target)._lambda$_com_talsadex_mp3_freedown_MainActivity_8974((AutoCompleteTextView) searchView, textView, actionId, event);
	}
}
