/*
 * Holds one push message's display, rich-media, deep-link and in-app settings as public fields,
 * and converts them between several forms. parseMessage and buildFromPayload read server JSON into
 * a new instance. toJsonString and fromJson write and read a flat JSON form of the fields.
 * toNotificationMessage copies a subset into the public NotificationMessage type. buildFromPayload
 * stores the whole payload in rawJson, and restoreState and restoreFromRaw later parse a nested
 * object of it, so rawJson must be set before either is called. Three static maps shared by every
 * instance cache per-message strings keyed by message id; extractContent writes one of them
 * through putCache on every parse path.
 */
package cn.jpush.android.message;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.IoUtils;

import encoded.encoded.text.StringDecoder;

import java.io.LineNumberReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance is a mutable bag of public fields. Field initializers give the defaults that
 * survive only when a parse path leaves a field untouched. fromJson and restoreState overwrite
 * most fields, often with their own fallbacks, so a field's default and its parsed value for an
 * absent key can differ.
 */
public class PushMessage implements Serializable {
   /**
    * A fixed serialVersionUID keeps Java serialization treating stored instances as the same class
    * across builds, as long as the field set stays compatible.
    */
   private static final long serialVersionUID = 8407025843324043625L;

   /**
    * Maps a message id to its extracted body text. putCache writes it, and it is reached from
    * extractContent on every parse path; getCache reads it. Being static, it is shared by all
    * instances for the life of the process, and nothing in this class removes entries.
    */
   private static HashMap<String, String> sTextCache = new HashMap<String, String>();

   /**
    * Maps a message id to the cacheKey read in buildFromPayload. It is written only through
    * putSecondaryCache, which skips empty ids or keys.
    */
   private static Map<String, String> sMapCache = new HashMap<>();

   private static HashMap<String, String> sExtraCache = new HashMap<String, String>();
   public String inbox;
   public int priority;
   public String category;
   public String extras;
   public String displayForeground;
   public String hint;
   public String smallIcon;
   public String largeIcon;
   public String normalSmallIcon;
   public String deeplink;
   public int failedAction;
   public String failedLink;
   public String targetPackage;
   public int resourceType;
   public String sspWxAppId;
   public String sspOriginId;
   public int sspType;
   public String richUrl;
   public String richTarget;
   public String webPagePath;
   public int richWidth;
   public int richFlag;
   public Integer extraId;
   public String extraText;
   public long timestamp;
   public String extraLabel;
   public boolean isOffline;
   public boolean isLocal;
   public long expireTime;
   public String payload;
   public String developerArg;
   public String attachUrl;
   public String attachTitle;
   public String attachBody;
   public String titleOverride;
   public int richTimeout;
   public int richInterval;
   public String appId;
   public int gridRow;
   public int gridCol;
   public int gridSpan;
   public String channelGroup;
   public int sendMode;
   public int sendLevel;
   public String iconName;
   public int inAppType;
   public int inAppDuration;
   public boolean inAppVisible;
   public boolean inAppSilent;
   public String inAppIcon;
   public String inAppLink;
   public String inAppHint;
   public String appKey;
   public String msgId;
   public int notifyId;
   public int sendVersion;
   public String decodedBody;
   public String notifyTag;
   public String rawJson;
   public int renderType;
   public boolean isSubTask;
   public int builderId;
   public String subject;
   public String summary;
   public String detail;
   public String footer;
   public int errorCode;
   public boolean enabled;
   public int mode;
   public String title;
   public String subtitle;
   public String content;
   public int style;
   public String bigText;
   public String bigPicPath;
   /**
    * -1 marks "no index". fromJson uses the same -1 fallback, so a missing key keeps this meaning
    * after a round trip.
    */
   public int msgIndex = -1;
   public int type = 0;
   /**
    * -1 is also the fallback restoreState uses when the nested raw object lacks this key. fromJson
    * instead yields 0 for a missing key.
    */
   public int alertType = -1;
   public String channelId = "";
   public int sendCount = 0;
   public boolean isWmDeepLink = false;
   public boolean isRichPush = false;
   public int richType = 0;
   /**
    * Starts empty so that toJsonString's join and toNotificationMessage get a list. fromJson
    * replaces it only when the stored string is non-empty, and applyRichMedia replaces it only for
    * rich types 1 to 3.
    */
   public ArrayList<String> resourceList = new ArrayList<>();
   public String richMessage = "";
   public String richHint = "";
   public byte platform = 0;
   /**
    * Both sizes default to 200.0, the same fallback fromJson passes to optDouble, so an absent key
    * round-trips to the default.
    */
   public double imageWidth = 200.0;
   public double maxHeight = 200.0;
   public String cacheKey = "";
   public String hintText = "";
   public String remark = "";
   public String inAppTitle = "";
   public String inAppBody = "";
   public int inAppMsgType = 1;
   public int inAppShowType = 2;
   public int inAppShowPos = 0;
   public int inAppEnable = 0;
   public int inAppStyle = 0;
   public int inAppAnimation = 0;
   public int inAppDelay = 1;
   public int inAppLoop = 0;
   public String inAppTag = "";
   public int inAppLevel = 0;
   public long inAppTimestamp = 0;
   public int inAppPriority = 0;
   public int inAppRetry = 0;
   public int inAppCount = 0;
   public int inAppVersion = 1;
   public int inAppIndex = 1;
   /**
    * These three defaults are decoded once per construction. fromJson overwrites them with
    * optString, so a missing key there gives an empty string rather than this default.
    */
   public String dialogTitle = StringDecoder.decode("");
   public String dialogContent = StringDecoder.decode("");
   public String dialogButton = StringDecoder.decode("");
   /**
    * fromJson reads these four with optInt and no fallback, so an absent key gives 0, not 14, 14,
    * 9 or 5. restoreFromRaw reads dialogRadius with 5 as its fallback.
    */
   public int titleSize = 14;
   public int contentSize = 14;
   public int iconSize = 9;
   public int dialogRadius = 5;
   public float titleScale = 1.0f;
   public float contentScale = 1.0f;
   public String popupColor = "";
   public int popupLayout = 2;
   public int popupGravity = 2;
   public String bannerImage = "";
   public String bannerText = "";
   public float dimAlpha = 0.6f;
   public String bgColor = "";
   public String textColor = "";
   /**
    * restoreFromRaw appends the large icon here without clearing the list, so calling it twice on
    * one instance adds the icon twice. fromJson rebuilds the list from a separator-joined string.
    */
   public ArrayList<String> tagList = new ArrayList<>();
   public int popupType = 0;
   public int popupHeight = 180;
   public int pageFlag = 0;
   public int pageCount = 0;
   public String pageTitle = "";
   public String inAppSubtitle = "";
   public String inAppOrigin = "";
   /**
    * Serialized by toJsonString as a JSON array of doubles and rebuilt by fromJson as floats. Each
    * value therefore keeps only float precision across a round trip.
    */
   public ArrayList<Float> coordinateList = new ArrayList<>();
   public int speedLimit = 0;
   public int retryCount = 0;
   /**
    * -1 is both the field default and fromJson's optDouble fallback, so "unset" survives a round
    * trip.
    */
   public float threshold = -1;
   /**
    * Defaults to 1 here, but fromJson reads both priority fields with plain optInt, so an absent
    * key becomes 0 after deserialization.
    */
   public int priorityLevel = 1;
   public int priorityGroup = 1;

