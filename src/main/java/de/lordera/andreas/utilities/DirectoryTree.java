package de.lordera.andreas.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * A browsable directory tree, either through java.io.File (DirectoryTreeFile) or through the
 * Storage Access Framework (DirectoryTreeSaf).
 */
public interface DirectoryTree
{
    enum opResult { YES, NO, ERROR }

    interface DirectoryEntry extends Comparable<DirectoryEntry>
    {
        boolean isDirectory();

        boolean exists();

        boolean delete();

        boolean canRead();

        boolean canWrite();

        boolean copyTo(DirectoryEntry theDestination, ContentResolver theContentResolver);

        DirectoryEntry copyTo(String newName, ContentResolver theContentResolver);

        String getName();

        String getPath();

        String getFilePath();

        DirectoryEntry getParent();

        Uri getUri();

        Object getFile();

        opResult existsInSameDirectory(String newName);

        boolean renameToEx(String newName, boolean inPlace);

        opResult isSeekable(ContentResolver theContentResolver);
    }

    boolean isValid();

    boolean isRoot();

    DirectoryTree setCurrent(Context context, DirectoryEntry de);

    void setCurrent(Context context, String uri);

    DirectoryEntry getCurrent();

    String getCurrentUriAsString();

    DirectoryEntry gotoParent();

    List<DirectoryEntry> getChildren();

    String getInfoString();
}
