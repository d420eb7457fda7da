/*
 * Keeps a registry of JDispatchAction plugins keyed by action name. The singleton's constructor
 * fills the shared static map by reflection from ReportHelper.getActionMap and adds a built-in
 * core action. Incoming packets that answer a pending request go only to the action that sent it.
 * Unsolicited packets go to every action that supports the command. Timeouts and bundle actions
 * are routed by key. For login and registration it merges per-action data: flags are OR-ed, the
 * first byte or string reply wins, and version strings are assembled slot by slot by priority.
 */
package cn.jiguang.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JDispatchAction;
import cn.jiguang.internal.JConstants;

import cn.jiguang.core.CoreDispatchAction;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.log3.Logger2;
import cn.jiguang.protocol.PacketHeader;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.wakeup.WakeupManager;

import obfuscation.strings.runtime.StringDecoder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageDispatcher {

    /**
     * volatile makes sure a thread that reads a non-null instance outside the lock sees a fully
     * built object.
     */
    private static volatile MessageDispatcher instance;
    private static final Object lock = new Object();

    // 注册的模块列表, 使用线程安全的 ConcurrentHashMap
    // key 为 ReportHelper.getActionMap() 里面的 key
    // value 为对应的 JDispatchAction 实例
    public static ConcurrentHashMap<String, JDispatchAction> actions =
            new ConcurrentHashMap<String, JDispatchAction>();

    /**
     * Packs a version into one int as first<<16 + second<<8 + third, so parts 3, 5 and 8 give
     * 196608 + 1280 + 8 = 197896. An empty or null input gives 0. The input needs at least three
     * integer parts, otherwise the parse or the array index throws.
     */
    private static int parseVersion(String version) {
        int result = 0;
        if (!TextUtils.isEmpty(version)) {
            String[] arrays = version.split(StringDecoder.decode(""));
            int i = Integer.parseInt(arrays[0]);
            int v = i << 16;
            int j = Integer.parseInt(arrays[1]);
            int p = j << 8;
            int k = Integer.parseInt(arrays[2]);
            result = v + p + k;
        }
        return result;
    }


    /**
     * Registration happens only when getActionMap returns a HashMap. If it does not, the map stays
     * empty and the core action is not added either.
     */
    private MessageDispatcher() {
        // 初始化所有模块
        Object obj = ReportHelper.getActionMap();
        if (obj instanceof HashMap) {
            Logger2.debug(
                    StringDecoder.decode(""),
                    StringDecoder.decode("") + ((HashMap<String, String>) obj).size());
            // The map entries are registered before the core action. registerAction never replaces
            // an existing key, so a map entry under the core key would win over the built-in
            // class.
            registerAll((HashMap<String, String>) obj);
            // 注册内置的核心模块
            registerAction(StringDecoder.decode(""), CoreDispatchAction.class.getCanonicalName());
        }
    }

    /**
     * Double-checked locking means the constructor, and with it the reflective registration, runs
     * at most once.
     */
    public static MessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }
        return instance;
    }

    private void dispatchBroadcast(Context context, int status, int wakeType, String key) {
        try {
            final String statusAction = StringDecoder.decode("");
            final String messageAction = StringDecoder.decode("");
            Intent broadcastIntent = null;
            // Status 0 with wake type 0 sends the message broadcast carrying key. Status -1 or 1
            // sends the status broadcast with a boolean extra of false or true. Any other pair
            // sends nothing.
            if (status == 0 && wakeType == 0) {
                broadcastIntent = new Intent(messageAction);
                broadcastIntent.putExtra(StringDecoder.decode(""), key);
            } else if (status == -1 || status == 1) {
                broadcastIntent = new Intent(statusAction);
                if (status == -1) {
                    broadcastIntent.putExtra(StringDecoder.decode(""), false);
                } else {
                    broadcastIntent.putExtra(StringDecoder.decode(""), true);
                }
            }
            if (broadcastIntent != null) {
                String pkg = context.getPackageName();
                // The category and the package are both set to the app's own package, so only
                // receivers inside this app match.
                broadcastIntent.addCategory(pkg);
                broadcastIntent.setPackage(pkg);
                DeviceInfo.sendBroadcastSafely(context, broadcastIntent);
            }
        } catch (Throwable e) {
            Logger2.warn(
                    StringDecoder.decode(""),
                    StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Calls beforLogin on each action with command 24 and returns the first Byte result, or 0 if
     * none. ConcurrentHashMap iteration order is not defined, so when several actions return a
     * byte, which one wins is not fixed.
     */
    public byte getLoginByte(Context context) {
        Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
            JDispatchAction action = item.getValue();
            if (action != null) {
                Object obj = action.beforLogin(context, item.getKey(), 24,
                        StringDecoder.decode(""));
                if (obj instanceof Byte) {
                    return ((Byte) obj).byteValue();
                }
            }
        }

        return 0;
    }

    public Object getData(Context context, String action, int cmd) {
        // Returns null when the core version constant is 284 or lower, when no action is
        // registered under the key, or when the action returns null for cmd.
        if (JConstants.SDK_VERSION_INT > 284) {
            JDispatchAction obj = actions.get(action);

            if (obj != null) {
                Object value = obj.getDataByCmd(context, cmd);
                if (value != null) {
                    return value;
                } else {
                    Logger2.verbose(
                            StringDecoder.decode(""),
                            action + StringDecoder.decode("") + value + StringDecoder.decode("") + cmd);
                    return null;
                }
            } else {
                Logger2.verbose(
                        StringDecoder.decode(""),
                        action + StringDecoder.decode(""));
                return null;
            }
        } else {
            return null;
        }
    }

    public void dispatchEvent(Context context, int status, int wakeType, String key) {
        Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
            JDispatchAction action = item.getValue();

            if (action != null) {
                // Every registered action is notified before the app-wide broadcast is sent.
                action.onEvent(context, item.getKey(), status, wakeType, key);
            }
        }

        this.dispatchBroadcast(context, status, wakeType, key);
    }

    public void dispatchMessage(Context context, PacketHeader header, ByteBuffer buffer) {
        // A packet without a header cannot be matched to a request or a command, so it is dropped.
        if ((header == null)) {
            Logger2.warn(
                    StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }

        // The request id decides the route: a match means this packet is a reply to a request sent
        // earlier.
        PendingRequest pending = RequestManager.getInstance().getPending(header.requestId);

        if (pending != null) {
            Logger2.debug(
                    StringDecoder.decode(""),
                    StringDecoder.decode("") + pending);
            JDispatchAction obj = actions.get(pending.action);

            if (obj != null) {
                // Only the action that issued the request receives the reply, together with the
                // uid stored when the request was made.
                obj
                        .dispatchMessage(context, pending.action, header.command, header.version, header.requestId,
                                pending.uid, buffer);
            }

            // HeartbeatManager is told about the request id even when no action is registered
            // under pending.action.
            Bundle bundle = new Bundle();
            bundle.putLong(StringDecoder.decode(""), header.requestId);
            HeartbeatManager.getInstance().sendAction(context, StringDecoder.decode(""), bundle);
        } else {
            Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
                JDispatchAction action = item.getValue();

                // Unsolicited packets go to every action whose isSupportedCMD accepts the command,
                // each receiving the same buffer and a uid of -1.
                if ((action != null) && action.isSupportedCMD(item.getKey(), header.command)) {
                    action.dispatchMessage(context, item.getKey(), header.command, header.version, header.requestId, -1L,
                            buffer);
                }
            }
        }

    }

    public void dispatchTimeout(Context context, String action, long requestId, int cmd) {
        // Timeouts for one fixed key are handled here rather than by a plugin. Command 26 goes to
        // SdkActionManager as an ack timeout, commands 30 and 32 go to WakeupManager, and any
        // other command is ignored.
        if (!TextUtils.isEmpty(action) && action.equals(StringDecoder.decode(""))) {
            if (cmd != 26) {

                if (cmd == 30 || cmd == 32) {
                    WakeupManager.getInstance().onTaskResult(context, cmd);
                }

            } else {
                SdkActionManager.getInstance().onAckTimeout(context, requestId);
            }
        } else {
            // Every other key is forwarded to its registered action. If none is registered, only a
            // warning is logged.
            JDispatchAction obj = actions.get(action);
            if (obj != null) {
                obj.dispatchTimeOutMessage(context, action, requestId, cmd);
            } else {
                Logger2.warn(
                        StringDecoder.decode(""),
                        StringDecoder.decode("") + action);
            }
        }
    }

    public void dispatchAction(Context context, String action, Bundle data) {
        // A null bundle stops processing, since onActionRun reads a string out of it.
        if (data == null) {
            Logger2.warn2(
                    StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(action)) {
            Logger2.warn2(
                    StringDecoder.decode(""),
                    StringDecoder.decode(""));
        } else {

            // When the name is a substring of a fixed string, it is replaced by a single fixed key
            // before lookup, so several names reach one registered action.
            if (StringDecoder.decode("").contains(action)) {
                action = StringDecoder.decode("");
            }

            JDispatchAction obj = actions.get(action);
            if (obj == null) {
                Logger2.warn2(
                        StringDecoder.decode(""),
                        StringDecoder.decode("") + action);
            } else {
                obj
                        .onActionRun(context, action, data.getString(StringDecoder.decode("")), data);
            }
        }

    }

    /**
     * Registration is first-wins: an empty class name is ignored and an existing key is never
     * overwritten. The class is created through its no-argument constructor. Objects that are not
     * a JDispatchAction are discarded. Any Throwable, such as a missing class or a failing
     * constructor, is logged and not rethrown, so one bad entry does not stop the others.
     */
    public void registerAction(String action, String className) {

        Logger2.debug(
                StringDecoder.decode(""),
                StringDecoder.decode("") + action + StringDecoder.decode("") + className);

        if (!TextUtils.isEmpty(className)) {

            if (!actions.containsKey(action)) {

                try {
                    Class<?> cls = Class.forName(className);
                    Object obj = cls.newInstance();
                    if (obj instanceof JDispatchAction) {
                        // 添加到注册模块列表
                        actions.put(action, (JDispatchAction) obj);
                        Logger2.debug(
                                StringDecoder.decode(""),
                                StringDecoder.decode("") + obj.getClass().getName());
                    } else {
                        Logger2.warn(
                                StringDecoder.decode(""),
                                StringDecoder.decode(""));
                    }
                } catch (Throwable e) {
                    Logger2.warn2(
                            StringDecoder.decode(""),
                            StringDecoder.decode("") + className + StringDecoder.decode("") + e);
                }
            } else {
                Logger2.debug(
                        StringDecoder.decode(""),
                        StringDecoder.decode(""));
            }
        }
    }

    /**
     * A null or empty map only logs a warning. Otherwise each entry goes through registerAction,
     * which keeps that method's first-wins and error-swallowing rules.
     */
    public void registerAll(HashMap<String, String> actionMap) {
        if ((actionMap == null) || actionMap.isEmpty()) {
            Logger2.warn(
                    StringDecoder.decode(""),
                    StringDecoder.decode(""));
        } else {

            Iterator<Map.Entry<String, String>> iterator = actionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> item = (Map.Entry) iterator.next();

                registerAction(item.getKey(), item.getValue());
            }
        }

    }

    /**
     * Returns false as soon as any action vetoes the wake type, and true for an empty registry.
     */
    public boolean checkAction(int wakeType) {

        Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();
        while (iterator.hasNext()) {

            Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
            JDispatchAction action = item.getValue();
            if (action != null) {
                try {
                    // The log message calls action.checkAction too, so each action's check runs
                    // twice per pass. If the first call throws, the exception is logged and the
                    // action counts as passing.
                    Logger2.debug2(
                            StringDecoder.decode(""),
                            StringDecoder.decode("") + wakeType + StringDecoder.decode("") + item.getKey() + StringDecoder.decode("") + action.checkAction(
                                    item.getKey(), wakeType));
                    if (!action.checkAction(item.getKey(), wakeType)) {
                        return false;
                    }
                } catch (Throwable e) {

                    Logger2.warn(
                            StringDecoder.decode(""),
                            StringDecoder.decode("") + e.getMessage());
                }
            }
        }

        return true;
    }

    /**
     * Returns the version of the first action whose registration priority equals the argument, or
     * an empty string if there is none.
     */
    public String getSdkVersionByPriority(int priority) {

        Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();
        while (iterator.hasNext()) {

            Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
            JDispatchAction action = item.getValue();

            if ((action != null) && action.getRegPriority(item.getKey()) == priority) {
                return action.getSdkVersion(item.getKey());
            }
        }

        return "";
    }

    /**
     * Same scan as getLoginByte, but the first String reply wins. An empty string means no action
     * returned one.
     */
    public String getLoginString(Context context) {

        Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();
        while (iterator.hasNext()) {

            Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
            JDispatchAction action = item.getValue();

            if (action != null) {
                Object value = action.beforLogin(context, item.getKey(), 24,
                        StringDecoder.decode(""));

                if (value instanceof String) {
                    return (String) value;
                }
            }
        }

        return "";
    }

    /**
     * The action's own non-empty version takes precedence. The caller's version is returned when
     * the action is missing or reports an empty one.
     */
    public String resolveVersion(String action, String version) {
        JDispatchAction obj = actions.get(action);

        if (obj != null) {
            String ver = obj.getSdkVersion(action);
            if (!TextUtils.isEmpty(ver)) {
                return ver;
            } else {
                Logger2.verbose(
                        StringDecoder.decode(""),
                        action + StringDecoder.decode("") + ver);
                return version;
            }
        } else {
            Logger2.verbose(
                    StringDecoder.decode(""),
                    action + StringDecoder.decode(""));
            return version;
        }
    }

    /**
     * ORs together every action's registration flag, so flags 0x01 and 0x04 give 0x05.
     */
    public short getRegFlags() {
        short regFlag = 0;
        Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
            JDispatchAction action = item.getValue();

            if (action != null) {
                short flag = action.getRegFlag(item.getKey());
                if (flag != 0) {
                    regFlag |= flag;
                }
            }
        }
        return regFlag;
    }

    /**
     * Login flags are merged the same way as registration flags, with a bitwise OR across all
     * actions.
     */
    public short getLoginFlags() {
        short loginFlag = 0;
        Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
            JDispatchAction action = item.getValue();

            if (action != null) {
                short flag = action.getLoginFlag(item.getKey());
                if (flag != 0) {
                    loginFlag |= flag;
                }
            }
        }
        return loginFlag;
    }

    /**
     * There is no null check on action: ConcurrentHashMap does not accept null values, so none can
     * be stored. Bundles whose id under the fixed key is 0 or missing are skipped. When ids
     * repeat, the bundle seen later in iteration replaces the earlier one.
     */
    public Map<Integer, Bundle> getPInfoMap() {
        Map<Integer, Bundle> map = new HashMap<Integer, Bundle>();
        Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
            JDispatchAction action = item.getValue();
            Bundle bundle = null;
            bundle = action.getPInfo(item.getKey());
            if (bundle != null) {
                int pInfoId = bundle.getInt(StringDecoder.decode(""), 0);
                if (pInfoId > 0) {
                    map.put(pInfoId, bundle);
                }
            }
        }
        return map;
    }

    public String buildSdkVersion() {
        // The loop starts at 3, so slots 0 to 3 always exist. Slot 3 holds the core SDK version,
        // and a higher registration priority adds more slots.
        short prio = 3;
        Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
            JDispatchAction action = item.getValue();
            short regPriority = action.getRegPriority(item.getKey());
            if (prio < regPriority) {
                prio = regPriority;
            }
        }
        Logger2.debug(
                StringDecoder.decode(""),
                StringDecoder.decode("") + prio);

        String sdkVersionStr = "";
        // Each slot gets the version of the first action with that priority, or nothing, followed
        // by a separator. For actions A at priority 0 and B at priority 1 this builds
        // A<sep>B<sep><sep>core<sep>.
        for (int i = 0; i <= prio; i++) {

            if (i != 3) {

                Iterator<Map.Entry<String, JDispatchAction>> iter = actions.entrySet().iterator();

                while (iter.hasNext()) {

                    Map.Entry<String, JDispatchAction> d = (Map.Entry) iter.next();
                    JDispatchAction action = d.getValue();

                    if (action.getRegPriority(d.getKey()) == i) {
                        sdkVersionStr = sdkVersionStr + action.getSdkVersion(d.getKey());
                        break;
                    }
                }

                sdkVersionStr = sdkVersionStr + StringDecoder.decode("");
            } else {
                sdkVersionStr = sdkVersionStr + SdkBootstrap.sdkVersionName + StringDecoder.decode("");
            }
        }
        // Removes the final character of the built string.
        return sdkVersionStr.substring(0, sdkVersionStr.length() - 1);
    }

    public String buildLogVersion() {

        // The result starts with the packed core version and a separator. Log slots begin at 1 and
        // run up to the highest log priority, which starts at 0.
        String logVerion = parseVersion(SdkBootstrap.sdkVersionName) + StringDecoder.decode("");
        short prio = 0;
        Iterator<Map.Entry<String, JDispatchAction>> iterator2 = actions.entrySet().iterator();

        while (iterator2.hasNext()) {
            Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator2.next();
            JDispatchAction action = item.getValue();
            short priority = action.getLogPriority(item.getKey());

            if (prio < priority) {
                prio = priority;
            }
        }

        Logger2.debug(
                StringDecoder.decode(""),
                StringDecoder.decode("") + prio);

        // Each slot appends the packed version of the first action with that log priority, or
        // nothing, plus a separator. With core parts 3, 5, 8 and one action at log priority 1 with
        // parts 2, 1, 0, the result is 197896<sep>131328. With no positive priorities, only the
        // core number remains.
        for (int i = 1; i <= prio; i++) {

            Iterator<Map.Entry<String, JDispatchAction>> iterator = actions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, JDispatchAction> item = (Map.Entry) iterator.next();
                JDispatchAction action2 = item.getValue();

                if (action2.getLogPriority(item.getKey()) == i) {
                    logVerion = logVerion + parseVersion(action2.getSdkVersion(item.getKey()));
                    break;
                }
            }
            logVerion = logVerion + StringDecoder.decode("");
        }
        return logVerion.substring(0, logVerion.length() - 1);
    }

    /** The node a binary report is sent from: the session the gateway gave at login. */
    public long getNodeId() {
        return JConstants.tcpSessionId;
    }

    /** Time of a register request, in seconds. */
    public long getTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Gives an empty string when no application context is available; otherwise returns the stored
     * registration id.
     */
    public String getRegistrationId() {
        Context context = JConstants.getAppContext(null);
        return context == null ? "" : PreferenceStore.getValue(context, ConfigItem.registrationId());
    }
}