   /**
    * Fills the in-app fields of an existing instance from its own rawJson and returns that same
    * instance, not a copy. It returns null when the nested object is missing or when any exception
    * occurs. One such case is rawJson that does not parse, which is why callers must set rawJson
    * first, as buildFromPayload does.
    */
   public static PushMessage restoreFromRaw(Context context, PushMessage ctx) {
      JSONObject optJSONObject;
      try {
         optJSONObject = new JSONObject(ctx.rawJson).optJSONObject(StringDecoder.decode(""));
         if (optJSONObject == null) {
            return null;
         }
         // Must run before the copies below, because restoreState fills title, content and
         // largeIcon, including the app-name fallback for an empty title. restoreState returns
         // early when the raw error code is non-zero, yet this method still continues and returns
         // the instance.
         ctx.restoreState(context);

         ctx.inAppTitle = ctx.title;
         ctx.inAppBody = ctx.content;
         // Each optInt here has its own fallback for an absent key. For example, a payload without
         // the retry key gets inAppRetry 10 and inAppDuration 2.
         ctx.inAppRetry = optJSONObject.optInt(StringDecoder.decode(""), 10);
         ctx.bannerText = optJSONObject.optString(StringDecoder.decode(""), "");
         ctx.inAppDuration = optJSONObject.optInt(StringDecoder.decode(""), 2);
         // Only the exact value 1 counts as visible. A stored 2 gives false, unlike restoreState's
         // enabled test, which accepts any value of at least 1.
         ctx.inAppVisible = optJSONObject.optInt(StringDecoder.decode(""), 0) == 1;
         ctx.inAppShowPos = optJSONObject.optInt(StringDecoder.decode(""), 0);
         ctx.dialogRadius = optJSONObject.optInt(StringDecoder.decode(""), 5);
         // The large icon is appended to tagList only when non-empty, so an empty icon string adds
         // nothing.
         String largeIcon = ctx.largeIcon;
         if (!TextUtils.isEmpty(largeIcon)) {
            ctx.tagList.add(largeIcon);
         }

         ctx.titleOverride = optJSONObject.optString(StringDecoder.decode(""), "");
         ctx.richTimeout = optJSONObject.optInt(StringDecoder.decode(""), 10);
         ctx.inAppPriority = optJSONObject.optInt(StringDecoder.decode(""), 1);
         // Packs title, body and icon into a small JSON string stored in bgColor. JSONObject.put
         // with a null value drops that key. This can happen to largeIcon when restoreState
         // returned before setting it.
         JSONObject inAppJson = new JSONObject();
         inAppJson.put(StringDecoder.decode(""), ctx.inAppTitle);
         inAppJson.put(StringDecoder.decode(""), ctx.inAppBody);
         inAppJson.put(StringDecoder.decode(""), largeIcon);
         ctx.bgColor = inAppJson.toString();
         return ctx;
      } catch (Throwable e) {
      }
      return null;
   }

