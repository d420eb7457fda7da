/*
 * Sends this app's package name, a hex digest of its first signing certificate and an app key to a
 * remote binder and returns the string it answers. The constructor fills appKey, componentName,
 * sessionKey and descriptor from SdkUtils.decryptWithKey. getSignature gets the digest from
 * computeSignature, which caches it in the signature field, then passes all three values to
 * transact.
 */
package cn.jiguang.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.text.TextUtils;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.util2.DeviceInfo;

import obfuscation.strings.runtime.StringDecoder;

import java.security.MessageDigest;

public class SignatureBinder implements IInterface {

    private IBinder remote;
    private String descriptor;
    private String componentName;
    private String appKey;
    private String sessionKey;
    private String signature;

    public SignatureBinder(IBinder remote){
        this.remote = remote;
        this.appKey = SdkUtils.decryptWithKey(StringDecoder.decode(""));
        this.componentName = SdkUtils.decryptWithKey(StringDecoder.decode(""));
        this.sessionKey =  SdkUtils.decryptWithKey(StringDecoder.decode(""));
        this.descriptor =  SdkUtils.decryptWithKey(StringDecoder.decode(""));
    }

    /**
     * Writes the interface token and then the three strings in a fixed order that the remote side
     * must read in the same order; any failure yields "".
     */
    private String transact(String pkgName, String signature, String appKey) {
        Parcel _data;
        Parcel _reply;
        String result = "";
        _data = Parcel.obtain();
        _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(descriptor);
            _data.writeString(pkgName);
            _data.writeString(signature);
            _data.writeString(appKey);
            remote.transact(1, _data, _reply, 0);
            _reply.readException();
            result = _reply.readString();
        } catch (Throwable throwable) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + throwable.getMessage());
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return result;
    }

    /**
     * Returns the cached digest when set; otherwise hashes the first certificate and caches the
     * lowercase hex. It returns the unset field, null, when package info or signatures are missing
     * or hashing fails.
     */
    private String computeSignature(Context context) {
        if(!TextUtils.isEmpty(signature)){
            return signature;
        }
        PackageInfo packageInfo = DeviceInfo.getPackageInfo3(context, PackageManager.GET_SIGNATURES);
        if (packageInfo == null) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return signature;
        }

        Signature[] signatures = packageInfo.signatures;
        if(signatures!=null && signatures.length>0){
            byte[] signatureBytes = signatures[0].toByteArray();

            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance(StringDecoder.decode(""));
                if (messageDigest != null) {
                    byte[] digestBytes = messageDigest.digest(signatureBytes);
                    StringBuilder sb = new StringBuilder();
                    // (b & 0xFF) | 0x100 lies in 0x100..0x1FF, so byte 0x0A becomes "10a" and
                    // substring(1, 3) keeps "0a".
                    for (byte b : digestBytes) {
                        // two hex digits per byte, zero-padded
                        sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
                    }
                    signature = sb.toString();
                }
            } catch (Throwable th) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
            }
        }
        return signature;
    }

    public String getSignature(Context context){
        if(context == null){
            return "";
        }
        String pkgName = context.getPackageName();
        // This local shadows the field of the same name; the field holds the cache.
        String signature = computeSignature(context);

        return transact(pkgName, signature, appKey);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

}
