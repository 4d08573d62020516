/*
 * Checks SetupActivity.isValidName on a screen that has only been created. A plain ASCII name
 * passes with no toast; an empty name and a name with a non-ASCII letter are refused, each with
 * its own toast message.
 */
package com.lanretra.elacsubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ValidNameTest extends AppTestBase {

    @Test
    public void validEmptyAndNonAsciiNames() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).create().get();
        assertTrue(setup.isValidName("Living Room 2"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(setup.isValidName(""));
        assertEquals("Name is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isValidName("Caf\u00e9"));
        assertEquals("Invalid character", ShadowToast.getTextOfLatestToast());
    }
}
