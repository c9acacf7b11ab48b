/*
 * Checks that CodecUtils.checksum ignores the order of map entries and list elements but not their
 * values, and what gzip, toHex, computeDigest and encryptString give when the names they use are
 * empty.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecUtilsTest {

    /**
     * Builds an insertion-ordered map from alternating keys and values, so each test sets the
     * order in which the entries are seen.
     */
    private static Map<Object, Object> map(Object... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void checksumIgnoresOrderButNotValues() {
        Map<Object, Object> first = map("a", 1L, "b", Arrays.asList("x", "y"), "c", map("d", true));
        // The keys are reversed and the list's two elements swapped, yet the checksum stays the
        // same.
        Map<Object, Object> reordered = map("c", map("d", true), "b", Arrays.asList("y", "x"), "a", 1L);
        assertEquals(CodecUtils.checksum(first), CodecUtils.checksum(reordered));
        // Changing one number, or one element of a list, changes the checksum.
        assertNotEquals(CodecUtils.checksum(first), CodecUtils.checksum(map("a", 2L, "b", Arrays.asList("x", "y"), "c", map("d", true))));
        assertNotEquals(CodecUtils.checksum(first), CodecUtils.checksum(map("a", 1L, "b", Arrays.asList("x", "z"), "c", map("d", true))));
        // whole doubles count as longs, fractions do not
        assertEquals(CodecUtils.checksum(3L), CodecUtils.checksum(3.0));
        assertNotEquals(CodecUtils.checksum(3L), CodecUtils.checksum(3.5));
        // An empty list and a list holding a single zero give different checksums.
        assertNotEquals(CodecUtils.checksum(Collections.emptyList()), CodecUtils.checksum(Collections.singletonList(0L)));
    }

    @Test
    public void emptyStringsStopTheCodecs() {
        // the charset name is "", so gzip cannot encode its input
        try {
            CodecUtils.gzip("text");
            throw new AssertionError("gzip ran with an empty charset name");
        } catch (Exception e) {
            // The exception is the checked UnsupportedEncodingException, caught here as Exception.
            assertTrue(e instanceof UnsupportedEncodingException);
        }
        // the format is "", so each byte formats to nothing
        assertEquals("", CodecUtils.toHex(new byte[] {1, 2, (byte) 0xff}));
        // the digest and key algorithm names are "", so both give up with ""
        assertEquals("", CodecUtils.computeDigest(Arrays.asList("a"), null, Arrays.asList("b"), null));
        assertEquals("", CodecUtils.encryptString("secret"));
    }
}
