/*
 * The base class for a module that the core dispatches to. Each hook returns a neutral value:
 * null, false, 0, or true for checkAction. A subclass overrides only the hooks it needs.
 * getSdkVersion is the one hook every module must implement.
 */
package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;

import java.nio.ByteBuffer;

/**
 * A module of the core (push, core itself, ...), registered by name and loaded by reflection.
 * Each hook has a neutral default; a module overrides the ones it serves.
 */
public abstract class JDispatchAction {

    /**
     * The default returns null, so a module that doesn't override it contributes nothing before
     * login.
     */
    public Object beforLogin(Context context, String name, int cmd, String key) {
        return null;
    }

    public Object getDataByCmd(Context context, int cmd) {
        return null;
    }

    public void onEvent(Context context, String name, int status, int wakeType, String key) {
    }

    public void dispatchMessage(Context context, String name, int cmd, int version, long requestId, long uid, ByteBuffer body) {
    }

    /**
     * The default returns false, so a module that does not override this claims no commands.
     */
    public boolean isSupportedCMD(String name, int cmd) {
        return false;
    }

    public void dispatchTimeOutMessage(Context context, String name, long requestId, int cmd) {
    }

    public void onActionRun(Context context, String name, String action, Bundle bundle) {
    }

    /**
     * The default returns true, so a module without its own check lets every action pass.
     */
    public boolean checkAction(String name, int wakeType) {
        return true;
    }

    public abstract String getSdkVersion(String name);

    public Bundle getPInfo(String name) {
        return null;
    }

    /**
     * All the short-valued hooks below return 0 unless a module overrides them.
     */
    public short getRegPriority(String name) {
        return 0;
    }

    public short getRegFlag(String name) {
        return 0;
    }

    public short getLoginFlag(String name) {
        return 0;
    }

    public short getLogPriority(String name) {
        return 0;
    }

    public short getUserCtrlProperty(String name) {
        return 0;
    }
}
