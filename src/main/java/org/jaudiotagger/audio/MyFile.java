/*
 * Declares a file abstraction that pairs a java.nio Path with an Android Uri and covers existence
 * and permission checks, renaming, timestamps, length, temporary files, byte streams, random
 * access, copying from another file and replacement by another file.
 */
package org.jaudiotagger.audio;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;

// TODO verify that all file operations are the same as in java.io.File
public interface MyFile {
    Path toPath();
    String getAbsolutePath();

    String getName();

    String getPath();

    boolean exists();

    boolean renameTo(String uri);

    boolean renameTo(MyFile sdFile);

    boolean setLastModified(long timeInMs);

    long lastModified();

    long length();

    /**
     * Of the two temporary-file factories, this one names the file's own directory; createTempFile
     * below states no location in its signature.
     */
    MyFile createTempFileInSameDirectory(String s);

    void objcopyFrom(MyFile sdTempFile);



    MyFile getParentFile();

    FileOutputStream getFileOutputStream();

    boolean existsInSameDirectory(String s);

    MyFile createTempFile(String s);

    boolean canRead();

    boolean delete();


    boolean canWrite();

    String getBaseName();


    MyRandomAccessFile getRandomAccessFile(String mode);

    FileInputStream getFileInputStream();

    boolean replaceWith(MyFile sdTempFile);

    boolean setCreated(long timeInMs);

    boolean isDirectory();

    long created();

    Uri getUri();
}
