/*
 * Checks replaceAll when the replacement contains the target, and split with a leading separator
 * and a two-character separator.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The text helpers that requests and stored indexes rest on. */
public class MiscUtilsTest {

    @Test(timeout = 5000)
    public void replaceAllWithTheTargetInTheReplacementAndSplitOnLeadingOrLongSeparators() {
        assertEquals("Fish &amp; Chips &amp; Peas", MiscUtils.replaceAll("Fish & Chips & Peas", "&", "&amp;"));
        // The leading separator yields an empty first part, so three parts result.
        Vector parts = MiscUtils.split("|1001|1002", "|");
        assertEquals(3, parts.size());
        assertEquals("1001", parts.elementAt(1));
        parts = MiscUtils.split("a::b::c", "::");
        assertEquals(3, parts.size());
        assertEquals("b", parts.elementAt(1));
    }
}
