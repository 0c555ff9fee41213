/*
 * Gives the adapter's confirm handler what it needs at click time: the dialog to act on, the item
 * being downloaded, and the edit text. Because the edit text is held by reference, its contents
 * can be read when the click happens, not when the listener was built.
 */
package com.talsadex.mp3.freedown;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.talsadex.mp3.freedown.model.Item;

/**
 * Forwards the click together with the captured dialog, item and edit text.
 */
class SearchResultDialogClickListener implements View.OnClickListener {
	private final MainActivity.SearchResultAdapter target;
	private final AlertDialog dialog;
	private final Item item;
	private final EditText editText;

	public SearchResultDialogClickListener(MainActivity.SearchResultAdapter target, AlertDialog dialog, Item item, EditText editText) {
		this.target = target;
		this.dialog = dialog;
		this.item = item;
		this.editText = editText;
	}

	@Override
	public void onClick(View view) {
		target.onDownloadDialogConfirm(dialog, item, editText, view);
	}
}
