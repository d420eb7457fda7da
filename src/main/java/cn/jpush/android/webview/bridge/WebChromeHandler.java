package cn.jpush.android.webview.bridge;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * A JS bridge over prompt(): a prompt whose message is "{name}:{method}" calls the scope's static
 * {@code method(WebView, String)} with the prompt's value; other prompts go to the fallback client.
 */
public class WebChromeHandler extends WebChromeClient {
    private final String name;
    private final Class<?> scope;
    private final WebChromeClient fallback;
    private final String[] methods;

    /** {@code methods}: the names the page may call, or null for all of the scope's. */
    public WebChromeHandler(String name, Class<?> scope, WebChromeClient fallback, String[] methods) {
        this.name = name;
        this.scope = scope;
        this.fallback = fallback;
        this.methods = methods;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        String prefix = name + ":";
        if (message != null && message.startsWith(prefix) && allowed(message.substring(prefix.length()))) {
            try {
                Method method = scope.getMethod(message.substring(prefix.length()), WebView.class, String.class);
                Object value = method.invoke(null, view, defaultValue);
                result.confirm(value == null ? "" : String.valueOf(value));
            } catch (Throwable e) {
                result.cancel();
            }
            return true;
        }
        return fallback != null ? fallback.onJsPrompt(view, url, message, defaultValue, result)
                : super.onJsPrompt(view, url, message, defaultValue, result);
    }

    private boolean allowed(String method) {
        if (methods == null) {
            return true;
        }
        for (String m : methods) {
            if (m.equals(method)) {
                return true;
            }
        }
        return false;
    }
}
