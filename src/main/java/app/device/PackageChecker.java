/*
 * Static helpers that return device and install facts as strings for reporting. Each turns a
 * failure into an empty string, the unchanged input or null, never into an exception. They also
 * decode URL values, read the RSA modulus of a certificate and hash strings.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import analytics.tracker.SessionTracker;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public final class PackageChecker {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getKernelVersion() {
        String v = System.getProperty("os.version");
        // The os.version system property holds the kernel release; null is turned into an empty
        // string.
        return v == null ? "" : v;
    }

    public static String getLocale(Context context) {
        return DeviceInfo.getLocale(context);
    }

    public static String getMainVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getScreenSize(Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The pixels of the current display metrics as width*height, for example "1080*2340".
            return dm.widthPixels + "*" + dm.heightPixels;
        } catch (Throwable t) {
            return "";
        }
    }

    // the package that installed the app
    public static String getChannel(Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // null, as for an app installed without an installer package, becomes an empty string.
            return installer == null ? "" : installer;
        } catch (Throwable t) {
            return "";
        }
    }

    public static String safeUrlDecode(SessionTracker tracker, String value) {
        try {
            // Decodes percent escapes and '+' as UTF-8; a malformed escape such as "%zz" is logged
            // and the input is returned unchanged.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Throwable t) {
            TraceLogger.logException(t);
            return value;
        }
    }

    // modulus (hex) of the RSA key in an X.509 certificate, null if there is none
    public static String getCertificateModulus(SessionTracker tracker, byte[] cert) {
        try {
            // Every failure gives null: unparseable bytes, or a public key that isn't RSA, whose
            // cast throws ClassCastException.
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
            // toString(16) gives lowercase hex without leading zeros.
            return ((RSAPublicKey) x509.getPublicKey()).getModulus().toString(16);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String digestToHex(String value) {
        try {
            // An MD5 digest of the UTF-8 bytes; a null value throws inside the try and yields an
            // empty string.
            byte[] d = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // b & 0xff turns the signed byte into the range 0 to 255 so that each byte prints
                // as two lowercase hex digits, for example -1 becomes "ff"; the full result is 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
