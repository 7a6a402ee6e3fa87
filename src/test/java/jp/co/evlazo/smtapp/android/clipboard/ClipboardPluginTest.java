/*
 * Checks the Clipboard feature through the page bridge: copy puts its one string argument on the
 * system clipboard, a missing argument fails as a JSON error and leaves the clipboard empty, and
 * any other action is invalid.
 */
package jp.co.evlazo.smtapp.android.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipboardManager;
import android.content.Context;

import jp.co.evlazo.smtapp.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardPluginTest {

    private final Page page = new Page();
    /**
     * The tests read the clipboard back through the activity's clipboard service, the same service
     * the plugin's copy writes to.
     */
    private final ClipboardManager clipboard =
            (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        // The mix of Japanese and ASCII text shows that the string reaches the clipboard
        // unchanged.
        assertEquals("S01 id1 sOK", page.exec("Clipboard", "copy", "[\"コピー text\"]"));
        assertEquals("コピー text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void copyWithoutTextIsAJsonErrorAndLeavesTheClipboard() throws Exception {
        assertEquals("F08 id1 sJSON error", page.exec("Clipboard", "copy", "[]"));
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals("F07 id1 sInvalid action", page.exec("Clipboard", "paste", "[]"));
    }
}
