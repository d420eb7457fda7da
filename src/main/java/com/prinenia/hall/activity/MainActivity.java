/*
 * Makes a ZpWebView the whole screen and replaces its client with one that also hides the loading
 * dialog when a page finishes. It registers six bridge commands on the shared CommandDispatcher.
 * The loading dialog is shown before the start URL from AppBootstrap loads. onDestroy undoes these
 * steps in reverse order: it detaches from the dispatcher, dismisses the dialog and destroys the
 * view.
 */
package com.prinenia.hall.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinenia.hall.web.ZpWebView;

import app.bridge.command.web.FlagCommand;
import app.bridge.command.web.ImageSaveCommand;
import app.bridge.command.web.OpenUrlCommand;
import app.bridge.command.web.ReportCommand;
import app.bridge.command.web.ShareCommand;
import app.bridge.command.web.WebViewClearCommand;
import app.bridge.core.dispatch.CommandDispatcher;
import app.client.core.base.BaseActivity;
import app.core.AppBootstrap;
import app.core.StringFogHelper;
import app.webview.LoadingManager;

/**
 * The hall's main screen: the start page in a web view whose bridge commands run here.
 */
public class MainActivity extends BaseActivity {
    /**
     * One per activity, handed out by getViewController.
     */
    private final ViewController viewController = new ViewController();
    private LoadingManager loading;
    private ZpWebView webView;

    /** Keeps the view that is shown over the hall's page (none: the page itself). */
    public static class ViewController {
        private View activeView;

        public void setActiveView(View view) {
            activeView = view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new ZpWebView(this);
        setContentView(webView);
        // Replaces the client set in the ZpWebView constructor. Links still load in this view, and
        // a finished page now also closes the loading dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL loads in this same view; returning true stops the system from handling
                // it.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading.dismissDialog();
            }
        });
        // Created before the first URL loads, so onPageFinished finds it set.
        loading = new LoadingManager(this);

        CommandDispatcher dispatcher = CommandDispatcher.getInstance();
        // The dispatcher is a singleton; it is attached to this web view before the commands are
        // registered, and onDestroy detaches it again.
        dispatcher.attach(webView);
        // Each command gets this activity and a name returned by StringFogHelper.decrypt.
        dispatcher.register(StringFogHelper.decrypt(""), new FlagCommand(this));
        dispatcher.register(StringFogHelper.decrypt(""), new ImageSaveCommand(this));
        dispatcher.register(StringFogHelper.decrypt(""), new OpenUrlCommand(this));
        dispatcher.register(StringFogHelper.decrypt(""), new ReportCommand(this));
        dispatcher.register(StringFogHelper.decrypt(""), new ShareCommand(this));
        dispatcher.register(StringFogHelper.decrypt(""), new WebViewClearCommand(this));

        // The dialog opens first so that it covers the start page until onPageFinished dismisses
        // it.
        showLoading();
        webView.loadUrl(AppBootstrap.getUrl());
    }

    public void showLoading() {
        loading.show2();
    }

    public ViewController getViewController() {
        return viewController;
    }

    @Override
    protected void onDestroy() {
        // Order: detach from the shared dispatcher, close the dialog, destroy the view, and only
        // then make the super call.
        CommandDispatcher.getInstance().detach(webView);
        loading.dismissDialog();
        webView.destroy();
        super.onDestroy();
    }
}
