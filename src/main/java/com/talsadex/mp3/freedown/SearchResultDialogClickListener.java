package com.talsadex.mp3.freedown;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.talsadex.mp3.freedown.model.Item;

/**
 * Forwards the click together with the captured dialog, item and edit text. Each is cast on click,
 * so a wrong type throws only when the click happens.
 */
class SearchResultDialogClickListener implements View.OnClickListener {
	private final Object target;
	private final Object dialog;
	private final Object item;
	private final Object editText;

	public SearchResultDialogClickListener(Object target, Object dialog, Object item, Object editText) {
		this.target = target;
		this.dialog = dialog;
		this.item = item;
		this.editText = editText;
	}

	@Override
	public void onClick(View view) {
		((MainActivity.SearchResultAdapter) target)._lambda$_com_talsadex_mp3_freedown_MainActivity$SearchResultAdapter_24756((AlertDialog) dialog, (Item) item, (EditText) editText, view);
	}
}
