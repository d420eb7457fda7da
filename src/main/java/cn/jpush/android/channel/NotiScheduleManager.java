/*
 * Keeps a time-ordered list of notification actions, saved as a JSON array in shared preferences,
 * and drives it with one alarm. addSchedule reloads the list, merges the new item by time and
 * passes every item through handleItem, which keeps future items and acts on due ones. The
 * survivors are saved and an alarm is set for the earliest. Flagged items are never saved but wait
 * in pendingItems until the next load, so saveSchedules relies on loadSchedules having created
 * that list.
 */
package cn.jpush.android.channel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.service.SchedulerReceiver;
import cn.jpush.android.util.DateUtils;

import obfuscated.text.decoder.StringDecoder;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotiScheduleManager {

	private LinkedList<ScheduleItem> scheduled;
	/**
	 * Survives reloads because loadSchedules only creates it when it is still null.
	 */
	private LinkedList<ScheduleItem> pendingItems;

	/**
	 * Compares instead of subtracting, so large millisecond times cannot overflow into a wrong
	 * order.
	 */
	private final Comparator<ScheduleItem> timeComparator =
			new Comparator<ScheduleItem>() {
		public int compare(ScheduleItem o1, ScheduleItem o2) {
			return ScheduleItem.getTime(o1) < ScheduleItem.getTime(o2)
					? -1
					: ScheduleItem.getTime(o1) == ScheduleItem.getTime(o2) ? 0 : 1;
		}
	};

	private static volatile NotiScheduleManager instance;

	/**
	 * Gets instance.
	 *
	 * @return the instance
	 */
	public static NotiScheduleManager getInstance() {
		if (instance == null) {
			synchronized (NotiScheduleManager.class) {
				if (instance == null) {
					instance = new NotiScheduleManager();
				}
			}
		}
		return instance;
	}

	private NotiScheduleManager() {
	}

	/**
	 * Appends to schedule only what must still wait; anything else is dropped from the saved list.
	 * A due content item with an expiry parsed from attachBody is shown and followed by a cancel
	 * entry: with now at 1000 and an expiry of 5000, it adds ScheduleItem(5000, flags).
	 */
	private static void handleItem(Context context, LinkedList<ScheduleItem> schedule,
			long currentTime, ScheduleItem item) {
		if (item == null) {
			return;
		}

		// A message whose hint matches this constant is dropped before any time check.
		if (ScheduleItem.getMessage(item) != null
				&& TextUtils.equals(ScheduleItem.getMessage(item).hint,
				StringDecoder.decode(""))) {
			Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		if (ScheduleItem.getTime(item) > currentTime) {
			schedule.add(item);
			return;
		}

		// Due entries without content are cancel entries whose request code is the notification
		// id.
		if (!ScheduleItem.isHasContent(item)) {
			Logger.d(StringDecoder.decode(""), StringDecoder.decode("")
					+ item);
			NotificationHelper.cancelNotificationId(context,
					ScheduleItem.getRequestCode(item));
			return;
		}

		// If the message is null, or removeMatchedCancel reports a match for its id and tag,
		// nothing is shown and the item is only logged.
		if (ScheduleItem.getMessage(item) != null && !NotificationRecords.removeMatchedCancel(context,
				ScheduleItem.getMessage(item).msgId, ScheduleItem.getMessage(item).notifyTag)) {
			long t = DateUtils.parseTime(ScheduleItem.getMessage(item).attachBody);
			int v = NotificationHelper.computeFlags(ScheduleItem.getMessage(item));
			// With no expiry, the message is shown now with no follow-up. If the expiry has
			// already passed, the flags-derived id is cancelled instead of showing. With a later
			// expiry, it is shown now and its cancel is queued.
			if (t <= 0) {
				Logger.d(StringDecoder.decode(""), StringDecoder.decode(
						"") + item);
				NotificationHelper.DispatchTask.handleDispatch(context,
						ScheduleItem.getMessage(item));
			} else if (t <= currentTime) {
				Logger.d(StringDecoder.decode(""), StringDecoder.decode(
						"") + item);
				NotificationHelper.cancelNotificationId(context, v);
			} else {
				Logger.d(StringDecoder.decode(""), StringDecoder.decode(
						"") + item);
				NotificationHelper.DispatchTask.handleDispatch(context,
						ScheduleItem.getMessage(item));
				schedule.add(new ScheduleItem(t, v));
			}
		} else
			Logger.d(StringDecoder.decode(""), StringDecoder.decode(
					"") + item + StringDecoder.decode(""));
	}

	private void scheduleAlarm(Context context, ScheduleItem item) {
		try {
			Logger.d(StringDecoder.decode(""), StringDecoder.decode(
					"") + item);
			Intent intent = new Intent(context, SchedulerReceiver.class);
			intent.setAction(StringDecoder.decode(""));
			// The fixed request code and action make every call reuse one PendingIntent, so each
			// new alarm replaces the previous one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					1000, intent,
					PendingIntent.FLAG_IMMUTABLE);
			AlarmManager am = (AlarmManager) context.
					getSystemService(StringDecoder.decode(""));
			if (am != null) {
				// From KitKat on, the alarm may fire anywhere within a 300 ms window after the
				// item's time.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					am.setWindow(AlarmManager.RTC_WAKEUP, ScheduleItem.getTime(item), 300,
							pendingIntent);
				else
					am.set(AlarmManager.RTC_WAKEUP, ScheduleItem.getTime(item),
							pendingIntent);

				Logger.d(StringDecoder.decode(""), StringDecoder.decode(
						"") + DateUtils.getFormat(StringDecoder.decode(
								"")).format(new Date(ScheduleItem.getTime(item))));
			}
		} catch (Throwable e) {
			Logger.ww(StringDecoder.decode(""),
					StringDecoder.decode("") + e);
		}
	}

	/**
	 * Rebuilds scheduled from the saved JSON on every call, discarding the in-memory list; a parse
	 * error keeps the items read so far. The list is sorted only when pending items were merged.
	 */
	public void loadSchedules(Context context) {
		scheduled = new LinkedList<>();

		if (pendingItems == null) {
			pendingItems = new LinkedList<>();
		}

		// load saved schedules into memory
		String item = Sp.get(context, Key.NotiSchedule());

		if (!TextUtils.isEmpty(item)) {
			try {
				JSONArray array = new JSONArray(item);

				for (int i = 0; i < array.length(); i++) {
					scheduled.add(new ScheduleItem(array.getJSONObject(i)));
				}
			} catch (Throwable e) {
				// ignore
			}
		}

		// merge items that were kept back on the last save
		if (pendingItems.size() > 0) {
			scheduled.addAll(pendingItems);
			pendingItems.clear();

			Collections.sort(scheduled, timeComparator);
		}
	}

	/**
	 * The new item goes before the first saved item with a strictly later time, so saved times 100
	 * and 300 with a new 200 are handled as 100, 200, 300. A null item just reprocesses the saved
	 * list.
	 */
	public synchronized void addSchedule(Context context, ScheduleItem item) {
		loadSchedules(context);
		LinkedList<ScheduleItem> schedule = new LinkedList<>();
		long currentTime = System.currentTimeMillis();
		boolean anyChanged = item != null;

		for (ScheduleItem s : scheduled) {
			if (anyChanged && ScheduleItem.getTime(s) > ScheduleItem.getTime(item)) {
				handleItem(context, schedule, currentTime, item);
				anyChanged = false;
			}

			handleItem(context, schedule, currentTime, s);
		}

		if (anyChanged) {
			handleItem(context, schedule, currentTime, item);
		}

		scheduled = schedule;
		saveSchedules(context);

		// saveSchedules sorted this same list in place, so getFirst is the earliest remaining
		// time.
		if (!schedule.isEmpty()) {
			scheduleAlarm(context, schedule.getFirst());
		}
	}

	/**
	 * Flagged items go to pendingItems instead of the JSON, yet stay in scheduled for this run.
	 */
	public void saveSchedules(Context context) {
		if (scheduled != null) {
			JSONArray array = new JSONArray();

			for (ScheduleItem item : scheduled) {
				if (ScheduleItem.isFlag(item)) {
					pendingItems.add(item);
				} else
					array.put(item.toJson());
			}

			String saveText = array.toString();

			Collections.sort(scheduled, timeComparator);
			Sp.set(context, Key.NotiSchedule().set(saveText));
		}
	}

	public static class ScheduleItem {
		private long time;
		private boolean hasContent;
		private int requestCode;
		private PushMessage message;
		private boolean flag;

		public ScheduleItem(long time, int requestCode) {
			this.time = time;
			this.hasContent = false;
			this.requestCode = requestCode;
		}

		public ScheduleItem(long time, PushMessage message, boolean flag) {
			this.time = time;
			this.hasContent = true;
			this.message = message;
			this.flag = flag;
		}

		/**
		 * A missing time makes getLong throw and leaves every field at its default. flag is never
		 * restored, which matches flagged items never being saved.
		 */
		public ScheduleItem(JSONObject json) {
			try {
				time = json.getLong(StringDecoder.decode(""));
				hasContent = json.optBoolean(StringDecoder.decode(""));
				String messageText = json.optString(StringDecoder.decode(""));
				if (!TextUtils.isEmpty(messageText))
					message = PushMessage.fromJson(messageText);
				requestCode = json.optInt(StringDecoder.decode(""));
			} catch (Throwable e) {
				// ignore
			}
		}

		public static long getTime(ScheduleItem scheduleItem) {
			return scheduleItem.time;
		}

		public static boolean isFlag(ScheduleItem scheduleItem) {
			return scheduleItem.flag;
		}

		public static PushMessage getMessage(ScheduleItem scheduleItem) {
			return scheduleItem.message;
		}

		public static boolean isHasContent(ScheduleItem scheduleItem) {
			return scheduleItem.hasContent;
		}

		public static int getRequestCode(ScheduleItem scheduleItem) {
			return scheduleItem.requestCode;
		}

		/**
		 * Writes the message only for content entries and the request code only for cancel
		 * entries. It returns null if building fails.
		 */
		public JSONObject toJson() {
			try {
				JSONObject item = new JSONObject();
				item.put(StringDecoder.decode(""), time);
				item.put(StringDecoder.decode(""), hasContent);
				if (hasContent)
					item.put(StringDecoder.decode(""), message != null ? message
							.toJsonString() : null);
				else
					item.put(StringDecoder.decode(""), requestCode);
				return item;
			} catch (Throwable e) {
				// ignore
			}
			return null;
		}

		@Override
		public String toString() {
			return StringDecoder.decode("") + time +
					StringDecoder.decode("") + hasContent +
					StringDecoder.decode("") + message +
					StringDecoder.decode("") + requestCode +
					StringDecoder.decode("") + flag +
					"}";
		}
	}
}
