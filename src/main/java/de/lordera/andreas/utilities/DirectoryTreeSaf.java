/*
 * Browses a folder tree granted through the storage access framework, using DocumentFile instead
 * of file paths. The tree holds a root document and a movable current document, and getChildren
 * wraps each child in a DirectoryEntrySaf. Those entries can be passed back to setCurrent or used
 * for copy, rename, delete and seek checks through a ContentResolver. Copying under a new name,
 * renaming and the existence check all act on a sibling, so they need the entry's DocumentFile to
 * know its parent. For that reason the context-taking constructors try to swap a parentless single
 * document for a tree document. getPseudoPath and getFilePath turn document URI paths into
 * path-like strings for display and for callers that expect file paths.
 */
package de.lordera.andreas.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * =========================================================================================
 *  Directory Tree Saf
 * =========================================================================================
 */

public class DirectoryTreeSaf implements DirectoryTree{
    private static final String LOG_TAG = "CMT : DES";
    /**
     * Suffix text for non-writable directories in getInfoString; it is static, shared by all trees
     * and assigned from outside this class.
     */
    public static String strWriteProtected;

    /**
     * May be null when the String constructor cannot resolve its URI; isRoot then reports true.
     */
    private final DocumentFile mRootDir;     // base file accessible file hierarchy
    /**
     * Starts equal to the root and is moved by setCurrent and gotoParent; getChildren and toString
     * need it non-null.
     */
    private DocumentFile mCurrentDir;            // current file


    static public class DirectoryEntrySaf implements DirectoryEntry {
        /**
         * The constructors may replace this with a tree document, and renameToEx may replace it
         * with the renamed document.
         */
        DocumentFile    mDocumentFile;
        /**
         * Set by the constructors that take a context; the (DocumentFile) constructor leaves it
         * null.
         */
        Context         context = null;

        public DirectoryEntrySaf(DocumentFile document) {
            this.mDocumentFile = document;
        }

        public DirectoryEntrySaf(DocumentFile document, Context context) {
            this.mDocumentFile = document;
            this.context = context;
            // Runs only after the document is stored, because getTree reads mDocumentFile and may
            // replace it.
            getTree(context);
        }

        /**
         * construct a DirectoryEntrySaf from a (single) URI and a tree-URI
         *
         * @param fileUri          points to a single file
         * @param treeUri          refers to the parent directory (tree)
         * @param context
         */
        public DirectoryEntrySaf(String fileUri, String treeUri, Context context) {
            this.context = context;
            Uri furi = Uri.parse(fileUri);
            // The document obtained from a single URI is what later steps try to replace with one
            // that knows its parent.
            this.mDocumentFile = DocumentFile.fromSingleUri(context, furi);
            if (this.mDocumentFile == null) {
                Log.w(LOG_TAG, "DirectoryEntrySaf() : DocumentFile.fromSingleUri() failed for uri \"" + furi + "\"");
            }
            if (treeUri == null) {
                // we do not have a tree URI
                DocumentFile tree = SafUtilities.getTreeDocumentFile(this.mDocumentFile, context);
                if (tree != null) {
                    Log.d(LOG_TAG, "DirectoryEntrySaf() : successfully got TreeDocumentFile for \"" + furi + "\"");
                    this.mDocumentFile = tree;
                }
                else {
                    Log.w(LOG_TAG, "DirectoryEntrySaf() : could not get TreeDocumentFile for \"" + furi + "\"");
                }
            }
            // The tree URI is expected to denote the containing directory. The file is looked up
            // there by its display name, which yields a document with a parent.
            if ((treeUri != null) && (this.mDocumentFile != null)) {
                // we have a tree URI and could get single document
                String name = this.mDocumentFile.getName();
                if (name != null) {
                    DocumentFile dir = SafUtilities.fromTreeUriString(treeUri, context);
                    if (dir != null) {
                        // findFile searches only direct children and compares names, so a file
                        // inside a subfolder of the tree is not found and the single document
                        // stays.
                        DocumentFile tree = dir.findFile(name);
                        if (tree != null) {
                            Log.d(LOG_TAG, "DirectoryEntrySaf() : TreeDocumentFile created");
                            this.mDocumentFile = tree;
                        }
                        else {
                            Log.e(LOG_TAG, "DirectoryEntrySaf() : findFile() failed for name \"" + name + "\" in uri \"" + dir.getUri() + "\"");
                        }
                    }
                    else {
                        Log.e(LOG_TAG, "DirectoryEntrySaf() : DocumentFile.fromTreeUri() failed for \"" + treeUri + "\"");
                    }
                }
                else {
                    Log.e(LOG_TAG, "DirectoryEntrySaf() : getName() failed for \"" + this.mDocumentFile.getUri() + "\"");
                }
            }
        }


