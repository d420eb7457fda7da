package app.bridge.command.web;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.prinenia.hall.activity.MainActivity;
import com.prinenia.hall.bean.CommandBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.StringFogHelper;
import app.bridge.core.command.CommandHandler;
import app.bridge.core.dispatch.CommandDispatcher;

/**
 * 关闭 WebView，并按需清除缓存与 Cookie
 */
public class WebViewClearCommand extends CommandHandler {
    private MainActivity activity;

    public WebViewClearCommand(MainActivity activity){
        this.activity = activity;
    }
    public void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @Override
    public void handle(JSONObject json) {
        try {
            String eventName = json.getString(StringFogHelper.decrypt(""));
            boolean removeStorage = false;
            if(json.has(StringFogHelper.decrypt(""))){
                removeStorage = json.getBoolean(StringFogHelper.decrypt(""));
            }
            CommandBuilder builder = new CommandBuilder()
                    .setCode(StringFogHelper.decrypt(""));
            builder.set(StringFogHelper.decrypt(""), eventName);
            Map<String, Object> _views = WebViewHolder.views;
            Object _view;
            boolean success = false;
            _view = _views.get(eventName);
            if(_view != null && _view instanceof WebView){
                success = true;
                if(removeStorage) {
                    ((WebView) _view).loadUrl(StringFogHelper.decrypt("") );
                    ((WebView) _view).clearCache(true);
                    ((WebView) _view).clearHistory();
                    ((WebView) _view).clearFormData();
                    clearCookies(activity);
                    WebStorage.getInstance().deleteAllData();
                }
                CommandDispatcher.getInstance().removeView((View) _view);
            }
            builder.setSuccess(success);
            _views.remove(eventName);
            CommandDispatcher.getInstance().sendResult(builder);
            activity.getViewController().setActiveView(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
