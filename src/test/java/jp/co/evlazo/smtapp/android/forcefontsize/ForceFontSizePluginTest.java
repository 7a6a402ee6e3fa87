/*
 * Checks ForceFontSize through the page bridge: set answers at once and pins the WebView's text
 * zoom at 100, and any other action is invalid.
 */
package jp.co.evlazo.smtapp.android.forcefontsize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import jp.co.evlazo.smtapp.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForceFontSizePluginTest {

    private final Page page = new Page();

    @Test
    public void setPinsTextZoomAt100() throws Exception {
        page.webView.getSettings().setTextZoom(150);
        assertEquals("S01 id1 sset", page.exec("ForceFontSize", "set", "[]"));
        // The zoom change lands only after the main looper runs, so the looper is idled before the
        // read. Setting 150 first shows that set really changed the zoom.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, page.webView.getSettings().getTextZoom());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals("F07 id1 sInvalid action", page.exec("ForceFontSize", "get", "[]"));
    }
}
