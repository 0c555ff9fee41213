/*
 * Keeps the activity from construction and passes every click argument unchanged to its list
 * handler: parent, row view, position and id.
 */
package com.talsadex.mp3.freedown;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards list item clicks to MainActivity.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
	private final MainActivity target;

	public ItemClickListener(MainActivity target) {
		this.target = target;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		target.onListItemClick(parent, view, position, id);
	}
}
