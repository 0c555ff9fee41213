package com.talsadex.mp3.freedown;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Forwards swipe-to-refresh to MainActivity. target must be a MainActivity.
 */
class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	private final Object target;

	public RefreshListener(Object target) {
		this.target = target;
	}

	@Override
	public void onRefresh() {
		((MainActivity)target)._lambda$_com_talsadex_mp3_freedown_MainActivity_4970();
	}
}
