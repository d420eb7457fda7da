/*
 * Robolectric tests of the push core's routing and settings. MessageRouter reaches another process
 * through a DataShare binder, and the JCommonService binder and a local sendAction both run a
 * registered module. JCoreManager.onEvent applies heartbeat limits and answers commands, and
 * ComponentManager switches the provider on and off. setUp registers Module under the name
 * "module" with ActionManager and clears its run log.
 */
package cn.jiguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.android.IDataShare;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.api.JDispatchAction;
import cn.jiguang.config2.ComponentManager;
import cn.jiguang.internal.ActionManager;
import cn.jiguang.internal.JConstants;
import cn.jiguang.router.MessageRouter;
import cn.jpush.android.service.DataShare;
import cn.jpush.android.service.DownloadProvider;
import cn.jpush.android.service.JCommonService;
import cn.jpush.android.service.PushReceiver;

@RunWith(RobolectricTestRunner.class)
public class CoreRoutingTest {

    /** A module of the core, registered by name as the push module is. */
    public static class Module extends JDispatchAction {
        /**
         * Static, so the test can read the runs whichever Module instance the core created; setUp
         * clears it.
         */
        static final List<String> runs = new ArrayList<>();

        @Override
        public String getSdkVersion(String name) {
            return null;
        }

        @Override
        public void onActionRun(Context context, String name, String action, Bundle bundle) {
            // Records name:action:msg, for example module:act:hello, which the assertions compare
            // as the list's string form.
            runs.add(name + ":" + action + ":" + bundle.getString("msg"));
        }
    }

    private Application app;
    private int heartbeat;
    private int alarm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Saved because the config test overwrites these static defaults; restore puts them back
        // so later tests are unaffected.
        heartbeat = JConstants.DEFAULT_HEARTBEAT_INTERVAL;
        alarm = JConstants.DEFAULT_ALARM_DELAY;
        Module.runs.clear();
        ActionManager.addAction("module", Module.class.getName());
    }

    @After
    public void restore() {
        JConstants.DEFAULT_HEARTBEAT_INTERVAL = heartbeat;
        JConstants.DEFAULT_ALARM_DELAY = alarm;
    }

    private static Bundle msg(String text) {
        Bundle b = new Bundle();
        b.putString("msg", text);
        return b;
    }

    @Test
    public void anotherProcessIsReachedThroughItsDataShareBinder() throws Exception {
        final List<String> calls = new ArrayList<>();
        // Registers a binder stub for the process other:proc; onAction records each call as
        // target/action/msg.
        DataShare.init(new IDataShare.Stub() {
            @Override
            public Bundle execute(String target, String action, Bundle extras) {
                calls.add("execute");
                return null;
            }

            @Override
            public void onAction(String target, String action, Bundle extras) {
                calls.add(target + "/" + action + "/" + extras.getString("msg"));
            }
        }, "other:proc");
        Bundle result = MessageRouter.getInstance().dispatchCall(app, PushReceiver.class.getName(), "act", msg("hi"), "other:proc");
        assertNotNull(result);
        // calls holds only the onAction entry, so dispatchCall went through onAction and not
        // execute, yet still returned a non-null Bundle.
        assertEquals("[" + PushReceiver.class.getName() + "/act/hi]", calls.toString());
        // no binder and no provider for a process: nothing answers
        assertNull(MessageRouter.getInstance().dispatchCall(app, PushReceiver.class.getName(), "act", msg("hi"), "none:proc"));
    }

    @Test
    public void theServicesBinderHandsAPushMessageToTheModules() throws Exception {
        // Binds the real JCommonService and turns its binder into the IDataShare interface, as
        // another process would.
        IDataShare share = IDataShare.Stub.asInterface(Robolectric.buildService(JCommonService.class).create().get().onBind(null));
        share.onAction(PushReceiver.class.getName(), "act", msg("hello"));
        // The PushReceiver target hands the action to the registered module with the bundle
        // intact.
        assertEquals("[module:act:hello]", Module.runs.toString());
        // in this process the router calls the same path directly
        MessageRouter.getInstance().sendAction(app, PushReceiver.class.getName(), "act2", msg("again"));
        assertEquals("[module:act:hello, module:act2:again]", Module.runs.toString());
        // a target that is no receiver or service is refused
        assertNull(MessageRouter.getInstance().handleLocalCall(app, String.class.getName(), "act", msg("x")));
    }

    @Test
    public void theCoreAppliesServerConfigWithinItsLimits() {
        Bundle config = new Bundle();
        config.putInt("", 10);
        Bundle holder = new Bundle();
        holder.putBundle("", config);
        // The config asks for a heartbeat of 10 and the core stores 30, so values below its range
        // are raised; the alarm delay follows at heartbeat plus 5.
        JCoreManager.onEvent(app, null, 30, null, holder, 4096);
        assertEquals(30, JConstants.DEFAULT_HEARTBEAT_INTERVAL);
        assertEquals(35, JConstants.DEFAULT_ALARM_DELAY);
        config.putInt("", 100000);
        // Event 55 takes the config bundle directly; the requested 100000 is capped at 86400.
        JCoreManager.onEvent(app, null, 55, null, config);
        assertEquals(86400, JConstants.DEFAULT_HEARTBEAT_INTERVAL);
        // the alarm stays 5 s after the heartbeat, even past the 86400 cap
        assertEquals(86405, JConstants.DEFAULT_ALARM_DELAY);
    }

    @Test
    public void theCoreAnswersPackageAndUnknownCommands() {
        // Event 99 with a package name returns that package's PackageInfo; 49 answers true, and an
        // unknown code such as 1000 gives null.
        PackageInfo info = (PackageInfo) JCoreManager.onEvent(app, null, 99, null, null, app.getPackageName(), 0);
        assertEquals(app.getPackageName(), info.packageName);
        assertEquals(Boolean.TRUE, JCoreManager.onEvent(app, null, 49, null, null));
        assertNull(JCoreManager.onEvent(app, null, 1000, null, null));
    }

    @Test
    public void theComponentSwitchTurnsTheCoresProviderOffAndOn() {
        ComponentName provider = new ComponentName(app, DownloadProvider.class);
        // Disabling sets the provider to the explicit DISABLED state, and enabling sets ENABLED,
        // not DEFAULT.
        ComponentManager.setComponentsEnabled(app, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(provider));
        ComponentManager.setComponentsEnabled(app, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(provider));
    }
}
