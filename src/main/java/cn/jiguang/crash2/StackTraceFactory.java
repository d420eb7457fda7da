/*
 * Maps each stack element to a StackFrame in the same order, so the first frame stays the
 * innermost call, and wraps the frames with a summary line in a StackTrace. A null element array
 * gives an empty frame list.
 */
package cn.jiguang.crash2;

import cn.jiguang.identity2.StackFrame;
import cn.jiguang.identity2.StackTrace;

import java.util.ArrayList;
import java.util.List;

/** Turns Java stack elements into report frames. */
public class StackTraceFactory {

    public StackTrace create(StackTraceElement[] elements, String summary) {
        List<StackFrame> frames = new ArrayList<>();
        if (elements != null) {
            for (StackTraceElement element : elements) {
                frames.add(toFrame(element));
            }
        }
        return new StackTrace(frames, summary);
    }

    private StackFrame toFrame(StackTraceElement element) {
        StackFrame frame = new StackFrame();
        String className = element.getClassName();
        frame.className = className;
        frame.methodName = element.getMethodName();
        frame.fileName = element.getFileName();
        frame.module = className;
        int dot = className.lastIndexOf('.');
        // The package is the text before the last dot: "a.b.C" gives "a.b". A name with no dot, or
        // only a leading one, gives null.
        frame.packageName = dot > 0 ? className.substring(0, dot) : null;
        // Negative line numbers, used for unknown positions and native methods, leave lineNumber
        // unset.
        if (element.getLineNumber() >= 0) {
            frame.lineNumber = element.getLineNumber();
        }
        frame.nativeFrame = element.isNativeMethod();
        frame.inApp = !isSystemClass(className);
        frame.platform = "java";
        return frame;
    }

    /**
     * A frame counts as app code unless its class starts with one of these platform prefixes.
     */
    private static boolean isSystemClass(String className) {
        return className.startsWith("java.") || className.startsWith("javax.") || className.startsWith("android.")
                || className.startsWith("com.android.") || className.startsWith("dalvik.") || className.startsWith("libcore.")
                || className.startsWith("sun.") || className.startsWith("jdk.");
    }
}
