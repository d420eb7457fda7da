package app.bridge.command.web;

import java.util.HashMap;
import java.util.Map;

/**
 * The web views that the pages may close by name.
 */
public class WebViewHolder {

    /**
     * Keyed by name; values are typed as Object, so callers cast them.
     */
    public static final Map<String, Object> views = new HashMap<>();
}
