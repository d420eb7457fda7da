/*
 * Contract that the core's dispatcher implements. onEvent carries a numbered command,
 * onCommonMethod carries a named call with one parameter, and directHandle handles an action
 * synchronously and answers with a Bundle.
 */
package cn.jiguang.internal;

import android.content.Context;
import android.os.Bundle;

/**
 * The core's command handler, as the facades see it.
 */
public abstract class JCoreHelperAction {

    public abstract Object onEvent(Context context, String sdkType, int cmd, String action, Bundle bundle, Object... args);

    public abstract Object onCommonMethod(Context context, String name, Object param);

    public abstract Bundle directHandle(Context context, String sdkType, String action, Bundle bundle);
}
