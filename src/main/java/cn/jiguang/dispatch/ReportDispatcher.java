/*
 * Sends report payloads over socket connections to host/port targets, taken from a single
 * configured address or from a tag-based route table, and retries on other targets when one fails.
 * dispatch picks a target from the task's remaining candidates, preferring one that already has a
 * connection entry, records the task in pendingTasks under that target and calls connectAndSend.
 * connectAndSend either sends on a live connection or opens a new one on a background thread. That
 * thread connects, flushes the pending tasks and reads responses until the socket ends. Scheduler
 * ids 50000+task sequence are 15 s per-task timeouts that re-dispatch, and ids 60000+connection
 * counter are 31 s idle timers that close the connection. Final results reach callers through
 * ReportTask action 3, which forwards them to JCoreManager.onEvent.
 */
package cn.jiguang.dispatch;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.api.ReportCallBack;
import cn.jiguang.events.EventSender;
import cn.jiguang.config5.SdkConfig;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.connect.HostPort;
import cn.jiguang.device.ByteWriter;
import cn.jiguang.log3.Logger2;
import cn.jiguang.scheduler.MessageScheduler;
import cn.jiguang.scheduler.ScheduledTask;
import cn.jiguang.socket.AbstractConnection;
import cn.jiguang.socket.NioSocketConnection;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.GeneralUtils;
import cn.jiguang.util2.StringUtils2;

import encrypted.strings.decoder.StringDecoder;

