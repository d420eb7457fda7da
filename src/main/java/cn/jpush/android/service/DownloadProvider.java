/*
 * A ContentProvider whose only working entry is call(). That entry forwards its arguments to
 * MessageRouter.handleLocalCall in this provider's process and returns the router's Bundle. The
 * data methods do nothing and return null or 0.
 */
package cn.jpush.android.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cn.jiguang.router.MessageRouter;

/**
 * The core's provider: MessageRouter calls it (ContentResolver.call) to run an action in the
 * process that holds it; other apps find the SDK by it.
 */
public class DownloadProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returns true so the system treats the provider as loaded; no setup happens.
        return true;
    }

    /**
     * ContentProvider.call passes the method name first and its argument second, so the router
     * gets them as target and action.
     */
    @Override
    public Bundle call(String target, String action, Bundle extras) {
        return MessageRouter.getInstance().handleLocalCall(getContext(), target, action, extras);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
