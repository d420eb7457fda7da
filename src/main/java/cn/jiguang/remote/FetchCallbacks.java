/*
 * Holder for the callback types used during a resource fetch; it has no state of its own.
 */
package cn.jiguang.remote;

import java.io.File;

/** Callbacks of a module resource fetch. */
public class FetchCallbacks {

    /** Told the fetched file (null when there is none); true when the fetch counts as done. */
    public interface FileListener {
        boolean onFileFetched(File file);
    }
}
