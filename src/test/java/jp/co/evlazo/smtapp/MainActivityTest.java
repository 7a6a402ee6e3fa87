/*
 * Checks that the started app answers through the bridge for all three features, each call taking
 * the next callback id on one shared Page.
 */
package jp.co.evlazo.smtapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndEachFeatureAnswers() throws Exception {
        Page page = new Page();
        // Empty or unmatched arguments are used so that no call changes the clipboard, starts a
        // prompt or needs a saved item.
        assertEquals("F08 id1 sJSON error", page.exec("Clipboard", "copy", "[]"));
        assertEquals("S01 id2 sset", page.exec("ForceFontSize", "set", "[]"));
        assertEquals("F09 id3 sThe item cannot be found.", page.exec("FingerprintAuth", "has", "[\"none\"]"));
    }
}
