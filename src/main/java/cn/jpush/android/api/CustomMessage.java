/*
 * Serializable holder for a custom message's ids, text, content type, title, extra and platform
 * byte, with no logic of its own.
 */
package cn.jpush.android.api;

import java.io.Serializable;

/** A custom (in-app, not shown) message handed to the app's message receiver. */
public class CustomMessage implements Serializable {
    public String messageId;
    public String appId;
    public String senderId;
    public String message;
    public String contentType;
    public String title;
    public String extra;
    public byte platform;
}
