/*
 * Intercepts JavaScript prompt dialogs and turns the matching ones into reflective calls of public
 * static methods on the scope class, returning the method's result as the prompt's answer.
 */
package cn.jpush.android.webview.bridge;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * A JS bridge over prompt(): a prompt whose message is "{name}:{method}" calls the scope's static
 * {@code method(WebView, String)} with the prompt's value; other prompts get the default handling.
 */
public class WebChromeHandler extends WebChromeClient {
    private final String name;
    private final Class<?> scope;

    /** The last two arguments are null at the only caller (PopupView) and are not used. */
    public WebChromeHandler(String name, Class<?> scope, Object unused1, Object unused2) {
        this.name = name;
        this.scope = scope;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Example: with name "host", the message "host:click" looks up click(WebView, String) on
        // the scope and invokes it, passing the prompt's default value as the string.
        String prefix = name + ":";
        if (message != null && message.startsWith(prefix)) {
            try {
                // getMethod finds only public methods. A missing name, or an instance method
                // invoked with a null target, throws and lands in the catch.
                Method method = scope.getMethod(message.substring(prefix.length()), WebView.class, String.class);
                Object value = method.invoke(null, view, defaultValue);
                // A void method returns null, which is answered as the empty string.
                result.confirm(value == null ? "" : String.valueOf(value));
            } catch (Throwable e) {
                result.cancel();
            }
            // Returning true tells the WebView the prompt was handled, so no dialog is shown,
            // whether the call succeeded or was cancelled.
            return true;
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }
}
