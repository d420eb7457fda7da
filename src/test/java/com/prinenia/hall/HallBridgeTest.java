/*
 * Drives the hall's JavaScript interface under Robolectric and checks each bridge command from the
 * page's call to the script sent back. A test registers one command under the shared code, calls
 * the interface as the page's script would, then reads the page's last evaluated script to see
 * what the page was told. Every test gets a freshly built MainActivity, whose first content child
 * is the page WebView and whose interface is taken from that WebView's shadow. Background work is
 * awaited by polling while idling the main looper, and one private download path is reached by
 * reflection against a loopback HTTP server.
 */
package com.prinenia.hall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.prinenia.hall.activity.JavascriptInterface;
import com.prinenia.hall.activity.MainActivity;
import com.prinenia.hall.activity.OtherWebActivity;

import com.prinenia.hall.bean.CommandBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.bridge.command.web.FlagCommand;
import app.bridge.command.web.ImageSaveCommand;
import app.bridge.command.web.OpenUrlCommand;
import app.bridge.command.web.ReportCommand;
import app.bridge.command.web.ShareCommand;
import app.bridge.command.web.WebViewClearCommand;
import app.bridge.command.web.WebViewHolder;
import app.bridge.core.command.CommandHandler;
import app.bridge.core.dispatch.CommandDispatcher;
import app.bridge.core.util.ImageUtils;
import app.core.AppBootstrap;
import app.core.StringFogHelper;

/** The page's calls into the JavaScript interface of the hall, and the bridge commands they run. */
@RunWith(RobolectricTestRunner.class)
public class HallBridgeTest {
    // every hidden code and key reads "" here (identity decoders): the commands share one code,
    // so each test hands that code to the command it is about, as the hall registers them
    private static final String CODE = StringFogHelper.decrypt("");

    /**
     * Built before every test and destroyed after it, so no test shares a hall activity with
     * another.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity hall;
    private WebView page;
    private JavascriptInterface js;

    @Before
    public void openHall() {
        // setup() takes the activity through create, start and resume, so the page and its
        // interface exist before any test step runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        hall = controller.get();
        // The page is taken as the first child of the content frame; the cast fails if a different
        // view is placed there first.
        page = (WebView) ((ViewGroup) hall.findViewById(android.R.id.content)).getChildAt(0);
        // The interface registered on the page under its public name, so calls made here run the
        // same code the page's script reaches.
        js = (JavascriptInterface) shadowOf(page).getJavascriptInterface(OtherWebActivity.JS_INTERFACE_NAME);
    }

    @After
    public void closeHall() {
        controller.destroy();
    }

    /**
     * Registers the command on the singleton dispatcher under the shared code; each test does this
     * right before its bridge call so that call reaches the command under test.
     */
    private void use(CommandHandler handler) {
        CommandDispatcher.getInstance().register(CODE, handler);
    }

