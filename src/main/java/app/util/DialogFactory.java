/*
 * Builds support-library AlertDialog.Builder objects, plus one ProgressDialog, with common
 * layouts. Each method returns the unshown builder or dialog, so the caller must still create and
 * show it. Button labels come from StringFogHelper.decrypt. The untitled and items variants pass
 * "" as the title, and the TextUtils.isEmpty check then skips setTitle.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;

import app.core.StringFogHelper;

public class DialogFactory {

    /**
     * checkedItem selects the preselected row. The negative button has a null listener, so tapping
     * it only dismisses the dialog.
     */
    public static AlertDialog.Builder createSingleChoiceDialog(Context context, String title, String[] items, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = createBuilder(context);
        builder.setSingleChoiceItems(items, checkedItem, onClickListener);

        // A null or empty title leaves the dialog without a title bar.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setNegativeButton(StringFogHelper.decrypt(""), null);

        return builder;
    }

    public static AlertDialog.Builder createHtmlDialog(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = createBuilder(context);
        // Parses the message as HTML, so tags are rendered and plain text shows unchanged.
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(StringFogHelper.decrypt(""), onClickListener);
        builder.setNegativeButton(StringFogHelper.decrypt(""), null);

        return builder;
    }

    public static AlertDialog.Builder createUntitledSingleChoiceDialog(Context context, String[] items, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        return createSingleChoiceDialog(context, "", items, checkedItem, onClickListener);
    }

    public static AlertDialog.Builder createMessageDialog(Context context, String message) {
        // Message with a single positive button whose null listener only dismisses.
        return createPositiveDialog(context, message, null);
    }

    /**
     * Either listener may be null; that button then only dismisses.
     */
    public static AlertDialog.Builder createConfirmDialog(Context context, String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = createBuilder(context);
        builder.setMessage(message);
        builder.setPositiveButton(StringFogHelper.decrypt(""), confirmListener);
        builder.setNegativeButton(StringFogHelper.decrypt(""), cancelListener);

        return builder;
    }

    public static AlertDialog.Builder createPositiveDialog(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = createBuilder(context);
        builder.setMessage(message);
        builder.setPositiveButton(StringFogHelper.decrypt(""), onClickListener);

        return builder;
    }

    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);

        // The message is left unset when null or empty; the dialog is returned without being
        // shown.
        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }

        return dialog;
    }

    /**
     * All builder factories here start from this, so dialog-wide settings belong here.
     */
    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder createItemsDialog(Context context, String[] items, DialogInterface.OnClickListener onClickListener) {
        return createTitledItemsDialog(context, "", items, onClickListener);
    }

    public static AlertDialog.Builder createTitledItemsDialog(Context context, String title, String[] items, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = createBuilder(context);
        // The listener receives the tapped item's index.
        builder.setItems(items, onClickListener);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        // Positive button with a null listener closes the list without making a choice.
        builder.setPositiveButton(StringFogHelper.decrypt(""), null);

        return builder;
    }
}
