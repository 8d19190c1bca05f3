package de.lordera.andreas.utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void copyFailsWhenTheLastBytesCannotBeWritten()
    {
        OutputStream full = new OutputStream()
        {
            @Override
            public void write(int b) throws IOException
            {
                throw new IOException("no space left on device");
            }
        };
        assertFalse(Utility.copyFileFromTo(new ByteArrayInputStream("song".getBytes()), new BufferedOutputStream(full)));
    }
}