   /**
    * Parses a received message string into a new instance, accepting two layouts: fields nested
    * under one payload object, or the same fields at the top level. On success it forces errorCode
    * 0, enabled true and appId to this app's package name. On any exception it logs, reports code
    * 996 through ReportHelper with the source tag, and returns null.
    */
   public static PushMessage parseMessage(Context context, String str, String source) {
      PushMessage message = new PushMessage();

      try {
         JSONObject jSONObject = new JSONObject(str);
         message.msgId = jSONObject.optString(StringDecoder.decode(""));

         // When the first id key is missing or empty, a second key is tried. If both are empty,
         // msgId stays empty, and extractContent then returns null without caching.
         message.msgId = message.msgId.isEmpty() ? jSONObject.optString(StringDecoder.decode(""))
                 : message.msgId;

         // Besides returning the body text, extractContent stores it in sTextCache under msgId, so
         // getCache can find it later.
         message.decodedBody = extractContent(message.msgId, jSONObject);
         message.platform = (byte) jSONObject.optInt(StringDecoder.decode(""));

         // -1 is a sentinel for "no version key". Any other value later overrides the renderType
         // chosen from the payload layout.
         int messageVersion = jSONObject.optInt(StringDecoder.decode(""), -1);
         JSONObject payloadJson = jSONObject.optJSONObject(StringDecoder.decode(""));
         if (payloadJson != null) {
            message.content = payloadJson.optString(StringDecoder.decode(""));
            message.title = payloadJson.optString(StringDecoder.decode(""));
            message.extras = payloadJson.optString(StringDecoder.decode(""));
            message.channelId = payloadJson.optString(StringDecoder.decode(""));
            message.displayForeground = payloadJson.optString(StringDecoder.decode(""));
            message.alertType = payloadJson.optInt(StringDecoder.decode(""));
            message.priority = payloadJson.optInt(StringDecoder.decode(""));
            message.displayForeground = payloadJson.optString(StringDecoder.decode(""));
            message.attachUrl = payloadJson.optString(StringDecoder.decode(""));
            message.mode = payloadJson.optInt(StringDecoder.decode(""), 1);
            // A nested rich-media object selects render type 3 and fills the rich fields through
            // applyRichMedia. Without it, the render type is 4 and richType is set to -1 so it
            // differs from every type applyRichMedia handles.
            JSONObject receiptObject = payloadJson.optJSONObject(StringDecoder.decode(""));
            // pushMessage is only another reference to message, so writes through either name
            // change the same object.
            PushMessage pushMessage = message;
            if (receiptObject != null) {
               message.isRichPush = true;
               message.applyRichMedia(receiptObject);
               pushMessage.renderType = 3;
            } else {
               pushMessage.renderType = 4;
               pushMessage.richType = -1;
            }
         } else {
            // Flat layout: the same display fields are read from the top level, plus notifyTag,
            // which the nested branch does not read. renderType is not set here, so it stays 0
            // unless a version key is present.
            message.content = jSONObject.optString(StringDecoder.decode(""));
            message.title = jSONObject.optString(StringDecoder.decode(""));
            message.extras = jSONObject.optString(StringDecoder.decode(""));
            message.channelId = jSONObject.optString(StringDecoder.decode(""));
            message.displayForeground = jSONObject.optString(StringDecoder.decode(""));
            message.alertType = jSONObject.optInt(StringDecoder.decode(""));
            message.priority = jSONObject.optInt(StringDecoder.decode(""));
            message.displayForeground = jSONObject.optString(StringDecoder.decode(""));
            message.platform = (byte) jSONObject.optInt(StringDecoder.decode(""));
            message.notifyTag = jSONObject.optString(StringDecoder.decode(""));
            message.attachUrl = jSONObject.optString(StringDecoder.decode(""));
         }

         // For example, a version value of 2 gives renderType 2, even when the nested branch had
         // set 3 or 4.
         if (messageVersion != -1) {
            message.renderType = messageVersion;
         }

         message.errorCode = 0;
         message.enabled = true;
         message.appId = context.getPackageName();
         return message;
      } catch (Throwable th) {
         // msgId is non-empty here only if the failure happened after it was read. In that case
         // the report carries the real id and whatever platform byte was parsed; otherwise it
         // carries a decoded fallback id and platform 0.
         Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + th);
         String str2 = StringDecoder.decode("");
         byte b = 0;
         if (!TextUtils.isEmpty(message.msgId)) {
            str2 = message.msgId;
            b = message.platform;
         }
         ReportHelper.report(str2, source, b, 996, context);
         return null;
      }
   }

   /**
    * Rebuilds an instance from the flat JSON that toJsonString writes, reading each key in nearly
    * the same order. Most reads use optX without a fallback, so absent keys give 0, an empty
    * string or false rather than the field defaults. Only the split sections have their own catch.
    * A failure anywhere else, including bad input, logs a warning and returns null.
    */
   public static PushMessage fromJson(String str) {
      PushMessage ctx;
      JSONObject jSONObject;
      try {
         jSONObject = new JSONObject(str);
         ctx = new PushMessage();
         ctx.msgIndex = jSONObject.optInt(StringDecoder.decode(""), -1);
         ctx.appId = jSONObject.optString(StringDecoder.decode(""));
         ctx.appKey = jSONObject.optString(StringDecoder.decode(""));
         ctx.msgId = jSONObject.optString(StringDecoder.decode(""));

         // decodedBody is recomputed from the JSON rather than copied, and the call also refreshes
         // sTextCache for this id.
         ctx.decodedBody = extractContent(ctx.msgId, jSONObject);
         ctx.notifyId = jSONObject.optInt(StringDecoder.decode(""));
         ctx.sendVersion = jSONObject.optInt(StringDecoder.decode(""));
         ctx.notifyTag = jSONObject.optString(StringDecoder.decode(""));
         ctx.rawJson = jSONObject.optString(StringDecoder.decode(""));
         ctx.renderType = jSONObject.optInt(StringDecoder.decode(""));
         ctx.isSubTask = jSONObject.optBoolean(StringDecoder.decode(""));
         ctx.builderId = jSONObject.optInt(StringDecoder.decode(""));
         ctx.type = jSONObject.optInt(StringDecoder.decode(""));
         ctx.subject = jSONObject.optString(StringDecoder.decode(""));
         ctx.summary = jSONObject.optString(StringDecoder.decode(""));
         ctx.detail = jSONObject.optString(StringDecoder.decode(""));
         ctx.footer = jSONObject.optString(StringDecoder.decode(""));
         ctx.errorCode = jSONObject.optInt(StringDecoder.decode(""));
         ctx.enabled = jSONObject.optBoolean(StringDecoder.decode(""));
         ctx.mode = jSONObject.optInt(StringDecoder.decode(""));
         ctx.title = jSONObject.optString(StringDecoder.decode(""));
         ctx.subtitle = jSONObject.optString(StringDecoder.decode(""));
         ctx.content = jSONObject.optString(StringDecoder.decode(""));
         ctx.style = jSONObject.optInt(StringDecoder.decode(""));
         ctx.bigText = jSONObject.optString(StringDecoder.decode(""));
         ctx.bigPicPath = jSONObject.optString(StringDecoder.decode(""));
         ctx.inbox = jSONObject.optString(StringDecoder.decode(""));
         ctx.priority = jSONObject.optInt(StringDecoder.decode(""));
         ctx.category = jSONObject.optString(StringDecoder.decode(""));
         ctx.extras = jSONObject.optString(StringDecoder.decode(""));
         ctx.alertType = jSONObject.optInt(StringDecoder.decode(""));
         ctx.channelId = jSONObject.optString(StringDecoder.decode(""));
         ctx.displayForeground = jSONObject.optString(StringDecoder.decode(""));
         ctx.hint = jSONObject.optString(StringDecoder.decode(""));
         ctx.smallIcon = jSONObject.optString(StringDecoder.decode(""));
         ctx.largeIcon = jSONObject.optString(StringDecoder.decode(""));
         ctx.normalSmallIcon = jSONObject.optString(StringDecoder.decode(""));
         ctx.deeplink = jSONObject.optString(StringDecoder.decode(""));
         ctx.failedAction = jSONObject.optInt(StringDecoder.decode(""));
         ctx.failedLink = jSONObject.optString(StringDecoder.decode(""));
         ctx.targetPackage = jSONObject.optString(StringDecoder.decode(""));
         ctx.resourceType = jSONObject.optInt(StringDecoder.decode(""));
         ctx.isRichPush = jSONObject.optBoolean(StringDecoder.decode(""));
         ctx.richUrl = jSONObject.optString(StringDecoder.decode(""));
         ctx.richTarget = jSONObject.optString(StringDecoder.decode(""));
         ctx.webPagePath = jSONObject.optString(StringDecoder.decode(""));
         ctx.richWidth = jSONObject.optInt(StringDecoder.decode(""));
         ctx.richType = jSONObject.optInt(StringDecoder.decode(""));
         ctx.richFlag = jSONObject.optInt(StringDecoder.decode(""));
         // The stored list is one string joined with a separator, the inverse of IoUtils.join in
         // toJsonString. String.split treats its argument as a regular expression and drops
         // trailing empty strings. So a three-item list whose last item is empty comes back with
         // two items.
         try {
            String optString = jSONObject.optString(StringDecoder.decode(""));

            if (!TextUtils.isEmpty(optString)) {
               String[] parts = optString
                       .split(StringDecoder.decode(""));

               ctx.resourceList = new ArrayList<>(Arrays.asList(parts));
            }
         } catch (Throwable th2) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + th2);
         }
         ctx.richMessage = jSONObject.optString(StringDecoder.decode(""));
         ctx.richHint = jSONObject.optString(StringDecoder.decode(""));
         ctx.platform = (byte) jSONObject.optInt(StringDecoder.decode(""));
         // has() keeps extraId null when the key is absent, separating "missing" from a stored 0.
         // toJsonString omits the key when extraId is null, because put with null drops it.
         if (jSONObject.has(StringDecoder.decode(""))) {
            ctx.extraId = jSONObject.optInt(StringDecoder.decode(""));
         }

         ctx.extraText = jSONObject.optString(StringDecoder.decode(""));
         ctx.timestamp = jSONObject.optLong(StringDecoder.decode(""));
         ctx.extraLabel = jSONObject.optString(StringDecoder.decode(""));
         ctx.isOffline = jSONObject.optBoolean(StringDecoder.decode(""));
         ctx.isLocal = jSONObject.optBoolean(StringDecoder.decode(""));
         ctx.expireTime = jSONObject.optLong(StringDecoder.decode(""));
         // The optDouble fallbacks match the field defaults, so absent sizes stay 200.0 and absent
         // scales 1.0.
         ctx.imageWidth = jSONObject.optDouble(StringDecoder.decode(""), 200.0);
         ctx.maxHeight = jSONObject.optDouble(StringDecoder.decode(""), 200.0);
         ctx.payload = jSONObject.optString(StringDecoder.decode(""));
         ctx.developerArg = jSONObject.optString(StringDecoder.decode(""));
         ctx.attachUrl = jSONObject.optString(StringDecoder.decode(""));
         ctx.attachTitle = jSONObject.optString(StringDecoder.decode(""));
         ctx.attachBody = jSONObject.optString(StringDecoder.decode(""));
         ctx.isWmDeepLink = jSONObject.optBoolean(StringDecoder.decode(""));
         ctx.sspWxAppId = jSONObject.optString(StringDecoder.decode(""));
         ctx.sspOriginId = jSONObject.optString(StringDecoder.decode(""));
         ctx.sspType = jSONObject.optInt(StringDecoder.decode(""));
         ctx.remark = jSONObject.optString(StringDecoder.decode(""));
         ctx.hintText = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppTitle = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppBody = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppMsgType = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppShowType = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppShowPos = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppEnable = jSONObject.optInt(StringDecoder.decode(""));
         ctx.pageFlag = jSONObject.optInt(StringDecoder.decode(""));
         ctx.pageCount = jSONObject.optInt(StringDecoder.decode(""));
         ctx.pageTitle = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppStyle = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppAnimation = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppDelay = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppLoop = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppTag = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppLevel = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppTimestamp = jSONObject.optLong(StringDecoder.decode(""));
         ctx.inAppPriority = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppRetry = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppCount = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppVersion = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppIndex = jSONObject.optInt(StringDecoder.decode(""));
         ctx.dialogTitle = jSONObject.optString(StringDecoder.decode(""));
         ctx.dialogContent = jSONObject.optString(StringDecoder.decode(""));
         ctx.dialogButton = jSONObject.optString(StringDecoder.decode(""));
         ctx.titleSize = jSONObject.optInt(StringDecoder.decode(""));
         ctx.contentSize = jSONObject.optInt(StringDecoder.decode(""));
         ctx.iconSize = jSONObject.optInt(StringDecoder.decode(""));
         ctx.dialogRadius = jSONObject.optInt(StringDecoder.decode(""));
         ctx.titleScale = (float) jSONObject.optDouble(StringDecoder.decode(""), 1.0);
         ctx.contentScale = (float) jSONObject.optDouble(StringDecoder.decode(""), 1.0);
         ctx.popupColor = jSONObject.optString(StringDecoder.decode(""));
         ctx.popupLayout = jSONObject.optInt(StringDecoder.decode(""));
         ctx.popupHeight = jSONObject.optInt(StringDecoder.decode(""));
         ctx.popupGravity = jSONObject.optInt(StringDecoder.decode(""));
         ctx.iconName = jSONObject.optString(StringDecoder.decode(""));
         ctx.bannerImage = jSONObject.optString(StringDecoder.decode(""));
         ctx.bannerText = jSONObject.optString(StringDecoder.decode(""));
         // 0.6 repeats the field default, so a missing dim value keeps the default dimming.
         ctx.dimAlpha = (float) jSONObject.optDouble(StringDecoder.decode(""), 0.6);
         ctx.bgColor = jSONObject.optString(StringDecoder.decode(""));
         ctx.textColor = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppType = jSONObject.optInt(StringDecoder.decode(""));
         ctx.titleOverride = jSONObject.optString(StringDecoder.decode(""));
         ctx.richTimeout = jSONObject.optInt(StringDecoder.decode(""));
         ctx.richInterval = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppDuration = jSONObject.optInt(StringDecoder.decode(""));
         ctx.inAppVisible = jSONObject.optBoolean(StringDecoder.decode(""));
         ctx.inAppIcon = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppLink = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppSubtitle = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppHint = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppOrigin = jSONObject.optString(StringDecoder.decode(""));
         ctx.gridRow = jSONObject.optInt(StringDecoder.decode(""));
         ctx.gridCol = jSONObject.optInt(StringDecoder.decode(""));
         ctx.gridSpan = jSONObject.optInt(StringDecoder.decode(""));
         // The list is always replaced, so an absent array yields an empty list rather than the
         // previous contents. getDouble throws on a non-numeric element, which reaches the outer
         // catch and makes the whole call return null.
         JSONArray optJSONArray = jSONObject.optJSONArray(StringDecoder.decode(""));
         ctx.coordinateList = new ArrayList<>();
         if (optJSONArray != null) {
            int i = 0;
            while (true) {
               double d = (double) i;
               if (d >= optJSONArray.length()) {
                  break;
               }
               // Each element is read as a double and narrowed to float, matching the Float
               // element type of coordinateList.
               float f = (float) optJSONArray.getDouble((int) d);
               ctx.coordinateList.add(f);
               i++;
            }
         }
         ctx.speedLimit = jSONObject.optInt(StringDecoder.decode(""));
         ctx.retryCount = jSONObject.optInt(StringDecoder.decode(""));
         // -1 as fallback keeps the "unset" marker that the field default uses.
         ctx.threshold = (float) jSONObject.optDouble(StringDecoder.decode(""), -1);
         ctx.cacheKey = jSONObject.optString(StringDecoder.decode(""));
         ctx.inAppSilent = jSONObject.optBoolean(StringDecoder.decode(""));
         // Same split rule as resourceList. A missing or empty string keeps the list the
         // constructor made, and a split failure is only logged so that parsing continues.
         try {
            String optString2 = jSONObject.optString(StringDecoder.decode(""));

            if (!TextUtils.isEmpty(optString2)) {
               String[] split = optString2
                       .split(StringDecoder.decode(""));

               ctx.tagList = new ArrayList<>(Arrays.asList(split));
            }
         } catch (Throwable th3) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + th3);
         }

         ctx.channelGroup = jSONObject.optString(StringDecoder.decode(""));
         ctx.priorityLevel = jSONObject.optInt(StringDecoder.decode(""));
         ctx.priorityGroup = jSONObject.optInt(StringDecoder.decode(""));
         ctx.sendMode = jSONObject.optInt(StringDecoder.decode(""));
         ctx.sendLevel = jSONObject.optInt(StringDecoder.decode(""));
         return ctx;
      } catch (Throwable th4) {
         // Reached when the outer string is not a JSON object or when any read outside the two
         // inner try blocks throws. No partially filled object is returned.
         Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + th4);
         return null;
      }
   }

   /**
    * Builds an instance from a raw payload string, with str2 as appId and str3 as appKey. j is the
    * fallback id, used when three id keys tried in order are all empty. The whole payload is kept
    * in rawJson for restoreState. If the JSON constructor throws, the result is null. If a later
    * step throws, the partly filled instance is still returned after a logged warning.
    */
   public static PushMessage buildFromPayload(String str, String str2, String str3, long j) {
      PushMessage message = null;
      try {
         JSONObject jSONObject = new JSONObject(str);
         message = new PushMessage();
         String optString = jSONObject.optString(StringDecoder.decode(""), "");
         if (TextUtils.isEmpty(optString)) {
            optString = jSONObject.optString(StringDecoder.decode(""), "");
         }

         optString = TextUtils.isEmpty(optString) ? jSONObject.optString(StringDecoder.decode(""),
                 "") : optString;


         // For example, j = 42 with no usable id key gives msgId "42".
         if (TextUtils.isEmpty(optString)) optString = j + "";
         Logger.d(StringDecoder.decode(""),
                 StringDecoder.decode("") + optString);

         message.msgId = optString;
         message.appId = str2;
         message.appKey = str3;
         message.decodedBody = extractContent(optString, jSONObject);

         message.cacheKey = jSONObject.optString(StringDecoder.decode(""), "");
         // Records the cacheKey under this id in the secondary map only when both strings are
         // non-empty.
         putSecondaryCache(optString, message.cacheKey);

         // The builder id is read only when the flag equals 1; otherwise it is 0. For example, a
         // flag of 2 gives isSubTask false and builderId 0, even if a builder id key exists.
         int optInt = jSONObject.optInt(StringDecoder.decode(""), 0);
         boolean z = optInt == 1;
         optInt = z ? jSONObject.optInt(StringDecoder.decode(""), 0) : 0;
         message.isSubTask = z;
         message.builderId = optInt;
         message.rawJson = str;
         // Absent render type falls back to 3 here, while parseMessage picks 3 or 4 from the
         // payload layout.
         message.renderType = jSONObject.optInt(StringDecoder.decode(""), 3);
         message.platform = (byte) jSONObject.optInt(StringDecoder.decode(""));
         message.type = jSONObject.optInt(StringDecoder.decode(""), 0);
         message.notifyTag = jSONObject.optString(StringDecoder.decode(""), "");
         message.subject = jSONObject.optString(StringDecoder.decode(""), "");
         message.summary = jSONObject.optString(StringDecoder.decode(""), "");
         message.detail = jSONObject.optString(StringDecoder.decode(""), "");
         message.footer = jSONObject.optString(StringDecoder.decode(""), "");

      } catch (Throwable th) {
         Logger.w(StringDecoder.decode(""),
                 StringDecoder.decode("") + th.getMessage());
      }

      return message;
   }

   /**
    * Returns the body text under a fixed key and caches it under the id str. It returns null when
    * str is empty or the JSON is null. An absent key returns an empty string, which putCache
    * refuses to store.
    */
   public static String extractContent(String str, JSONObject jSONObject) {
      if (!TextUtils.isEmpty(str) && jSONObject != null) {
         try {
            String str2 = jSONObject.optString(StringDecoder.decode(""), "");
            Logger.d(StringDecoder.decode(""),
                    StringDecoder.decode("") + str2);
            putCache(str, str2);
            return str2;
         } catch (Throwable ignored) {
            return null;
         }
      }
      return null;
   }

   /**
    * Empty ids and empty texts are ignored, so an empty body never overwrites a text already
    * cached for that id.
    */
   public static void putCache(String str, String str2) {
      if (sTextCache != null && !TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2)) {
         sTextCache.put(str, str2);
      }
   }

   /**
    * Fills rich-media fields from a nested object and marks the message as rich. It is called by
    * parseMessage and by restoreState. The URL and target are trimmed first, so whitespace-only
    * values become empty and skip the prefix check below.
    */
   private void applyRichMedia(JSONObject richJson) {
      this.isRichPush = true;

      this.richUrl = richJson.optString(StringDecoder.decode(""), "").trim();

      this.richTarget = richJson.optString(StringDecoder.decode(""), "").trim();

      // A non-empty URL that AppUtils.isValidPattern rejects gets a decoded prefix prepended and
      // is logged. An empty URL is left empty.
      if (!TextUtils.isEmpty(this.richUrl) && !AppUtils.isValidPattern(this.richUrl)) {
         this.richUrl = StringDecoder.decode("") + this.richUrl;
         Logger.i(StringDecoder.decode(""),
                 StringDecoder.decode("") + this.richUrl);

      }


      this.richType = richJson.optInt(StringDecoder.decode(""), 0);

      this.richWidth = richJson.optInt(StringDecoder.decode(""), 0);

      this.richFlag = richJson.optInt(StringDecoder.decode(""), 0);

      int i = this.richType;
      // Only rich types 1, 2 and 3 carry a resource array. For example, richType 0 leaves any
      // existing resourceList untouched.
      if (3 == i || 2 == i || 1 == i) {
         this.resourceList = IoUtils.toStringList(richJson.optJSONArray(StringDecoder.decode("")));

      }


      this.richMessage = richJson.optString(StringDecoder.decode(""), "");

      this.richHint = richJson.optString(StringDecoder.decode(""), "");

   }

   /**
    * HashMap.get returns null for an unknown id. The empty-string result applies only when the map
    * reference is null.
    */
   public static String getCache(String str) {
      return sTextCache != null ? sTextCache.get(str) : "";
   }

   public static void putSecondaryCache(String str, String str2) {
      if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2)) {
         sMapCache.put(str, str2);
      }
   }

   /**
    * Takes a string made of two header lines followed by a JSON object, and returns one string
    * value from that JSON. It returns null when the input is empty, when either header line is
    * missing, when too little text follows the headers, or when parsing throws.
    */
   public static String parseBodyContent(String str) {
      if (!TextUtils.isEmpty(str)) {
         try {
            LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(str));

            CharSequence readLine = lineNumberReader.readLine();
            String readLine2 = lineNumberReader.readLine();
            if (readLine == null) {
               Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));

            } else if (readLine2 == null) {
               Logger.e(StringDecoder.decode(""), StringDecoder.decode(""));

            } else {

               // The JSON body follows the first two lines and their line breaks
               int length = readLine.length() + readLine2.length() + 2;
               // The offset counts one character per line break. For example, "ab\ncde\n{...}"
               // gives 2 + 3 + 2 = 7, and substring(7) starts at the brace. At least two
               // characters must follow the offset, so a body of one character is rejected.
               if (str.length() > length + 1) {

                  str = new JSONObject(str.substring(length)).optString(StringDecoder.decode(""), "");
                  Logger.d(StringDecoder.decode(""),
                          StringDecoder.decode("") + str);

                  return str;
               }

               Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));

            }
         } catch (Throwable th) {

            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());

         }
      }
      return null;
   }

   /**
    * Creates a new PushIdentity around this instance on each call.
    */
   public PushIdentity asWrapper() {
      return new PushIdentity(this);
   }

   /**
    * Fills display fields from a nested object in rawJson. A non-zero error code stops after
    * errorCode is stored, leaving the other fields as they were. If the nested object is missing,
    * the first read on it throws. Every exception is logged and swallowed, so fields set before
    * the failure keep their new values.
    */
   public void restoreState(Context context) {
      try {
         JSONObject optJSONObject = new JSONObject(this.rawJson).optJSONObject(StringDecoder.decode(""));
         this.errorCode = optJSONObject.optInt(StringDecoder.decode(""), 0);

         if (this.errorCode != 0) {
            return;
         }
         // Any value of at least 1 enables the message; for example, 2 gives true and 0 gives
         // false.
         this.enabled = optJSONObject.optInt(StringDecoder.decode(""), 0) >= 1;
         this.mode = optJSONObject.optInt(StringDecoder.decode(""), 1);
         this.title = optJSONObject.optString(StringDecoder.decode(""), "");
         this.subtitle = optJSONObject.optString(StringDecoder.decode(""), "");
         this.content = optJSONObject.optString(StringDecoder.decode(""), "");
         this.style = optJSONObject.optInt(StringDecoder.decode(""), 0);
         this.bigText = optJSONObject.optString(StringDecoder.decode(""), "");
         this.bigPicPath = optJSONObject.optString(StringDecoder.decode(""), "");
         this.inbox = optJSONObject.optString(StringDecoder.decode(""), "");
         this.extras = optJSONObject.optString(StringDecoder.decode(""), "");
         this.priority = optJSONObject.optInt(StringDecoder.decode(""), 0);
         this.category = optJSONObject.optString(StringDecoder.decode(""), "");
         this.alertType = optJSONObject.optInt(StringDecoder.decode(""), -1);
         this.channelId = optJSONObject.optString(StringDecoder.decode(""));
         this.displayForeground = optJSONObject.optString(StringDecoder.decode(""));
         this.smallIcon = optJSONObject.optString(StringDecoder.decode(""), "");
         this.largeIcon = optJSONObject.optString(StringDecoder.decode(""), "");
         this.hint = optJSONObject.optString(StringDecoder.decode(""), "");
         this.normalSmallIcon = optJSONObject.optString(StringDecoder.decode(""), "");
         this.hintText = optJSONObject.optString(StringDecoder.decode(""));
         // The deep-link block is optional. When it is absent, the deep-link and related fields
         // keep their previous values instead of being cleared.
         JSONObject deeplinkObject = optJSONObject.optJSONObject(StringDecoder.decode(""));
         if (deeplinkObject != null) {
            this.deeplink = deeplinkObject.optString(StringDecoder.decode(""), "");
            this.failedAction = deeplinkObject.optInt(StringDecoder.decode(""), 0);
            this.failedLink = deeplinkObject.optString(StringDecoder.decode(""), "");
            this.targetPackage = deeplinkObject.optString(StringDecoder.decode(""), "");
            this.resourceType = deeplinkObject.optInt(StringDecoder.decode(""), 0);
            this.sspWxAppId = deeplinkObject.optString(StringDecoder.decode(""), "");
            this.sspOriginId = deeplinkObject.optString(StringDecoder.decode(""), "");
            this.sspType = deeplinkObject.optInt(StringDecoder.decode(""), 0);
         }
         // An empty title falls back to the application name, so restoreFromRaw always copies a
         // non-empty in-app title when this step is reached.
         if (TextUtils.isEmpty(this.title)) {
            Logger.dd(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            this.title = AppUtils.getAppName(context);
         }
         JSONObject imgObject = optJSONObject.optJSONObject(StringDecoder.decode(""));
         // isNull is true both for an absent key and for an explicit JSON null, so rich media is
         // applied only when a real object is present.
         if (!optJSONObject.isNull(StringDecoder.decode("")) && imgObject != null) {
            applyRichMedia(imgObject);
         }

         // Clears extraId to null when the key is absent, so a stale value from an earlier parse
         // does not survive.
         if (optJSONObject.has(StringDecoder.decode(""))) {
            this.extraId = optJSONObject.optInt(StringDecoder.decode(""));
         } else {
            this.extraId = null;
         }
         this.attachUrl = optJSONObject.optString(StringDecoder.decode(""));
         this.attachTitle = optJSONObject.optString(StringDecoder.decode(""));
         this.attachBody = optJSONObject.optString(StringDecoder.decode(""));
      } catch (Throwable th) {
         Logger.ww(StringDecoder.decode(""),
                 StringDecoder.decode("") + th.getMessage());
      }
   }

   /**
    * Copies a subset of fields into a new public NotificationMessage. The resource list is
    * assigned by reference, so later changes to either list are seen by both objects.
    */
   public NotificationMessage toNotificationMessage() {
      NotificationMessage notificationMessage = new NotificationMessage();

      notificationMessage.appkey = this.appKey;
      notificationMessage.msgId = this.msgId;
      notificationMessage.notificationAlertType = this.alertType;
      notificationMessage.notificationBigPicPath = this.bigPicPath;
      notificationMessage.notificationBigText = this.bigText;
      notificationMessage.notificationBuilderId = this.builderId;
      notificationMessage.notificationCategory = this.category;
      notificationMessage.notificationContent = this.content;
      notificationMessage.notificationExtras = this.extras;
      notificationMessage.notificationId = this.notifyId;
      notificationMessage.notificationInbox = this.inbox;
      notificationMessage.notificationLargeIcon = this.largeIcon;
      notificationMessage.notificationPriority = this.priority;
      notificationMessage.notificationSmallIcon = this.smallIcon;
      notificationMessage.notificationStyle = this.style;
      notificationMessage.notificationTitle = this.title;
      notificationMessage.appId = this.appId;
      notificationMessage.notificationType = this.type;
      notificationMessage.developerArg0 = this.developerArg;
      notificationMessage.notificationChannelId = this.channelId;
      notificationMessage.isRichPush = this.isRichPush;
      notificationMessage.richType = this.richType;
      notificationMessage._webPagePath = this.webPagePath;
      notificationMessage.showResourceList = this.resourceList;
      notificationMessage.platform = this.platform;
      // The second group of copies has its own try, so a failure there still returns the object
      // with the first group already set.
      try {
         notificationMessage.deeplink = this.deeplink;
         notificationMessage.failedAction = this.failedAction;
         notificationMessage.failedLink = this.failedLink;
         notificationMessage.targetPkgName = this.targetPackage;
         notificationMessage.displayForeground = this.displayForeground;
         notificationMessage.sspWxAppId = this.sspWxAppId;
         notificationMessage.sspWmOriginId = this.sspOriginId;
         notificationMessage.sspWmType = this.sspType;
         notificationMessage.isWmDeepLink = this.isWmDeepLink;
         notificationMessage.inAppMsgTitle = this.inAppTitle;
         notificationMessage.inAppMsgContentBody = this.inAppBody;
         notificationMessage.inAppMsgType = this.inAppMsgType;
         notificationMessage.inAppMsgShowType = this.inAppShowType;
         notificationMessage.inAppMsgShowPos = this.inAppShowPos;
         notificationMessage.inAppType = this.inAppType;
         // The normal small icon is copied only when the compile-time version constant is at least
         // 408.
         if (JPushConstants.SDK_VERSION_CODE >= 408) {
            notificationMessage.notificationNormalSmallIcon = this.normalSmallIcon;
         }
      } catch (Throwable th) {
         Logger.w(StringDecoder.decode(""),
                 StringDecoder.decode("") + th.getMessage());
      }
      return notificationMessage;
   }

   /**
    * Writes the fields as flat JSON that fromJson reads back. The two string lists are joined with
    * a separator, and the coordinates become a JSON array. Any exception returns an empty string.
    * For example, Android's JSONObject.put throws for a NaN or infinite double such as imageWidth.
    * Null strings and a null extraId are dropped by put, and fromJson then reads them as empty
    * strings or null.
    */
   public String toJsonString() {
      try {
         JSONObject jSONObject = new JSONObject();
         jSONObject.put(StringDecoder.decode(""), this.msgIndex);
         jSONObject.put(StringDecoder.decode(""), this.appId);
         jSONObject.put(StringDecoder.decode(""), this.appKey);
         jSONObject.put(StringDecoder.decode(""), this.msgId);
         jSONObject.put(StringDecoder.decode(""), this.decodedBody);
         jSONObject.put(StringDecoder.decode(""), this.notifyId);
         jSONObject.put(StringDecoder.decode(""), this.sendVersion);
         jSONObject.put(StringDecoder.decode(""), this.notifyTag);
         jSONObject.put(StringDecoder.decode(""), this.renderType);
         jSONObject.put(StringDecoder.decode(""), this.isSubTask);
         jSONObject.put(StringDecoder.decode(""), this.builderId);
         jSONObject.put(StringDecoder.decode(""), this.type);
         jSONObject.put(StringDecoder.decode(""), this.subject);
         jSONObject.put(StringDecoder.decode(""), this.rawJson);
         jSONObject.put(StringDecoder.decode(""), this.summary);
         jSONObject.put(StringDecoder.decode(""), this.detail);
         jSONObject.put(StringDecoder.decode(""), this.footer);
         jSONObject.put(StringDecoder.decode(""), this.errorCode);
         jSONObject.put(StringDecoder.decode(""), this.enabled);
         jSONObject.put(StringDecoder.decode(""), this.mode);
         jSONObject.put(StringDecoder.decode(""), this.title);
         jSONObject.put(StringDecoder.decode(""), this.subtitle);
         jSONObject.put(StringDecoder.decode(""), this.content);
         jSONObject.put(StringDecoder.decode(""), this.style);
         jSONObject.put(StringDecoder.decode(""), this.bigText);
         jSONObject.put(StringDecoder.decode(""), this.bigPicPath);
         jSONObject.put(StringDecoder.decode(""), this.inbox);
         jSONObject.put(StringDecoder.decode(""), this.priority);
         jSONObject.put(StringDecoder.decode(""), this.category);
         jSONObject.put(StringDecoder.decode(""), this.extras);
         jSONObject.put(StringDecoder.decode(""), this.alertType);
         jSONObject.put(StringDecoder.decode(""), this.channelId);
         jSONObject.put(StringDecoder.decode(""), this.displayForeground);
         jSONObject.put(StringDecoder.decode(""), this.hint);
         jSONObject.put(StringDecoder.decode(""), this.smallIcon);
         jSONObject.put(StringDecoder.decode(""), this.largeIcon);
         jSONObject.put(StringDecoder.decode(""), this.normalSmallIcon);
         jSONObject.put(StringDecoder.decode(""), this.deeplink);
         jSONObject.put(StringDecoder.decode(""), this.failedAction);
         jSONObject.put(StringDecoder.decode(""), this.failedLink);
         jSONObject.put(StringDecoder.decode(""), this.targetPackage);
         jSONObject.put(StringDecoder.decode(""), this.resourceType);
         jSONObject.put(StringDecoder.decode(""), this.isRichPush);
         jSONObject.put(StringDecoder.decode(""), this.richUrl);
         jSONObject.put(StringDecoder.decode(""), this.richTarget);
         jSONObject.put(StringDecoder.decode(""), this.webPagePath);
         jSONObject.put(StringDecoder.decode(""), this.richWidth);
         jSONObject.put(StringDecoder.decode(""), this.richType);
         jSONObject.put(StringDecoder.decode(""), this.richFlag);
         // The join separator must stay the same one fromJson splits on, or the list will not
         // split back into its items.
         jSONObject.put(StringDecoder.decode(""), IoUtils.join(this.resourceList, StringDecoder.decode("")));
         jSONObject.put(StringDecoder.decode(""), this.richMessage);
         jSONObject.put(StringDecoder.decode(""), this.richHint);
         jSONObject.put(StringDecoder.decode(""), this.platform);
         jSONObject.put(StringDecoder.decode(""), this.extraId);
         jSONObject.put(StringDecoder.decode(""), this.extraText);
         jSONObject.put(StringDecoder.decode(""), this.timestamp);
         jSONObject.put(StringDecoder.decode(""), this.extraLabel);
         jSONObject.put(StringDecoder.decode(""), this.isOffline);
         jSONObject.put(StringDecoder.decode(""), this.isLocal);
         jSONObject.put(StringDecoder.decode(""), this.expireTime);
         jSONObject.put(StringDecoder.decode(""), this.imageWidth);
         jSONObject.put(StringDecoder.decode(""), this.maxHeight);
         jSONObject.put(StringDecoder.decode(""), this.payload);
         jSONObject.put(StringDecoder.decode(""), this.developerArg);
         jSONObject.put(StringDecoder.decode(""), this.attachUrl);
         jSONObject.put(StringDecoder.decode(""), this.attachTitle);
         jSONObject.put(StringDecoder.decode(""), this.attachBody);
         jSONObject.put(StringDecoder.decode(""), this.isWmDeepLink);
         jSONObject.put(StringDecoder.decode(""), this.sspWxAppId);
         jSONObject.put(StringDecoder.decode(""), this.sspOriginId);
         jSONObject.put(StringDecoder.decode(""), this.sspType);
         jSONObject.put(StringDecoder.decode(""), this.remark);
         jSONObject.put(StringDecoder.decode(""), this.hintText);
         jSONObject.put(StringDecoder.decode(""), this.inAppTitle);
         jSONObject.put(StringDecoder.decode(""), this.inAppBody);
         jSONObject.put(StringDecoder.decode(""), this.inAppMsgType);
         jSONObject.put(StringDecoder.decode(""), this.inAppShowType);
         jSONObject.put(StringDecoder.decode(""), this.inAppShowPos);
         jSONObject.put(StringDecoder.decode(""), this.inAppEnable);
         jSONObject.put(StringDecoder.decode(""), this.pageFlag);
         jSONObject.put(StringDecoder.decode(""), this.pageCount);
         jSONObject.put(StringDecoder.decode(""), this.pageTitle);
         jSONObject.put(StringDecoder.decode(""), this.inAppStyle);
         jSONObject.put(StringDecoder.decode(""), this.inAppAnimation);
         jSONObject.put(StringDecoder.decode(""), this.inAppDelay);
         jSONObject.put(StringDecoder.decode(""), this.inAppLoop);
         jSONObject.put(StringDecoder.decode(""), this.inAppTag);
         jSONObject.put(StringDecoder.decode(""), this.inAppLevel);
         jSONObject.put(StringDecoder.decode(""), this.inAppTimestamp);
         jSONObject.put(StringDecoder.decode(""), this.inAppPriority);
         jSONObject.put(StringDecoder.decode(""), this.inAppRetry);
         jSONObject.put(StringDecoder.decode(""), this.inAppCount);
         jSONObject.put(StringDecoder.decode(""), this.inAppVersion);
         jSONObject.put(StringDecoder.decode(""), this.inAppIndex);
         jSONObject.put(StringDecoder.decode(""), this.dialogTitle);
         jSONObject.put(StringDecoder.decode(""), this.dialogContent);
         jSONObject.put(StringDecoder.decode(""), this.dialogButton);
         jSONObject.put(StringDecoder.decode(""), this.titleSize);
         jSONObject.put(StringDecoder.decode(""), this.contentSize);
         jSONObject.put(StringDecoder.decode(""), this.iconSize);
         jSONObject.put(StringDecoder.decode(""), this.dialogRadius);
         jSONObject.put(StringDecoder.decode(""), this.titleScale);
         jSONObject.put(StringDecoder.decode(""), this.contentScale);
         jSONObject.put(StringDecoder.decode(""), this.popupColor);
         jSONObject.put(StringDecoder.decode(""), this.popupLayout);
         jSONObject.put(StringDecoder.decode(""), this.popupHeight);
         jSONObject.put(StringDecoder.decode(""), this.popupGravity);
         jSONObject.put(StringDecoder.decode(""), this.iconName);
         jSONObject.put(StringDecoder.decode(""), this.bannerImage);
         jSONObject.put(StringDecoder.decode(""), this.bannerText);
         jSONObject.put(StringDecoder.decode(""), this.dimAlpha);
         jSONObject.put(StringDecoder.decode(""), this.bgColor);
         jSONObject.put(StringDecoder.decode(""), this.textColor);
         jSONObject.put(StringDecoder.decode(""), IoUtils.join(this.tagList, StringDecoder.decode("")));
         jSONObject.put(StringDecoder.decode(""), this.inAppType);
         jSONObject.put(StringDecoder.decode(""), this.titleOverride);
         jSONObject.put(StringDecoder.decode(""), this.richTimeout);
         jSONObject.put(StringDecoder.decode(""), this.richInterval);
         jSONObject.put(StringDecoder.decode(""), this.inAppDuration);
         jSONObject.put(StringDecoder.decode(""), this.inAppVisible);
         jSONObject.put(StringDecoder.decode(""), this.inAppSilent);
         jSONObject.put(StringDecoder.decode(""), this.inAppIcon);
         jSONObject.put(StringDecoder.decode(""), this.inAppLink);
         jSONObject.put(StringDecoder.decode(""), this.inAppSubtitle);
         jSONObject.put(StringDecoder.decode(""), this.inAppHint);
         jSONObject.put(StringDecoder.decode(""), this.inAppOrigin);
         jSONObject.put(StringDecoder.decode(""), this.gridRow);
         jSONObject.put(StringDecoder.decode(""), this.gridCol);
         jSONObject.put(StringDecoder.decode(""), this.gridSpan);
         // Each Float is widened to double for JSONArray.put. fromJson narrows it back to float,
         // so values round-trip exactly.
         JSONArray jSONArray = new JSONArray();
         Iterator<Float> it = this.coordinateList.iterator();
         while (it.hasNext()) {
            jSONArray.put((double) it.next().floatValue());
         }
         jSONObject.put(StringDecoder.decode(""), jSONArray);
         jSONObject.put(StringDecoder.decode(""), this.speedLimit);
         jSONObject.put(StringDecoder.decode(""), this.retryCount);
         jSONObject.put(StringDecoder.decode(""), this.threshold);
         jSONObject.put(StringDecoder.decode(""), this.cacheKey);
         jSONObject.put(StringDecoder.decode(""), this.channelGroup);
         jSONObject.put(StringDecoder.decode(""), this.priorityLevel);
         jSONObject.put(StringDecoder.decode(""), this.priorityGroup);
         jSONObject.put(StringDecoder.decode(""), this.sendMode);
         jSONObject.put(StringDecoder.decode(""), this.sendLevel);
         return jSONObject.toString();
      } catch (Throwable th) {
         return "";
      }


   }

   /**
    * Builds a readable dump of most fields for logging, wrapping string values in single quotes.
    * It includes rawJson in full, so the output can be as long as the payload.
    */
   @Override
   public String toString() {
      StringBuilder bVar = new StringBuilder();

      bVar.append(StringDecoder.decode("") + this.appId + '\'');
      bVar.append(StringDecoder.decode("") + this.appKey + '\'');
      bVar.append(StringDecoder.decode("") + this.msgId + '\'');
      bVar.append(StringDecoder.decode("") + this.decodedBody + '\'');
      bVar.append(StringDecoder.decode("") + this.notifyId);
      bVar.append(StringDecoder.decode("") + this.sendVersion);
      bVar.append(StringDecoder.decode("") + this.notifyTag + '\'');
      bVar.append(StringDecoder.decode("") + this.rawJson + '\'');
      bVar.append(StringDecoder.decode("") + this.renderType);
      bVar.append(StringDecoder.decode("") + this.isSubTask);
      bVar.append(StringDecoder.decode("") + this.builderId);
      bVar.append(StringDecoder.decode("") + this.type);
      bVar.append(StringDecoder.decode("") + this.subject + '\'');
      bVar.append(StringDecoder.decode("") + this.summary + '\'');
      bVar.append(StringDecoder.decode("") + this.detail + '\'');
      bVar.append(StringDecoder.decode("") + this.footer + '\'');
      // The enabled flag is appended on its own after a decoded suffix that follows errorCode.
      bVar.append(StringDecoder.decode("") + this.errorCode + StringDecoder.decode(""));
      bVar.append(this.enabled);
      bVar.append(StringDecoder.decode("") + this.mode);
      bVar.append(StringDecoder.decode("") + this.title + '\'');
      bVar.append(StringDecoder.decode("") + this.subtitle + '\'');
      bVar.append(StringDecoder.decode("") + this.content + '\'');
      bVar.append(StringDecoder.decode("") + this.style);
      bVar.append(StringDecoder.decode("") + this.bigText + '\'');
      bVar.append(StringDecoder.decode("") + this.bigPicPath + '\'');
      bVar.append(StringDecoder.decode("") + this.inbox + '\'');
      bVar.append(StringDecoder.decode("") + this.priority);
      bVar.append(StringDecoder.decode("") + this.category + '\'');
      bVar.append(StringDecoder.decode("") + this.extras + '\'');
      bVar.append(StringDecoder.decode("") + this.alertType);
      bVar.append(StringDecoder.decode("") + this.channelId + '\'');
      bVar.append(StringDecoder.decode("") + this.displayForeground + '\'');
      bVar.append(StringDecoder.decode("") + this.hint + '\'');
      bVar.append(StringDecoder.decode("") + this.smallIcon + '\'');
      bVar.append(StringDecoder.decode("") + this.largeIcon + '\'');
      bVar.append(StringDecoder.decode("") + this.normalSmallIcon + '\'');
      bVar.append(StringDecoder.decode("") + this.deeplink + '\'');
      bVar.append(StringDecoder.decode("") + this.failedAction);
      bVar.append(StringDecoder.decode("") + this.failedLink + '\'');
      bVar.append(StringDecoder.decode("") + this.targetPackage + '\'');
      bVar.append(StringDecoder.decode("") + this.resourceType);
      bVar.append(StringDecoder.decode("") + this.isRichPush);
      bVar.append(StringDecoder.decode("") + this.richUrl + '\'');
      bVar.append(StringDecoder.decode("") + this.richTarget + '\'');
      bVar.append(StringDecoder.decode("") + this.webPagePath + '\'');
      bVar.append(StringDecoder.decode("") + this.richWidth);
      bVar.append(StringDecoder.decode("") + this.richType);
      bVar.append(StringDecoder.decode("") + this.richFlag);
      bVar.append(StringDecoder.decode("") + this.resourceList);
      bVar.append(StringDecoder.decode("") + this.richMessage + '\'');
      bVar.append(StringDecoder.decode("") + this.richHint + '\'');
      bVar.append(StringDecoder.decode("") + this.platform);
      bVar.append(StringDecoder.decode("") + this.extraId);
      bVar.append(StringDecoder.decode("") + this.extraText + '\'');
      bVar.append(StringDecoder.decode("") + this.timestamp);
      bVar.append(StringDecoder.decode("") + this.extraLabel + '\'');
      bVar.append(StringDecoder.decode("") + this.isOffline);
      bVar.append(StringDecoder.decode("") + this.isLocal);
      bVar.append(StringDecoder.decode("") + this.expireTime);
      bVar.append(StringDecoder.decode("") + this.imageWidth);
      bVar.append(StringDecoder.decode("") + this.maxHeight);
      bVar.append(StringDecoder.decode("") + this.payload + '\'');
      bVar.append(StringDecoder.decode("") + this.developerArg + '\'');
      bVar.append(StringDecoder.decode("") + this.attachUrl + '\'');
      bVar.append(StringDecoder.decode("") + this.attachTitle + '\'');
      bVar.append(StringDecoder.decode("") + this.attachBody + '\'');
      bVar.append(StringDecoder.decode("") + this.remark + '\'');
      bVar.append(StringDecoder.decode("") + this.hintText);
      bVar.append(StringDecoder.decode("") + this.popupColor + '\'');
      bVar.append(StringDecoder.decode("") + this.popupLayout + '\'');
      bVar.append(StringDecoder.decode("") + this.popupHeight + '\'');
      bVar.append(StringDecoder.decode("") + this.popupGravity + '\'');
      bVar.append(StringDecoder.decode("") + this.iconName + '\'');
      bVar.append(StringDecoder.decode("") + this.bannerImage + '\'');
      bVar.append(StringDecoder.decode("") + this.bannerText + '\'');
      bVar.append(StringDecoder.decode("") + this.dimAlpha + '\'');
      bVar.append(StringDecoder.decode("") + this.bgColor + '\'');
      bVar.append(StringDecoder.decode("") + this.textColor + '\'');
      bVar.append(StringDecoder.decode("") + this.inAppType + '\'');
      bVar.append(StringDecoder.decode("") + this.titleOverride + '\'');
      bVar.append(StringDecoder.decode("") + this.richTimeout + '\'');
      bVar.append(StringDecoder.decode("") + this.richInterval + '\'');
      bVar.append(StringDecoder.decode("") + this.inAppDuration + '\'');
      bVar.append(StringDecoder.decode("") + this.inAppVisible + '\'');
      bVar.append(StringDecoder.decode("") + this.inAppSilent + '\'');
      bVar.append(StringDecoder.decode("") + this.inAppIcon + '\'');
      bVar.append(StringDecoder.decode("") + this.inAppLink + '\'');
      bVar.append(StringDecoder.decode("") + this.inAppSubtitle + '\'');
      bVar.append(StringDecoder.decode("") + this.inAppOrigin + '\'');
      bVar.append(StringDecoder.decode("") + this.inAppHint + '\'');
      bVar.append(StringDecoder.decode("") + this.coordinateList + '\'');
      bVar.append(StringDecoder.decode("") + this.gridRow + '\'');
      bVar.append(StringDecoder.decode("") + this.gridCol + '\'');
      bVar.append(StringDecoder.decode("") + this.gridSpan + '\'');
      bVar.append(StringDecoder.decode("") + this.cacheKey + '\'');
      bVar.append(StringDecoder.decode("") + this.priorityLevel + '\'');
      // The closing brace ends the text that the decoded labels build up.
      bVar.append('}');
      return bVar.toString();
   }

}
