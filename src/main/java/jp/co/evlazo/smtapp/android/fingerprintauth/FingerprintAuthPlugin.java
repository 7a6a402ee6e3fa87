/*
 * Exposes a Cordova plugin that lets the web layer save, load, check and delete string items
 * behind device biometric authentication. Save and load both hand the work to BiometricActivity
 * through an intent carrying the mode, key, value and callback id, then keep the JavaScript
 * callback open with NO_RESULT. onActivityResult later finishes that callback, storing the
 * returned value for a save or passing it back for a load. Items live in the activity's private
 * SharedPreferences, while one secret key shared by all items sits in the Android keystore.
 * mBiometricManager must be set by initialize before any availability check can pass.
 */
package jp.co.evlazo.smtapp.android.fingerprintauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.biometric.BiometricManager;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指紋認証プラグイン。
 */
public class FingerprintAuthPlugin extends CordovaPlugin {


    public static final String TAG = "FingerprintAuthPlugin";
    private final static boolean IS_DEBUG = false;

    /**
     * Request codes let onActivityResult tell the two flows apart; any code other than the load
     * one is handled as a save.
     */
    private final static int REQ_CODE_AUTH_FOR_SAVE = 100;
    private final static int REQ_CODE_AUTH_FOR_LOAD = 200;

    /**
     * Numbers returned by getBiometryType: 1 when biometric authentication can be used, 0
     * otherwise.
     */
    private final static int BIOMETRY_NONE = 0;
    private final static int BIOMETRY_TYPE_TOUCH_ID = 1;

    private final static String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * Keystore alias of the single secret key used for every item; load fails with a
     * secret-key-not-found status when no entry exists under it.
     */
    private final static String KEY_STORE_ID = "FINGERPRINT_AUTH_PLUGIN";
    /**
     * Prefix of the per-item preference entries named INIT_VECTOR_<key>; the bare name is also
     * removed when the last item is deleted.
     */
    private final static String KEY_INIT_VECTOR = "INIT_VECTOR";

    /**
     * アプリのパッケージ名。
     */
    public static String packageName;

    /**
     * Stays null until initialize sets it, and isFingerprintAvailable then reports false instead
     * of throwing.
     */
    private BiometricManager mBiometricManager;


    /* initialize
     ***/

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        logd(TAG, "init");