        /**
         * If the document has no parent, try to replace it with its tree document.
         *
         * @param context
         */
        private void getTree(Context context) {
            // do we have a tree document at all?
            DocumentFile tree = this.mDocumentFile.getParentFile();
            // Only a document without a parent is replaced; one that already has a parent is kept
            // as it is.
            if (tree == null) {
                tree = SafUtilities.getTreeDocumentFile(this.mDocumentFile, context);
                if (tree != null) {
                    Log.d(LOG_TAG, "getTree() : successfully got TreeDocumentFile for \"" + this.mDocumentFile.getUri() + "\"");
                    this.mDocumentFile = tree;
                }
                else {
                    Log.w(LOG_TAG, "getTree() : could not get TreeDocumentFile for \"" + this.mDocumentFile.getUri() + "\"");
                }
            }
        }


        @Override
        public int compareTo(DirectoryEntry t) {
            DirectoryEntrySaf other = (DirectoryEntrySaf) t;
            // Orders entries by display name through Utility.strCompare; the cast throws
            // ClassCastException for entries of another class.
            return Utility.strCompare(this.mDocumentFile.getName(), other.getName());
        }

        @Override
        public boolean isDirectory() {
            return this.mDocumentFile.isDirectory();
        }

        @Override
        public boolean exists() {
            return this.mDocumentFile.exists();
        }

        @Override
        public boolean delete() {
            return this.mDocumentFile.delete();
        }

        public boolean canRead() {
            // Directories are reported readable without asking the provider; only files are
            // checked.
            if (this.mDocumentFile.isFile()) {
                return this.mDocumentFile.canRead();
            } else {
                return true;
            }
        }

        public boolean canWrite() {
            return this.mDocumentFile.canWrite();
        }

        public boolean hasParent() {
            // getParent gives a usable entry only when this is true, since otherwise it wraps a
            // null document.
            return mDocumentFile.getParentFile() != null;
        }

        @Override
        public boolean copyTo(DirectoryEntry theDestination, ContentResolver theContentResolver) {
            InputStream in = null;
            OutputStream out = null;

            try {
                in = theContentResolver.openInputStream(this.mDocumentFile.getUri());
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "source file not found");
                return false;
            }
            if (in == null) {
                return false;
            }

            try {
                DirectoryEntrySaf destination = (DirectoryEntrySaf) theDestination;
                // The destination must already exist as a document, for example one just made with
                // createFile; the cast requires a DirectoryEntrySaf.
                out = theContentResolver.openOutputStream(destination.mDocumentFile.getUri());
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
            // The text after the last dot selects the MIME type: "photo.jpg" gives "jpg" and
            // image/jpeg. A name without a dot is looked up as a whole, and an unknown extension
            // leaves an empty MIME type.
            int idx = newName.lastIndexOf('.');
            String newExt = (idx >= 0) ? newName.substring(idx + 1) : newName;
            String newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(newExt);
            if (newMimeType == null) {
                newMimeType = "";
            }
            DocumentFile parent = mDocumentFile.getParentFile();
            if (parent != null) {
                // The provider creates the new document in the same parent and may return null,
                // for example when writing is not allowed.
                DocumentFile newDocFile = parent.createFile(newMimeType, newName);
                if (newDocFile == null) {
                    // the provider refused to create the document
                    return null;
                }
                // The new entry is built without a context, so its renameToEx cannot use the
                // branch for parentless documents.
                DirectoryEntry otherDE = new DirectoryEntrySaf(newDocFile);
                if (copyTo(otherDE, theContentResolver)) {
                    return otherDE;
                }
            }
            else {
                Log.e(LOG_TAG, "copyTo() : parent file is null");
            }
            return null;
        }

        @Override
        public String getName() {
            // Providers may return null for the name; a fixed placeholder keeps the result
            // non-null for sorting and display.
            String name = mDocumentFile.getName();
            if (name == null) {
                // name not available
                name = "LOL-ANDROID.wtf";
            }
            return name;
        }

        /**
         * get URI path for debugging etc.
         */
        public String getPath() {
            return mDocumentFile.getUri().getPath();
        }

