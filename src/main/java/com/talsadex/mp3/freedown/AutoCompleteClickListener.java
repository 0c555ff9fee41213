package com.talsadex.mp3.freedown;

import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * Forwards a click on the search button to MainActivity together with the search field.
 */
class AutoCompleteClickListener implements View.OnClickListener {
	private final MainActivity target;
	private final AutoCompleteTextView searchView;

	public AutoCompleteClickListener(MainActivity target, AutoCompleteTextView searchView) {
		this.target = target;
		this.searchView = searchView;
	}

	@Override
	public void onClick(View view) {
		target.onSearchButtonClick(searchView, view);
	}
}
