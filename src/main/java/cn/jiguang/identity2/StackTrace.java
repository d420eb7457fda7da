/*
 * Immutable pairing of a frame list with a summary string. The list is stored as given, not
 * copied, so a caller that changes it afterwards changes what getFrames returns.
 */
package cn.jiguang.identity2;

import java.util.List;

/** The frames of one exception or thread, with a one-line summary. */
public class StackTrace {
    private final List<StackFrame> frames;
    private final String summary;

    public StackTrace(List<StackFrame> frames, String summary) {
        this.frames = frames;
        this.summary = summary;
    }

    public List<StackFrame> getFrames() {
        return frames;
    }

    public String getSummary() {
        return summary;
    }
}
