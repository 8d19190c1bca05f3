/*
 * Robolectric shadow, for the tests and the example only; it is not part of the library.
 * Robolectric's ContentResolver hands a 5- or 6-argument query straight to DocumentsProvider,
 * whose own forms refuse it as the pre-Android-O format. Here both build the query Bundle and call
 * the Bundle form, as Android's ContentResolver does.
 */
package de.lordera.andreas.utilities.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider
{
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                           CancellationSignal cancellationSignal)
    {
        // Unlike Android's ContentResolver, which leaves out a null selection, argument array or
        // sort order, this stub always puts all three keys, even with null values.
        Bundle queryArgs = new Bundle();
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        return realProvider.query(uri, projection, queryArgs, cancellationSignal);
    }
}
