/*
 * URL and JSON helpers for the SDK page. They parse a query string into a map, read JSON with an
 * empty fallback, launch intent: URLs in other apps and shorten a URL for the log. Parse and
 * launch errors are logged through EventLogger under the session tracker instead of being thrown.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import analytics.tracker.SessionTracker;
import app.logging.EventLogger;

/**
 * URL helpers of the SDK's page.
 */
public class AppContext {

    /** The query parameters of a URL, decoded. */
    public static Map<String, String> computeHash(SessionTracker tracker, String url) {
        Map<String, String> params = new HashMap<>();
        // Everything after the first '?' is the query. A '#' fragment is not split off and stays
        // in the last value.
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' gets an empty value; for example, "?a&b=1" gives a="" and b="1".
            // A repeated key keeps its last value.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A pair with a bad percent escape is logged and skipped, and the other pairs are
                // still kept.
                EventLogger.logThrowable(tracker, "url", e);
            }
        }
        return params;
    }

    /** The JSON object in the text, or an empty one. */
    public static JSONObject parseJsonFallback(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /** Opens an "intent:" URL in the app it names; false for any other URL. */
    public static boolean openLaunchUrl(SessionTracker tracker, String url, Activity activity) {
        // Only the exact lowercase prefix matches, and a null url throws.
        if (!url.startsWith("intent:")) {
            return false;
        }
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the explicit component and selector leaves the intent to be resolved by its
            // action, data and categories alone. Because BROWSABLE was added, only activities that
            // declare that category can match.
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            EventLogger.logThrowable(tracker, "url", e);
        }
        // True means the URL was an intent: URL, even when no activity took it and the error was
        // only logged.
        return true;
    }

    /** scheme://authority/path of a URL, without its query (for the log). */
    public static String formatAuthorityPath(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
    }
}
