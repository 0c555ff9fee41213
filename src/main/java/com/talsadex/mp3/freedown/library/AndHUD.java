package com.talsadex.mp3.freedown.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/**
 * One modal loading dialog for the whole app.
 */
public class AndHUD {
    private static final AndHUD instance = new AndHUD();
    private ProgressDialog dialog;

    public static AndHUD shared() {
        return instance;
    }

    /**
     * Shows the message, replacing a dialog that is still up. This plain dialog keeps no mask,
     * progress or image, so maskType, progress and image are not used.
     */
    public void show(Context context, String message, int maskType, int progress, Drawable image,
                     boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
