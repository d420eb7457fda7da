/*
 * Checks the encrypted preference helpers and SecureStore under Robolectric. Values round-trip
 * through their stores, and the stored text does not hold the plain value. A value written by one
 * helper is read by another. Missing or undecryptable entries come back as null, and a blank store
 * name writes nothing.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alipay.apmobilesecuritysdk.f.SecureStore;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPrefsTest {

    @Test
    public void valuesAreStoredEncryptedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper.savePref(context, "store", "key", "secret value");
        assertEquals("secret value", PrefsHelper.loadPref(context, "store", "key"));
        // The raw preference shows what is actually stored. The plain word must not appear in it,
        // which shows the value was transformed before storage.
        String raw = PrefsStore.readString(context, "store", "key", null);
        assertFalse(raw.contains("secret"));
        // the SDK's secure store reads what PrefsWriter wrote
        PrefsWriter.saveValue(context, "store2", "k", "v2");
        assertEquals("v2", SecureStore.readFromPrefs(context, "store2", "k"));
        // a value set as a system property is read, and stays set
        System.setProperty("prefs.test.property", "v3");
        assertEquals("v3", ValueResolver.resolve("prefs.test.property"));
        assertEquals("v3", System.getProperty("prefs.test.property"));
        // the SDK's property store keeps what it writes
        SecureStore.writeToProperty("prefs.test.store", "k", "v4");
        assertEquals("v4", SecureStore.readFromProperty("prefs.test.store", "k"));
    }

    @Test
    public void missingOrDamagedValuesReadAsNull() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(PrefsHelper.loadPref(context, "store", "none"));
        // This value is written straight into preferences, not by the helper, so it cannot be
        // decrypted; loadPref must give null rather than throw.
        context.getSharedPreferences("store", 0).edit().putString("bad", "bm90IGVuY3J5cHRlZA==").commit();
        assertNull(PrefsHelper.loadPref(context, "store", "bad"));
        // A blank store name makes the save do nothing, so no preference file by that name gets
        // the key.
        PrefsHelper.savePref(context, "", "key", "x");
        assertFalse(context.getSharedPreferences("", 0).contains("key"));
    }
}
