package de.lordera.andreas.utilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// J8
public class UtilityTest
{
    @Test
    public void stringsCompareNullSafely()
    {
        assertTrue(Utility.strEq(null, null));
        assertFalse(Utility.strEq("a", null));
        assertFalse(Utility.strEq(null, "a"));
        assertTrue(Utility.strEq("a", "a"));
        assertFalse(Utility.strEq("a", "b"));
        assertTrue(Utility.strCompare(null, "a") < 0);
        assertTrue(Utility.strCompare("a", null) > 0);
        assertEquals(0, Utility.strCompare(null, null));
    }
}
