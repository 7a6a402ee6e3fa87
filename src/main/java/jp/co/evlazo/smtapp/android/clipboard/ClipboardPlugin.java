/*
 * Copies text to the Android clipboard from a Cordova web view. execute accepts only the "copy"
 * action and passes its arguments to copy. copy takes the first argument as a string and stores it
 * as a plain-text clip, then sends an OK result. When the system gives no clipboard service, it
 * sends an ERROR result carrying -1 instead.
 */
package jp.co.evlazo.smtapp.android.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ClipboardPlugin extends CordovaPlugin {

    private static final int CLIPBOARD_NOT_AVAILABLE = -1;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("copy")) {
            this.copy(args, callbackContext);
            return true;
        }
        // Returning false tells Cordova that this plugin does not handle the action.
        return false;
    }

    /**
     * クリップボードへコピー
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    private void copy(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Throws JSONException when args has no element at index 0, and the exception propagates
        // out of execute.
        String value = args.getString(0);
        ClipboardManager clipboardManager =
                (ClipboardManager)cordova.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboardManager == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, CLIPBOARD_NOT_AVAILABLE));
            return;
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", value));
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

}
