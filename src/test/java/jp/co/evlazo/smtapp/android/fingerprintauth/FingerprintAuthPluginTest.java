/*
 * Exercises the FingerprintAuth feature end to end under Robolectric. save and load return nothing
 * at once; instead they start BiometricActivity for a result. The test then runs that activity,
 * touches the shadowed sensor and hands the result back to MainActivity, where the reply waits in
 * the bridge queue. The fake provider holds the secret key and the fake sensor replaces
 * BiometricPrompt's authenticate. Each test gets a fresh Page, so callback ids restart at id1, and
 * saved items live in MainActivity's private preferences.
 */
package jp.co.evlazo.smtapp.android.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import jp.co.evlazo.smtapp.Page;
import jp.co.evlazo.smtapp.stubs.FakeAndroidKeyStore;
import jp.co.evlazo.smtapp.stubs.FakeFingerprintSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * The sensor shadow replaces BiometricPrompt in every test here, so authentication only moves on
 * when a test touches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeFingerprintSensor.class)
public class FingerprintAuthPluginTest {

    /**
     * Must match the plugin's wording exactly, since the assertions compare whole reply strings.
     */
    private static final String NOT_ENROLLED =
            "no fingerprint hardware is detacted or doesn't have enrolled fingerprints.";

    private Page page;

    /**
     * The provider is installed before the page starts, and every test begins with an enrolled
     * sensor unless it calls enroll(false).
     */
    @Before
    public void setUp() {
        FakeAndroidKeyStore.install();
        page = new Page();
        enroll(true);
    }

    /**
     * Removing the provider also clears its keys, so no key made in one test is seen by the next.
     */
    @After
    public void tearDown() {
        FakeAndroidKeyStore.uninstall();
    }