import java.io.Closeable;
import java.io.File;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDispatcher {

	/**
	 * When set, runConnection's read loop exits after the current read and the closing log uses
	 * the stopped tag and message.
	 */
	private final AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Target to (counter from nextCounter, connection); the counter forms the idle-timer id
	 * 60000+counter, which stays in 60000..69999.
	 */
	private final Map<HostPort, Pair<Integer, AbstractConnection>> connections = new ConcurrentHashMap<>();
	/**
	 * Per target, task sequence to task still waiting for a response; closeConnection removes a
	 * target's whole map and then either re-dispatches or fails every task in it.
	 */
	private final Map<HostPort, ConcurrentHashMap<Integer, DispatchTask>> pendingTasks = new ConcurrentHashMap<>();
	/**
	 * Tag key to an ordered set of valid targets; loadRoutes replaces the whole map, and only with
	 * a non-empty result.
	 */
	private Map<String, Set<HostPort>> routeMap = new HashMap<>();

	private ReportDispatcher() {
	}

	/**
	 * Persisted rolling sequence in 0..9999, so 50000+seq never reaches the 60000 idle-timer range
	 * that handleMessage checks first. If nothing is stored, a random start is used; a stored 9999
	 * yields 0 on the next call.
	 */
	public static synchronized int nextSequence(Context context) {
		Integer sequence = PreferenceStore.loadValue(context, ConfigItem.intMinusOneDefault());
		if (sequence == null) {
			sequence = Math.abs(new SecureRandom().nextInt(10000));
		}
		sequence = (sequence + 1) % 10000;
		PreferenceStore.putAll(context, ConfigItem.intMinusOneDefault().setValue(sequence));
		return sequence;
	}

	/**
	 * Removes and returns the task; returns null if the target is null or has no pending map.
	 */
	private DispatchTask removeTask(HostPort target, int seq) {
		if (target != null) {
			ConcurrentHashMap<Integer, DispatchTask> tasks = pendingTasks.get(target);
			if (tasks != null) {
				DispatchTask task = tasks.get(seq);
				tasks.remove(seq);
				return task;
			}
		}
		return null;
	}

	private static ReportDispatcher instance;
	private static int counter;

	public static ReportDispatcher getInstance() {
		if (instance == null) {
			synchronized (ReportDispatcher.class) {
				if (instance == null) {
					instance = new ReportDispatcher();
				}
			}
		}
		return instance;
	}

	/**
	 * A valid configured address overrides the route table completely; otherwise routed targets
	 * are filtered to valid ones in their route order, and the result may be empty.
	 */
	private LinkedHashSet<HostPort> resolveTargets(Context context, Set<String> tags) {
		LinkedHashSet<HostPort> targets = new LinkedHashSet<>();
		HostPort quaternaryHostPort = HostPort.parse(SdkConfig.getQuaternaryId());
		
		// 如果四级地址有效，直接使用四级地址
		if (quaternaryHostPort != null && quaternaryHostPort.isValid()) {
			targets.add(quaternaryHostPort);
		} else {
			// 四级地址无效，使用路由表
			Set<HostPort> routeTargets = findRoutes(context, tags);
			if (routeTargets != null) {
				for (HostPort hostPort : routeTargets) {
					if (hostPort != null && hostPort.isValid()) {
						targets.add(hostPort);
					}
				}
			}
		}
		
		Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + targets);
		return targets;
	}


	/**
	 * The seq parameter is the connection counter (pair.first), not the task sequence. Each send
	 * re-arms the connection idle timer and the task's 15 s timeout. An empty packet fails the
	 * task with -1.
	 */
	private void sendPacket(Context context, int seq, AbstractConnection ac, HostPort hostPort,
			DispatchTask task) {
		byte[] packet = buildPacket(context, task.data, task.type, task.seq);
		if (packet != null && packet.length != 0) {
			Logger2.debug(StringDecoder.decode(""),
					StringDecoder.decode("") + packet.length + StringDecoder.decode("") + task);
			// Set before sending so flushPending will not send this task a second time.
			task.sent = true;
			ac.send(packet);
			MessageScheduler.getInstance()
					.scheduleOnce(60000 + seq, 31000L, new ReportTask(context, hostPort));
			MessageScheduler.getInstance().scheduleOnce(50000 + task.seq, 15000L,
					new ReportTask(context, task));
		} else {
			Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + task);
			finishTask(context, task, -1);
		}
	}

	/**
	 * Runs on the TaskExecutor thread started by connectAndSend and does nothing unless the entry
	 * still exists and is not yet connected.
	 */
	private void runConnection(Context context, HostPort hostPort) {
		if (hostPort == null) {
			return;
		}
		try {
			Pair<Integer, AbstractConnection> pair = connections.get(hostPort);
			if (pair == null) {
				return;
			}
			AbstractConnection connection = pair.second;
			if (connection != null && !connection.isConnected()) {
				Logger2.debug(StringDecoder.decode(""),
						StringDecoder.decode("") + pair.first + StringDecoder.decode("") + hostPort);
				// A result of 0 means connected; pending tasks are then flushed on the event
				// thread through action 2.
				int connectResult = connection.connect(hostPort.host, hostPort.port);
				if (connectResult == 0) {
					EventSender.postRunnableMid(new ReportTask(context, 2, hostPort));
					ReportTask predicate = new ReportTask(context, hostPort);
					while (!stopped.get()) {
						try {
							ByteBuffer bb = connection.read();
							handleResponse(context, bb, hostPort);
							// Each response pushes back the 31 s idle timer for this connection.
							MessageScheduler.getInstance().scheduleOnce(60000 + pair.first, 31000L,
									predicate);
						} catch (CodedException ce) {
							// Any CodedException ends the loop; code -997 ends it without a
							// warning.
							if (ce.code != -997) {
								Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + ce);
							}
							break;
						}
					}
				} else {
					// On a failed connect this runs first, so the call below finds both map
					// entries already gone and does nothing further.
					closeConnection(context, hostPort, 0);
				}
				closeConnection(context, hostPort, 0);
				String tag;
				String message;
				if (stopped.get()) {
					tag = StringDecoder.decode("");
					message = StringDecoder.decode("");
				} else {
					tag = StringDecoder.decode("");
					message = StringDecoder.decode("");
				}
				Logger2.warn(tag, message);
			}
		} catch (Throwable th) {
			Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""), th);
		}
	}

	/**
	 * errorCode 0 means re-dispatch each pending task to its next candidate (the failed target was
	 * already removed from its candidates); any other code fails each task with that code. A 0 is
	 * turned into -2 when the device is offline, so tasks then fail instead of retrying.
	 */
	private void closeConnection(Context context, HostPort hostPort, int errorCode) {
		Pair<Integer, AbstractConnection> pair = connections.remove(hostPort);
		int hash = 0;
		if (pair != null) {
			hash = pair.first;
			GeneralUtils.closeQuietly((Closeable) pair.second);
		}
		ConcurrentHashMap<Integer, DispatchTask> tasks = pendingTasks.remove(hostPort);
		if (errorCode == 0 && !DeviceInfo.isNetworkConnected(context)) {
			errorCode = -2;
		}
		if (tasks != null && tasks.size() > 0) {
			Logger2.debug(StringDecoder.decode(""),
					errorCode == 0
							? StringDecoder.decode("") + hash + StringDecoder.decode("") + hostPort
									+ StringDecoder.decode("")
							: StringDecoder.decode("") + hash + StringDecoder.decode("") + hostPort
									+ StringDecoder.decode("") + errorCode);
			for (DispatchTask task : tasks.values()) {
				if (task != null) {
					// The old timeout is cancelled so it cannot fire a second re-dispatch for the
					// same task.
					MessageScheduler.getInstance().cancel(50000 + task.seq);
					if (errorCode == 0) {
						dispatch(context, task);
					} else {
						ReportTask reportTask = new ReportTask(context, 3, task);
						reportTask.setResultCode(errorCode);
						EventSender.postRunnableMid(reportTask);
					}
				}
			}
		} else if (hash > 0) {
			Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + hash
					+ StringDecoder.decode("") + hostPort + StringDecoder.decode(""));
		}
	}

	/**
	 * Synchronized so that two dispatches to the same new target create only one connection. A
	 * task queued on a new or still-connecting connection is not sent here; flushPending sends it
	 * once the connect succeeds.
	 */
	private synchronized void connectAndSend(Context context, HostPort hostPort,
			DispatchTask task) {
		Pair<Integer, AbstractConnection> pair = connections.get(hostPort);
		AbstractConnection connection = pair != null ? pair.second : null;
		if (connection == null) {
			// 37-byte header plus at most 30683 data bytes gives 30720, which is 0x7800, the first
			// value passed here.
			connection = new NioSocketConnection(0x7800, 0x13);
			int hash = nextCounter();
			connections.put(hostPort, new Pair<>(hash, connection));
			ReportTask reportTask = new ReportTask(context, 1, hostPort);
			TaskExecutor.execute(StringDecoder.decode(""), reportTask);
		} else if (connection.isConnected()) {
			sendPacket(context, pair.first, connection, hostPort, task);
		}
	}


	/**
	 * Ends a task for good: drops it from its target's pending map, cancels its timeout and posts
	 * the result through action 3.
	 */
	private void finishTask(Context context, DispatchTask task, int resultCode) {
		HostPort hostPort = task.target;
		if (hostPort != null) {
			ConcurrentHashMap<Integer, DispatchTask> tasks = pendingTasks.get(hostPort);
			if (tasks != null) {
				tasks.remove(task.seq);
			}
		}
		MessageScheduler.getInstance().cancel(50000 + task.seq);
		ReportTask reportTask = new ReportTask(context, 3, task);
		reportTask.setResultCode(resultCode);
		EventSender.postRunnableMid(reportTask);
	}

	/**
	 * The response carries a control byte at offset 2 (0 or 1 are accepted), the task sequence as
	 * a short at offset 15 and the result as a short at offset 17.
	 */
	private void handleResponse(Context context, ByteBuffer bb, HostPort hostPort) {
		try {
			Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + bb.array().length);
			byte control = bb.get(2);
			if (control == 1 || control == 0) {
				short seq = bb.getShort(15);
				short result = bb.getShort(17);
				Logger2.debug(StringDecoder.decode(""),
						StringDecoder.decode("") + seq + StringDecoder.decode("") + result);
				MessageScheduler.getInstance().cancel(50000 + seq);
				DispatchTask task = removeTask(hostPort, seq);
				if (task != null) {
					// 0 reports success. 401 first closes the connection, failing every other task
					// pending on that target with 401, then fails this one. Any other code retries
					// this task on its next candidate.
					if (result == 0) {
						ReportTask reportTask = new ReportTask(context, 3, task);
						reportTask.setResultCode(result);
						EventSender.postRunnableMid(reportTask);
					} else if (result == 401) {
						closeConnection(context, hostPort, result);
						finishTask(context, task, result);
					} else {
						dispatch(context, task);
					}
				}
			} else {
				Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} catch (Throwable th) {
			Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th);
		}
	}

	/**
	 * Keys whose hosts are all invalid map to an empty set. A JSONException from any entry
	 * abandons the whole load and keeps the previous map.
	 */
	private void loadRoutes(JSONObject routeJson) {
		if (routeJson != null && routeJson.length() != 0) {
			try {
				Map<String, Set<HostPort>> map = new HashMap<>();
				for (Iterator<String> iterator = routeJson.keys(); iterator.hasNext(); ) {
					String key = iterator.next();
					JSONArray array = routeJson.optJSONArray(key);
					Set<HostPort> set = new LinkedHashSet<>();
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							String host = array.getString(i);
							HostPort hostPort = HostPort.parse(host);
							if (hostPort != null && hostPort.isValid()) {
								set.add(hostPort);
							}
						}
					}
					map.put(key, set);
				}
				if (!map.isEmpty()) {
					routeMap = map;
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Hashes the timestamp text, the hex hash of the stored salt (or of the alternate stored value
	 * when the salt is empty) and the hex hash of the payload. The result is forced to 16 bytes:
	 * null gives 16 zeros, a 20-byte digest keeps its first 16 bytes, and a shorter one is
	 * zero-padded.
	 */
	private static byte[] signPayload(Context context, long timestamp, byte[] payload) {
		String salt = PreferenceStore.getValue(context, ConfigItem.stringForcedSyncedAlt());
		byte[] digest = StringUtils2.digestToBytes(timestamp
				+ StringUtils2.hashStringToHex(
						TextUtils.isEmpty(salt) ? PreferenceStore.getValue(context, ConfigItem.stringForcedAlt()) : salt)
				+ StringUtils2.hashBytesToHex(payload));
		if (digest == null) {
			return new byte[16];
		} else if (digest.length == 16) {
			return digest;
		} else {
			byte[] result = new byte[16];
			System.arraycopy(digest, 0, result, 0, Math.min(digest.length, 16));
			return result;
		}
	}

	/**
	 * Layout: length short (offset 0), version byte (2), node id int (3), timestamp long (7),
	 * 16-byte signature (15), event type int (31), sequence short (35), then data from 37. Null,
	 * empty or oversized data yields null.
	 */
	private byte[] buildPacket(Context context, byte[] data, int eventType, int seq) {
		if (data != null && data.length != 0 && data.length <= 30683) {
			byte version = 1;
			long nodeId = MessageDispatcher.getInstance().getNodeId();
			long timestamp = PreferenceStore.getValue(context, ConfigItem.longForced()).longValue();
			byte[] signature = signPayload(context, timestamp, data);
			ByteWriter writer = new ByteWriter(37 + data.length);
			writer.putShort(0);
			writer.putByte(version);
			writer.putInt(nodeId);
			writer.putLong(timestamp);
			writer.putBytes(signature);
			writer.putInt(eventType);
			writer.putShort(seq);
			writer.putBytes(data);
			// Fills the placeholder short at offset 0 with the final write position, which is the
			// total packet length.
			writer.putShortAt(writer.getPosition(), 0);
			return writer.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * Yields 1, 2 and so on up to 9999, then 0; a counter of 0 suppresses closeConnection's idle
	 * log.
	 */
	private static synchronized int nextCounter() {
		counter = (counter + 1) % 0x2710;
		return counter;
	}

	/**
	 * Returns the intersection of the route sets of all tags, each mapped through resolveKey; for
	 * example a→{h1,h2} and b→{h2,h3} give {h2}. A tag with no routes, or an empty intersection,
	 * falls back to the set stored under the final lookup key, which may be null.
	 */
	private Set<HostPort> findRoutes(Context context, Set<String> tags) {
		loadRoutesIfEmpty(context);
		if (tags != null && !tags.isEmpty()) {
			Set<HostPort> intersection = null;
			for (String tag : tags) {
				tag = resolveKey(tag);
				Set<HostPort> tagRoutes = routeMap.get(tag);
				if (tagRoutes == null || tagRoutes.isEmpty()) {
					intersection = null;
					break;
				}
				if (intersection == null) {
					// copy so the route table itself is not narrowed
					intersection = new LinkedHashSet<>(tagRoutes);
				} else {
					intersection.retainAll(tagRoutes);
				}
				if (intersection.isEmpty()) {
					intersection = null;
					break;
				}
			}
			if (intersection != null) {
				return intersection;
			}
		}
		return routeMap.get(StringDecoder.decode(""));
	}

	/**
	 * Compares the hash code first and then the full string, so each known key lands on one index;
	 * the indexes are grouped onto four shared route keys. Index 14, empty input and unknown keys
	 * missing from routeMap fall through to the last return; an unknown key present in routeMap is
	 * returned unchanged.
	 */
	private String resolveKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return StringDecoder.decode("");
		}
		int index = -1;
		switch (key.hashCode()) {
		case -1245458676:
			if (key.equals(StringDecoder.decode(""))) {
				index = 7;
			}
			break;
		case -1177318867:
			if (key.equals(StringDecoder.decode(""))) {
				index = 12;
			}
			break;
		case -1091230153:
			if (key.equals(StringDecoder.decode(""))) {
				index = 2;
			}
			break;
		case -1051289244:
			if (key.equals(StringDecoder.decode(""))) {
				index = 9;
			}
			break;
		case -1039745817:
			if (key.equals(StringDecoder.decode(""))) {
				index = 14;
			}
			break;
		case -820729752:
			if (key.equals(StringDecoder.decode(""))) {
				index = 8;
			}
			break;
		case -693746763:
			if (key.equals(StringDecoder.decode(""))) {
				index = 1;
			}
			break;
		case -295020531:
			if (key.equals(StringDecoder.decode(""))) {
				index = 13;
			}
			break;
		case -31313123:
			if (key.equals(StringDecoder.decode(""))) {
				index = 0;
			}
			break;
		case 96275:
			if (key.equals(StringDecoder.decode(""))) {
				index = 5;
			}
			break;
		case 2986591:
			if (key.equals(StringDecoder.decode(""))) {
				index = 6;
			}
			break;
		case 93223301:
			if (key.equals(StringDecoder.decode(""))) {
				index = 4;
			}
			break;
		case 907150721:
			if (key.equals(StringDecoder.decode(""))) {
				index = 11;
			}
			break;
		case 1350272347:
			if (key.equals(StringDecoder.decode(""))) {
				index = 3;
			}
			break;
		case 1973539834:
			if (key.equals(StringDecoder.decode(""))) {
				index = 10;
			}
			break;
		default:
			break;
		}
		switch (index) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return StringDecoder.decode("");
		case 7:
		case 8:
		case 9:
			return StringDecoder.decode("");
		case 10:
		case 11:
		case 12:
			return StringDecoder.decode("");
		case 13:
			return StringDecoder.decode("");
		case 14:
			break;
		default:
			if (routeMap.containsKey(key)) {
				return key;
			}
			break;
		}
		return StringDecoder.decode("");
	}

	/**
	 * Lazily parses the stored route JSON, and only while the table is empty; bad JSON leaves it
	 * empty.
	 */
	private void loadRoutesIfEmpty(Context context) {
		if (routeMap == null || routeMap.isEmpty()) {
			String routeText = PreferenceStore.getValue(context, ConfigItem.stringForcedSynced());
			if (!TextUtils.isEmpty(routeText)) {
				try {
					JSONObject json = new JSONObject(routeText);
					loadRoutes(json);
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Called after a successful connect. Sends every pending task not yet marked sent, then arms
	 * the idle timer even if nothing was pending.
	 */
	private void flushPending(Context context, HostPort hostPort) {
		Logger2.debug(StringDecoder.decode(""),
				StringDecoder.decode("") + hostPort + StringDecoder.decode(""));
		ConcurrentHashMap<Integer, DispatchTask> tasks = pendingTasks.get(hostPort);
		Pair<Integer, AbstractConnection> pair = connections.get(hostPort);
		if (pair == null) {
			return;
		}
		if (tasks != null) {
			AbstractConnection connection = pair.second;
			if (connection != null && connection.isConnected()) {
				for (DispatchTask task : tasks.values()) {
					if (task != null && !task.sent) {
						sendPacket(context, pair.first, connection, hostPort, task);
					}
				}
			}
		}
		MessageScheduler.getInstance().scheduleOnce(60000 + pair.first, 31000L,
				new ReportTask(context, hostPort));
	}

	/**
	 * Used both as a scheduler callback (handleMessage, chosen by message id) and as a Runnable
	 * (run, chosen by action). The two-argument constructor leaves action 0, so its instances only
	 * act through handleMessage.
	 */
	public static class ReportTask extends ScheduledTask implements Runnable {

		private int action;
		private int resultCode;
		private final Object payload;
		private Context context;

		public ReportTask(Context context, int action, Object payload) {
			this.context = context;
			this.action = action;
			this.payload = payload;
		}

		public ReportTask(Context context, Object payload) {
			this.context = context;
			this.payload = payload;
		}

		public int setResultCode(int resultCode) {
			return (this.resultCode = resultCode);
		}

		@Override
		public void handleMessage(Message message) {
			// Ids of 60000 and up are connection idle timers, checked first. Ids 50000 to 59999
			// are task timeouts, which drop the task from its current target and retry it on the
			// next candidate.
			if (message.what >= 60000) {
				if (payload instanceof HostPort) {
					Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + payload);
					ReportDispatcher.getInstance().closeConnection(context, (HostPort) payload, 0);
				}
			} else if (message.what >= 50000) {
				if (payload instanceof ReportDispatcher.DispatchTask) {
					DispatchTask task = (DispatchTask) payload;
					Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + task);
					ReportDispatcher.getInstance().removeTask(task.target, task.seq);
					ReportDispatcher.getInstance().dispatch(context, task);
				}
			}
		}

		@Override
		public void run() {
			try {
				// 1 runs the connection thread, 2 flushes pending tasks and 3 delivers a task's
				// final result with resultCode.
				switch (action) {
				case 1:
					if (payload instanceof HostPort) {
						ReportDispatcher.getInstance().runConnection(context, (HostPort) payload);
					}
					break;
				case 2:
					if (payload instanceof HostPort) {
						ReportDispatcher.getInstance().flushPending(context, (HostPort) payload);
					}
					break;
				case 3:
					if (payload instanceof DispatchTask) {
						DispatchTask task = (DispatchTask) payload;
						Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + task
								+ StringDecoder.decode("") + resultCode);
						JCoreManager.onEvent(context, StringDecoder.decode(""), 61, "", null, resultCode,
								task.body, task.data, task.type, task.file, task.tags, task.callBack,
								task.extra);
					}
					break;
				default:
					break;
				}
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * candidates shrinks by one on each dispatch attempt, and target is the target of the current
	 * attempt. seq stays -1 until createTask assigns it.
	 */
	public static class DispatchTask {

		public JSONObject body;
		public byte[] data;
		public File file;
		public Set<String> tags;
		public int type;
		public int seq = -1;
		public  LinkedHashSet<HostPort> candidates;
		public  HostPort target;
		public  boolean sent;
		public transient ReportCallBack callBack;
		public transient String extra;

		@Override
		public String toString() {
			return StringDecoder.decode("") + tags + StringDecoder.decode("") + seq
					+ StringDecoder.decode("") + target + StringDecoder.decode("")
					+ candidates + "";
		}
	}

	/**
	 * Leaves candidates null, which makes the first dispatch call resolve targets and arm the
	 * timeout.
	 */
	public DispatchTask createTask(Context context, JSONObject body, byte[] data, int type,
			File file, Set<String> tags, ReportCallBack callBack, String extra) {
		DispatchTask task = new DispatchTask();
		task.body = body;
		task.type = type;
		task.data = data;
		task.file = file;
		task.tags = tags;
		task.seq = nextSequence(context);
		task.callBack = callBack;
		task.extra = extra;
		return task;
	}

	/**
	 * Each call tries one candidate and removes it, so a task tries each target at most once. For
	 * example, candidates [A,B] with a connection to B pick B; a failure then tries A, and after
	 * that the empty set fails with -1.
	 */
	public void dispatch(Context context, DispatchTask task) {
		try {
			boolean firstDispatch = task.candidates == null;
			if (firstDispatch) {
				MessageScheduler.getInstance().start2(context);
				task.candidates = resolveTargets(context, task.tags);
				Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + task);
			}
			// Offline fails with -2 before any target is consumed.
			if (!DeviceInfo.isNetworkConnected(context)) {
				finishTask(context, task, -2);
				return;
			}
			if (task.candidates == null || task.candidates.isEmpty()) {
				finishTask(context, task, -1);
				return;
			}
			HostPort selected = null;
			// Prefers a candidate that already has a connection entry, which may still be
			// connecting; the order of the map's keys decides ties.
			for (HostPort hostPort : connections.keySet()) {
				if (task.candidates.contains(hostPort)) {
					Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + hostPort);
					selected = hostPort;
					break;
				}
			}
			if (selected == null) {
				selected = task.candidates.iterator().next();
				Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + selected);
			}
			task.target = selected;
			task.candidates.remove(selected);
			// Only the first attempt arms the timeout here; later attempts rely on sendPacket
			// re-arming it on each send.
			if (firstDispatch) {
				MessageScheduler.getInstance().scheduleOnce(50000 + task.seq, 15000L,
						new ReportTask(context, task));
			}
			ConcurrentHashMap<Integer, DispatchTask> tasks = pendingTasks.get(selected);
			if (tasks == null) {
				tasks = new ConcurrentHashMap<>();
				pendingTasks.put(selected, tasks);
			}
			// Cleared so that flushPending sends the task again on the new target's connection.
			task.sent = false;
			tasks.put(task.seq, task);
			connectAndSend(context, selected, task);
		} catch (Throwable th) {
			Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th);
		}
	}

}
