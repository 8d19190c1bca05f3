package de.lordera.andreas.utilities;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.util.List;

/**
 * Static helpers that map Storage Access Framework URIs and absolute storage paths to DocumentFile
 * objects reachable through the app's persisted tree permissions.
 */
public class SafUtilities
{
    private static final String LOG_TAG = "CMT : SafUtilities";

    /*
        Document file URIs look like "content://uri.path" with one or more path elements,
        e.g. "content://com.google.android.apps.docs/document/acc=2;doc=5", basically composed of
        (amongst others), prepended by the "document" tag. Test and extract them.
    */
    private static String getDocumentPathFromSegments(final List<String> segments)
    {
        // Segments are read as tag/value pairs: index i-1 is the tag and i is its value. A
        // trailing unpaired segment is ignored. The first "document" value wins, e.g. ["document",
        // "primary:Music/a.mp3"] gives "primary:Music/a.mp3".
        for (int i = 1; i < segments.size(); i += 2)
        {
            final String tag = segments.get(i - 1);
            final String value = segments.get(i);
            if ( tag.equals("document") )
            {
                return value;
            }
        }
        Log.e(LOG_TAG, "getDirectoryPathFromSegments(): unexpected segment list");
        return null;
    }

    /*
        Tree file URIs look like "content://uri.path" with one or more path elements,
        e.g. "content://com.google.android.apps.docs/tree/acc=2;doc=5", basically composed of
        (amongst others), prepended by the "tree" tag. Test and extract them.

        Arbitraray document file URIs look like "content://uri.path" with one or more path
        elements, e.g. "content://com.google.android.apps.docs/document/acc=2;doc=5",
        basically composed of (amongst others), prepended by the "document" tag. Test and
        extract them.

        When extracting from a document file URI, a file name may occur, but we are only
        interested in the containing directory.
    */
    private static String getDirectoryPathFromSegments(final List<String> segments)
    {
        String documentpath = null;
        // format:
        // [0] "tree", [1] <document path>
        // [0] "token", [1] <document path>, [2] "tree", [3] <dir-path>
        // [0] "token", [1] <document path>, [2] "document", [3] <file-path>
        // We are interested in <dir-path>:
        for (int i = 1; i < segments.size(); i += 2)
        {
            final String tag = segments.get(i - 1);
            final String value = segments.get(i);
            if ( tag.equals("tree") )
            {
                // tree URI -> always directory
                return value;
            }
            else if ( tag.equals("document") )
            {
                documentpath = value;
            }
        }
        // Example: "primary:Music/Album/a.mp3" gives "primary:Music/Album". A value without '/'
        // gives "", meaning the volume root.
        if (documentpath != null)
        {
            // document URI -> cut off last file
            final int idx = documentpath.lastIndexOf('/');
            if (idx >= 0)
                return documentpath.substring(0, idx);
            else
                return "";
        }
        Log.e(LOG_TAG, "getDirectoryPathFromSegments(): unexpected segment list");
        return null;
    }

    /**
     * Returns the index in ddoc where the part below dperm starts, or -1 if ddoc is not below
     * dperm. Example: ddoc "primary:Music/Album" with dperm "primary:Music" becomes
     * "primary:Music/" and gives 14, so the remainder is "Album". A root such as "primary:"
     * already ends in ':' and gives 8.
     */
    private static int isInPath(final String ddoc, String dperm)
    {
        // add a "/" to avoid wrong decission of "/storage/XYZ" being an ancerstor path of "/storage/XYZ-ABC/…"
        // Thus, also "/storage/" is correct in any case

        if (! dperm.endsWith(":") && ! dperm.endsWith("/")) {
            // this happens when directory URI has been taken, but no subdirectory was
            // selected when the permission was granted and the directory is not the top subdirectory.
            // In any case we need a slash in order to accept child as the child.
            Log.d(LOG_TAG, "isInPath(): add '/' to directory path to avoid wrong match.");
            dperm = dperm + "/";
        }
        if (ddoc.startsWith(dperm))
            return dperm.length();
        else
            return -1;
    }

