/*
 * Browses a directory hierarchy through java.io.File. The tree keeps a root fixed at construction,
 * with "/" used when the given path is unreadable, and a movable current directory. The nested
 * entry type wraps one File and performs copy, rename, delete and seek checks on it. Navigation
 * goes through setCurrent, gotoParent and getChildren, and getChildren hands out entries that can
 * later be passed back to setCurrent. getCurrentUriAsString maps the current path onto an
 * external-storage document URI so the same place can be reopened through the storage access
 * framework. The ContentResolver and Context parameters required by the shared interface are
 * accepted but not used here.
 */
package de.lordera.andreas.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * =========================================================================================
 *  Directory Tree File
 * =========================================================================================
 */

public class DirectoryTreeFile implements DirectoryTree{
    private static final String LOG_TAG = "CMT : DEF";
    /**
     * Text appended by getInfoString for a non-writable directory; it is static, so it is shared
     * by all trees and must be assigned before display.
     */
    public static String strWriteProtected;

    /**
     * Set once in the constructor and read only by isRoot; gotoParent does not stop here, so the
     * current directory can move above it.
     */
    private final File  mRootDir;           // base file accessible file hierarchy
    /**
     * Starts at the root and is replaced only through the two setCurrent overloads and gotoParent.
     */
    private File        mCurrentDir;        // current file




    // =============================== DirectoryEntry class ====================================

    public static class DirectoryEntryFile implements DirectoryEntry {
        /**
         * Not final: renameToEx with inPlace true swaps it for the renamed File.
         */
        File mFile;     // points to the denoted file.


        public DirectoryEntryFile(File file) {
            this.mFile = file;
        }

        /**
         * The path must be non-null, because File(String) throws NullPointerException on null;
         * getParent goes through this constructor.
         */
        public DirectoryEntryFile(String filePath) {
            this.mFile = new File(filePath);
        }

        @Override
        public int compareTo(DirectoryEntry other) {
            // Both entries must be DirectoryEntryFile, or the cast throws ClassCastException;
            // File.compareTo orders by path string, which for children of one directory amounts to
            // ordering by name.
            DirectoryEntryFile otherf = (DirectoryEntryFile) other;
            return this.mFile.compareTo(otherf.mFile);
        }

        @Override
        public boolean isDirectory() {
            return this.mFile.isDirectory();
        }

        @Override
        public boolean exists() {
            return this.mFile.exists();
        }

        @Override
        public boolean delete() {
            return this.mFile.delete();
        }

        public boolean canRead() {
            return this.mFile.canRead();
        }

        public boolean canWrite() {
            return this.mFile.canWrite();
        }

        @Override
        public boolean copyTo(DirectoryEntry theDestination, ContentResolver theContentResolver) {
            FileInputStream in = null;
            FileOutputStream out = null;

            // The source is opened first, so a missing source returns false before the destination
            // is created or truncated.
            try {
                in = new FileInputStream(this.mFile);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "source file not found");
                return false;
            }

            try {
                DirectoryEntryFile destination = (DirectoryEntryFile)theDestination;
                // The cast requires a DirectoryEntryFile; FileOutputStream creates the destination
                // or truncates an existing one.
                out = new FileOutputStream(destination.mFile);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "destination file not found");
                // Only the input is open at this point, so it alone is closed before failing.
                Utility.closeStream(in);
                return false;
            }

