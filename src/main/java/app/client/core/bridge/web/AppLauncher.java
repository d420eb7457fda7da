/*
 * Handles a JSON request from a page: it tries to launch an installed app by package name, falls
 * back to viewing a link, and shows a short toast when neither can be started.
 */
package app.client.core.bridge.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;

import app.core.StringFogHelper;

/**
 * Opens another app for the page: by its package, else by a link it handles.
 */
public class AppLauncher {
    private final Activity activity;

    public AppLauncher(Activity activity) {
        this.activity = activity;
    }

    public void launch(JSONObject json) {
        // Both fields are read under keys from StringFogHelper.decrypt; optString gives an empty
        // string for a missing key, which the emptiness checks below treat as absent.
        String packageName = json.optString(StringFogHelper.decrypt(""));
        String link = json.optString(StringFogHelper.decrypt(""));
        // getLaunchIntentForPackage returns null when the package isn't installed or has no
        // launcher entry, and that null is what lets the link fallback run.
        Intent intent = TextUtils.isEmpty(packageName) ? null : activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null && !TextUtils.isEmpty(link)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        try {
            if (intent == null) {
                // Throwing here sends the case where there is nothing to open to the same toast as
                // a start that fails.
                throw new ActivityNotFoundException(packageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, StringFogHelper.decrypt(""), Toast.LENGTH_SHORT).show();
        }
    }
}
