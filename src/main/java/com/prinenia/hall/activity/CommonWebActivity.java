/*
 * Shows a URL in a ZpWebView for one session and reports back when the user closes it. start packs
 * the session id, orientation and URL into the intent, and onCreate reads them back. onCreate then
 * registers the activity in WebActivityRegistry under the session id, locks the orientation and
 * loads the page. Both the back key and the float button open a confirm dialog. Its positive
 * button calls closeWithResult, which dispatches a command carrying the session id, finishes the
 * activity and clears the web data. onDestroy removes the registry entry.
 */
package com.prinenia.hall.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.View;

import com.prinenia.hall.R;
import com.prinenia.hall.bean.CommandBuilder;
import com.prinenia.hall.web.ZpWebView;

import app.core.StringFogHelper;
import app.client.core.base.BaseActivity;
import app.client.core.bridge.web.WebActivityRegistry;
import app.client.core.chooser.FileChooserHelper;
import app.bridge.core.dispatch.CommandDispatcher;
import app.client.ui.FloatMenu;

import java.io.File;
import java.util.Iterator;

public class CommonWebActivity extends BaseActivity {
    /**
     * Compared with the orientation extra. Any other value, including null, leaves the orientation
     * unlocked and never delays the page load.
     */
    private static final String ORIENTATION_LANDSCAPE = StringFogHelper.decrypt("");
    private static final String ORIENTATION_PORTRAIT = StringFogHelper.decrypt("");
    private FileChooserHelper fileChooserHelper;
    private FloatMenu floatMenu;
    /**
     * Set in onCreate to a path under the files directory; clearWebData deletes that path.
     */
    private String filesDirPath = "";
    private String orientation = "";
    private String sessionId = "";
    private String url;
    private ZpWebView webView;

    class ConfirmCloseListener implements View.OnClickListener {
        ConfirmCloseListener() {
        }

        @Override
        public void onClick(View view) {
            CommonWebActivity.this.closeWithResult();
        }
    }

    /**
     * Entry point for opening a page; onCreate reads the three extras back.
     */
    public static void start(Context context, String url, String orientation, String sessionId) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra(StringFogHelper.decrypt(""), sessionId);
        intent.putExtra(StringFogHelper.decrypt(""), orientation);
        intent.putExtra(StringFogHelper.decrypt(""), url);
        context.startActivity(intent);
    }

    @RequiresApi(
            api = 23
    )
    private void finishEmptyTasks() {
        // Only reached from closeWithResult, behind the API 23 check.
        ActivityManager activityManager = (ActivityManager)this.getApplicationContext().getSystemService(StringFogHelper.decrypt(""));
        Iterator iterator = activityManager.getAppTasks().iterator();

        while(iterator.hasNext()) {
            ActivityManager.AppTask task = (ActivityManager.AppTask)iterator.next();
            ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
            // A task whose topActivity is null holds no activity, so it is finished and removed
            // from recents. Tasks with null info are left alone.
            if (taskInfo != null && taskInfo.topActivity == null) {
                task.finishAndRemoveTask();
            }
        }

    }

    /**
     * True when the requested orientation and the current configuration disagree, e.g. landscape
     * was requested while the screen is still portrait. onCreate then waits 1000 ms before
     * loading.
     */
    private boolean isOrientationMismatch() {
        int orientation = this.getResources().getConfiguration().orientation;
        return ORIENTATION_LANDSCAPE.equals(this.orientation) && orientation == Configuration.ORIENTATION_PORTRAIT || ORIENTATION_PORTRAIT.equals(this.orientation) && orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void closeWithResult() {
        // Other components learn through the dispatcher that this session is closing, before the
        // activity finishes.
        CommandDispatcher.getInstance().dispatch((new CommandBuilder()).setCode(StringFogHelper.decrypt("")).set(StringFogHelper.decrypt(""), this.sessionId));
        this.finish();

        try {
            // Runs onDestroy at once if the system has not yet done so, so web data is cleared and
            // the registry entry removed straight away.
            if (!this.isDestroyed()) {
                this.onDestroy();
            }

            if (Build.VERSION.SDK_INT >= 23) {
                this.finishEmptyTasks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void clearWebData() {
        // destroy comes last because the WebView cannot be used after it.
        if (this.webView != null) {
            this.webView.clearCache(true);
            this.webView.clearHistory();
            this.webView.clearFormData();
            this.webView.destroy();
        }

        this.deleteDatabase(StringFogHelper.decrypt(""));
        this.deleteDatabase(StringFogHelper.decrypt(""));
        File dir = new File(this.filesDirPath);
        File deep_link = new File(this.getCacheDir().getAbsolutePath() + StringFogHelper.decrypt(""));
        // File.delete removes a directory only when it is empty, so a directory that still holds
        // files stays.
        if (deep_link.exists()) {
            deep_link.delete();
        }

        if (dir.exists()) {
            dir.delete();
        }

    }

    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is forwarded to the helper that serves the WebView's file inputs; it must
        // already exist from onCreate.
        this.fileChooserHelper.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read and the orientation requested before super.onCreate and
        // setContentView run.
        this.sessionId = this.getIntent().getStringExtra(StringFogHelper.decrypt(""));
        this.orientation = this.getIntent().getStringExtra(StringFogHelper.decrypt(""));
        this.url = this.getIntent().getStringExtra(StringFogHelper.decrypt(""));
        WebActivityRegistry.activities.put(this.sessionId, this);
        if (ORIENTATION_LANDSCAPE.equals(this.orientation)) {
            // Sensor landscape accepts either landscape direction, while portrait is fixed
            // upright.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (ORIENTATION_PORTRAIT.equals(this.orientation)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_web);
        this.webView = findViewById(R.id.web_view);
        this.filesDirPath = this.getFilesDir().getAbsolutePath() + StringFogHelper.decrypt("");
        this.fileChooserHelper = new FileChooserHelper(this);
        this.webView.setOpenFileChooserCallBack(this.fileChooserHelper);
        // If the screen has not turned yet, the load is posted on the main looper 1000 ms later;
        // otherwise the page loads at once.
        if (this.isOrientationMismatch()) {
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonWebActivity.this.webView.loadUrl(CommonWebActivity.this.url);
                }
            }, 1000L);
        } else {
            this.webView.loadUrl(this.url);
        }

        this.findViewById(R.id.float_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonWebActivity.this.showFloatMenu();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clearWebData destroys the WebView but leaves the field set.
        if (this.webView != null) {
            this.clearWebData();
        }

        WebActivityRegistry.activities.remove(this.sessionId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the page directly; it shows the confirm dialog instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.showFloatMenu();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.webView != null) {
            this.webView.onPause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
        }

    }

    public void showFloatMenu() {
        // Built on first use and reused after that. The negative button has no listener, so it
        // only dismisses.
        if (this.floatMenu == null) {
            this.floatMenu = (new FloatMenu(this)).withDefaults().setTitle(StringFogHelper.decrypt("")).setMessage(StringFogHelper.decrypt("")).setPositiveButton(StringFogHelper.decrypt(""), new ConfirmCloseListener()).setNegativeButton(StringFogHelper.decrypt(""), (View.OnClickListener)null);
        }

        this.floatMenu.show();
    }
}