            return Utility.copyFileFromTo(in, out);
        }

        /**
         * create a new DirectoryEntry in the same directory of mFile
         */
        @Override
        public DirectoryEntry copyTo(String newName, ContentResolver theContentResolver) {
            // The copy lands next to this file, and an existing file of that name is overwritten
            // rather than rejected; for example, copying /a/x.txt as y.txt writes /a/y.txt.
            String parentPath = this.mFile.getParent();
            File destinationFile = new File(parentPath, newName);
            DirectoryEntry otherDE = new DirectoryEntryFile(destinationFile);
            if (copyTo(otherDE, theContentResolver)) {
                return otherDE;
            } else {
                return null;
            }
        }

        @Override
        public String getName() {
            return this.mFile.getName();
        }

        public String getPath() {
            return this.mFile.getPath();
        }

        /**
         * return path as a simple string
         */
        @Override
        public String getFilePath() {
            return this.mFile.getPath();
        }

        @Override
        public DirectoryEntry getParent() {
            // File.getParent returns null for a file without a parent, such as "/", and the String
            // constructor then throws.
            return new DirectoryEntryFile(this.mFile.getParent());
        }

        @Override
        public Uri getUri() {
            // Plain files have no content URI, so callers get null.
            return null;
        }

        /**
         * get underlying file
         */
        @Override
        public File getFile() {
            return this.mFile;
        }

        @Override
        public String toString() {
            if(this.mFile == null) {
                return "";
            } else {
                return this.mFile.getPath();
            }
        }


        /**
         * check whether there's a file with given name in the same directory
         *
         * @param newName
         */
        @Override
        public opResult existsInSameDirectory(String newName) {
            // Only YES or NO come out of this method. When the parent is null, File(String,
            // String) resolves the name on its own.
            String parentPath = this.mFile.getParent();
            File destinationFile = new File(parentPath, newName);
            if (destinationFile.exists()) {
                return opResult.YES;
            } else {
                return opResult.NO;
            }
        }

        /**
         * Rename file "in situ", i.e. within the same directory
         *
         * @param newName
         * @param inPlace  if true: denoted file is modified, else  the original file
         */
        @Override
        public boolean renameToEx(String newName, boolean inPlace) {
            // A bare relative name has no parent and so cannot be renamed here.
            File parent = mFile.getParentFile();
            if (parent != null) {
                File newFile = new File(parent, newName);
                // File.renameTo reports failure by returning false rather than throwing.
                boolean success = mFile.renameTo(newFile);
                if (success) {
                    if (inPlace) {
                        // With inPlace false, mFile keeps the old path, which no longer exists
                        // after a successful rename.
                        mFile = newFile;
                    }
                    return true;
                }
            }
            return false;  // happens if newName is illegal
        }

        /**
         * check whether the denoted file offers seek operations
         */
        public opResult isSeekable(ContentResolver theContentResolver) {
            try (FileInputStream f = new FileInputStream(mFile)) {
                FileChannel ch = f.getChannel();
                // Reading the position and setting it back to the same value exercises seeking
                // without moving the channel; an IOException from either call counts as
                // unsupported.
                long pos = ch.position();
                if (pos < 0)
                {
                    return opResult.NO;
                }
                ch.position(pos);
                // ok, seeking seems supported
                return opResult.YES;
            }
            catch (FileNotFoundException e) {
                // file not found
                Log.e(LOG_TAG, "isSeekable() : file-not-found exception with message = " + e.getMessage());
                // ERROR separates a file that cannot be opened from one that opened but could not
                // seek.
                return opResult.ERROR;
            }
            catch (IOException e) {
                // seek unsupported
                Log.e(LOG_TAG, "isSeekable() : seek unsupported");
                return opResult.NO;
            }
        }
    }  // class DirectoryEntryFile






    // ====================================================================================



    public DirectoryTreeFile(String path) {
        super();
        File rootDir = new File(path);

        // An unreadable or missing base path falls back to the file-system root, so mRootDir is
        // never null after construction.
        if (!rootDir.canRead()) {
            Log.e(LOG_TAG, "base path not readable:" + path);
            path = "/";
            rootDir = new File(path);
        }

        this.mRootDir = rootDir;
        this.mCurrentDir = this.mRootDir;
    }



    public boolean isValid() {
        return this.mCurrentDir != null;
    }



    @Override
    public DirectoryTree setCurrent(Context context, DirectoryTree.DirectoryEntry de)
    {
        DirectoryEntryFile to = (DirectoryEntryFile)de;
        // The cast requires an entry of this class; the target is not checked for existence or
        // readability.
        mCurrentDir = to.mFile;
        return this;
    }




    public boolean isRoot() {
        if ((this.mRootDir == null) || (this.mCurrentDir == null)) {
            return true;
        }
        else {
            // Compares path strings, so the same directory reached through a different spelling,
            // such as a symbolic link, does not count as the root.
            return this.mRootDir.getPath().equals(this.mCurrentDir.getPath());
        }
    }



    public DirectoryEntry getCurrent() {
        // Each call wraps the current File in a new entry, so renaming that entry in place does
        // not change this tree.
        return new DirectoryEntryFile(mCurrentDir);
    }

    /**
     * convert the current path to a SAF document URI string
     */
    public String getCurrentUriAsString() {
        if (this.mCurrentDir == null) {
            return null;
        }

        // For example, /storage/emulated/0/Download/x becomes Download/x after dropping the
        // 19-character prefix and the slash, then primary%3ADownload/x, where %3A is an encoded
        // colon.
        String uri = this.mCurrentDir.getPath();

        // File API and SAF API use different URI/path representations for internal and external storage
        if (uri.startsWith("/storage/emulated/0")) {
            // external internal memory
            uri = uri.substring(19);
            if (uri.startsWith("/")) {
                uri = uri.substring(1);
            }
            uri = "content://com.android.externalstorage.documents/document/primary%3A" + uri;
        }
        else if (uri.startsWith("/storage/")) {
            // external SD card
            uri = uri.substring(9);
            // For example, /storage/1234-ABCD/Music splits into volume 1234-ABCD and path Music. A
            // bare /storage/1234-ABCD has no slash after the prefix and maps to the volume root
            // 1234-ABCD%3A.
            int idx = uri.indexOf('/');
            if (idx < 0) {
                uri = "content://com.android.externalstorage.documents/document/" + uri + "%3A";
            }
            else {
                String volumeId = uri.substring(0, idx);
                String relativePath = uri.substring(idx + 1);

                uri = "content://com.android.externalstorage.documents/document/" + volumeId + "%3A" + relativePath;
            }
        }
        else {
            // Paths outside /storage produce null.
            uri = null;  // something went wrong
        }

        return uri;
    }



    public DirectoryEntry gotoParent() {
        // The path is cut at its last slash: /sdcard/Music gives /sdcard, and /sdcard gives the
        // empty string, which becomes "/". For "/" itself the result is "/" again, so the root
        // maps to itself.
        String parentPath = this.mCurrentDir.getPath();
        int idx = parentPath.lastIndexOf('/');
        // A path with no slash, such as a bare relative name, returns null and leaves the current
        // directory unchanged.
        if (idx < 0) {
            return null;  // error!
        }
        parentPath = parentPath.substring(0, idx);  // we now have the parent path
        if (parentPath.isEmpty()) {
            parentPath = "/";
        }
        // The String overload ignores its Context, so null is passed.
        this.setCurrent(null, parentPath);
        return this.getCurrent();
    }



    public void setCurrent(Context context, String uri) {
        // Any path string is accepted without an existence or readability check; if the path
        // cannot be listed, getChildren later returns an empty list.
        this.mCurrentDir = new File(uri);
    }



    /**
     * Fill the list with all file and directories
     * @return list of directories followed by files, each sorted
     */
    public List<DirectoryEntry> getChildren()
    {
        List<DirectoryEntry> dirs = new ArrayList<>();
        List<DirectoryEntry> files = new ArrayList<>();

        // listFiles returns null when the current File is not a directory or cannot be read; the
        // result is then an empty list.
        File[] entries = this.mCurrentDir.listFiles();

        if (entries != null) {
            for (File f : entries) {
                if (f.isDirectory()) {
                    dirs.add(new DirectoryEntryFile(f));
                } else {
                    files.add(new DirectoryEntryFile(f));
                }
            }

            // Both sorts use DirectoryEntryFile.compareTo, which is path order.
            Collections.sort(dirs);
            Collections.sort(files);
        }

        // sort in two phases and append
        dirs.addAll(files);
        // Appending after both sorts puts directories first even when a file name sorts earlier,
        // for example [b, z, a.txt, c.txt].
        return dirs;
    }



    /**
     * Get current directory path.
     * @return full path of current directory
     */
    public String toString() {
        return this.mCurrentDir.getPath();
    }

    /**
     * Get current directory for display to user.
     * @return a string
     */
    public String getInfoString() {
        String writable = "";
        // canWrite reflects the process's own permission on the directory.
        if (!this.mCurrentDir.canWrite()) {
            writable = " (" + strWriteProtected + " )";
        }
        return this.mCurrentDir.getPath() + writable;
    }





}
