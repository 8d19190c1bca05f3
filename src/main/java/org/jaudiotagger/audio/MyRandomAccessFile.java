package org.jaudiotagger.audio;

/**
 * What MyFile.getRandomAccessFile gives; the library's caller fills it in.
 */
public class MyRandomAccessFile
{
}
