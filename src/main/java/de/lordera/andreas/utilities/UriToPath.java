/*
 * Turns a Uri, typically one handed over in an intent, into a file system path string, or null
 * when none can be found. getPathFromIntentUri picks a branch by scheme: file Uris yield their own
 * path, and content Uris go to getRealPathFromURI. That method branches on the document provider's
 * authority, and most of its branches end in getDataColumn, which reads the "_data" column through
 * the content resolver. When that lookup gives nothing, the Uri's own path is rewritten into a
 * storage path as a last resort.
 */
package de.lordera.andreas.utilities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 *  Utility class for Uri functions
 */
public class UriToPath
{
    private static final String LOG_TAG = "CMT : UTP";

    /**
     * gets direct file path of object referred to by arbitrary URI
     */
    public static String getPathFromIntentUri(
        Context context,
        Uri uri
    )
    {
        /*
         * In typical file managers, Uri is something like "content://com.android.externalstorage.documents/document/primary%3A<directory>%2F<file>".
         * This does not reveal any information about an independent SD card path!
         * The actual path is like "/storage/<unknown dir>/<directory>/<file>".
         */
        String scheme = uri.getScheme();
        // Stays null for any scheme other than file or content, including a null scheme, since
        // "file".equals(null) and "content".equals(null) are both false.
        String pathName;

        if ("file".equals(scheme))
        {
            // a "file://" URI, simply get whatever is there
            Log.d(LOG_TAG, "getPathFromIntentUri(): file scheme");
            pathName = uri.getPath();
            if (pathName != null)
            {
                Log.d(LOG_TAG, "getPathFromIntentUri(): got path from Uri");
            }
            else
            {
                Log.w(LOG_TAG, "getPathFromIntentUri(): no path from Uri");
                // When a file Uri yields no path, the whole Uri string is returned instead, so a
                // file Uri never gives a null result here.
                pathName = uri.toString();
            }
        }
        else
        if ("content".equals(scheme))
        {
            // a "content://" URI
            Log.d(LOG_TAG, "getPathFromIntentUri(): content scheme");
            pathName = UriToPath.getRealPathFromURI(context, uri);
        }
        else
        {
            pathName = null;
        }

        return pathName;
    }

