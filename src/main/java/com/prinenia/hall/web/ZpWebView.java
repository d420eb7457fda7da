/*
 * Both constructors end in the two-argument one, which does all of the setup. A file input on a
 * page is handled only after setOpenFileChooserCallBack has supplied a helper; before that, or
 * after the helper is set to null, the chooser is declined.
 */
package com.prinenia.hall.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinenia.hall.activity.JavascriptInterface;
import com.prinenia.hall.activity.OtherWebActivity;

import app.client.core.chooser.FileChooserHelper;

/**
 * The hall's web view: scripts and storage on, links kept inside, the JavaScript bridge added,
 * file inputs through a {@link FileChooserHelper}.
 */
public class ZpWebView extends WebView {
    private FileChooserHelper fileChooser;

    public ZpWebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public ZpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        // With an application context or any other non-Activity context, no JavaScript interface
        // is added.
        if (context instanceof Activity) {
            addJavascriptInterface(new JavascriptInterface((Activity) context), OtherWebActivity.JS_INTERFACE_NAME);
        }
        // Setting another client, as MainActivity does, replaces this one.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false tells the WebView the chooser was not handled, so the callback
                // must not be called; true means the helper will answer the callback.
                return fileChooser != null && fileChooser.openChooser(callback, params);
            }
        });
    }

    public void setOpenFileChooserCallBack(FileChooserHelper helper) {
        fileChooser = helper;
    }
}