    /*
        Tries to find a tree based DocumentFile for the given DocumentFile by
        walking down from a persisted tree permission that contains it.
    */
    public static DocumentFile getTreeDocumentFile(
        DocumentFile df,
        Context context
    )
    {
        final Uri uri = df.getUri();
        final String auth = uri.getAuthority();
        final List<String> segments = uri.getPathSegments();
        String ddoc;
        // in most cases, we are dealing with a directory and have a valid child name
        String cname = df.getName();
        // With a name, ddoc is the parent directory: a document URI loses its last element, and
        // cname is then looked up inside ddoc. Without a name, both parts are split out of the raw
        // document path instead.
        if (cname != null)
        {
            ddoc = getDirectoryPathFromSegments(segments);
            if (ddoc == null)
                return null;
        }
        else
        {
            // Uri is just a file
            Log.w(LOG_TAG, "getTreeDocumentFile(): cannot get filename for \"" + uri + "\"");
            // get "document" path
            final String fdoc = getDocumentPathFromSegments(segments);
            if (fdoc == null)
                return null;
            // split into directory part and document (file) part
            final int idx = fdoc.lastIndexOf('/');
            if (idx >= 0)
            {
                ddoc = fdoc.substring(0, idx);
                cname = fdoc.substring(idx + 1);
            }
            else
            {
                ddoc = "";
                cname = fdoc;
            }
        }
        Log.d(LOG_TAG, "getTreeDocumentFile(): uri = " + uri);
        Log.d(LOG_TAG, "getTreeDocumentFile(): segments = " + segments);
        Log.d(LOG_TAG, "getTreeDocumentFile(): auth = " + uri.getAuthority());

        // compare with every URI granted persistent permission
        final List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : uriPermissions)
        {
            final Uri dperm_uri = uriPermission.getUri();
            // Authorities must be exactly equal because it's the provider including the user account:
            final String dperm_auth = dperm_uri.getAuthority();
            // Only permissions from the same provider can contain this document. A null authority
            // never matches.
            if ( (auth != null) && auth.equals(dperm_auth) )
            {
                final List<String> dperm_segments = dperm_uri.getPathSegments();
                final String dperm = getDirectoryPathFromSegments(dperm_segments);
                if (dperm != null)
                {
                    int skipi = SafUtilities.isInPath(ddoc, dperm);
                    if (skipi >= 0)
                    {
                        // The permission URI itself is the tree root from which the descent
                        // starts.
                        DocumentFile dperm_df = DocumentFile.fromTreeUri(context, dperm_uri);
                        if (dperm_df == null)
                        {
                            Log.e(LOG_TAG, "printPermissions(): cannot get tree for \"" + dperm_uri + "\"");
                            continue;
                        }
                        // navigate inside child to determine the full tree URI
                        String[] toks = ddoc.substring(skipi).split("/");
                        DocumentFile dir_df = null;
                        // dir_df ends as the last entry found. If a lookup fails it is null, and
                        // the next permission is tried.
                        for (String tok: toks)
                        {
                            dperm_df = dperm_df.findFile(tok);
                            dir_df = dperm_df;
                            if (dperm_df == null)
                            {
                                Log.e(LOG_TAG, "printPermissions(): cannot get child \"" + tok + "\"");
                                break;
                            }
                            if (! dperm_df.isDirectory())
                            {
                                Log.e(LOG_TAG, "printPermissions(): is no directory \"" + tok + "\"");
                                break;
                            }
                        }
                        // dir_df now full path, otherwise try next permission
                        if (dir_df != null)
                            return dir_df.findFile(cname);    // can be null if child does not exist or something…
                    }
                }
            }
        }
        // No persisted permission of this provider leads to the document.
        return null;
    }

    /**
     * Builds a tree-based DocumentFile for a tree URI that may carry a path below its root, by
     * stepping from the root through each path element. Returns null for a non-tree URI, for a
     * path that is not below the root, or when an element is missing.
     */
    public static DocumentFile fromTreeUriString(
        final String directoryUriStr,
        Context context
    )
    {
        DocumentFile child_dfile;
        Uri directoryUri = Uri.parse(directoryUriStr);
        try
        {
            // may throw IllegalArgumentException for Uris that are no tree Uris
            child_dfile = DocumentFile.fromTreeUri(context, directoryUri);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(LOG_TAG, "Error on DocumentFile.fromTreeUri()", e);
            return null;
        }
        if (child_dfile == null)
        {
            Log.e(LOG_TAG, "getTreeDocumentFile() : DocumentFile.fromTreeUri() failed for \"" + directoryUri + "\"");
            return null;
        }
        Log.d(LOG_TAG, "getTreeDocumentFile() : TreeDocumentFile from \"" + directoryUri + "\" is \"" + child_dfile.getUri() + "\"");
        Log.d(LOG_TAG, "getTreeDocumentFile() : TreeDocumentFile from \"" + directoryUri.getPath() + "\" is \"" + child_dfile.getUri().getPath() + "\"");
        // this path works on the treeUri, not on a document Uri !!!

        // We now need to go all the way from the base Uri path to the specified directory (which is still not the Uri)
        // we assume that directoryUri.getPath() starts with base Uri path, so remove it
        final String startPath = child_dfile.getUri().getPath();
        // Both paths come from getPath(), so they are decoded. The test below is a plain string
        // prefix test.
        String goPath = directoryUri.getPath();
        if ( (startPath != null) && (goPath != null) )
        {
            if (! goPath.startsWith(startPath))
            {
                Log.e(LOG_TAG, "getTreeDocumentFile() : \"" + goPath + "\" is no descendant of \"" + startPath + "\"");
                return null;
            }
            // Example: if goPath is startPath + "/Album/Live", the remainder "/Album/Live" splits
            // into "", "Album" and "Live". The empty token is skipped. An empty remainder returns
            // the root itself.
            goPath = goPath.substring(startPath.length());
            Log.d(LOG_TAG, "getTreeDocumentFile() : path to go: \"" + goPath + "\"");
            for (String ptok: goPath.split("/"))
            {
                // the path has only to be decomposed and found as is: /storage/<volume>/<path>"
                if ( ! ptok.isEmpty() && ! ptok.equals("/") )
                {
                    child_dfile = child_dfile.findFile(ptok);
                    if (child_dfile == null)
                    {
                        Log.e(LOG_TAG, "getTreeDocumentFile() : could not enter directory \"" + ptok + "\"");
                        return null;
                    }
                }
            }
        }
        else
        {
            Log.e(LOG_TAG, "getTreeDocumentFile() : getPath() failed");
            return null;
        }
        return child_dfile;
    }

    /**
     * check if path is under the URI tree
     * if yes, return the DocumentFile of the path target
     * this is a heuristic attempt, no guarantee
     */
    public static DocumentFile getUriFromPath(final String absolutePath, Context context)
    {
        // get volume and path
        if (! absolutePath.startsWith("/storage/"))
            return null;
        // 9 is the length of "/storage/". Example: "/storage/ABCD-1234/Music/a.mp3" gives vol
        // "ABCD-1234" and pth "Music/a.mp3".
        final String vpath = absolutePath.substring(9);
        int pedl = vpath.indexOf('/');
        // A path that names only a volume, with no '/' after it, cannot be resolved.
        if (pedl < 0)
            return null;
        final String vol = vpath.substring(0, pedl);
        final String pth = vpath.substring(pedl + 1);
        Log.d(LOG_TAG, "getUriFromPath(): vol = " + vol);
        Log.d(LOG_TAG, "getUriFromPath(): pth = " + pth);

        // compare with every URI granted persistent permission
        final List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : uriPermissions)
        {
            // get auth, volume and path from URI tree /tree/<volume>:<path>
            final Uri dperm_uri = uriPermission.getUri();
            final String auth = dperm_uri.getAuthority();
            Log.d(LOG_TAG, "getUriFromPath(): auth = " + auth);
            // Only this provider's tree ids have the form <volume>:<path>, which mirrors the
            // /storage layout.
            if ( (auth == null) || ! auth.equals("com.android.externalstorage.documents") )
                continue;
            final String upath = dperm_uri.getPath();
            Log.d(LOG_TAG, "getUriFromPath(): upath = " + upath);
            if (upath == null)
                continue;
            if (!upath.startsWith("/tree/"))
                continue;
            // 6 is the length of "/tree/". getPath() is decoded, so the ':' between volume and
            // path is visible here.
            final String tpath = upath.substring(6);
            Log.d(LOG_TAG, "getUriFromPath(): upath = " + tpath);
            pedl = tpath.indexOf(':');
            if (pedl < 0)
                continue;
            final String uvol = tpath.substring(0, pedl);
            Log.d(LOG_TAG, "getUriFromPath(): uvolume = " + uvol);
            final String tpth = tpath.substring(pedl + 1);
            Log.d(LOG_TAG, "getUriFromPath(): upath = " + tpth);
            if (! uvol.equals(vol) )
                continue;
            // absolut volume path must start with <vol path>
            if (! pth.startsWith(tpth) )
                continue;
            // path under tree found
            /*
                Example:
                absolutePath = "/storage/5A85-14F0/DCIM/Camera/PXL_20241220_140505616.MP.jpg
                vol = "5A85-14F0"
                pth = "DCIM/Camera/PXL_20241220_140505616.MP.jpg
                uvolume = "5A85-14F0"
                upath = "DCIM"
                tree document name = "Camera"
                remaining path: "/Camera/PXL_20241220_140505616.MP.jpg
             */
            // compute remaining path elements of absolutePath for tree document Uri
            final String remPath = pth.substring(tpth.length());
            Log.d(LOG_TAG, "getUriFromPath(): MATCH with remaining path " + remPath);
            // go through path elements and compute tree document Uri step by step
            DocumentFile df = DocumentFile.fromTreeUri(context, dperm_uri);
            String remPathToGo = remPath;
            // If no tree DocumentFile can be made, the next permission is tried.
            if (df != null)
            {
                // Each pass drops a leading '/', takes one element and descends. Example:
                // "/Camera/a.jpg" yields "Camera", then "a.jpg". An empty remainder returns the
                // tree root itself.
                while (remPathToGo.length() > 0)
                {
                    final String element;
                    if (remPathToGo.startsWith("/"))
                        remPathToGo = remPathToGo.substring(1);
                    pedl = remPathToGo.indexOf('/');    // position of next element delimiter
                    if (pedl >= 0)
                        element = remPathToGo.substring(0, pedl);
                    else
                        element = remPathToGo;          // last element
                    // A missing element ends the whole search with null. Other permissions are not
                    // tried.
                    DocumentFile df2 = df.findFile(element);
                    if (df2 == null)
                    {
                        Log.w(LOG_TAG, "getUriFromPath(): cannot find element \"" + element + "\" in Uri " + df.getUri());
                        return null;
                    }
                    df = df2;
                    remPathToGo = remPathToGo.substring(element.length());
                }
                return df;
            }
        }
        return null;
    }
}
