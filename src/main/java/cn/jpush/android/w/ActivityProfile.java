/*
 * A mutable settings holder filled through chained setters, each of which assigns one field and
 * returns this, as in new ActivityProfile().gravity(g).displayDuration(3000). Only width, height,
 * gravity, flags and the three durations can be read back through getters.
 */
package cn.jpush.android.w;

/**
 * How an in-app popup window is laid out and animated (built by PopupConfigCache).
 */
public class ActivityProfile {
    /**
     * The boxed fields can hold null, while the primitive fields default to 0 or false when never
     * set.
     */
    private Float horizontalRatio;
    private Float verticalRatio;
    private Integer maxHeight;
    private Integer maxWidth;
    private int width;
    private int height;
    private int gravity;
    private int flags;
    private boolean cancelable;
    private Boolean touchable;
    private Boolean outsideTouchable;
    private boolean draggable;
    private int displayDuration;
    /**
     * Animation lengths are kept as float and truncated when read as long, so 250.9 becomes 250.
     */
    private float enterAnimDuration;
    private float exitAnimDuration;

    public ActivityProfile horizontalRatio(Float ratio) { horizontalRatio = ratio; return this; }

    public ActivityProfile verticalRatio(Float ratio) { verticalRatio = ratio; return this; }

    public ActivityProfile maxHeight(Integer value) { maxHeight = value; return this; }

    public ActivityProfile maxWidth(Integer value) { maxWidth = value; return this; }

    public ActivityProfile layoutWidth(int value) { width = value; return this; }

    public ActivityProfile layoutHeight(int value) { height = value; return this; }

    public ActivityProfile gravity(int value) { gravity = value; return this; }

    public ActivityProfile windowFlags(int value) { flags = value; return this; }

    public ActivityProfile cancelable(boolean value) { cancelable = value; return this; }

    public ActivityProfile touchable(Boolean value) { touchable = value; return this; }

    public ActivityProfile outsideTouchable(Boolean value) { outsideTouchable = value; return this; }

    public ActivityProfile draggable(boolean value) { draggable = value; return this; }

    /** How long the popup stays, in milliseconds. */
    public ActivityProfile displayDuration(int millis) { displayDuration = millis; return this; }

    public ActivityProfile enterAnimDuration(float millis) { enterAnimDuration = millis; return this; }

    public ActivityProfile exitAnimDuration(float millis) { exitAnimDuration = millis; return this; }

    /** The enter animation's length. */
    public long getDuration() { return (long) enterAnimDuration; }

    /**
     * Returns the value set by displayDuration, widened from int to long.
     */
    public long getDisplayDelay() { return displayDuration; }

    /**
     * The exit animation's length, truncated the same way as getDuration.
     */
    public long getSlideOutDuration() { return (long) exitAnimDuration; }

    public int getFlags() { return flags; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getGravity() { return gravity; }
}
