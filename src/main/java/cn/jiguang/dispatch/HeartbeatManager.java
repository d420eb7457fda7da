/*
 * Keeps one server connection alive for the process: a singleton tracks login state, sends
 * heartbeats, reconnects with growing delays and routes named actions to private handlers. Callers
 * use sendAction, which runs init and submits an ActionTask to EventSender; ActionTask.execute
 * matches the action string, calls a handler, and some branches end in tryConnect. Delayed work
 * goes through MessageScheduler under integer ids, and the shared callback turns most ids back
 * into sendAction calls, so timers re-enter the same action path. Handlers share connection,
 * running, failCount, retryCount, lastAction, state and the interval fields, and they need
 * appContext, which init sets.
 */
package cn.jiguang.dispatch;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.router.CapabilityChecker;
import cn.jiguang.connect.ConnectService;
import cn.jiguang.connect.UdpTransport;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.NetworkUtils;
import cn.jiguang.events.EventSender;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log3.Logger2;
import cn.jiguang.protocol.PacketBuilder;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.scheduler.MessageScheduler;
import cn.jiguang.scheduler.ScheduledTask;
import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.wakeup.WakeupManager;

import stringguard.runtime.decoder.StringDecoder;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class HeartbeatManager
{
  /**
   * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
   */
  private static volatile HeartbeatManager instance;
  private static final Object lock = new Object();
  private Context appContext;
  /**
   * Failures counted by onConnectionFailed; resetHeartbeat and onLoggedIn set it back to zero, and
   * a second failure while running forces a reconnect.
   */
  private int failCount = 0;
  private boolean initialized = false;
  /**
   * True from onLoggedIn until onDisconnected; both check it so each transition dispatches its
   * event once.
   */
  private boolean running;
  /**
   * Exponent of the reconnect delay in scheduleReconnect; zeroed on login and raised by one after
   * each onDisconnected.
   */
  private int retryCount = 0;
  /**
   * Set while a heartbeat awaits its reply; heartbeatIfNeeded sends nothing while it is set, and
   * resetHeartbeat or onConnectionFailed clear it.
   */
  private final AtomicBoolean sending = new AtomicBoolean(false);
  /**
   * Turns scheduler ids back into actions; every scheduleOnce in this class passes this object.
   */
  private ScheduledTask callback;
  /**
   * Non-null while a connection attempt or live link exists; tryConnect will not start a second
   * one, and closeConnection stops it and nulls it.
   */
  private ConnectService connection;
  /**
   * Code stored by setState; 102 makes tryConnect refuse to connect until the last action branch
   * sets it back to 0.
   */
  private int state;
  /**
   * Code stored by an action handler; 1005, 1006, 1008 and 1009 block tryConnect, and any positive
   * value stops scheduleReconnect.
   */
  private int lastAction;
  /**
   * Time of the last resetHeartbeat; isWithinHeartbeatWindow measures elapsed time from it.
   */
  private long lastActiveTime;

  private boolean serverEnabled = false;
  /**
   * Server interval in seconds; 0 means the getters return JConstants.DEFAULT_HEARTBEAT_INTERVAL.
   */
  private int heartbeatInterval = 0;
  /**
   * Grown interval in seconds set by increaseBackoff; 0 means none, and resetBackoff returns it to
   * 0.
   */
  private int backoffInterval = 0;
  /**
   * Cleared by checkCanConnect when nothing needs a connection; while false, tryConnect returns
   * before any other check.
   */
  private boolean canConnect;

  /**
   * Double-checked locking on lock, so only the first callers contend and one instance is created.
   */
  public static HeartbeatManager getInstance()
  {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null)
          instance = new HeartbeatManager();
      }
    }

    return instance;
  }

  private HeartbeatManager()
  {
    // Stays null until init, so handlers that read appContext need init to have run first.
    this.appContext = null;
    this.callback = new ScheduledTask()
    {
      @Override
      public void handleMessage(Message msg)
      {
        // The scheduler may deliver an empty message; ignoring it keeps the switch from reading
        // msg.what on null.
        if (msg == null)
          return;
        Bundle extras;
        switch (msg.what) {
        case 1006:
          HeartbeatManager.this.sendAction(HeartbeatManager.this.appContext, StringDecoder.decode(""), null);
          break;
        case 1005:
          // Ids 1005 and 1004 send the same action and differ only in the boolean extra, false
          // here and true for 1004.
          extras = new Bundle();
          extras.putBoolean(StringDecoder.decode(""), false);
          HeartbeatManager.this.sendAction(HeartbeatManager.this.appContext, StringDecoder.decode(""), extras);
          break;
        case 1004:
          extras = new Bundle();
          extras.putBoolean(StringDecoder.decode(""), true);
          HeartbeatManager.this.sendAction(HeartbeatManager.this.appContext, StringDecoder.decode(""), extras);
          break;
        case 1011:
          HeartbeatManager.this.sendAction(HeartbeatManager.this.appContext, StringDecoder.decode(""), null);
          break;
        case 1007:
          HeartbeatManager.this.sendAction(HeartbeatManager.this.appContext, StringDecoder.decode(""), null);
          break;
        // Posted by onLoggedIn two seconds after login, so action registration waits until the
        // session is up.
        case 2000:
          SdkActionManager.getInstance().registerActions(HeartbeatManager.this.appContext);
          break;
        // Posted by sendHeartbeat as a 10 second reply timeout; resetHeartbeat cancels it, so it
        // fires only if no reset arrives in time.
        case 1022:
          HeartbeatManager.this.sendAction(HeartbeatManager.this.appContext, StringDecoder.decode(""), null);
        }
      }
    };
    this.state = 0;
    this.running = false;
    this.canConnect = true;
    this.connection = null;
  }

  /**
   * Stores the code, resets the UDP config for code 1012, then always drops the connection; the
   * calling branch returns without reconnecting.
   */
  private void setState(int paramInt)
  {
    this.state = paramInt;

    if (paramInt == 1012) {
      UdpTransport.resetConfig(this.appContext);
    }

    closeConnection();
  }

  /**
   * Records the service as stopped and closes the connection; it does nothing if the service is
   * already stopped or if checkAction(0) is false.
   */
  private void enableDevice(Context context)
  {
    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
    if (PreferenceStore.getValue(context, ConfigItem.serviceStopped()).booleanValue()) {
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    if (!MessageDispatcher.getInstance().checkAction(0)) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    PreferenceStore.putAll(context, new ConfigItem[] { ConfigItem.serviceStopped().setValue(Boolean.valueOf(true)) });
    closeConnection();
  }

  /**
   * Records connections as disabled and closes the link, guarded like enableDevice by the current
   * flag and checkAction(0).
   */
  private void disableDevice(Context context)
  {
    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
    if (!PreferenceStore.getValue(context, ConfigItem.connectionEnabled()).booleanValue()) {
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    if (!MessageDispatcher.getInstance().checkAction(0)) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    PreferenceStore.putAll(context, new ConfigItem[] { ConfigItem.connectionEnabled().setValue(Boolean.valueOf(false)) });
    closeConnection();
  }

  /**
   * Clears the stopped flag before its checks, so a later tryConnect passes that guard even when
   * no connection is started here.
   */
  private void connectIfAllowed(Context context)
  {
    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
    PreferenceStore.putAll(context, new ConfigItem[] { ConfigItem.serviceStopped().setValue(Boolean.valueOf(false)) });

    // A logged-in session or an attempt already in progress is left alone, so repeated calls never
    // open two connections.
    if (running) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    if (connection == null)
      tryConnect();
    else
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
  }

  /**
   * Runs after a successful login: marks running, resets heartbeat and retry counters, announces
   * the switch, then starts follow-up work only if checkCanConnect allows it.
   */
  private void onLoggedIn()
  {
    Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
    if (!running) {
      running = true;
      MessageDispatcher.getInstance().dispatchEvent(this.appContext, 1, 0, StringDecoder.decode(""));
    }

    resetHeartbeat();
    // Zeroing retryCount makes the next disconnect wait only 3000 ms, because 3000 * 2^0 = 3000.
    retryCount = (failCount = 0);

    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
    SdkBootstrap.dispatchSwitchAction(this.appContext, true, 12000L);

    Bundle bundle = new Bundle();
    bundle.putBoolean(StringDecoder.decode(""), true);
    Invoker.invokeSafely(this.appContext, StringDecoder.decode(""), bundle);
    // When nothing needs the connection, checkCanConnect has already closed it, so the follow-up
    // tasks below are skipped.
    if (!checkCanConnect()) {
      return;
    }

    MessageScheduler.getInstance().scheduleOnce(2000, 2000L, this.callback);

    WakeupManager.getInstance().start(this.appContext);

    RequestManager.getInstance().checkTimeouts(this.appContext);

    ScheduleManager.getInstance().check(this.appContext, true);
  }

  /**
   * Returns false, clears canConnect and closes the link only when CapabilityChecker finds nothing
   * available and SdkActionManager has no pending actions.
   */
  private boolean checkCanConnect()
  {
    if ((!CapabilityChecker.getInstance().isAnyAvailable(this.appContext)) && (!SdkActionManager.getInstance().hasPendingActions(this.appContext))) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      canConnect = false;

      closeConnection();
      return false;
    }

    return true;
  }

  /**
   * Handles a lost link: leaves running, then schedules a reconnect unless there is no connection
   * and the service is stopped.
   */
  private void onDisconnected()
  {
    Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
    if (running) {
      running = false;
      MessageDispatcher.getInstance().dispatchEvent(this.appContext, -1, -1, StringDecoder.decode(""));
    }

    if ((this.connection == null) && (PreferenceStore.getValue(this.appContext, ConfigItem.serviceStopped()).booleanValue())) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    this.failCount = 0;
    closeConnection();
    scheduleReconnect();
    // Raised after scheduling, so the delay just queued used the old count: the first disconnect
    // waits 3000 ms, the second 6000 ms.
    this.retryCount += 1;
  }

  /**
   * Safe to call repeatedly; with no connection it only logs, and many handlers call it before
   * changing state.
   */
  private void closeConnection() {
    if (this.connection != null) {
      this.connection.stop();
      this.connection = null;
    } else {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
    }
  }

  /**
   * Queues one reconnect as id 1011 after an exponential delay, unless the network is down,
   * lastAction is positive, the retry limit is reached or a 1011 is already pending.
   */
  private void scheduleReconnect()
  {
    Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + this.retryCount);
    if (!DeviceInfo.isNetworkConnected(this.appContext.getApplicationContext())) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    if (this.lastAction > 0) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + this.lastAction);
      return;
    }

    int connectionType = NetworkUtils.getNetworkTypeCode(this.appContext.getApplicationContext());
    // exponential backoff, capped at half the heartbeat interval
    int j = 3000;
    // Example: retryCount 3 gives 3000 * 8 = 24000 ms; a very large double clamps to
    // Integer.MAX_VALUE when cast, so the cap below still applies.
    int k = (int)(j * Math.pow(2.0D, this.retryCount));
    int i = getHeartbeatInterval();
    // The cap is half the interval in milliseconds: a 30 second interval caps the delay at 15000
    // ms, so the 24000 ms example waits 15000 ms.
    int m = 1000 * i / 2;

    if (k > m) {
      k = m;
    }
    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + this.retryCount + StringDecoder.decode("") + connectionType + StringDecoder.decode("") + i + StringDecoder.decode("") + k);
    // Network type code 1 allows up to 30 attempts and any other type allows 5; past that, no
    // reconnect is queued until a login or disconnect changes retryCount.
    if ((connectionType == 1) && (this.retryCount >= 30))
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
    else if ((connectionType != 1) && (this.retryCount >= 5))
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
    else if (!MessageScheduler.getInstance().hasTask(1011))
      MessageScheduler.getInstance().scheduleOnce(1011, k, this.callback);
    else
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
  }

  /**
   * Synchronized so two actions cannot both pass the null check and create two ConnectService
   * instances; each guard only logs and returns.
   */
  private synchronized void tryConnect()
  {
    Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + Process.myPid());

    if (!this.canConnect) {
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    if (!DeviceInfo.isNetworkConnected(this.appContext.getApplicationContext())) {
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    if (PreferenceStore.getValue(this.appContext, ConfigItem.serviceStopped()).booleanValue()) {
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    if (!PreferenceStore.getValue(this.appContext, ConfigItem.connectionEnabled()).booleanValue()) {
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    // These codes stop connecting; the code goes out as event 2002 so other parts can react, and
    // no connection is made.
    if ((this.lastAction == 1005) || (this.lastAction == 1006) || (this.lastAction == 1008) || (this.lastAction == 1009)) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + this.lastAction);
      MessageDispatcher.getInstance().dispatchEvent(this.appContext, 2002, this.lastAction, "");
      return;
    }

    if (this.state == 102) {
      Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    if (this.connection != null) {
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    // Created with the application context and started at once; connection stays non-null until
    // closeConnection.
    this.connection = new ConnectService(this.appContext.getApplicationContext());
    this.connection.start();
  }

  /**
   * True while the last reset is recent: a 30 second interval gives a 26000 ms window, and with no
   * server interval the window is 18000 ms.
   */
  private boolean isWithinHeartbeatWindow()
  {
    boolean bool = true;
    long timeDiff = System.currentTimeMillis() - this.lastActiveTime;

    if (this.heartbeatInterval > 0) {
      if (timeDiff >= (this.heartbeatInterval - 4) * 1000L) {
        return false;
      }
    }
    else if (timeDiff >= 18000L) {
      return false;
    }

    return bool;
  }

  /**
   * Clears the in-flight flag and counts the failure, then picks one of three responses by
   * connection and login state.
   */
  private void onConnectionFailed()
  {
    this.sending.set(false);
    this.failCount += 1;
    Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + this.failCount);
    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));

    // A connection still logging in is left to finish; nothing is closed or rescheduled.
    if ((this.connection != null) && (!this.running))
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
    else if ((!this.running) || (this.failCount > 1))
    {
      closeConnection();
      scheduleReconnect();
    } else {
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
      MessageScheduler.getInstance().scheduleOnce(1005, 5000L, this.callback);
    }
  }

  /**
   * Sends a heartbeat only if none is in flight and either the extra flag forces it or the
   * activity window has expired.
   */
  private void heartbeatIfNeeded(Bundle extras)
  {
    if (this.sending.get()) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    if ((extras != null && extras.getBoolean(StringDecoder.decode(""), false)) || !isWithinHeartbeatWindow()) {
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
      // Cancels a delayed 1005 so the immediate send and a queued one do not both go out.
      MessageScheduler.getInstance().cancel(1005);
      if (this.running)
        sendHeartbeat();
      else
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
  }

  /**
   * Marks a heartbeat in flight, builds and encrypts the packet, sends it over the current
   * connection and arms the 10 second timeout 1022.
   */
  private void sendHeartbeat() {
    this.sending.set(true);
    MessageScheduler.getInstance().cancel(1022);
    Long connectionId = ReportHelper.getLongInfo(this.appContext);
    // This local retryCount holds the next sequence number from UdpTransport, not the reconnect
    // counter field.
    long retryCount = UdpTransport.nextSequence(this.appContext);
    int mode = EventSender.mode;
    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + retryCount + StringDecoder.decode("") + "" + StringDecoder.decode("") + mode);

    byte[] packet = PacketBuilder.buildHeartbeat(connectionId.longValue(), JConstants.tcpSessionId, retryCount, (short)1, mode);
    byte[] encrypted = PacketBuilder.encryptPacket(this.appContext, packet);
    // If encryption returns null nothing is sent, but the timeout below is still armed and sending
    // stays set until it is cleared.
    if (encrypted != null)
      this.connection.getPacket().send(encrypted);
    else {
      Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    MessageScheduler.getInstance().scheduleOnce(1022, 10000L, this.callback);
  }

  private void reportStateChange() {
    Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
    MessageDispatcher.getInstance().dispatchEvent(this.appContext, 19, 0, StringDecoder.decode(""));
  }

  /**
   * Idempotent and synchronized; a null context returns before initialized is set, so a later call
   * with a real context still sets up.
   */
  public synchronized void init(Context context)
  {
    if (this.initialized) {
      return;
    }
    if (context == null) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
    this.appContext = context.getApplicationContext();

    EventSender.setup(StringDecoder.decode(""));

    MessageScheduler.getInstance().start2(this.appContext);

    ScheduleManager.getInstance().check(context, true);

    this.initialized = true;
  }

  /**
   * Every action enters here; init runs first so appContext is set before the task's handlers use
   * it.
   */
  public void sendAction(Context context, String action, Bundle extras)
  {
    init(context);
    EventSender.submit(new ActionTask(context, action, extras));
  }

  /**
   * Does nothing when the service is stopped; with no connection it tries to connect, otherwise it
   * checks at once or queues a delayed check.
   */
  public void heartbeat(Bundle extras)
  {
    if (PreferenceStore.getValue(this.appContext, ConfigItem.serviceStopped()).booleanValue()) {
      Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    boolean allowMultipleChannels = true;
    long timeDiff = 0;

    if (extras != null) {
      allowMultipleChannels = extras.getBoolean(StringDecoder.decode(""), true);
      timeDiff = extras.getLong(StringDecoder.decode(""), 0L);
    }

    if (this.connection == null) {
      tryConnect();
    }
    else {
      // A zero or missing delay checks right away; a positive delay in milliseconds queues id 1004
      // or 1005 instead.
      if (timeDiff <= 0L) {
        heartbeatIfNeeded(extras);
      }
      else {
        // When the flag is true, both pending ids are cancelled first; when false, existing tasks
        // stay and only 1005 is scheduled.
        if (allowMultipleChannels) {
          MessageScheduler.getInstance().cancel(1005);
          MessageScheduler.getInstance().cancel(1004);
        }
        MessageScheduler.getInstance().scheduleOnce(allowMultipleChannels ? 1004 : 1005, timeDiff, this.callback);
      }

      Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + allowMultipleChannels + StringDecoder.decode("") + timeDiff);
    }
  }

  /**
   * Applies the server config only when its boolean flag is true; a null config or a false flag
   * leaves the intervals unchanged.
   */
  public void updateHeartbeatConfig(JSONObject config)
  {
    try {
      // The assignment inside the condition stores the flag in serverEnabled before it is tested.
      if ((config != null) && (this.serverEnabled = config.optBoolean(StringDecoder.decode("")))) {
        int optInt = config.optInt(StringDecoder.decode(""));
        // Example: 0 or negative gives 15 seconds; values from DEFAULT_HEARTBEAT_INTERVAL / 2
        // upward give 0; anything between is used as sent.
        if (optInt <= 0) {
          Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
          this.heartbeatInterval = 15;
        } else if (optInt >= JConstants.DEFAULT_HEARTBEAT_INTERVAL / 2) {
          Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + JConstants.DEFAULT_HEARTBEAT_INTERVAL + StringDecoder.decode("") + JConstants.DEFAULT_HEARTBEAT_INTERVAL + StringDecoder.decode(""));
          this.heartbeatInterval = JConstants.DEFAULT_HEARTBEAT_INTERVAL;
          // zero makes the getters fall back to the default interval
          this.heartbeatInterval = 0;
        } else {
          Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + optInt);
          this.heartbeatInterval = optInt;
        }
        // Only a positive server interval clears the backoff, so the new interval takes effect at
        // once.
        if (this.heartbeatInterval > 0) {
          resetBackoff();
        }
      }
    }
    catch (Throwable t) {
      Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t);
    }
  }

  /**
   * The bundle must not be null; an exception from getBoolean is caught by ActionTask.execute.
   */
  public void onNetworkChanged(Bundle paramBundle)
  {
    if (PreferenceStore.getValue(this.appContext, ConfigItem.serviceStopped()).booleanValue()) {
      Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    // Cancelling both ids first means a burst of network changes leaves one task, firing 3 seconds
    // after the last change.
    MessageScheduler.getInstance().cancel(1006);
    MessageScheduler.getInstance().cancel(1007);

    // With the extra true and no connection it connects now; with a connection it sends 1006 after
    // 3 seconds; with false it sends 1007 after 3 seconds.
    if (paramBundle.getBoolean(StringDecoder.decode(""), false)) {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      if (this.connection == null)
        tryConnect();
      else
        MessageScheduler.getInstance().scheduleOnce(1006, 3000L, this.callback);
    }
    else
    {
      Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
      MessageScheduler.getInstance().scheduleOnce(1007, 3000L, this.callback);
    }
  }

  /**
   * Called when the link shows activity: cancels the reply timeout, restarts the window and clears
   * the failure count and in-flight flag.
   */
  public void resetHeartbeat()
  {
    MessageScheduler.getInstance().cancel(1022);

    this.lastActiveTime = System.currentTimeMillis();
    this.failCount = 0;
    this.sending.set(false);
    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
  }

  public ConnectService getConnection() {
    return this.connection;
  }

  public boolean isRunning() {
    return this.running;
  }

  /**
   * Grows backoffInterval only when a server interval is set; example with default 240: interval
   * 20 gives 40, then 80, then 240 once doubling reaches 120.
   */
  public void increaseBackoff() {
    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + this.backoffInterval);

    if (this.heartbeatInterval > 0) {
      if (this.backoffInterval == 0)
        this.backoffInterval = (this.heartbeatInterval * 2);
      else if (this.backoffInterval * 2 < JConstants.DEFAULT_HEARTBEAT_INTERVAL / 2)
        this.backoffInterval *= 2;
      else
        this.backoffInterval = JConstants.DEFAULT_HEARTBEAT_INTERVAL;
    }
  }

  /**
   * Effective interval in seconds: backoff if set, else the server interval, else the default.
   */
  public int getHeartbeatInterval()
  {
    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + this.backoffInterval);

    if (this.heartbeatInterval > 0) {
      if (this.backoffInterval == 0)
        return this.heartbeatInterval;
      return this.backoffInterval;
    }

    return JConstants.DEFAULT_HEARTBEAT_INTERVAL;
  }

  /**
   * Returns the doubled effective interval without changing state, or the default once the doubled
   * value reaches half the default.
   */
  public int getNextHeartbeatInterval()
  {
    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + this.backoffInterval);

    if (this.heartbeatInterval > 0)
    {
      if (this.backoffInterval == 0) {
        if (this.heartbeatInterval * 2 < JConstants.DEFAULT_HEARTBEAT_INTERVAL / 2)
          return this.heartbeatInterval * 2;
        return JConstants.DEFAULT_HEARTBEAT_INTERVAL;
      }
      if (this.backoffInterval * 2 < JConstants.DEFAULT_HEARTBEAT_INTERVAL / 2) {
        return this.backoffInterval * 2;
      }
      return JConstants.DEFAULT_HEARTBEAT_INTERVAL;
    }

    return JConstants.DEFAULT_HEARTBEAT_INTERVAL;
  }

  /**
   * Effective interval plus 5 seconds, or JConstants.DEFAULT_ALARM_DELAY when no server interval
   * is set.
   */
  public int getAlarmDelay()
  {
    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + this.backoffInterval);

    if (this.heartbeatInterval > 0) {
      if (this.backoffInterval == 0) {
        return this.heartbeatInterval + 5;
      }
      return this.backoffInterval + 5;
    }

    return JConstants.DEFAULT_ALARM_DELAY;
  }

  /**
   * Clears backoff, then calls ScheduleManager.refresh after the change.
   */
  public void resetBackoff()
  {
    this.backoffInterval = 0;
    ScheduleManager.getInstance().refresh();
  }

  /**
   * One queued action; execute matches action against fixed strings, and branches that do not
   * return end in tryConnect.
   */
  public class ActionTask extends TaskCallback
  {
    private Context context;
    private String action;
    private Bundle extras;

    public ActionTask(Context context, String action, Bundle extras)
    {
      this.context = context;
      this.action = action;
      this.extras = extras;
      this.name = StringDecoder.decode("");
    }

    @Override
    public void execute()
    {
      try
      {
        // This action connects only when there is no connection; otherwise it returns.
        if (this.action.equals(StringDecoder.decode(""))) {
          if (HeartbeatManager.this.connection != null)
            return;
        }
        else if ((this.action.equals(StringDecoder.decode(""))) || (this.action.equals(StringDecoder.decode(""))) || (this.action.equals(StringDecoder.decode("")))) {
          if (HeartbeatManager.this.connection != null) {
            if (HeartbeatManager.this.connection.getPacket() != null) {
              byte[] payload = this.extras.getByteArray(StringDecoder.decode(""));
              int disconnectTime = this.extras.getInt(StringDecoder.decode(""), -1);
              int serviceCode = this.extras.getInt(StringDecoder.decode(""), -1);
              long requestId = this.extras.getLong(StringDecoder.decode(""), -1L);
              String requestType = this.extras.getString(StringDecoder.decode(""));
              Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + disconnectTime + StringDecoder.decode("") + serviceCode + StringDecoder.decode("") + requestId + StringDecoder.decode("") + payload.length);
              // Any missing numeric field drops the message silently.
              if ((disconnectTime < 0) || (serviceCode < 0) || (requestId < 0L)) {
                return;
              }
              byte[] bytes;
              // This action hands the message to RequestManager.send instead of building a packet
              // here.
              if (this.action.equals(StringDecoder.decode("")))
              {
                RequestManager.getInstance().send(this.context, requestId, disconnectTime, serviceCode, payload, requestType);
                return;
              }

              long clientTime = 0L;
              // This action needs a nonzero client time and is dropped without one.
              if (this.action.equals(StringDecoder.decode(""))) {
                clientTime = this.extras.getLong(StringDecoder.decode(""), 0L);
                if (clientTime == 0L) {
                  Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                  return;
                }
              }

              // Builds the session packet and sends it through the singleton's current connection.
              bytes = PacketBuilder.buildSessionPacket(this.context, disconnectTime, serviceCode, requestId, payload, clientTime);
              HeartbeatManager.getInstance().getConnection().getPacket().send(bytes);
            }
            return;
          }
          // With no connection the message is not sent; control falls through to tryConnect so a
          // later send can succeed.
          Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        } else if (this.action.equals(StringDecoder.decode(""))) {
          if (this.extras != null) {
            byte[] payload = this.extras.getByteArray(StringDecoder.decode(""));
            int disconnectTime = this.extras.getInt(StringDecoder.decode(""), -1);
            int serviceCode = this.extras.getInt(StringDecoder.decode(""), -1);
            long requestId = this.extras.getLong(StringDecoder.decode(""), -1L);
            String requestType = this.extras.getString(StringDecoder.decode(""));
            long clientTime = this.extras.getLong(StringDecoder.decode(""));
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + disconnectTime + StringDecoder.decode("") + serviceCode + StringDecoder.decode("") + requestId + StringDecoder.decode("") + payload.length);
            // Unlike the branch above, this one also needs a non-empty request type and does not
            // need a live connection.
            if ((disconnectTime >= 0) && (serviceCode >= 0) && (requestId >= 0L) && (!TextUtils.isEmpty(requestType))) {
              RequestManager.getInstance().sendWithTimeout(this.context, requestId, disconnectTime, serviceCode, payload, requestType, clientTime);
            }
          }
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.onDisconnected();
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + ReportHelper.getDeviceInfo(this.context));
          DeviceInfo.refresh(this.context);
          MessageDispatcher.getInstance().dispatchEvent(this.context, 0, 0, ReportHelper.getDeviceInfo(this.context));
          Invoker.invokeSafely(this.context, StringDecoder.decode(""), null);
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.onLoggedIn();
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.connectIfAllowed(this.context);
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.enableDevice(this.context);
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          ScheduleManager.getInstance().check(this.context, false);
          HeartbeatManager.this.heartbeat(this.extras);
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
          if (this.extras != null) {
            int code = this.extras.getInt(StringDecoder.decode(""), 0);
            // Storing the code here can block later tryConnect and scheduleReconnect calls until
            // the last branch clears it.
            HeartbeatManager.this.lastAction = code;
            UdpTransport.reportErrorCode(this.context, code);
          }
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
          if (this.extras != null) {
            int code = this.extras.getInt(StringDecoder.decode(""), 0);
            HeartbeatManager.this.setState(code);
          }
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          // falls through to connect below
        } else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.onNetworkChanged(this.extras);
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.heartbeatIfNeeded(this.extras);
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.onConnectionFailed();
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.reportStateChange();
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          if (this.extras != null) {
            // Only a positive value reaches RequestManager.handleMissing.
            long timeout = this.extras.getLong(StringDecoder.decode(""), -1L);
            if (timeout > 0L)
              RequestManager.getInstance().handleMissing(this.context, timeout);
          }
          return;
        }
        else if (this.action.equals(StringDecoder.decode(""))) {
          if (this.extras != null) {
            // Only a positive id reaches RequestManager.cancel.
            long requestId = this.extras.getLong(StringDecoder.decode(""), -1L);
            if (requestId > 0L)
              RequestManager.getInstance().cancel(this.context, requestId);
          }
          return;
        }
        else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.checkCanConnect();
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.resetHeartbeat();
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          HeartbeatManager.this.disableDevice(this.context);
          return;
        } else if (this.action.equals(StringDecoder.decode(""))) {
          // Closes the link and clears lastAction and state so none of their codes blocks the
          // tryConnect that follows.
          HeartbeatManager.this.closeConnection();

          HeartbeatManager.this.lastAction = 0;
          HeartbeatManager.this.state = 0;
        } else {
          // Unknown actions are ignored.
          return;
        }

        HeartbeatManager.this.tryConnect();
      }
      catch (Throwable t) {
        Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
      }
    }
  }
}
