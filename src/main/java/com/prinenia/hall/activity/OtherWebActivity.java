/*
 * Shows a web page in a WebView whose address, orientation and tag come from the Intent built by
 * start(), and registers the activity under that tag so other code can reach it. onCreate reads
 * the extras, sets the orientation and configures the WebView with a JavaScript bridge, a cache
 * and a user agent. It then either loads the URL or, when the URL lacks the required prefix, shows
 * a toast and the float button instead. OtherWebViewClient and PageTimeoutSubscriber drive the
 * loading view and the float button through the static helper methods, and tapping the float
 * button closes the activity. onDestroy wipes the WebView's cache, history, form data and stored
 * files.
 */
package com.prinenia.hall.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.prinenia.hall.R;

import app.client.core.bridge.web.WebActivityRegistry;
import app.core.StringFogHelper;
import app.client.core.base.BaseActivity;

import java.io.File;

public class OtherWebActivity extends BaseActivity {
  public static final String JS_INTERFACE_NAME = StringFogHelper.decrypt("");
  /**
   * Milliseconds OtherWebViewClient waits after a page starts before PageTimeoutSubscriber may
   * show the float button.
   */
  public static final int PAGE_LOAD_TIMEOUT = 3000;
  /**
   * Set in configureWebView and read again by releaseWebView, which deletes the file at this path.
   */
  private String appCachePath;
  private WebView webView;
  private String tag;
  private String orientation;
  private String url;

  private View loadingView;
  private View floatButton;

  private void hideLoading() {
    loadingView.setVisibility(View.GONE);
  }

  /**
   * The static ...Of helpers let OtherWebViewClient and PageTimeoutSubscriber, which hold only an
   * activity reference, toggle the private views.
   */
  public static void hideFloatButtonOf(OtherWebActivity active) {
    active.hideFloatButton();
  }

  private void configureWebView() {
    WebSettings settings = webView.getSettings();
    ///保存密码
    settings.setSavePassword(false);
    //保存表单数据
    settings.setSaveFormData(false);
    //支持js
    settings.setJavaScriptEnabled(true);
    //设置缩放
    settings.setSupportZoom(true);
    //设置交互接口
    JavascriptInterface javascriptInterface = new JavascriptInterface(OtherWebActivity.this);
    // The bridge is exposed to page JavaScript under JS_INTERFACE_NAME. It is added before any URL
    // is loaded, so the first page already sees it.
    webView.addJavascriptInterface(javascriptInterface, JS_INTERFACE_NAME);
    //设置 Web Chrome
    webView.setWebChromeClient(createChromeClient());
    //设置 Web ViewClient
    webView.setWebViewClient(createWebViewClient());

    //设置缓存路径
    appCachePath = getFilesDir().getAbsolutePath() + StringFogHelper.decrypt("");

    settings.setAppCachePath(appCachePath);
    //设置缓存模式大小
    settings.setAppCacheMaxSize(1024 * 1024 * 20);
    //设置开启本地 dom 存储
    settings.setDomStorageEnabled(true);
    //设置开启缓存
    settings.setAppCacheEnabled(true);
    //设置缓存模式
    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    //设置 UA
    settings.setUserAgentString(settings.getUserAgentString() + StringFogHelper.decrypt(""));
  }

  /**
   * The three extras are read back in onCreate under the same keys. The url must start with the
   * prefix onCreate checks, or the page is never loaded.
   */
  public static void start(Context context, String url, String orientation, String tag) {
    Intent intent = new Intent(context, OtherWebActivity.class);
    intent.putExtra(StringFogHelper.decrypt(""), tag);
    intent.putExtra(StringFogHelper.decrypt(""), orientation);
    intent.putExtra(StringFogHelper.decrypt(""), url);
    context.startActivity(intent);
  }

  private void showFloatButton() {
    floatButton.setVisibility(View.VISIBLE);
  }

  public static void hideLoadingOf(OtherWebActivity active) {
    active.hideLoading();
  }

  public static void showFloatButtonOf(OtherWebActivity active) {
    active.showFloatButton();
  }

  private void showLoading() {
    loadingView.setVisibility(View.VISIBLE);
  }

  private WebChromeClient createChromeClient() {
    return new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView webView, String s, String s1, JsResult result) {
        // Confirming at once and returning true dismisses every JavaScript alert without showing a
        // dialog, so page scripts go on running.
        result.confirm();
        return true;
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // The title is lower-cased before the check, so its case does not matter. On a match the
        // user gets a toast, and the float button appears as a way to leave.
        if (!TextUtils.isEmpty(title) && title.toLowerCase().contains(StringFogHelper.decrypt(""))) {
          Toast.makeText(OtherWebActivity.this, StringFogHelper.decrypt(""), Toast.LENGTH_SHORT).show();
          showFloatButtonOf(OtherWebActivity.this);
        }
      }
    };
  }


  private void hideFloatButton() {
    floatButton.setVisibility(View.GONE);
  }

  private WebViewClient createWebViewClient() {
    return new OtherWebViewClient(this);
  }

  /**
   * The WebView is cleared and destroyed first. Then the two databases and the two cached paths
   * are removed from disk, and the exists checks skip any file that is missing.
   */
  public void releaseWebView() {
    webView.clearCache(true);
    webView.clearHistory();
    webView.clearFormData();
    webView.destroy();
    deleteDatabase(StringFogHelper.decrypt(""));
    deleteDatabase(StringFogHelper.decrypt(""));
    File cacheFile = new File(appCachePath);
    File file = new File(getCacheDir().getAbsolutePath() + StringFogHelper.decrypt(""));
    if (file.exists()) {
      file.delete();
    }
    if (cacheFile.exists()) {
      cacheFile.delete();
    }
  }

  @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    //绑定 Layout
    setContentView(R.layout.activity_other_web);
    tag = getIntent().getStringExtra(StringFogHelper.decrypt(""));
    orientation = getIntent().getStringExtra(StringFogHelper.decrypt(""));
    url = getIntent().getStringExtra(StringFogHelper.decrypt(""));
    // Other code finds this activity by the tag it was started with.
    WebActivityRegistry.activities.put(tag, this);
    // Only an orientation equal to the expected constant gives sensor landscape; null or any other
    // value falls back to portrait.
    if (orientation != null && orientation.equals(StringFogHelper.decrypt(""))) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    //其他控件
    webView = findViewById(R.id.web_view);
    loadingView = findViewById(R.id.pb_loading);
    //配置 Web View
    configureWebView();
    //加载浮动按钮
    floatButton = findViewById(R.id.float_button);
    floatButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // The button starts hidden and the loading view visible. The branch below either keeps them
    // that way while the page loads, or flips both at once.
    hideFloatButton();
    //加载进度
    showLoading();
    //加载 Web
    if (!url.startsWith(StringFogHelper.decrypt(""))) {
      showFloatButton();
      hideLoading();
      Toast.makeText(this, StringFogHelper.decrypt(""), Toast.LENGTH_LONG).show();
    } else {
      webView.loadUrl(url);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The null check skips cleanup when webView was never assigned.
    if (webView != null) {
      releaseWebView();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the WebView's history first, and only when there is none is the key
    // passed to the superclass. The cache mode switched here stays LOAD_NO_CACHE for the rest of
    // the activity's life.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The WebView is paused and resumed along with the activity, which stops extra processing such
    // as JavaScript while the activity is not in front.
    if (webView != null) {
      webView.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (webView != null) {
      webView.onResume();
    }
  }
}
