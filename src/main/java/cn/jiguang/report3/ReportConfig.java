/*
 * Holds one configuration record parsed from JSON, together with the raw JSON text it came from.
 * Callers normally build it through fromJsonString, which parses the text and hands the object to
 * fromJson; both return null rather than throwing when input is empty, null or malformed. The key
 * constants name the JSON fields, and toString renders every field for logging.
 */
package cn.jiguang.report3;

import android.text.TextUtils;

import cn.jiguang.codec.StringCodec;
import cn.jiguang.log2.Logger2;

import stringguard.runtime.decoder.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfig {
    /**
     * Each key is produced by two decoding steps in turn; these constants are the field names
     * fromJson looks up.
     */
    public static final String KEY_TYPE = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_CONTENT = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_COUNT = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_TITLE = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_SUBJECT = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_EXTRA = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_TIME = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_LEVEL = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_TAG = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_PRIORITY = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_ENABLED = StringCodec.decodeBase64(StringDecoder.decode(""));
    public static final String KEY_FLAG = StringCodec.decodeBase64(StringDecoder.decode(""));


    /**
     * The defaults here only matter for objects built directly with the constructor, because
     * fromJson overwrites every field except detail.
     */
    public int type = 0;
    public String content = "";
    public int count;
    public String title = "";
    public String extra = "";
    public String subject = "";
    public String tag = "";
    public String time = "";
    public int level;
    /**
     * No method in this class assigns detail, so it keeps this value unless a caller sets it.
     */
    public String detail = "";
    /**
     * Holds the source JSON text; fromJson fills it from JSONObject.toString, so its key order may
     * differ from the original input.
     */
    public String json = "";
    public int priority;
    public boolean enabled = false;
    public boolean flag = false;

    public ReportConfig(String json) {
        this.json = json;
    }
    /**
     * 从json字符串中解析
     *
     * @param data json字符串
     */
    public static ReportConfig fromJsonString(String data) {
        // Both null and zero-length input are rejected here with a warning before any parsing is
        // attempted.
        if (TextUtils.isEmpty(data)) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        try {
            JSONObject object = new JSONObject(data);
            return fromJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 从json中解析
     *
     * @param json json对象
     */
    public static ReportConfig fromJson(JSONObject json) {
        if (json == null) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        ReportConfig config = new ReportConfig(json.toString());
        // The opt getters never throw on missing keys: a missing int becomes 0, a missing string
        // becomes an empty string and a missing boolean becomes false. For example, input holding
        // only the type key with the value 5 yields type 5, count 0 and enabled false.
        config.type = json.optInt(KEY_TYPE);
        config.content = json.optString(KEY_CONTENT);
        config.time = json.optString(KEY_TIME);
        config.subject = json.optString(KEY_SUBJECT);
        config.count = json.optInt(KEY_COUNT, 0);
        config.title = json.optString(KEY_TITLE, "");
        config.priority = json.optInt(KEY_PRIORITY);
        config.extra = json.optString(KEY_EXTRA);
        config.tag = json.optString(KEY_TAG);
        config.level = json.optInt(KEY_LEVEL);
        config.enabled = json.optBoolean(KEY_ENABLED);
        config.flag = json.optBoolean(KEY_FLAG);
        return config;
    }

    @Override
    public String toString() {
        // Boolean and int fields are appended straight into the label text, and most string fields
        // are followed by a closing single quote.
        return StringDecoder.decode("")
                + type +
                StringDecoder.decode("") + content + '\'' +
                StringDecoder.decode("") + count +
                StringDecoder.decode("") + title + '\'' +
                StringDecoder.decode("") + priority +
                StringDecoder.decode("") + extra + '\'' +
                StringDecoder.decode("") + subject + '\'' +
                StringDecoder.decode("") + tag + '\'' +
                StringDecoder.decode("") + time + '\'' +
                StringDecoder.decode("") + level +
                StringDecoder.decode("") + detail + '\'' +
                StringDecoder.decode("") + enabled + '\'' +
                StringDecoder.decode("") + flag + '\'' +
                '}';
    }
}