        /**
         * return path as a simple string
         */
        @Override
        public String getFilePath() {
            // For a URI path with two colons, such as
            // /tree/primary:Pictures/document/primary:Pictures/a.jpg, getPseudoPath gives
            // /tree/primary/Pictures/a.jpg, and the prefix swap below turns that into
            // /storage/emulated/0/Pictures/a.jpg.
            String path = mDocumentFile.getUri().getPath();  // /tree/primary:Pictures/thePicture.jpg
            Log.d(LOG_TAG, "getFilePath() : path is " + path);
            if (path != null) {
                path = getPseudoPath(path);   // /tree/primary/Pictures/thePicture.jpg
                Log.d(LOG_TAG, "getFilePath() : pseudo path is " + path);
                // The 14-character prefix /tree/primary/ stands for internal shared storage. Any
                // other /tree/ volume loses only its 6-character prefix, so
                // /tree/1234-ABCD/Music/s.mp3 becomes /storage/1234-ABCD/Music/s.mp3.
                if (path.startsWith("/tree/primary/")) {
                    path = "/storage/emulated/0/" + path.substring(14);
                }
                else if (path.startsWith("/tree/")) {
                    path = "/storage/" + path.substring(6);
                }
            }
            Log.d(LOG_TAG, "getFilePath() : resulting path is " + path);
            return path;
        }

        @Override
        public DirectoryEntry getParent() {
            // With no parent this wraps null, and later calls on the returned entry throw; check
            // hasParent first.
            return new DirectoryEntrySaf(mDocumentFile.getParentFile());
        }

        @Override
        public Uri getUri() {
            return mDocumentFile.getUri();
        }

        /**
         * get underlying file
         */
        @Override
        public Object getFile() {
            // Declared as Object because the value is a DocumentFile, not a java.io.File.
            return this.mDocumentFile;
        }

        @Override
        public String toString() {
            if (this.mDocumentFile == null) {
                Log.w(LOG_TAG, "toString() : DocumentFile is null");
                return "";
            }
            else {
                return this.mDocumentFile.getUri().toString();
            }
        }


