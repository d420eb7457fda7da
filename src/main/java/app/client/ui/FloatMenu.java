/*
 * Builder-style wrapper around an AlertDialog. The setters store the title, the message, and the
 * text and listener of each button, and show() builds the dialog once from whatever is set at that
 * moment, then reuses it on later calls. Each button click is passed to a View.OnClickListener
 * with that button's view as the argument.
 */
package app.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * The confirm menu of a hall page: a title, a message and two buttons.
 */
public class FloatMenu {
    private final Activity activity;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    /**
     * Stays false unless withDefaults() is called, and then the dialog can't be dismissed with
     * back or an outside touch.
     */
    private boolean cancelable;
    private AlertDialog dialog;

    public FloatMenu(Activity activity) {
        this.activity = activity;
    }

    public FloatMenu withDefaults() {
        cancelable = true;
        return this;
    }

    public FloatMenu setTitle(String title) {
        this.title = title;
        return this;
    }

    public FloatMenu setMessage(String message) {
        this.message = message;
        return this;
    }

    public FloatMenu setPositiveButton(String text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public FloatMenu setNegativeButton(String text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public void show() {
        // The dialog is built only on the first call, so setters called after that don't change
        // what is shown.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(positiveText, clickOf(positiveListener, DialogInterface.BUTTON_POSITIVE))
                    .setNegativeButton(negativeText, clickOf(negativeListener, DialogInterface.BUTTON_NEGATIVE))
                    .create();
        }
        dialog.show();
    }

    /**
     * Adapts a View listener to the dialog; which is fixed per button so that the listener
     * receives that button's view. A null listener means the click only closes the dialog, which
     * AlertDialog does for its buttons anyway.
     */
    private DialogInterface.OnClickListener clickOf(final View.OnClickListener listener, final int which) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int button) {
                if (listener != null) {
                    // dialog is read at click time, after show() has assigned it, so it is not
                    // null here.
                    listener.onClick(dialog.getButton(which));
                }
            }
        };
    }
}
