/*
 * Builds the registration request bytes. buildRequest gathers the device id, package name, version
 * name, build brand and model, utdid and a new nonce, then serializes them through toJsonBytes.
 * The utdid is also saved through UtilityImpl before the nonce is made. The result is null when
 * appKey, device id or version name is empty, or when encoding fails.
 */
package com.taobao.agoo.bind.message;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.taobao.accs.client.GlobalClientInfo;
import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UtilityImpl;
import com.taobao.accs.utl.UtdidUtils;
import com.taobao.accs.utl.NonceGenerator;
import com.taobao.accs.utl.JsonUtility;

import runtime.runtime.strings.StringDecoder;

public class RegisterMessage extends BaseMessage {
    public static final String JSON_CMD_REGISTER = StringDecoder.decode("");

    public String appKey;
    public String clientTag;
    public String deviceId;
    public String appVersion;
    /**
     * The protocol version is sent as the string "221" unless a caller changes it.
     */
    public String protocolVersion = String.valueOf(221);
    public String nonce;
    public String packageName;
    public String model;
    public String brand;
    public String utdid;
    /**
     * reserved1 to reserved5 are never assigned in this code, so they reach the builder as null
     * unless a caller sets them.
     */
    public String reserved1;
    public String reserved2;
    public String reserved3;
    public String reserved4;
    public String reserved5;

    public static byte[] buildRequest(Context context, String appKey, String clientTag) {
        RegisterMessage registerMessage = null;
        byte[] result = null;
        try {
            String deviceId = UtilityImpl.getDeviceId(context);
            String pkgName = context.getPackageName();
            String appVersion = GlobalClientInfo.getInstance(context).getPackageInfo().versionName;
            // Returning here happens before any message exists, so the finally block leaves result
            // null.
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(appVersion)) {
                ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), appKey, StringDecoder.decode(""), deviceId, StringDecoder.decode(""), appVersion);

                return null;
            }

            registerMessage = new RegisterMessage();
            registerMessage.cmd = RegisterMessage.JSON_CMD_REGISTER;
            registerMessage.appKey = appKey;
            registerMessage.deviceId = deviceId;
            registerMessage.appVersion = appVersion;
            registerMessage.clientTag = clientTag;
            registerMessage.packageName = pkgName;
            registerMessage.brand = Build.BRAND;
            registerMessage.model = Build.MODEL;
            registerMessage.utdid = UtdidUtils.getUtdid(context);
            // If saveValue or nonce generation throws, the message already exists, so the finally
            // block still serializes it with the fields set up to that point, nonce possibly null.
            UtilityImpl.saveValue(context, StringDecoder.decode(""), registerMessage.utdid);
            registerMessage.nonce = (new NonceGenerator()).generate();
        } catch (Throwable e) {
            ALog.w(StringDecoder.decode(""), StringDecoder.decode(""), e.getMessage());
        } finally {
            // A null check is needed because finally also runs after the early return and after
            // failures in the lookups before the message is created.
            if (registerMessage != null) {
                result = registerMessage.toJsonBytes();
            }
        }

        return result;
    }

    public byte[] toJsonBytes() {
        byte[] result = null;
        try {
            JsonUtility.JsonBuilder genericJson = new JsonUtility.JsonBuilder();
            // Entries are written in this fixed order, with cmd first and the reserved fields
            // last.
            String jsonStr = genericJson.put(StringDecoder.decode(""), cmd)
                    .put(StringDecoder.decode(""), appKey)
                    .put(StringDecoder.decode(""), deviceId)
                    .put(StringDecoder.decode(""), appVersion)
                    .put(StringDecoder.decode(""), protocolVersion)
                    .put(StringDecoder.decode(""), clientTag)
                    .put(StringDecoder.decode(""), packageName)
                    .put(StringDecoder.decode(""), utdid)
                    .put(StringDecoder.decode(""), nonce)
                    .put(StringDecoder.decode(""), brand)
                    .put(StringDecoder.decode(""), model)
                    .put(StringDecoder.decode(""), reserved1)
                    .put(StringDecoder.decode(""), reserved2)
                    .put(StringDecoder.decode(""), reserved3)
                    .put(StringDecoder.decode(""), reserved4)
                    .put(StringDecoder.decode(""), reserved5)
                    .build().toString();
            ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), jsonStr);
            // The charset is looked up by name; an unsupported name throws, which is caught below
            // and returns null.
            result = jsonStr.getBytes(StringDecoder.decode(""));
        } catch (Throwable e) {
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
        return result;
    }
}
