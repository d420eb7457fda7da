/*
 * Wraps the MdidSdkHelper initialisation as a Callable whose call runs fetchOaid. fetchOaid
 * initialises the SDK with a MittIdSupplier that wraps this object. For codes 0 and 1008614 it
 * blocks on resultQueue.take until onIdsAvailable puts one string; any other code, or a throwable,
 * returns "". onIdsAvailable writes each non-empty id under a fixed JSON key. For example, an oaid
 * "abc" with empty vaid and aaid yields a one-entry object. When the supplier is null or an error
 * occurs, it puts "" instead.
 */
package cn.jiguang.oaid;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.supp.MittIdSupplier;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

import obfuscated.strings.decoder.StringDecoder;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class OaidFetcher implements Callable {

    /**
     * The queue has a capacity of one slot, so it hands over exactly one result; a second put
     * would block until the first string is taken.
     */
    public final LinkedBlockingQueue<String> resultQueue = new LinkedBlockingQueue<>(1);
    private Context context;

    public OaidFetcher(Context context){
        this.context = context;
    }

    /**
     * 获取OAID
     */
    public String fetchOaid() {
        try {
            int errorCode = MdidSdkHelper.InitSdk(context, false,
                    new MittIdSupplier(this));
            // for 0 and 1008614 the result is delivered through the callback
            if (errorCode != 0 && errorCode != 1008614) {
                return "";
            }
            // This blocks with no timeout, so the calling thread waits until the callback delivers
            // a string.
            return resultQueue.take();
        } catch (Throwable e) {
            return "";
        }
    }

    public void onIdsAvailable(boolean idSupported, IdSupplier idSupplier) {
        try {
            if (idSupplier == null) {
                resultQueue.put("");
                return;
            }
            JSONObject json = new JSONObject();

            String oaid = idSupplier.getOAID();
            String vaid = idSupplier.getVAID();
            String aaid = idSupplier.getAAID();
            if (!TextUtils.isEmpty(oaid)) {
                json.put(StringDecoder.decode(""), oaid);
            }
            if (!TextUtils.isEmpty(vaid)) {
                json.put(StringDecoder.decode(""), vaid);
            }
            if (!TextUtils.isEmpty(aaid)) {
                json.put(StringDecoder.decode(""), aaid);
            }
            String result = json.toString();
            resultQueue.put(result);
        } catch (Throwable th) {
            // The nested catch ensures that even a failure while building the JSON still queues
            // "", which releases the take in fetchOaid.
            try {
                resultQueue.put("");
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public Object call() {
        return fetchOaid();
    }
}
