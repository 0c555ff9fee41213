package com.talsadex.mp3.freedown;

import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Forwards the click with the captured dialog. target must be a SearchResultAdapter and dialog an
 * AlertDialog.
 */
class SearchResultDialogButtonListener implements View.OnClickListener{
	private final Object target;
	private final Object dialog;

	public SearchResultDialogButtonListener(Object target, Object dialog) {
		this.target = target;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		 ((MainActivity.SearchResultAdapter) target)._lambda$_com_talsadex_mp3_freedown_MainActivity$SearchResultAdapter_24417((AlertDialog) dialog, view);
	}
}