        if (isFingerprintSupported()) {
            // packageName is static, so each plugin instance writes the same shared value.
            packageName = cordova.getActivity().getApplicationContext().getPackageName();
            this.mBiometricManager = BiometricManager.from(cordova.getContext());
        }

    }


    /* execute
     ***/

    /**
     * Cordovaプラグインの実行ハンドラ。
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        logd(TAG, "action: " + action);

        if (!isFingerprintSupported()) {

            PluginResult result = new PluginResult(PluginResult.Status.ERROR);
            callbackContext.error("fingerprint is not supported.");
            callbackContext.sendPluginResult(result);

            return true;
        }

        // 動作指定
        if (action.equals("delete")) {
            // && short-circuits, so if removing the value fails, its IV entry and the keystore key
            // are kept. Deletion runs in the order value, IV, secret key. The secret key, shared by
            // every item, and the IV that older saves kept under KEY_INIT_VECTOR go with the last item.
            String key = data.getString(0);
            // Example: with preferences {a, INIT_VECTOR_a, b, INIT_VECTOR_b}, deleting a leaves
            // b's entries, so anyMatch is true and the key survives; deleting b next leaves
            // nothing but possibly INIT_VECTOR, so anyMatch is false and both INIT_VECTOR and the
            // secret key are removed.
            boolean success =
                    deleteString(key)
                            && deleteString(KEY_INIT_VECTOR + "_" + key)
                            && (getSharedPreferences().getAll().keySet().stream().anyMatch(name -> !name.equals(KEY_INIT_VECTOR))
                                    || deleteString(KEY_INIT_VECTOR) && deleteSecretKey());

            PluginResult result;

            if (success) {
                result = new PluginResult(PluginResult.Status.OK);
                callbackContext.success("");
            } else {
                result = new PluginResult(PluginResult.Status.ERROR);
                callbackContext.error("failed to delete the key-value or the secret key.");
            }

            callbackContext.sendPluginResult(result);

            return true;

        } else if (action.equals("has")) {
            // getKeyValue returns "" for a missing key, so an item stored as an empty string also
            // reports as not found.
            String value = getKeyValue(data.getString(0));

            PluginResult result;

            if (value == null || value.equals("")) {
                result = new PluginResult(PluginResult.Status.ERROR);
                callbackContext.error("The item cannot be found.");

            } else {
                result = new PluginResult(PluginResult.Status.OK);
                callbackContext.success("");
            }

            callbackContext.sendPluginResult(result);

            return true;

        } else if (action.equals("isAvailable")) {

            PluginResult result;

            if (isFingerprintAvailable()) {
                result = new PluginResult(PluginResult.Status.OK);
                callbackContext.success("");
            } else {
                result = new PluginResult(PluginResult.Status.ERROR);
                callbackContext.error("no fingerprint hardware is detacted or doesn't have enrolled fingerprints.");
            }

            callbackContext.sendPluginResult(result);

            return true;

        } else if (action.equals("getBiometryType")) {

            // Both branches call success, so the answer is carried only in the number and never as
            // an error.
            if (isFingerprintAvailable()) {
                callbackContext.success(BIOMETRY_TYPE_TOUCH_ID);
            } else {
                callbackContext.success(BIOMETRY_NONE);
            }

            return true;
        } else if (action.equals("load")) {
            load(data, callbackContext);

            return true;

        } else if (action.equals("save")) {
            save(data, callbackContext);

            return true;
        }

        logd(TAG, "non-supported action:" + action);
        PluginResult result;
        result = new PluginResult(PluginResult.Status.ERROR);
        callbackContext.error("non-supported action:" + action);

        callbackContext.sendPluginResult(result);

        // Returning false tells Cordova the action is unknown.
        return false;
    }


    /**
     * データを保存します。
     */
    private void save(JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (!isFingerprintAvailable()) {

            PluginResult result = new PluginResult(PluginResult.Status.ERROR);
            callbackContext.error("no hardware is detacted or doesn't have enrolled fingerprints.");
            callbackContext.sendPluginResult(result);

            return;
        }

        // The data array is read as [key, value, {message}], whereas load reads [key, title]; a
        // missing element makes getString or getJSONObject throw JSONException out of execute.
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), BiometricActivity.class);
        // ENCRYPT_MODE marks a save request, and load sends DECRYPT_MODE.
        intent.putExtra("mode", Cipher.ENCRYPT_MODE);
        intent.putExtra("key", data.getString(0));
        intent.putExtra("value", data.getString(1)); // データ
        intent.putExtra("callback_id", callbackContext.getCallbackId());
        intent.putExtra("title", data.getJSONObject(2).getString("message")); // タイトル
        intent.putExtra("negativeButtonText", "キャンセル");
        // The activity's local class name is the name Activity.getPreferences uses for the
        // preferences file read and written here.
        intent.putExtra("preferenceName", cordova.getActivity().getLocalClassName());

        // インテントを起動する
        cordova.startActivityForResult(this, intent, REQ_CODE_AUTH_FOR_SAVE);

        // NO_RESULT with keepCallback holds the JavaScript callback open so onActivityResult can
        // complete it later through webView.sendPluginResult with the saved callback id.
        PluginResult result;
        result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true); // コールバックを保持する
        callbackContext.sendPluginResult(result);
    }


    /**
     * データを読み込みます。
     */
    private void load(JSONArray data, CallbackContext callbackContext) throws JSONException {
        String key = data.getString(0);
        String title = data.getString(1);

        if (!isFingerprintAvailable()) {

            PluginResult result = new PluginResult(PluginResult.Status.ERROR);
            callbackContext.error("no hardware is detacted or doesn't have enrolled fingerprints.");
            callbackContext.sendPluginResult(result);

            return;
        }

        // SecretKey が取得できなければエラー
        SecretKey secretKey = getSecretKey();
        if (secretKey == null) {
            JSONObject json = new JSONObject();
            json.put("status", BiometricActivity.AUTHENTICATION_STATUS_SECRET_KEY_NOT_FOUND);
            json.put("message", "SecretKeyNotFound");

            PluginResult result = new PluginResult(PluginResult.Status.ERROR, json);
            callbackContext.error(json);
            callbackContext.sendPluginResult(result);

            return;
        }

        // 指定のキーに対応する値がなければエラー
        String value = getSharedPreferences().getString(key, "");
        if (value.equals("")) {
            JSONObject json = new JSONObject();
            json.put("status", BiometricActivity.AUTHENTICATION_STATUS_VALUE_NOT_FOUND);
            json.put("message", "KeyNotFound");

            PluginResult result = new PluginResult(PluginResult.Status.ERROR, json);
            callbackContext.error(json);
            callbackContext.sendPluginResult(result);

            return;
        }

        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), BiometricActivity.class);
        intent.putExtra("mode", Cipher.DECRYPT_MODE);
        intent.putExtra("key", key);
        intent.putExtra("value", value); // データ
        intent.putExtra("callback_id", callbackContext.getCallbackId());
        intent.putExtra("title", title); // タイトル
        intent.putExtra("negativeButtonText", "キャンセル");
        intent.putExtra("preferenceName", cordova.getActivity().getLocalClassName());

        // インテントを起動する
        cordova.startActivityForResult(this, intent, REQ_CODE_AUTH_FOR_LOAD);

        PluginResult result;
        result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true); // コールバックを保持する
        callbackContext.sendPluginResult(result);
    }


    /* Key-value store
     ***/

    /**
     * SharedPreferences を取得します。
     */
    private SharedPreferences getSharedPreferences() {
        // The file is keyed by the hosting activity's class name, so items are tied to whichever
        // activity hosts the plugin.
        return cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * 値を保存します。
     */
    private void saveKeyValue(String key, String data) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, data);
        // apply writes in the background and reports no failure, unlike deleteString, whose commit
        // result decides the delete outcome.
        editor.apply();
    }

    /**
     * 値を取得します。
     */
    private String getKeyValue(String key) {
        return getSharedPreferences().getString(key, "");
    }

    /**
     * データを削除します。
     */
    private boolean deleteString(String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(key);

        // commit writes synchronously and returns false when the write fails, which stops the
        // delete chain in execute.
        return editor.commit();
    }


    /* SecretKey
     ***/

    /**
     * キーストアから SecretKey を取得します。
     */
    private static SecretKey getSecretKey() {
        String message = "";
        SecretKey key = null;

        try {
            // load(null) initialises the Android keystore with no stream or password; getKey
            // returns null when the alias has no entry, and callers treat that as a missing key.
            KeyStore store = KeyStore.getInstance(ANDROID_KEY_STORE);
            store.load(null);
            key = (SecretKey) store.getKey(KEY_STORE_ID, null);

        } catch (KeyStoreException e) {
            message = "Failed to get SecretKey from KeyStore: KeyStoreException";

        } catch (NoSuchAlgorithmException e) {
            message = "Failed to get SecretKey from KeyStore: NoSuchAlgorithmException";

        } catch (CertificateException e) {
            message = "Failed to get SecretKey from KeyStore: CertificateException";

        } catch (UnrecoverableKeyException e) {
            message = "Failed to get SecretKey from KeyStore: UnrecoverableKeyException";

        } catch (IOException e) {
            message = "Failed to get SecretKey from KeyStore: IOException";
        }

        // Every caught exception also leaves key null, so callers see a keystore error and an
        // absent key the same way.
        if (key == null) {
            logd(TAG, message);
        }

        return key;
    }


    /* Helper
     ***/

    /**
     * 指紋認証が可能かどうかを返します。
     */
    private boolean isFingerprintAvailable() {
        // Any canAuthenticate result other than BIOMETRIC_SUCCESS, such as no hardware or nothing
        // enrolled, counts as unavailable.
        return mBiometricManager != null && mBiometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * 有効かどうかを返します。
     */
    private boolean isFingerprintSupported() {
        return true;
    }

    /**
     * キーストアを読み込み、SecretKey（暗号化キー）を破棄します。
     */
    private static boolean deleteSecretKey() {

        try {
            KeyStore keystore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keystore.load(null);
            // Removing this one shared key leaves every remaining item unreadable; its only
            // caller, the delete action, runs it once no item entries remain.
            keystore.deleteEntry(KEY_STORE_ID);

        } catch (KeyStoreException e) {
            logd(TAG, "KeyStoreException: " + e.getMessage());
            return false;

        } catch (CertificateException e) {
            logd(TAG, "CertificateException: " + e.getMessage());
            return false;

        } catch (NoSuchAlgorithmException e) {
            logd(TAG, "NoSuchAlgorithmException: " + e.getMessage());
            return false;

        } catch (IOException e) {
            logd(TAG, "IOException: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * インテントから帰ってきたときにこのメソッドが呼ばれます.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent makes the first getter throw inside the try; the catch then returns
        // without sending anything, so the kept callback stays open.
        super.onActivityResult(requestCode, resultCode, data);

        String value;
        String callbackId;
        boolean succeeded;
        String errorMessage;
        int status;

        // 認証処理の結果を取得
        try {
            // 成功可否
            succeeded = data.getBooleanExtra("succeeded", false);

            // データ
            value = data.getStringExtra("value");

            // コールバックID
            callbackId = data.getStringExtra("callback_id");

            // ステータス
            status = data.getIntExtra("status", BiometricActivity.AUTHENTICATION_STATUS_ERROR);

        } catch (Exception e) {
            logd(TAG, "Exception getting intent data");
            return;
        }

        // 認証処理が成功した場合
        if (resultCode == Activity.RESULT_OK && succeeded) {

            PluginResult result;

            // 保存
            if (requestCode != REQ_CODE_AUTH_FOR_LOAD) {

                // キー
                String key = data.getStringExtra("key");

                // データを保存
                saveKeyValue(key, value);

                result = new PluginResult(PluginResult.Status.OK, "the key-value has been saved.");
            }
            // 読み込み
            else {
                // For a load, the value from the activity goes straight back to JavaScript as the
                // OK message.
                result = new PluginResult(PluginResult.Status.OK, value);
            }

            // 結果を反映
            webView.sendPluginResult(result, callbackId);

            return;
        }

        // The error JSON carries the activity's status, defaulting to AUTHENTICATION_STATUS_ERROR
        // when the extra is absent, and its error_message; put with a null message leaves that
        // field out.
        JSONObject json = new JSONObject();

        try {
            errorMessage = data.getStringExtra("error_message");
            json.put("status", status);
            json.put("message", errorMessage);

        } catch (JSONException e) {
            logd(TAG, "JSONException");
        }

        // 認証処理が失敗の場合
        PluginResult result;
        result = new PluginResult(PluginResult.Status.ERROR, json);

        // 結果を反映
        webView.sendPluginResult(result, callbackId);
    }

    /**
     * ログ出力（無効）
     */
    static void logd(String tag, String message) {
    }


}
