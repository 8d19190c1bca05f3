package de.lordera.andreas.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import de.lordera.andreas.utilities.stubs.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UriToPathTest
{
    private static final String DOWNLOADS = "com.android.providers.downloads.documents";
    private static final String MEDIA = "com.android.providers.media.documents";

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        ExternalStorageProvider.register(Map.of("primary", new File("/")));
        for (String authority : new String[] { DOWNLOADS, MEDIA })
        {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.providerInfo = new ProviderInfo();
            resolveInfo.providerInfo.authority = authority;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolveInfo);
        }
    }

    private void data(Uri uri, String path)
    {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of("_data"));
        cursor.setResults(new Object[][] { { path } });
        shadowOf(resolver).setCursor(uri, cursor);
    }

    private String path(String uri)
    {
        return UriToPath.getPathFromIntentUri(context, Uri.parse(uri));
    }

    @Test
    public void fileAndExternalStorageDocumentUris()
    {
        assertEquals("/sdcard/Music/a.mp3", path("file:///sdcard/Music/a.mp3"));
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/a.mp3",
            path("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fa.mp3"));
        assertNull(path("http://example.org/a.mp3"));
    }

    @Test
    public void downloadsDocumentsReadDataOfPublicDownloadsOrOfTheUriItself()
    {
        data(Uri.parse("content://downloads/public_downloads/12"), "/sdcard/Download/a.pdf");
        assertEquals("/sdcard/Download/a.pdf", path("content://" + DOWNLOADS + "/document/12"));
        data(Uri.parse("content://" + DOWNLOADS + "/document/msf%3A12"), "/sdcard/Download/b.pdf");
        assertEquals("/sdcard/Download/b.pdf", path("content://" + DOWNLOADS + "/document/msf%3A12"));
    }

    @Test
    public void mediaDocumentsReadDataOfTheirTable()
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "a.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri image = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String expected;
        try (Cursor c = resolver.query(image, new String[] { "_data" }, null, null, null))
        {
            c.moveToFirst();
            expected = c.getString(0);
        }
        assertNotNull(expected);
        assertEquals(expected, path("content://" + MEDIA + "/document/image%3A" + ContentUris.parseId(image)));
        assertNull(path("content://" + MEDIA + "/document/document%3A" + ContentUris.parseId(image)));
    }

    @Test
    public void otherContentUrisReadDataOrFallBackOnTheirPath()
    {
        data(Uri.parse("content://some.app/files/3"), "/sdcard/x.txt");
        assertEquals("/sdcard/x.txt", path("content://some.app/files/3"));
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg",
            path("content://some.app/external_storage_root/DCIM/a.jpg"));
        assertEquals("https://lh3.example.org/a.jpg",
            path("content://com.google.android.apps.photos.content/0/https%3A%2F%2Flh3.example.org%2Fa.jpg"));
    }
}
