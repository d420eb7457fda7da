/*
 * One shared link between native handlers and the current page. attach binds a WebView, register
 * maps codes to handlers, and dispatch runs a matching handler on the main thread or forwards the
 * command to the page. The instance lock guards the view and the handler map and is released
 * before any handler or script runs.
 */
package app.bridge.core.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prinenia.hall.bean.CommandBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.bridge.core.command.CommandHandler;
import app.core.StringFogHelper;

/**
 * Runs the commands that come from the page (or from the app) by their code, and sends the
 * answers, and any command that no handler takes, to the hall's page.
 */
public class CommandDispatcher {
    private static final String RESULT_FUNCTION = StringFogHelper.decrypt("");
    private static final CommandDispatcher INSTANCE = new CommandDispatcher();

    private final Map<String, CommandHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;

    public static CommandDispatcher getInstance() {
        return INSTANCE;
    }

    /** The page that gets the answers; the handlers of an earlier page are dropped. */
    public synchronized void attach(WebView view) {
        webView = view;
        // Handlers must therefore be registered after attach, or they are lost.
        handlers.clear();
    }

    /** Drops the page and the handlers of a closed hall. */
    public synchronized void detach(WebView view) {
        // Only the attached view may detach, so a late detach from an old page leaves the new one
        // alone.
        if (webView == view) {
            webView = null;
            handlers.clear();
        }
    }

    public synchronized void register(String code, CommandHandler handler) {
        handlers.put(code, handler);
    }

    public void dispatch(CommandBuilder builder) {
        final CommandHandler handler;
        synchronized (this) {
            handler = handlers.get(builder.getCode());
        }
        if (handler == null) {
            // No handler for this code, so the command goes to the page unchanged.
            sendResult(builder);
            return;
        }
        final JSONObject json;
        try {
            json = new JSONObject(builder.build());
        } catch (JSONException e) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                handler.handle(json);
            }
        });
    }

    public void sendResult(CommandBuilder builder) {
        postMessage(builder.getCode(), builder.build());
    }

    public void postMessage(String name, String data) {
        final WebView view;
        synchronized (this) {
            view = webView;
        }
        // With no page attached, the message is dropped, not queued.
        if (view == null) {
            return;
        }
        // JSONObject.quote turns name and data into quoted, escaped string literals, so quotes or
        // newlines in data stay inside the argument.
        final String script = RESULT_FUNCTION + "(" + JSONObject.quote(name) + "," + JSONObject.quote(data) + ")";
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The view captured above is used even if another page has attached since.
                view.evaluateJavascript(script, null);
            }
        });
    }

    public void removeView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void runOnMain(Runnable runnable) {
        // Runs inline when already on the main thread, keeping order with the caller, and
        // otherwise posts to the main looper, because WebView calls need that thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
