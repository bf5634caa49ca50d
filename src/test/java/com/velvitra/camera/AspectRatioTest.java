/*
 * Checks that the three ratio names come in button order (16:9, 4:3, then 1:1), that parse maps
 * each name to its constant, and that an unknown name gives null.
 */
package com.velvitra.camera;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class AspectRatioTest {

    @Test
    public void parseReadsEachNameInButtonOrder() {
        assertArrayEquals(new String[]{"16:9", "4:3", "1:1"}, AspectRatio.getNames());
        assertSame(AspectRatio.RATIO_16_9, AspectRatio.parse("16:9"));
        assertSame(AspectRatio.RATIO_4_3, AspectRatio.parse("4:3"));
        assertSame(AspectRatio.RATIO_1_1, AspectRatio.parse("1:1"));
        assertNull(AspectRatio.parse("3:2"));
    }
}