        /**
         * check whether there's a file with given name in the same directory
         *
         * @param newName
         */
        @Override
        public opResult existsInSameDirectory(String newName) {
            Log.d(LOG_TAG, "existsInSameDirectory(\"" + newName + "\") : for DocumentFile " + mDocumentFile.getUri());
            // A parentless document cannot be checked, so ERROR is returned rather than NO.
            DocumentFile parent = mDocumentFile.getParentFile();
            if (parent != null) {
                DocumentFile newDocFile = parent.findFile(newName);
                if (newDocFile != null) {
                    // A name that is found but does not exist counts as NO.
                    if (newDocFile.exists()) {
                        return opResult.YES;
                    }
                }
                return opResult.NO;
            }
            else {
                Log.e(LOG_TAG, "existsInSameDirectory() : no parent for DocumentFile " + mDocumentFile.getUri());
                return  opResult.ERROR;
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
            Log.d(LOG_TAG, "renameToEx(\"" + newName + "\", " + inPlace + ") : for DocumentFile " + mDocumentFile.getUri());
            // The branch depends on whether the document knows its parent. With a parent,
            // DocumentFile.renameTo is used; without one, DocumentsContract.renameDocument is
            // called on the raw URI.
            DocumentFile parent = mDocumentFile.getParentFile();
            if (parent != null) {
                try {
                    Log.d(LOG_TAG, "renameTo() : using the renameTo() method");
                    boolean success = mDocumentFile.renameTo(newName);
                    if (success) {
                        if (inPlace) {
                            // The renamed document is looked up again by its new name in the
                            // parent. If that lookup fails, false is returned even though the
                            // rename already happened.
                            DocumentFile newDocFile = parent.findFile(newName);
                            if (newDocFile != null) {
                                Log.d(LOG_TAG, "file renamed and DocumentFile changed");
                                mDocumentFile = newDocFile;
                                return true;
                            }
                            else {
                                Log.e(LOG_TAG,"SEVERE ERROR: file renamed, but renamed file not found");
                            }
                        }
                        else {
                            Log.d(LOG_TAG, "file renamed but DocumentFile unchanged");
                            return true;
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(LOG_TAG,"cannot rename file (" + e.getMessage() + ")");
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.e(LOG_TAG, "renameToEx() : no parent for DocumentFile " + mDocumentFile.getUri());
                try {
                    Log.d(LOG_TAG, "renameTo() : using the DocumentsContract.renameDocument() method");
                    Uri documentUri = mDocumentFile.getUri();
                    // context is null for entries built with the one-argument constructor, such as
                    // those from getChildren or getCurrent. The resulting exception is caught
                    // below and false is returned.
                    ContentResolver cr = context.getContentResolver();
                    // Returns the document's new URI, which may differ from the old one, or null
                    // on failure.
                    Uri newUri = DocumentsContract.renameDocument(cr, documentUri, newName);
                    if (newUri != null) {
                        if (inPlace && (newUri != mDocumentFile.getUri())) {
                            // get changed document file
                            DocumentFile renamedFile = DocumentFile.fromSingleUri(context, newUri);
                            if (renamedFile != null) {
                                Log.d(LOG_TAG, "file renamed and DocumentFile/URI changed");
                                mDocumentFile = renamedFile;
                                return true;
                            }
                            else {
                                Log.e(LOG_TAG, "SEVERE ERROR: file renamed, but renamed file not found");
                            }
                        }
                        else {
                            Log.d(LOG_TAG, "file renamed but DocumentFile unchanged");
                            return true;
                        }
                    }
                    else {
                        Log.e(LOG_TAG,"cannot rename file");
                        return false;
                    }
                }
                catch (Exception e) {
                    Log.e(LOG_TAG,"cannot rename file (" + e.getMessage() + ")");
                }
            }
            return false;
        }

        /**
         * check whether the denoted file offers seek operations
         */
        public opResult isSeekable(ContentResolver theContentResolver) {
            // throws FileNotFoundException
            // The descriptor is opened read-only and closed on leaving; the stream only wraps it.
            // A null descriptor counts as ERROR, while an IOException from position() counts as NO.
            try (ParcelFileDescriptor pfd = theContentResolver.openFileDescriptor(mDocumentFile.getUri(), "r")) {
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    if (fd != null) {
                        FileInputStream f = new FileInputStream(fd);
                        FileChannel ch = f.getChannel();
                        long pos = ch.position();      // IOException here if unsupported
                        if (pos < 0) {
                            // seek unsupported
                            return opResult.NO;
                        } else {
                            // Setting the position back to the value just read tests seeking
                            // without moving the descriptor's offset.
                            ch.position(pos);
                            // ok, seek seems supported
                            return opResult.YES;
                        }
                    }
                    else {
                        return opResult.ERROR;
                    }
                }
                else {
                    return opResult.ERROR;
                }
            }
            catch (FileNotFoundException e) {
                // file not found
                Log.e(LOG_TAG, "isSeekable() : file-not-found exception with message = " + e.getMessage());
                return opResult.ERROR;
            }
            catch (IOException e) {
                // seek unsupported
                Log.e(LOG_TAG, "isSeekable() : seek unsupported");
                return opResult.NO;
            }
        }

    } // class DirectoryEntrySaf






    // ====================================================================================



    /**
     * constructor from Uri string
     */
    public DirectoryTreeSaf(Context context, String uri) {
        super();

        // There is no fallback here: if SafUtilities returns null, both fields are null and
        // isValid reports false.
        DocumentFile rootDir = SafUtilities.fromTreeUriString(uri, context);
        this.mRootDir = rootDir;
        this.mCurrentDir = rootDir;
    }


    /**
     * constructor from Uri
     */
    public DirectoryTreeSaf(Context context, Uri uri) {
        super();

        DocumentFile rootDir = DocumentFile.fromTreeUri(context, uri);
        // An unusable tree URI falls back to a raw file document for "/", which keeps both fields
        // non-null.
        if ((rootDir == null) || !rootDir.canRead()) {
            Log.e(LOG_TAG, "Uri path not readable: " + uri);
            rootDir = DocumentFile.fromFile(new File("/"));
        }
        this.mRootDir = rootDir;
        this.mCurrentDir = rootDir;
    }


    /**
     * check if there is a readable directory with given Uri
     */
    public static boolean isValid(Context context, Uri dirUri) {
        try {
            // Any exception from resolving the URI is logged and reported as not readable.
            DocumentFile rootDir = DocumentFile.fromTreeUri(context, dirUri);
            if ((rootDir != null) && rootDir.canRead()) {
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception : " + e.getMessage());
        }
        Log.w(LOG_TAG, "Uri path not readable: " + dirUri);
        return false;
    }







    public boolean isValid() {
        return this.mCurrentDir != null;
    }





    @Override
    public DirectoryTree setCurrent(Context context, DirectoryTree.DirectoryEntry de)
    {
        DirectoryEntrySaf to = (DirectoryEntrySaf)de;
        // No readability check, unlike the String overload: the entry's document becomes current
        // as it is, even a single document without a parent.
        mCurrentDir = to.mDocumentFile;
        return this;
    }




    public boolean isRoot() {
        if ((this.mRootDir == null) || (this.mCurrentDir == null)) {
            return true;
        }
        else {
            Uri u1 = this.mRootDir.getUri();
            Uri u2 = this.mCurrentDir.getUri();
            // Uri.equals compares the full URIs, so the same folder reached through another URI
            // form does not count as the root.
            return u1.equals(u2);
        }
    }



    public DirectoryEntry getCurrent() {
        // The entry gets no context, so its renameToEx cannot take the parentless branch.
        return new DirectoryEntrySaf(this.mCurrentDir);
    }

    /**
     * return the URI of the current directory as string
     */
    public String getCurrentUriAsString() {
        if (this.mCurrentDir != null) {
            // The result is the document URI itself, not a converted path.
            return this.mCurrentDir.getUri().toString();
        } else {
            return null;
        }
    }



    public DirectoryEntry gotoParent() {
        // A document without a known parent keeps the current directory unchanged, so this method
        // returns the current entry rather than null.
        DocumentFile parentDir = this.mCurrentDir.getParentFile();
        if (parentDir != null) {
            this.mCurrentDir = parentDir;
        }
        return this.getCurrent();
    }


    /**
     * Set current directory, if it is valid and readable.
     * @param stringUri String with content URI of new directory
     * @param context current context
     */
    public void setCurrent(Context context, String stringUri) {
        Uri uri = Uri.parse(stringUri);
        // An invalid or unreadable URI is ignored without notice and the current directory stays
        // as it was; comparing getCurrentUriAsString before and after shows whether the change
        // took effect.
        DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
        if ((dir != null) && dir.canRead()) {
            this.mCurrentDir = dir;
        }
    }




    /**
     * Fill the list with all file and directories
     * @return list of directories followed by files, each sorted
     */
    public List<DirectoryEntry> getChildren()
    {
        List<DirectoryEntry> dirs = new ArrayList<>();
        List<DirectoryEntry> files = new ArrayList<>();

        // listFiles queries the provider on each call, and the resulting entries carry no context.
        for (DocumentFile f : this.mCurrentDir.listFiles()) {
            if (f.isDirectory()) {
                dirs.add(new DirectoryEntrySaf(f));
            } else {
                files.add(new DirectoryEntrySaf(f));
            }
        }
        // Both lists are sorted by display name through DirectoryEntrySaf.compareTo.
        Collections.sort(dirs);
        Collections.sort(files);
        // sort in two phases and append
        dirs.addAll(files);
        // Directories come first, then files, for example [Music, Photos, a.jpg, b.txt].
        return dirs;
    }


    /**
     * Get current directory path.
     * @return full path of current directory
     */
    public String toString() {
        return this.mCurrentDir.getUri().toString();
    }

    /**
     * Get current directory for display to user.
     * @return a string
     */
    public String getInfoString() {
        DirectoryEntry de = getCurrent();
        // de.getPath is the decoded URI path, such as /tree/primary:Download, before conversion.
        String pseudoPath = getPseudoPath(de.getPath());
        if (!this.mCurrentDir.canWrite()) {
            pseudoPath += " (" + strWriteProtected + ")";
        }
        return pseudoPath;
    }


    /**
     * convert Uri path into a Unix-like path for displaying to user
     */
    public static String getPseudoPath(String path) {

        String[] sp = path.split(":(?!//)");

        // Two colons give three parts: /tree/primary:Pictures/document/primary:Pictures/a.jpg
        // yields /tree/primary/Pictures/a.jpg, the tree prefix joined to the document's own
        // relative path. With one colon only the part before it is kept, so /tree/primary:Download
        // yields /tree/primary.
        if (sp.length == 3) {
            // /tree/primary:Download/SomeDirectory
            path = sp[0] + '/' + sp[2];
        } else if (sp.length == 2) {
            // /tree/primary:
            path = sp[0];
        }
        // else case: return original path

        return path;
    }



}
