/*
 * Builds one process-wide identity string from a time-based nonce, the OS release and a
 * brand-plus-model label, and reuses it to form a request header value. The constructor generates
 * the nonce first because buildUserAgent embeds it, and getInstance returns that single object.
 * getDeviceModel prefers Build.MANUFACTURER and falls back to Build.BRAND when validBrand rejects
 * the manufacturer. buildAuthHeader appends a prefix of a caller-supplied key to the stored user
 * agent.
 */
package cn.jiguang.util;

import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.util2.StringUtils2;

import f07f15.f07f15.ff0157.f07f15_2;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Random;

final public class DeviceInfo {

    /**
     * Created eagerly during class initialization, so nonce and userAgent are computed once and
     * shared by every caller.
     */
    private static DeviceInfo instance = new DeviceInfo();

    final public String nonce;
    final public String userAgent;

    private DeviceInfo() {
        this.nonce = generateNonce();
        this.userAgent = buildUserAgent(nonce);
    }

    static public DeviceInfo getInstance() {
        return instance;
    }

    static public String buildUserAgent(String nonce) {
        String ua = String.format(f07f15_2.ff0157(""), "", f07f15_2.ff0157(""), getOsVersion(),getDeviceModel(), nonce);
        return ua;
    }

    // Returns null when the brand matches one of the listed prefixes or is already part of the model name
    private static String validBrand(String brand, String model) {
        String lowerBrand = brand.toLowerCase(Locale.getDefault());
        // The brand is compared in lowercase. A brand that the lowercased model already contains
        // is dropped so the label does not repeat it: brand "Foo" with model "FOO X1" gives null.
        if (lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || lowerBrand.startsWith(f07f15_2.ff0157("")) || model.toLowerCase(Locale.getDefault()).contains(lowerBrand)) {
            return null;
        } else {
            return brand;
        }
    }

    static public String getOsVersion() {
        try {
            String sysVer = Build.VERSION.RELEASE;
            if(sysVer==null){
                return f07f15_2.ff0157("");
            }
            return StringUtils2.filterPrintable(sysVer.trim());
        }catch (Throwable t){
        }
        return f07f15_2.ff0157("");
    }

    public static String getDeviceModel() {
        try{
            String model = Build.MODEL.trim();
            String brand = Build.MANUFACTURER.trim();
            String validBrand = validBrand(brand, model);
            // TextUtils.isEmpty also treats an empty manufacturer as rejected, so both an empty
            // value and a null result lead to trying Build.BRAND.
            if (TextUtils.isEmpty(validBrand)) {
                brand = Build.BRAND;
                brand = brand.trim();
                validBrand = validBrand(brand, model);
            }
            // When the brand is also rejected, it is replaced with a constant before
            // concatenation, so the text "null" never appears in the label.
            if (validBrand == null) {
                validBrand = f07f15_2.ff0157("");
            }
            return StringUtils2.filterPrintable(validBrand + f07f15_2.ff0157("") + model);
        }catch (Throwable t){
        }
        // Any failure, such as a null Build field throwing on trim, ends here and returns a fixed
        // fallback string.
        return f07f15_2.ff0157("");
    }

    private static String generateNonce() {
        Random random = new Random();
        // Concatenates the millisecond time and a random value from 0 to 998 as decimal text, e.g.
        // 12345 and 42 give "1234542", so the length varies.
        return "" + System.currentTimeMillis() + random.nextInt(999);
    }

    // Uses at most the first 16 characters of the trimmed key
    public String buildAuthHeader(String key) {
        // Appending "" turns a null key into the text "null" instead of throwing on trim.
        key = key + "";
        key = key.trim();
        // Keys longer than 15 characters are cut to their first 16 characters, e.g. a 20-character
        // key keeps 16, and shorter keys are used whole.
        String bit = key.length() > 15 ? key.substring(0, Math.min(16, key.length())) : key;
        return new String((userAgent + f07f15_2.ff0157("") + bit + f07f15_2.ff0157("")).getBytes(Charset.forName(f07f15_2.ff0157(""))));
    }
}
