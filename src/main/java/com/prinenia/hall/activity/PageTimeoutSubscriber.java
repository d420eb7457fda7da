/*
 * Receives the single tick of the page-load timer on the main thread and shows the float button if
 * the page has not finished loading by then.
 */
package com.prinenia.hall.activity;

import app.bridge.core.rx.SimpleObserver;

public class PageTimeoutSubscriber extends SimpleObserver<Long> {
  private final OtherWebViewClient viewClient;

  public PageTimeoutSubscriber(OtherWebViewClient viewClient) {
    this.viewClient = viewClient;
  }

  @Override
  public void onNext(Long aLong) {
    super.onNext(aLong);
    //超过 3 秒没有打开页面
    if (!viewClient.isPageLoaded()) {
      OtherWebActivity.showFloatButtonOf(viewClient.activity);
    }
  }
}
