/*
 * Builds themed confirmation dialogs with a positive button, an optional negative button and a
 * cancel path. The negative listener, or a default one that just dismisses, also runs when the
 * dialog is cancelled, so cancelling and the negative button go through the same code.
 */
package com.daltanor.chromaconfigurator.ui.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.daltanor.chromaconfigurator.R;

public class ConfirmDialog {
    public static AlertDialog create(String title,
                                                  String message,
                                                  String positiveText,
                                                  DialogInterface.OnClickListener positiveListener,
                                                  boolean cancellable,
                                                  Context context) {
         // Passes no negative text, so there is no negative button; cancelling still reaches the
         // default dismissing listener.
         return create(title, message, positiveText, positiveListener, null, null, cancellable, context);
    }

    public static AlertDialog create(String title,
                                                  String message,
                                                  String positiveText,
                                                  DialogInterface.OnClickListener positiveListener,
                                                  String negativeText,
                                                  DialogInterface.OnClickListener negativeListener,
                                                  boolean cancellable,
                                                  Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        dialogBuilder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText, positiveListener)
            .setCancelable(cancellable);

        // Filled in before the cancel listener is attached, so cancel always has a listener to
        // call.
        if (negativeListener == null) {
            negativeListener = (dialog, which) -> dismiss(dialog, which);
        }

        // The negative button appears only for non-empty text, but its listener is used for cancel
        // either way.
        if (!TextUtils.isEmpty(negativeText)) {
            dialogBuilder.setNegativeButton(negativeText, negativeListener);
        }

        DialogInterface.OnClickListener finalNegativeListener = negativeListener;
        // Cancel is reported to the listener as a BUTTON_NEGATIVE click.
        dialogBuilder.setOnCancelListener(dialog -> onCancel(finalNegativeListener, dialog));

        return dialogBuilder.create();
    }

    private static void dismiss(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void onCancel(DialogInterface.OnClickListener listener,
                                 DialogInterface dialogInterface) {
        listener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
    }
}
