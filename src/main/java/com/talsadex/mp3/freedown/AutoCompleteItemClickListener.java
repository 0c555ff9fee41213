package com.talsadex.mp3.freedown;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

/**
 * Passes the search field to a static MainActivity handler along with the clicked position.
 */
class AutoCompleteItemClickListener implements AdapterView.OnItemClickListener {
	private final AutoCompleteTextView searchView;

	public AutoCompleteItemClickListener(AutoCompleteTextView searchView) {
		this.searchView = searchView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MainActivity.onSuggestionClick(searchView, parent, view, position, id);
	}
}
