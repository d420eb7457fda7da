/*
 * Receives one tag or alias result: the code, the alias and the tag set.
 */
package cn.jpush.android.api;

import java.util.Set;

/** The result of a tag/alias call, handed to the app. */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
