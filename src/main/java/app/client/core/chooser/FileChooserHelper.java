/*
 * Connects a WebView file input to the system content picker. openChooser keeps the page's
 * callback and starts a chooser, and the hosting activity must forward its onActivityResult here
 * so that the chosen Uri, or null, reaches the page. Only one pending callback is held at a time.
 */
package app.client.core.chooser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Lets a page's file input pick a file: starts the system picker and hands its answer back.
 */
public class FileChooserHelper {
    public static final int REQUEST_CODE = 0x4643;

    private final Activity activity;
    private ValueCallback<Uri[]> callback;

    public FileChooserHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean openChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        // A previous callback that never got an answer is given null before it is replaced.
        if (callback != null) {
            callback.onReceiveValue(null);
        }
        callback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] types = params == null ? null : params.getAcceptTypes();
        intent.setType(types != null && types.length > 0 && types[0].length() > 0 ? types[0] : "*/*");
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // When no picker app exists, the new callback is dropped unanswered, and false tells
            // the WebChromeClient that no chooser was shown.
            callback = null;
            return false;
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with another request code, or arriving with no pending callback, are ignored.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Uri[] result = null;
        // A cancelled result or one without data gives null, which the page treats as no file
        // chosen; only the single getData Uri is passed on.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            result = new Uri[]{intent.getData()};
        }
        callback.onReceiveValue(result);
        callback = null;
    }
}
