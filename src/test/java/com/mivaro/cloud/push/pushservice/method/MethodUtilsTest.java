/*
 * Tests MethodUtils.split, which turns a bracketed list of quoted tags into an array, or into null
 * when there are no tags.
 */
package com.mivaro.cloud.push.pushservice.method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MethodUtilsTest {

    @Test
    public void splitTakesTheQuotedTagsBetweenTheBrackets() {
        assertArrayEquals(new String[] {"a", "b c"}, MethodUtils.split("[\"a\",\"b c\"]"));
        assertArrayEquals(new String[] {"one"}, MethodUtils.split("[\"one\"]"));
    }

    @Test
    public void splitGivesNullWithoutTags() {
        assertNull(MethodUtils.split(null));
        assertNull(MethodUtils.split(""));
        // Quoted tags without the brackets give null, the same as null or "".
        assertNull(MethodUtils.split("\"a\",\"b\""));
    }
}