    /**
     * Robolectric's BiometricManager shadow decides what canAuthenticate reports, and the plugin
     * reads that as enrolment.
     */
    private void enroll(boolean enrolled) {
        ShadowBiometricManager manager =
                Shadow.extract(page.activity.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(enrolled);
    }

    /** Runs the prompt that the last exec started, touches the sensor, and reads what the page gets. */
    private String prompt(Runnable... touches) throws Exception {
        // save and load start BiometricActivity for a result; the test takes its intent from
        // MainActivity's record of started activities.
        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        BiometricActivity prompt = Robolectric.buildActivity(BiometricActivity.class, started).setup().get();
        // Touches run after setup, by which time the activity has called authenticate and the
        // sensor holds its executor and callback.
        for (Runnable touch : touches) {
            touch.run();
        }
        // The callbacks may finish the activity asynchronously. So the main looper is idled for at
        // most 500 rounds of 10 ms, about five seconds, before the assertion gives up.
        for (int i = 0; i < 500 && !prompt.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(prompt.isFinishing());
        // Delivering the prompt's result code and intent back to MainActivity lets the plugin
        // queue its reply, which retrieve then reads.
        shadowOf(page.activity).receiveResult(
                started, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
        return page.retrieve();
    }

    @Test
    public void availabilityFollowsEnrolment() throws Exception {
        // With an enrolled sensor, isAvailable gives an empty success and getBiometryType gives
        // the number 1. Without enrolment, isAvailable fails and the type becomes 0.
        assertEquals("S01 id1 s", page.exec("FingerprintAuth", "isAvailable", "[]"));
        assertEquals("S01 id2 n1", page.exec("FingerprintAuth", "getBiometryType", "[]"));
        enroll(false);
        assertEquals("F09 id3 s" + NOT_ENROLLED, page.exec("FingerprintAuth", "isAvailable", "[]"));
        assertEquals("S01 id4 n0", page.exec("FingerprintAuth", "getBiometryType", "[]"));
    }

    @Test
    public void savedValueRoundTripsAndIsDeleted() throws Exception {
        String value = "秘密のパスワード";
        assertEquals("F09 id1 sThe item cannot be found.", page.exec("FingerprintAuth", "has", "[\"login\"]"));

        // save answers only after the prompt, so exec returns "" and the id2 reply comes from
        // prompt().
        assertEquals("", page.exec("FingerprintAuth", "save", "[\"login\", \"" + value + "\", {\"message\": \"保存\"}]"));
        assertEquals("S01 id2 sthe key-value has been saved.", prompt(FakeFingerprintSensor::touchEnrolledFinger));
        SharedPreferences store = page.activity.getPreferences(Context.MODE_PRIVATE);
        // The saved entry is non-empty, yet no stored value equals the plain text.
        assertFalse(store.getString("login", "").isEmpty());
        assertFalse(store.getAll().containsValue(value));
        assertEquals("S01 id3 s", page.exec("FingerprintAuth", "has", "[\"login\"]"));

        assertEquals("", page.exec("FingerprintAuth", "load", "[\"login\", \"読込\"]"));
        assertEquals("S01 id4 s" + value, prompt(FakeFingerprintSensor::touchEnrolledFinger));

        // Deleting the only item clears the preferences and the secret key, so a later load fails
        // at once with status 97 and starts no prompt.
        assertEquals("S01 id5 s", page.exec("FingerprintAuth", "delete", "[\"login\"]"));
        assertTrue(store.getAll().isEmpty());
        assertNull(BiometricActivity.getSecretKey());
        assertEquals("F09 id6 {\"status\":97,\"message\":\"SecretKeyNotFound\"}",
                page.exec("FingerprintAuth", "load", "[\"login\", \"読込\"]"));
    }

    /**
     * Both items use the single secret key, so deleting the second must leave that key in place or
     * loading the first would fail.
     */
    @Test
    public void deletingOneItemKeepsTheOtherLoadable() throws Exception {
        page.exec("FingerprintAuth", "save", "[\"first\", \"一\", {\"message\": \"保存\"}]");
        prompt(FakeFingerprintSensor::touchEnrolledFinger);
        page.exec("FingerprintAuth", "save", "[\"second\", \"二\", {\"message\": \"保存\"}]");
        prompt(FakeFingerprintSensor::touchEnrolledFinger);
        assertEquals("S01 id3 s", page.exec("FingerprintAuth", "delete", "[\"second\"]"));
        assertEquals("", page.exec("FingerprintAuth", "load", "[\"first\", \"読込\"]"));
        assertEquals("S01 id4 s一", prompt(FakeFingerprintSensor::touchEnrolledFinger));
    }

    @Test
    public void refusalsComeBeforeAnyPrompt() throws Exception {
        // With a key present but no item saved, load fails with status 98 rather than the 97 of a
        // missing key.
        BiometricActivity.generateSecretKey();
        assertEquals("F09 id1 {\"status\":98,\"message\":\"KeyNotFound\"}",
                page.exec("FingerprintAuth", "load", "[\"none\", \"読込\"]"));
        // Without enrolment, save and load are refused before any activity starts, with a text
        // that differs from the isAvailable one.
        enroll(false);
        String refused = "F09 id%d sno hardware is detacted or doesn't have enrolled fingerprints.";
        assertEquals(String.format(refused, 2),
                page.exec("FingerprintAuth", "save", "[\"login\", \"v\", {\"message\": \"保存\"}]"));
        assertEquals(String.format(refused, 3), page.exec("FingerprintAuth", "load", "[\"login\", \"読込\"]"));
        assertNull(shadowOf(page.activity).peekNextStartedActivity());
    }

    @Test
    public void otherPromptOutcomesComeBackAsStatus() throws Exception {
        String save = "[\"login\", \"v\", {\"message\": \"保存\"}]";
        String failed = "F09 id%d {\"status\":%d,\"message\":\"%s\"}";
        Runnable unknown = FakeFingerprintSensor::touchUnknownFinger;

        page.exec("FingerprintAuth", "save", save);
        assertEquals(String.format(failed, 1, -128, "User cancelled"),
                prompt(() -> FakeFingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel")));
        page.exec("FingerprintAuth", "save", save);
        assertEquals(String.format(failed, 2, 95, "Authentication Failed"),
                prompt(() -> FakeFingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "lockout")));
        page.exec("FingerprintAuth", "save", save);
        assertEquals(String.format(failed, 3, 92, "Authentication Failed - Too Many Attempts"),
                prompt(unknown, () -> FakeFingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "lockout")));
        page.exec("FingerprintAuth", "save", save);
        assertEquals(String.format(failed, 4, 91, "Authentication Failed - Too Many lockouts"),
                prompt(() -> FakeFingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, "locked")));
        page.exec("FingerprintAuth", "save", save);
        assertEquals(String.format(failed, 5, 100, "Authentication Failed"),
                prompt(unknown, unknown, unknown, unknown, unknown));
        // None of the failed prompts stored anything.
        assertEquals("", page.activity.getPreferences(Context.MODE_PRIVATE).getString("login", ""));
    }

    @Test
    public void unsupportedActionIsNamed() throws Exception {
        // Unlike Clipboard's invalid-action reply with status 7, an unknown action here fails with
        // status 9 and names the action.
        assertEquals("F09 id1 snon-supported action:sign", page.exec("FingerprintAuth", "sign", "[]"));
    }
}
