/*
 * Drives the app as its page would, from a Robolectric test. The constructor starts MainActivity,
 * gets the bridge secret through the WebView's chrome client and keeps it for every later bridge
 * call. exec sends one plugin call and returns the reply that comes back at once. retrieve
 * collects replies queued later, such as those from a finished prompt. Both go through strip.
 */
package jp.co.evlazo.smtapp;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;

/**
 * The started app as its page sees it: calls go through the _cordovaNative bridge that Cordova
 * adds to MainActivity's WebView, as cordova.exec does. A message reads
 * "S01 id payload": S (success) or F, keepCallback 0 or 1, the PluginResult status (1 OK,
 * 7 invalid action, 8 JSON error, 9 error), the callback id, then the payload
 * (s string, n number, or JSON as it is).
 */
public final class Page {

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Looks the WebView up by the fixed view id 100; its Robolectric shadow supplies both the
     * bridge object and the chrome client used below.
     */
    public final WebView webView = activity.findViewById(100);
    private final ExposedJsApi bridge =
            (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    /**
     * Cordova refuses bridge calls that do not carry the secret it issued, so the secret is
     * fetched once here and passed on every call.
     */
    private final int secret;
    private int calls;

    public Page() {
        JsPromptResult result = new JsPromptResult(r -> { });
        // Cordova answers a prompt whose default value starts with gap_init by putting the bridge
        // secret in the string result; no dialog is shown.
        shadowOf(webView).getWebChromeClient()
                .onJsPrompt(webView, "https://localhost/", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    /** Calls cordova.exec and returns the message that comes back at once, or "" if none does. */
    public String exec(String feature, String action, String argsJson) throws Exception {
        // Callback ids count from one per Page: the first call is id1, the third id3, which is why
        // the tests' expected replies carry those ids.
        calls++;
        return strip(bridge.exec(secret, feature, action, "id" + calls, argsJson));
    }

    /** The message that has come back since, as the page's poll reads it. */
    public String retrieve() throws IllegalAccessException {
        return strip(bridge.retrieveJsMessages(secret, false));
    }

    private static String strip(String messages) {
        // A null reply becomes "". Otherwise everything through the first space is dropped, so
        // "<prefix> S01 id1 sOK" becomes "S01 id1 sOK". A reply with no space is kept whole,
        // because indexOf gives -1.
        return messages == null ? "" : messages.substring(messages.indexOf(' ') + 1);
    }
}
