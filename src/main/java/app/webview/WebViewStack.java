package app.webview;

import java.util.ArrayDeque;

/**
 * The pages under the shown one in a {@link BrowserView}.
 */
public class WebViewStack extends ArrayDeque<WebContainer> {
}
