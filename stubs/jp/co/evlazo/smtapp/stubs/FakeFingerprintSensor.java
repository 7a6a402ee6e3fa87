/*
 * Stand-in for the fingerprint sensor: a Robolectric shadow of the framework BiometricPrompt that
 * keeps the CryptoObject, executor and callback that authenticate receives, and lets a test touch
 * an enrolled finger, touch an unknown one, or end the prompt with an error.
 */
package jp.co.evlazo.smtapp.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class FakeFingerprintSensor {

    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        FakeFingerprintSensor.crypto = crypto;
        FakeFingerprintSensor.executor = executor;
        FakeFingerprintSensor.callback = callback;
    }

    public static void touchEnrolledFinger() {
        executor.execute(() -> callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    public static void touchUnknownFinger() {
        executor.execute(callback::onAuthenticationFailed);
    }

    public static void error(int code, CharSequence message) {
        executor.execute(() -> callback.onAuthenticationError(code, message));
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
