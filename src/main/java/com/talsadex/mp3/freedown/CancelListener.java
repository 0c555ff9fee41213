/*
 * Passes a dialog cancellation straight to a static MainActivity handler, keeping no state.
 */
package com.talsadex.mp3.freedown;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {

	@Override
	public void onCancel(DialogInterface dialog) {
		MainActivity.onLoadingCancel(dialog);
	}
}
