/*
 * Plain data holder for one frame. The fields are public and are set directly by whatever builds
 * the frame, and each getter just returns its field, so no value is checked or given a default.
 */
package cn.jiguang.identity2;

/** One frame of a stack trace; every field may be absent. */
public class StackFrame {
    public String module;
    public String fileName;
    public String methodName;
    public String packageName;
    public String className;
    public String absolutePath;
    public String contextLine;
    public String platform;
    public String imageAddress;
    public String symbolAddress;
    public String instructionAddress;
    /**
     * Boxed, so null can mean unknown; a caller that unboxes must check for null first.
     */
    public Integer lineNumber;
    public Integer columnNumber;
    /**
     * Three-state: null means not known, which is distinct from false.
     */
    public Boolean inApp;
    public Boolean nativeFrame;

    public String getModule() { return module; }
    public String getFileName() { return fileName; }
    public String getMethodName() { return methodName; }
    public String getPackageName() { return packageName; }
    public String getClassName() { return className; }
    public String getAbsolutePath() { return absolutePath; }
    public String getContextLine() { return contextLine; }
    public String getPlatform() { return platform; }
    public String getImageAddress() { return imageAddress; }
    public String getSymbolAddress() { return symbolAddress; }
    public String getInstructionAddress() { return instructionAddress; }
    public Integer getLineNumber() { return lineNumber; }
    public Integer getColumnNumber() { return columnNumber; }
    public Boolean isInApp() { return inApp; }
    /**
     * Reads the nativeFrame field; the getter's name differs from the field's.
     */
    public Boolean isNative() { return nativeFrame; }
}