    /*
        Tries to derive a file system path from a content Uri,
        depending on the document provider.
    */
    private static String getRealPathFromURI(
        final Context context,
        final Uri mediaUri
    )
    {
        // Document Uris are recognised only on API 19 and above; on older versions every content
        // Uri goes straight to the generic content handling further down.
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String filePath = null;

        /*
            //content://media/external/images/media/1029392
            //content://downloads/my_downloads/135021
            //content://com.android.providers.downloads.documents/document/1029392
            //content://com.android.providers.media.documents/document/image%3A34012
            //content://com.android.externalstorage.documents/document/primary%3Atest%2F1210870503608900
            //content://com.android.providers.downloads.documents/document/msf%3A135021
        */
        String authority = mediaUri.getAuthority();

        if (isKitKat && DocumentsContract.isDocumentUri(context, mediaUri))
        {
            Log.d(LOG_TAG, "getRealPathFromURI(): DocumentUri");
            /*
                //"com.android.externalstorage.documents" /
                //"com.android.providers.downloads.documents" /
                //"com.android.providers.media.documents"
            */
            if ("com.android.externalstorage.documents".equals(authority))
            {
                // For now, we only handle *primary* external storage.
                // Other volumes fall through to the generic handling below.
                Log.d(LOG_TAG, "getRealPathFromURI(): external storage provider");
                // A document id such as "primary:test/a.jpg" splits into type "primary" and the
                // relative path "test/a.jpg", which is appended to the external storage directory.
                String[] docId = DocumentsContract.getDocumentId(mediaUri).split(":");
                String type = docId[0];
                // For a non-primary volume nothing is returned here, so control leaves the
                // document branch and reaches the generic content handling below.
                if ("primary".equalsIgnoreCase(type))
                {
                    // e.g. "/storage/emulated/0/<path>"
                    return Environment.getExternalStorageDirectory() + "/" + docId[1];
                }
            }
            else if ("com.android.providers.downloads.documents".equals(authority))
            {
                Log.d(LOG_TAG, "getRealPathFromURI(): downloads provider");
                String id = DocumentsContract.getDocumentId(mediaUri);
                Uri downloadsUri;
                try
                {
                    long iId = Long.parseLong(id);
                    downloadsUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), iId);
                }
                catch (NumberFormatException e)
                {
                    // non-numeric document id: query the original Uri
                    return getDataColumn(context, mediaUri, null, null);
                }
                return getDataColumn(context, downloadsUri, null, null);
            }
            else if ("com.android.providers.media.documents".equals(authority))
            {
                Log.d(LOG_TAG, "getRealPathFromURI(): media provider");
                String[] docId = DocumentsContract.getDocumentId(mediaUri).split(":");
                String type = docId[0];
                // Remains null for any type other than image, video or audio.
                Uri contentUri = null;
                if ("image".equals(type))
                {
                    //content://com.android.providers.media.documents/document/image%3A23
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type))
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type))
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                String selection = "_id=?";
                // Binds the part after the colon, so the document id "image:34012" selects the row
                // with _id 34012 in the images table.
                String[] selectionArgs = new String[]{ docId[1] };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }

        // Reached for Uris that are not document Uris, for external storage documents on
        // non-primary volumes, and for document Uris of authorities not handled above.
        if ("content".equalsIgnoreCase(mediaUri.getScheme()))
        {
            // Return the remote address
            if ("com.google.android.apps.photos.content".equals(authority))
            {
                Log.d(LOG_TAG, "getRealPathFromURI(): Google Photos");
                // For this authority the last path segment itself is returned as the result, and
                // no query is made.
                return mediaUri.getLastPathSegment();
            }

            filePath = getDataColumn(context, mediaUri, null, null);

            // for instance, in Google Tasks the media Uri is just the path of an existing file
            // or "/external_storage_root/" ...
            if (filePath == null)
            {
                // The provider gave no "_data" value, so the Uri's own path is examined instead.
                filePath = mediaUri.getPath();
                if (filePath != null)
                {
                    if (filePath.startsWith("/external_storage_root/"))
                    {
                        // substring(22) drops "/external_storage_root" but keeps the following
                        // slash, so "/external_storage_root/DCIM/a.jpg" gives "/DCIM/a.jpg", which
                        // is then appended to the external storage directory.
                        final String sfx = filePath.substring(22);
                        filePath = Environment.getExternalStorageDirectory() + sfx;
                    }
                    else if (filePath.startsWith("/document/"))
                    {
                        // Drops the "/document/" prefix: "/document/ABCD-1234:Music/s.mp3" leaves
                        // "ABCD-1234:Music/s.mp3", which splits into volume "ABCD-1234" and path
                        // "Music/s.mp3".
                        final String sfx = filePath.substring(10);
                        // indicates a special volume like "51D0-13F1:" on a seperate SD card
                        int idx = sfx.indexOf(':');
                        if (idx != -1)
                        {
                            String vol = sfx.substring(0, idx);
                            String pth = sfx.substring(idx + 1);
                            // e.g. "/storage/51D0-13F1/DCIM/Camera/PXL_20250103_131111844.MP.jpg"
                            final String pth2 = "/storage/" + vol + "/" + pth;
                            File file = new File(pth2);
                            // The built path is used only if that file exists on disk; otherwise
                            // filePath keeps the raw Uri path, still starting with "/document/".
                            if (file.exists())
                            {
                                filePath = pth2;
                            }
                        }
                    }
                }
            }
        }
        else if ("file".equalsIgnoreCase(mediaUri.getScheme()))
        {
            filePath = mediaUri.getPath();
        }

        return filePath;
    }

    /**
     * Queries the Uri for the single "_data" column and returns its value from the first row, or
     * null when the query throws, returns no cursor, has no rows, or lacks the column.
     */
    private static String getDataColumn(
        Context context,
        Uri uri,
        String selection,
        String[] selectionArgs
    )
    {
        Log.d(LOG_TAG, "getDataColumn()");

        final String dataColumn = "_data";
        Cursor cursor = null;
        String[] projection = { dataColumn };

        try
        {
            // Any exception thrown here is swallowed, so cursor stays null and the method returns
            // null.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        }
        catch (Exception ex)
        {
            // some providers throw an exception, treat as "no path"
        }

        if (cursor != null)
        {
            String path = null;

            // Only the first row is read; any further rows are ignored.
            if (cursor.moveToFirst())
            {
                final int index = cursor.getColumnIndex(dataColumn);
                if (index != -1)
                    path = cursor.getString(index);
            }
            // The cursor is closed whether a path was found or not, before returning.
            cursor.close();
            return path;
        }

        return null;
    }

}
