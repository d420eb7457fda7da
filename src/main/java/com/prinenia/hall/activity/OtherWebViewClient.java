/*
 * Tracks page loading for OtherWebActivity. Each page start hides the float button, clears the
 * loaded flag and starts a PAGE_LOAD_TIMEOUT timer, and each page finish hides the loading view
 * and sets the flag. When the timer fires, PageTimeoutSubscriber reads the flag to decide whether
 * to show the float button.
 */
package com.prinenia.hall.activity;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class OtherWebViewClient extends WebViewClient {

  public final OtherWebActivity activity;
  /**
   * Written by the page callbacks and read by PageTimeoutSubscriber. Both run on the main thread,
   * because the timer result is observed there.
   */
  private boolean pageLoaded;

  public OtherWebViewClient(OtherWebActivity activity) {
    this.activity = activity;
  }

  boolean isPageLoaded() {
    return pageLoaded;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    OtherWebActivity.hideLoadingOf(activity);
    pageLoaded = true;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    pageLoaded = false;
    OtherWebActivity.hideFloatButtonOf(activity);

    // Shows the float button if the page has not finished loading in time
    Observable
        .timer(OtherWebActivity.PAGE_LOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new PageTimeoutSubscriber(this));
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(view, request, error);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    view.loadUrl(url);
    return true;
  }
}
