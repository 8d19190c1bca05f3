package de.lordera.andreas.utilities;

import android.util.Log;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utility
{
    private static final String LOG_TAG = "CMT : UTI";

    /**
     * Null-safe equality: two nulls are equal, and a single null is unequal.
     */
    public static boolean strEq(String s1, String s2)
    {
        if (s1 == null)
        {
            return (s2 == null);
        }
        else
        {
            if (s2 == null)
                return false;
            else
                return s1.equals(s2);
        }
    }

    /**
     * Null sorts before any non-null string. Two nulls compare as 0.
     */
    static int strCompare(String s1, String s2)
    {
        if (s1 == null)
        {
            if (s2 == null)
                return 0;
            else
                return -1;
        }
        else
        {
            if (s2 == null)
                return 1;
            else
                return s1.compareTo(s2);
        }
    }

    /**
     * Close failures are logged and swallowed.
     */
    static void closeStream(Closeable is)
    {
        try
        {
            is.close();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "I/O exception");
        }
    }

    /**
     * Copies in 4096-byte chunks until read() returns 0 or -1. Returns false on an I/O error,
     * also one on closing the output. Both streams are closed in every case, so callers must not
     * reuse them.
     */
    static boolean copyFileFromTo(InputStream is, OutputStream os)
    {
        try
        {
            byte[] buf = new byte[4096];
            int len;

            while ((len = is.read(buf)) > 0)
            {
                os.write(buf, 0, len);
            }

            // closing writes out what is still buffered, so its failure fails the copy
            os.close();
            return true;
        }
        catch (FileNotFoundException ex)
        {
            Log.e(LOG_TAG, "file not found");
            return false;
        }
        catch (IOException ex)
        {
            Log.e(LOG_TAG, "I/O exception  = " + ex.getMessage());
            return false;
        }
        finally
        {
            if (is != null)
                closeStream(is);
            if (os != null)
                closeStream(os);
        }
    }

}
