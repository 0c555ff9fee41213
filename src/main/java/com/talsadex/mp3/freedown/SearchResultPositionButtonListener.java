/*
 * Sends a play click to the adapter with the row position fixed when the listener was made, so a
 * row showing another position needs a new listener.
 */
package com.talsadex.mp3.freedown;

import android.view.View;

class SearchResultPositionButtonListener implements View.OnClickListener {
	private final int position;
	private final MainActivity.SearchResultAdapter target;

	public SearchResultPositionButtonListener(int position, MainActivity.SearchResultAdapter target) {
		this.position = position;
		this.target = target;
	}

	@Override
	public void onClick(View view) {
		target.onPlayClick(position, view);
	}
}
