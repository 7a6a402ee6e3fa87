/*
 * Exposes one Cordova action, "set", which fixes the WebView's text zoom at 100 percent so page
 * text is not scaled by the system font size; any other action returns false.
 */
package jp.co.evlazo.smtapp.android.forcefontsize;

import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ForceFontSizePlugin extends CordovaPlugin {

    private CallbackContext callbackContext = null;

    private CordovaWebView mCordovaWebView = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.mCordovaWebView = webView;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        if (action.equals("set")) {

            // The cast holds only while the engine's view is a platform WebView.
            final WebView wv = (WebView) mCordovaWebView.getEngine().getView();

            // The setting is changed through post so it runs on the UI thread that owns the
            // WebView, while execute reports success at once without waiting for it.
            wv.post(new Runnable() {
                @Override
                public void run() {
                    wv.getSettings().setTextZoom(100);

                }
            });

            PluginResult result = new PluginResult(PluginResult.Status.OK);
            callbackContext.success("set");

            callbackContext.sendPluginResult(result);
            return true;
        }

        return false;
    }

}
