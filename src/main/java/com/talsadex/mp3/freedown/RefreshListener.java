/*
 * Runs when the layout's pull-down gesture fires and calls the activity's search refresh handler
 * with no arguments, keeping only the activity reference.
 */
package com.talsadex.mp3.freedown;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Forwards swipe-to-refresh to MainActivity.
 */
class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	private final MainActivity target;

	public RefreshListener(MainActivity target) {
		this.target = target;
	}

	@Override
	public void onRefresh() {
		target.onSearchRefresh();
	}
}
