/*
 * One static map shared by every caller; nothing here adds or removes entries, so the code that
 * registers an activity must also remove it.
 */
package app.client.core.bridge.web;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * The open web screens, by session id or tag.
 */
public class WebActivityRegistry {

    public static final Map<String, Activity> activities = new HashMap<>();
}
