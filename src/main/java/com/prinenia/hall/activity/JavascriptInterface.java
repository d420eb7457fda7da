/*
 * Methods that page script in the WebView can call. bridge wraps the raw string in a command for
 * CommandDispatcher. closeSelf finishes the activity. isWebView always returns true, so the page
 * can tell it runs here. openApp parses JSON and passes it to AppLauncher.
 */
package com.prinenia.hall.activity;

import android.app.Activity;

import com.prinenia.hall.bean.CommandBuilder;

import app.core.StringFogHelper;
import app.client.core.bridge.web.AppLauncher;
import app.bridge.core.dispatch.CommandDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptInterface {
    private final Activity activity;

    public JavascriptInterface(Activity activity) {
        this.activity = activity;
    }

    @android.webkit.JavascriptInterface
    public void bridge(String data) {
        // The string goes out unchanged; any parsing is left to whoever handles this command code.
        CommandDispatcher.getInstance().dispatch((new CommandBuilder()).setCode(StringFogHelper.decrypt("")).set(StringFogHelper.decrypt(""), data));
    }

    @android.webkit.JavascriptInterface
    public void closeSelf() {
        this.activity.finish();
    }

    @android.webkit.JavascriptInterface
    public boolean isWebView() {
        return true;
    }

    @android.webkit.JavascriptInterface
    public void openApp(String data) {
        try {
            JSONObject json = new JSONObject(data);
            (new AppLauncher(this.activity)).launch(json);
        } catch (JSONException e) {
            // Malformed JSON is only printed, so the page gets no error back.
            e.printStackTrace();
        }

    }

}
