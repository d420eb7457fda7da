/*
 * Builds and shows a modal AlertDialog in one call and returns it, so the caller can dismiss it
 * later.
 */
package app.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A plain message dialog with up to two buttons (a button without a label is left out).
 */
public class DialogHelper {

    public static AlertDialog show(Activity activity, String title, String message, String positive, DialogInterface.OnClickListener onPositive,
                                   String negative, DialogInterface.OnClickListener onNegative) {
        // The dialog cannot be cancelled, so Back and taps outside do not close it. A dialog with
        // neither button label can then only be closed in code.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
        if (positive != null) {
            builder.setPositiveButton(positive, onPositive);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative);
        }
        // show() creates and displays the dialog, so this needs the UI thread and an Activity that
        // is still alive.
        return builder.show();
    }
}
