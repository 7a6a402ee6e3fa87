/*
 * Runs one biometric prompt whose success unlocks an AES/CBC/PKCS7 cipher, then encrypts or
 * decrypts the string passed in the launching intent and returns the outcome as a result intent.
 * onCreate reads the mode, value, key, callback id and preference name from the intent. It builds
 * the cipher with getCipher, which creates the keystore key on first use, and starts
 * authentication with the cipher wrapped in a CryptoObject. The success callback dispatches to
 * handleEncrypt or handleDecrypt, which share the per-key IV kept in SharedPreferences: encryption
 * saves it and getCipher reads it back for decryption. Each handler ends in finishWithValue or
 * finishWithError, which set the result and finish the activity.
 */
package jp.co.evlazo.smtapp.android.fingerprintauth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BiometricActivity extends AppCompatActivity {
    /**
     * Extra names used both to read the launch intent and to write the result intent; key, value
     * and callback_id travel in both directions.
     */
    public static final String INTENT_KEY_TITLE            = "title";
    public static final String INTENT_KEY_SUBTITLE         = "subtitle";
    public static final String INTENT_KEY_DESCRIPTION      = "description";
    public static final String INTENT_KEY_NEGATIVE_TEXT    = "negativeButtonText";
    public static final String INTENT_KEY_ERROR_MESSAGE    = "error_message";
    public static final String INTENT_KEY_STATUS           = "status";
    public static final String INTENT_KEY_KEY              = "key";
    public static final String INTENT_KEY_VALUE            = "value";
    public static final String INTENT_KEY_CALLBACK_ID      = "callback_id";
    public static final String INTENT_KEY_CIPHER_MODE      = "mode";
    public static final String INTENT_KEY_PREFERENCE_NAME  = "preferenceName";
    public static final String INTENT_KEY_SUCCEEDED        = "succeeded";

    /**
     * Codes placed under INTENT_KEY_STATUS in the result. -1 accompanies a successful value from
     * finishWithValue, and the other codes accompany an error message from finishWithError.
     */
    public static final int AUTHENTICATION_STATUS_AUTHENTICATED          = -1;
    public static final int AUTHENTICATION_STATUS_TOO_MANY_LOCKOUTS      = 91;
    public static final int AUTHENTICATION_STATUS_TOO_MANY_ATTEMPTS      = 92;
    public static final int AUTHENTICATION_STATUS_ILLEGAL_BLOCK_SIZE     = 93;
    public static final int AUTHENTICATION_STATUS_INVALID_ALGORITHM      = 94;
    public static final int AUTHENTICATION_STATUS_TEMPORARILY_UNAVAILABLE= 95;
    public static final int AUTHENTICATION_STATUS_INVALID_KEY            = 96;
    public static final int AUTHENTICATION_STATUS_SECRET_KEY_NOT_FOUND   = 97;
    public static final int AUTHENTICATION_STATUS_VALUE_NOT_FOUND        = 98;
    public static final int AUTHENTICATION_STATUS_ERROR                  = 99;
    public static final int AUTHENTICATION_STATUS_FAILED                 = 100;
    public static final int AUTHENTICATION_STATUS_CANCELED               = -128;

    private static final String TAG = "BiometricActivity";

    /**
     * Holds Cipher.ENCRYPT_MODE (1) or Cipher.DECRYPT_MODE (2) from the intent, or -1 when the
     * extra is absent, which matches neither.
     */
    private int mode;

    /**
     * Counts only rejected biometrics reported by onAuthenticationFailed; onAuthenticationError
     * reads it to tell a lockout after failures from a lockout without any.
     */
    private int retryCount = 0;// Fingerprint Authentication Failed retry count

    // parameters
    private String value;
    private String key;
    /**
     * Copied unchanged into every result intent, on success and on error.
     */
    private String callbackId;
    /**
     * Name of the SharedPreferences file that holds the IVs; encrypting and decrypting one key
     * must use the same name.
     */
    private String preferenceName;
    private ExecutorService executor;

    /**
     * 暗号化で共有設定に値を保持する為のKEY名
     */
    private static final String KEY_INIT_VECTOR = "INIT_VECTOR";

    /**
     * Alias of the single AES key in the Android keystore, shared by every preferenceName and key;
     * values stored under different keys differ only in their saved IV.
     */
    private static final String KEY_STORE_ID = "FINGERPRINT_AUTH_PLUGIN";

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    // -----------------------------------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The prompt callbacks run on this executor thread, not the main thread, so finish() and
        // setResult are called from it. onDestroy shuts it down.
        executor = Executors.newSingleThreadExecutor();
        final Intent i = getIntent();
        mode = i.getIntExtra(INTENT_KEY_CIPHER_MODE, -1);
        value = i.getStringExtra(INTENT_KEY_VALUE);
        key = i.getStringExtra(INTENT_KEY_KEY);
        callbackId = i.getStringExtra(INTENT_KEY_CALLBACK_ID);
        preferenceName = i.getStringExtra(INTENT_KEY_PREFERENCE_NAME);

        String title = i.getStringExtra(INTENT_KEY_TITLE);
        String subtitle = i.getStringExtra(INTENT_KEY_SUBTITLE);
        String negativeButtonText = i.getStringExtra(INTENT_KEY_NEGATIVE_TEXT);
        String description = i.getStringExtra(INTENT_KEY_DESCRIPTION);


        // The intent must supply a non-empty title and negative button text, because build()
        // throws IllegalArgumentException when either is missing and device credentials are not
        // allowed.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setNegativeButtonText(negativeButtonText)
                .build();


        // onAuthenticationFailed can fire repeatedly while the prompt stays open; an error or a
        // success ends the prompt.
        final BiometricPrompt biometricPrompt = new BiometricPrompt(BiometricActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // Tapping the negative button, a timeout and a user dismissal all map to CANCELED
                // (-128).
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        errorCode == BiometricPrompt.ERROR_TIMEOUT ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                    finishWithError("User cancelled", AUTHENTICATION_STATUS_CANCELED);
                    return;
                }

                // For example, four onAuthenticationFailed calls followed by ERROR_LOCKOUT give
                // TOO_MANY_ATTEMPTS (92), while a lockout reported before any failure gives
                // TEMPORARILY_UNAVAILABLE (95).
                if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                    // A lockout without any failed attempt here is treated as temporary unavailability
                    if (retryCount == 0) {
                        finishWithError("Authentication Failed", AUTHENTICATION_STATUS_TEMPORARILY_UNAVAILABLE);
                    } else {
                        finishWithError("Authentication Failed - Too Many Attempts", AUTHENTICATION_STATUS_TOO_MANY_ATTEMPTS);
                    }
                    return;
                }

                // A permanent lockout maps to TOO_MANY_LOCKOUTS (91) whatever retryCount is.
                if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                    finishWithError("Authentication Failed - Too Many lockouts", AUTHENTICATION_STATUS_TOO_MANY_LOCKOUTS);
                    return;
                }

                // Any other error code, such as no enrolled biometrics or unavailable hardware,
                // ends with ERROR (99).
                finishWithError("Authentication ERROR", AUTHENTICATION_STATUS_ERROR);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The CryptoObject holds the cipher passed to authenticate; it can process data
                // now because the key requires user authentication.
                BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
                // Called when a biometric (e.g. fingerprint, face, etc.) is recognized.
                if (cryptoObject == null) {
                    finishWithError("onAuthenticationSucceeded: cryptoObject not found",
                            AUTHENTICATION_STATUS_FAILED);
                } else if (mode == Cipher.ENCRYPT_MODE) {
                    handleEncrypt(cryptoObject);
                } else if (mode == Cipher.DECRYPT_MODE) {
                    handleDecrypt(cryptoObject);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Called when a biometric (e.g. fingerprint, face, etc.) is valid but not recognized.
                retryCount = retryCount + 1;

                // Give up if we reached max attempts
                if (retryCount >= 5) {
                    // With the limit at 5, the fifth rejected attempt finishes with FAILED (100),
                    // and attempts one to four only raise the counter.
                    finishWithError("Authentication Failed", AUTHENTICATION_STATUS_FAILED);
                }
            }
        });

        try {
            // getCipher creates the keystore key when it is missing, so the first run in either
            // mode also generates the key.
            Cipher cipher = getCipher(mode);

            // getCipher returns null only when Cipher.getInstance fails with
            // NoSuchAlgorithmException or NoSuchPaddingException.
            if (cipher == null) {
                finishWithError("Crypto primitive not initialized", AUTHENTICATION_STATUS_ERROR);
                return;
            }

            // authenticate only shows the prompt. The outcome arrives through the callback above,
            // so onCreate returns with the activity still open.
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        } catch (InvalidKeyException ex) {
            // KeyPermanentlyInvalidatedException, the subclass the keystore raises when a change
            // in biometric enrollment has invalidated the key, also ends here as INVALID_KEY (96).
            finishWithError("InvalidKeyException", AUTHENTICATION_STATUS_INVALID_KEY);
        } catch (InvalidAlgorithmParameterException ex) {
            // Raised in decrypt mode when the saved IV is not the 16 bytes that AES/CBC requires.
            finishWithError("InvalidAlgorithmParameterException", AUTHENTICATION_STATUS_INVALID_ALGORITHM);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a callback already submitted run to completion but accepts no new tasks.
        executor.shutdown();
    }


    /**
     * 指紋認証毎のレスポンス
     * @param errorMessage エラー内容
     * @param status エラーステータス
     */
    private void finishWithError(String errorMessage, int status) {
        Log.d(TAG, errorMessage);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(INTENT_KEY_SUCCEEDED, false);
        resultIntent.putExtra(INTENT_KEY_CALLBACK_ID, callbackId);
        resultIntent.putExtra(INTENT_KEY_STATUS, status);
        resultIntent.putExtra(INTENT_KEY_ERROR_MESSAGE, errorMessage);

        // Errors are also returned with RESULT_OK. The receiver tells failure from success by
        // INTENT_KEY_SUCCEEDED being false and by the status code, and no key or value is
        // included.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * 暗号化
     * ・値
     * ・Base64エンコード
     * ・Init Vector保存
     * @param cryptoObject
     */
    private void handleEncrypt(BiometricPrompt.CryptoObject cryptoObject) {
        try {
            Cipher cipher = cryptoObject.getCipher();
            if (cipher == null) {
                finishWithError("Crypto primitive not initialized", AUTHENTICATION_STATUS_ERROR);
                return;
            }

            // CBC with PKCS7 pads to whole 16-byte blocks: a 20-byte value becomes 32 bytes of
            // ciphertext, which Base64 turns into 44 characters plus a newline. A null value
            // throws NullPointerException here, which is caught below and reported as ERROR (99).
            byte[] passwordBytes = cipher.doFinal(value.getBytes());
            // The IV is read back from the cipher and saved per preferenceName and key before the
            // ciphertext is returned. A later encrypt of the same key overwrites it.
            // A 16-byte IV gives 24 Base64 characters, plus a newline under DEFAULT.
            String initVectorString = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
            // The preferences file is chosen by preferenceName, and getCipher reads the same file
            // and entry name when decrypting.
            SharedPreferences pref = getSharedPreferences(preferenceName, MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(KEY_INIT_VECTOR + "_" + key, initVectorString);
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so a decrypt started later in the same process sees the new IV.
            edit.apply();
            String encodedString = Base64.encodeToString(passwordBytes, Base64.DEFAULT);
            Log.d("BIOMETRIC:encrypt", "Succeeded");
            finishWithValue(encodedString);
            // Returning here skips the shared error finish below, which every caught exception
            // falls through to.
            return;
        } catch (IllegalBlockSizeException ex) {
            Log.d(TAG, "IllegalBlockSizeException:" + ex.getMessage());
        } catch (BadPaddingException ex) {
            Log.d(TAG, "BadPaddingException:" + ex.getMessage());
        } catch (NullPointerException e) {
            Log.d(TAG, "NullPointerException:" + e.getMessage());
        }
        finishWithError("failed to encrypt", AUTHENTICATION_STATUS_ERROR);
    }

    /**
     * 復号化
     * ・暗号化された情報からデコード
     * ・指紋認証
     * ・共有から暗号化キーを作成
     * @param cryptoObject
     */
    private void handleDecrypt(BiometricPrompt.CryptoObject cryptoObject) {
        Cipher cipher = cryptoObject.getCipher();
        // Here value must be the Base64 ciphertext that handleEncrypt returned for the same
        // preferenceName and key, because the saved IV belongs to it.
        byte[] savedPass = Base64.decode(value, Base64.DEFAULT);
        try {
            if (cipher == null) {
                finishWithError("Crypto primitive not initialized", AUTHENTICATION_STATUS_ERROR);
                return;
            }
            // The decoded length must be a multiple of 16; otherwise doFinal throws
            // IllegalBlockSizeException, which is reported below as status 93. new String uses the
            // same default charset that value.getBytes() used when encrypting.
            byte[] passwordBytes = cipher.doFinal(savedPass);
            finishWithValue(new String(passwordBytes));
        } catch (BadPaddingException ex) {
            // A failed PKCS7 padding check is reported as the generic ERROR (99), not as its own
            // status.
            Log.d(TAG, "BadPaddingException:" + ex.getMessage());
            ex.printStackTrace();
            finishWithError("failed to decrypt", AUTHENTICATION_STATUS_ERROR);
        } catch (IllegalBlockSizeException ex) {
            Log.d(TAG, "IllegalBlockSizeException:" + ex.getMessage());
            ex.printStackTrace();
            finishWithError("failed to decrypt", AUTHENTICATION_STATUS_ILLEGAL_BLOCK_SIZE);
        }
    }

    /**
     * 値を返す
     * @param value
     */
    private void finishWithValue(String value) {
        // The parameter shadows the field, so the result carries the processed string: Base64
        // ciphertext after encrypting, plaintext after decrypting.
        Intent resultIntent = new Intent();

        resultIntent.putExtra(INTENT_KEY_KEY, key);
        resultIntent.putExtra(INTENT_KEY_CALLBACK_ID, callbackId);
        resultIntent.putExtra(INTENT_KEY_VALUE, value);
        resultIntent.putExtra(INTENT_KEY_SUCCEEDED, true);
        resultIntent.putExtra(INTENT_KEY_STATUS, AUTHENTICATION_STATUS_AUTHENTICATED);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * 暗号化・複合化用インスタンス（共通鍵暗号）を生成
     * @param mode
     * @return
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    private Cipher getCipher(int mode) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The result is null both when the alias is absent and when the keystore cannot be read.
        // Either way a new key is generated, and it cannot decrypt values made under an earlier
        // key.
        SecretKey secretKey = getSecretKey();

        if (secretKey == null) {
            /*
            * 失敗のとき新しい暗号化キーを作る
            * */
            secretKey = generateSecretKey();
        }

        Cipher cipher = null;
        try {
            // The transformation must match the block mode and padding authorised in
            // generateSecretKey, or the keystore rejects the key in init.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (mode == Cipher.ENCRYPT_MODE) {
                // No IV is given in encrypt mode, so the provider generates a random one, which
                // handleEncrypt reads back with getIV.
                cipher.init(mode, secretKey);
            } else if (mode == Cipher.DECRYPT_MODE) {
                SharedPreferences pref = getSharedPreferences(preferenceName, MODE_PRIVATE);
                // The shared KEY_INIT_VECTOR entry is read only when no per-key entry exists.
                String initVectorString = pref.getString(KEY_INIT_VECTOR + "_" + key, pref.getString(KEY_INIT_VECTOR, ""));
                byte[] iv = Base64.decode(initVectorString, Base64.DEFAULT);
                // Decryption must use the IV saved by the last encrypt of this key, or, for a value
                // saved before IVs were kept per key, the one under KEY_INIT_VECTOR.
                cipher.init(mode, secretKey, new IvParameterSpec(iv));
            } else {
                // shouldn't do this
                FingerprintAuthPlugin.logd(TAG, "do not use other cipher mode.");
            }
        } catch (NoSuchAlgorithmException e) {
            FingerprintAuthPlugin.logd(TAG, "NoSuchAlgorithmException: " + e.getMessage());
        } catch (NoSuchPaddingException e) {
            FingerprintAuthPlugin.logd(TAG, "NoSuchPaddingException: " + e.getMessage());

        }
        return cipher;
    }

    /**
     * get secret key from keystore
     * @return SecretKey
     */
    public static SecretKey getSecretKey() {
        SecretKey secretKey = null;
        // The message starts with the NoSuchAlgorithmException text because that catch is empty,
        // and it is cleared on success, so a missing alias logs an empty message.
        String errorMsg = "Failed to get SecretKey from KeyStore: NoSuchAlgorithmException";

        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The Android keystore has to be loaded with a null parameter before it can be
            // queried.
            keyStore.load(null);

            /*
             * 新しく生成された暗号化キーを取得
             * */
            secretKey = (SecretKey) keyStore.getKey(KEY_STORE_ID, null);
            errorMsg = "";
        } catch (KeyStoreException e) {
            errorMsg = "Failed to get SecretKey from KeyStore: KeyStoreException";
        } catch (CertificateException e) {
            errorMsg = "Failed to get SecretKey from KeyStore: CertificateException";
        } catch (UnrecoverableKeyException e) {
            errorMsg = "Failed to get SecretKey from KeyStore: UnrecoverableKeyException";
        } catch (IOException e) {
            errorMsg = "Failed to get SecretKey from KeyStore: IOException";
        } catch (NoSuchAlgorithmException e) {

        }

        if (secretKey == null) {
            FingerprintAuthPlugin.logd(TAG, errorMsg);
        }

        return secretKey;
    }

    /**
     * 暗号化キーを生成
     * @return SecretKey
     */
    public static SecretKey generateSecretKey() {
        // NoSuchProviderException as default
        String errorMsg = "Failed to generate key: NoSuchProviderException";

        try {
            final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);

            // Generating with the AndroidKeyStore provider stores the key under KEY_STORE_ID, so
            // later getSecretKey calls find it.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            // Both purposes let one key serve both modes. setUserAuthenticationRequired(true) with
            // no validity duration means each cipher operation must be authorised through a
            // BiometricPrompt CryptoObject, which is why onCreate passes the cipher to
            // authenticate.
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_STORE_ID,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            errorMsg = "Failed to generate key: NoSuchAlgorithmException";
        } catch (InvalidAlgorithmParameterException e) {
            errorMsg = "Failed to generate key: InvalidAlgorithmParameterException";
        } catch (CertificateException e) {
            errorMsg = "Failed to generate key: CertificateException";
        } catch (IOException e) {
            errorMsg = "Failed to generate key: IOException";
        } catch (KeyStoreException e) {
            errorMsg = "Failed to generate key: KeyStoreException";
        } catch (NoSuchProviderException e) {

        }
        // This line is reached only after a caught exception, and the caller then gets null.
        FingerprintAuthPlugin.logd(TAG, errorMsg);

        return null;
    }


}