    /**
     * The last script the page evaluated, or null if there is none yet; every reply to the page is
     * read through it.
     */
    private String answer() {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /**
     * Polls up to 200 times, sleeping 10 ms and running the main looper's pending work each time,
     * so results posted back from background threads can reach the page; the final assert fails
     * the test if the condition still fails after about two seconds.
     */
    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void openAppStartsTheInstalledAppAndRefusesBadInput() {
        Application app = RuntimeEnvironment.getApplication();
        // Declares a launcher activity for another package, with the MAIN and LAUNCHER filter
        // below, so the package manager can resolve a launch intent for that package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.other.app", "com.other.app.Start"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.other.app", "com.other.app.Start"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        // Text that is not JSON and an empty string both start nothing.
        js.openApp("not json");
        js.openApp("");
        assertNull(shadowOf(hall).getNextStartedActivity());

        // An empty object parses but names no package: nothing starts and exactly one Toast is
        // shown.
        js.openApp(new JSONObject().toString());
        assertNull(shadowOf(hall).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());

        js.openApp("{\"\":\"com.other.app\"}");
        Intent started = shadowOf(hall).getNextStartedActivity();
        assertEquals("com.other.app", started.getComponent().getPackageName());
        // The flags are masked rather than compared, because other flags may be set beside
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void flagMarksTheDeviceInfoAndPostsItToThePage() throws Exception {
        // FlagCommand writes into the static AppBootstrap.deviceInfo object, which the assertions
        // below read back.
        use(new FlagCommand(hall));
        js.bridge("{}");
        assertTrue(AppBootstrap.deviceInfo.getBoolean(""));
        // The reply holds the whole deviceInfo object as one quoted JSON string; the script is
        // passed as the assertion message so a failure shows what the page received.
        assertTrue(answer(), answer().contains(JSONObject.quote(AppBootstrap.deviceInfo.toString())));
    }

    @Test
    public void openUrlOpensTheLinkInANewTask() {
        use(new OpenUrlCommand(hall));
        // The link arrives as the started intent's data, opened in a new task.
        js.bridge("https://example.org/a");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.org/a", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void webViewClearRemovesTheNamedViewAndAnswers() {
        use(new WebViewClearCommand(hall));
        FrameLayout parent = new FrameLayout(hall);
        WebView game = new WebView(hall);
        parent.addView(game);
        // The view is entered in the shared map under the same name the bridge call passes next.
        WebViewHolder.views.put("true", game);

        js.bridge("true");
        assertEquals(0, parent.getChildCount());
        assertTrue(shadowOf(game).wasClearCacheCalled());
        assertFalse(WebViewHolder.views.containsKey("true"));
        assertTrue(answer(), answer().contains("true"));

        // no such view: the page is told it failed
        js.bridge("false");
        // The first call already removed that entry, so the name finds no view; the reply is
        // checked only for the false result, not as a whole script.
        assertTrue(answer(), answer().contains("false"));
    }

    @Test
    public void imageSaveAnswersThePage() throws Exception {
        use(new ImageSaveCommand(hall));
        // a local image: saved in the background, then the page is told
        js.bridge("");
        // The save runs off the main thread, so the test waits for any script before checking the
        // reply.
        waitFor(() -> answer() != null);
        assertTrue(answer(), answer().contains(JSONObject.quote(new JSONObject().put("", true).toString())));
        // Exactly one file lands in the folder ImageUtils.getSaveDir gives for the hall.
        assertEquals(1, ImageUtils.getSaveDir(hall).list().length);
    }

    @Test
    public void imageDownloadSavesTheFileOrTellsThePageItFailed() throws Exception {
        // with every hidden action reading "", handle() always takes the local branch: the
        // download branch is run by name here, against a loopback server
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] image = {1, 2, 3, 4};
        // Only paths under /img answer 200 with the four bytes; any other path gets the server's
        // default 404, which drives the failure case below.
        server.createContext("/img", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            // Port 0 asked for a free port, so the real one is read back after start to build the
            // URL.
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // downloadImage is private; the parameter types must match exactly or
            // getDeclaredMethod throws NoSuchMethodException.
            Method download = ImageSaveCommand.class.getDeclaredMethod("downloadImage", CommandBuilder.class, String.class, String.class);
            download.setAccessible(true);
            ImageSaveCommand command = new ImageSaveCommand(hall);

            download.invoke(command, new CommandBuilder(), base + "/img", "a.jpg");
            waitFor(() -> answer() != null);
            assertTrue(answer(), answer().contains(JSONObject.quote(new JSONObject().put("", true).toString())));
            assertTrue(new File(ImageUtils.getSaveDir(hall), "a.jpg").exists());

            // /missing has no context on the server, so it answers 404, and no file may be left
            // under the requested name.
            download.invoke(command, new CommandBuilder(), base + "/missing", "b.jpg");
            // The success reply is still the page's last script, so waiting for non-null would
            // pass at once; the test waits for a reply containing false instead.
            waitFor(() -> answer().contains("false"));
            assertFalse(new File(ImageUtils.getSaveDir(hall), "b.jpg").exists());
        } finally {
            // stop(0) closes the server without waiting for open exchanges, so a failed assertion
            // does not leave the port held.
            server.stop(0);
        }
    }

    @Test
    public void shareNeedsThePermissionAndReportsAnImageItCannotSave() throws Exception {
        use(new ShareCommand(hall));
        // Without the permission the command stops at once with a Toast, so the count is checked
        // without waiting.
        js.bridge("");
        assertEquals(1, ShadowToast.shownToastCount());

        // with the permission it goes on, but the path names no image file: a Toast, no chooser
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("");
        js.bridge("");
        // With the permission the command goes on to background work, so the test waits for its
        // second Toast instead of checking at once.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertNull(shadowOf(hall).getNextStartedActivity());
    }

    @Test
    public void aReportFromThePageIsHandedOnToThePage() throws Exception {
        // no handler takes the report's code: the dispatcher hands it to the page
        CommandDispatcher.getInstance().attach(page);
        // The command is called directly with a report object instead of through the interface.
        new ReportCommand(hall).handle(new JSONObject().put("", "room_open"));
        // The whole script is compared: a parenthesised pair of a quoted hidden string and the
        // report quoted as one JSON string, so the page receives the report as text it must parse.
        assertEquals("(\"\"," + JSONObject.quote(new JSONObject().put("", "room_open").toString()) + ")", answer());
    }

    @Test
    public void aCommandThatNoHandlerTakesGoesToThePage() throws Exception {
        // Attaching the page gives the dispatcher a WebView to evaluate the forwarded command on.
        CommandDispatcher.getInstance().attach(page);
        js.bridge("{}");
        // The raw argument text, not a parsed object, is what the page gets, placed in an object
        // under the hidden key.
        assertEquals("(\"\"," + JSONObject.quote(new JSONObject().put("", "{}").toString()) + ")", answer());
    }
}
