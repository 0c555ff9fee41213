/*
 * Binds one download dialog to its search result adapter, so a button click on that dialog reaches
 * the adapter's cancel handler along with the clicked view.
 */
package com.talsadex.mp3.freedown;

import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Forwards the click with the captured dialog.
 */
class SearchResultDialogButtonListener implements View.OnClickListener{
	private final MainActivity.SearchResultAdapter target;
	private final AlertDialog dialog;

	public SearchResultDialogButtonListener(MainActivity.SearchResultAdapter target, AlertDialog dialog) {
		this.target = target;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		target.onDownloadDialogCancel(dialog, view);
	}
}
