package de.lordera.andreas.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import de.lordera.andreas.utilities.DirectoryTree.DirectoryEntry;
import de.lordera.andreas.utilities.DirectoryTree.opResult;
import de.lordera.andreas.utilities.DirectoryTreeSaf.DirectoryEntrySaf;
import de.lordera.andreas.utilities.stubs.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTreeSafTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File primary;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        primary = tmp.newFolder("primary");
        ExternalStorageProvider.register(Map.of("primary", primary, "5A85-14F0", tmp.newFolder("sd")));
    }

    private Uri tree(String documentId)
    {
        Uri uri = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, documentId);
        context.getContentResolver().takePersistableUriPermission(uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return uri;
    }

    private File file(String path, String content) throws Exception
    {
        File f = new File(primary, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void listsDirectoriesFirstThenFilesEachSortedByName() throws Exception
    {
        file("Music/z.mp3", "z");
        file("Music/b/x.mp3", "x");
        file("Music/c.mp3", "c");
        new File(primary, "Music/a").mkdirs();
        DirectoryTree tree = new DirectoryTreeSaf(context, tree("primary:Music"));
        assertTrue(tree.isValid());
        assertEquals(List.of("a", "b", "c.mp3", "z.mp3"), DirectoryTreeFileTest.names(tree.getChildren()));
    }

    @Test
    public void entersChildAndGoesBackUpToTheTreeRoot() throws Exception
    {
        file("Music/Album/a.mp3", "a");
        DirectoryTree tree = new DirectoryTreeSaf(context, tree("primary:Music"));
        assertTrue(tree.isRoot());
        assertEquals("/tree/primary/Music", tree.getInfoString());
        tree.setCurrent(context, tree.getChildren().get(0));
        assertFalse(tree.isRoot());
        assertEquals("/tree/primary/Music/Album", tree.getInfoString());
        assertEquals(List.of("a.mp3"), DirectoryTreeFileTest.names(tree.getChildren()));
        tree.gotoParent();
        assertTrue(tree.isRoot());
        tree.gotoParent();
        assertTrue(tree.isRoot());
        assertEquals("/tree/primary/Music", tree.getInfoString());
    }

    @Test
    public void unusableTreeFallsBackToRootFolder()
    {
        Uri unknown = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "nosuch:Music");
        assertFalse(DirectoryTreeSaf.isValid(context, unknown));
        assertFalse(DirectoryTreeSaf.isValid(context, Uri.parse("content://" + ExternalStorageProvider.AUTHORITY + "/document/primary%3A")));
        DirectoryTree tree = new DirectoryTreeSaf(context, unknown);
        assertEquals(Uri.fromFile(new File("/")).toString(), tree.getCurrentUriAsString());
    }

    @Test
    public void uriStringOfASubfolderOpensItAgain() throws Exception
    {
        file("Music/Album/a.mp3", "a");
        new File(primary, "Music/Other").mkdirs();
        Uri root = tree("primary:Music");
        assertTrue(DirectoryTreeSaf.isValid(context, root));
        DirectoryTree tree = new DirectoryTreeSaf(context, root);
        tree.setCurrent(context, tree.getChildren().get(0));
        String album = tree.getCurrentUriAsString();

        DirectoryTree again = new DirectoryTreeSaf(context, album);
        assertTrue(again.isValid());
        assertEquals("/tree/primary/Music/Album", again.getInfoString());
        assertEquals(List.of("a.mp3"), DirectoryTreeFileTest.names(again.getChildren()));

        tree.gotoParent();
        tree.setCurrent(context, album.replace("Album", "Missing"));
        assertTrue(tree.isRoot());
        tree.setCurrent(context, album);
        assertEquals(album, tree.getCurrentUriAsString());
        assertFalse(new DirectoryTreeSaf(context, "content://" + ExternalStorageProvider.AUTHORITY + "/document/primary%3AMusic").isValid());
    }

    private static String documentUri(String documentId)
    {
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, documentId).toString();
    }

    private DirectoryEntry child(String treeId, String name)
    {
        for (DirectoryEntry e : new DirectoryTreeSaf(context, tree(treeId)).getChildren())
        {
            if (e.getName().equals(name))
            {
                return e;
            }
        }
        return null;
    }

    @Test
    public void copiesToAnotherEntryAndBesideItself() throws Exception
    {
        file("Music/a.mp3", "song");
        file("Music/b.mp3", "old");
        DirectoryEntry src = child("primary:Music", "a.mp3");
        assertTrue(src.copyTo(child("primary:Music", "b.mp3"), context.getContentResolver()));
        assertEquals("song", Files.readString(new File(primary, "Music/b.mp3").toPath()));

        DirectoryEntry copy = src.copyTo("c.mp3", context.getContentResolver());
        assertEquals("song", Files.readString(new File(primary, "Music/c.mp3").toPath()));
        assertEquals("audio/mpeg", ((DocumentFile) copy.getFile()).getType());
        assertEquals("/storage/emulated/0/Music/c.mp3", copy.getFilePath());
        assertEquals(opResult.YES, copy.isSeekable(context.getContentResolver()));
        assertFalse(DirectoryTreeFileTest.leaksDescriptors(() -> copy.isSeekable(context.getContentResolver())));
        // the provider refuses to create a document under a name that is taken
        assertNull(src.copyTo("b.mp3", context.getContentResolver()));
    }

    @Test
    public void renamesChecksNamesBesideItAndDeletes() throws Exception
    {
        file("Music/a.mp3", "song");
        file("Music/other.mp3", "o");
        DirectoryEntry entry = child("primary:Music", "a.mp3");
        assertTrue(entry.renameToEx("b.mp3", true));
        assertEquals("b.mp3", entry.getName());
        assertTrue(new File(primary, "Music/b.mp3").exists());
        assertEquals(opResult.YES, entry.existsInSameDirectory("other.mp3"));
        assertEquals(opResult.NO, entry.existsInSameDirectory("a.mp3"));
        assertTrue(entry.delete());
        assertFalse(new File(primary, "Music/b.mp3").exists());
    }

    @Test
    public void singleDocumentWithoutMatchingPermissionStaysSingle() throws Exception
    {
        file("Music/a.mp3", "song");
        tree("5A85-14F0:");
        DirectoryEntrySaf entry = new DirectoryEntrySaf(documentUri("primary:Music/a.mp3"), null, context);
        assertFalse(entry.hasParent());
        assertEquals(opResult.ERROR, entry.existsInSameDirectory("a.mp3"));
        assertNull(entry.copyTo("b.mp3", context.getContentResolver()));
        assertTrue(entry.renameToEx("b.mp3", true));
        assertEquals("b.mp3", entry.getName());
        assertTrue(new File(primary, "Music/b.mp3").exists());
    }

    @Test
    public void singleDocumentBecomesTreeDocumentThroughPermissionOrTreeUri() throws Exception
    {
        file("Music/Album/a.mp3", "song");
        String fileUri = documentUri("primary:Music/Album/a.mp3");
        tree("primary:Music");
        DirectoryEntrySaf viaPermission = new DirectoryEntrySaf(fileUri, null, context);
        assertTrue(viaPermission.hasParent());
        assertEquals("/storage/emulated/0/Music/Album/b.mp3", viaPermission.copyTo("b.mp3", context.getContentResolver()).getFilePath());
        assertEquals("song", Files.readString(new File(primary, "Music/Album/b.mp3").toPath()));

        String albumUri = viaPermission.getParent().getUri().toString();
        DirectoryEntrySaf viaTreeUri = new DirectoryEntrySaf(fileUri, albumUri, context);
        assertEquals(opResult.YES, viaTreeUri.existsInSameDirectory("b.mp3"));

        DirectoryEntrySaf fromDocument = new DirectoryEntrySaf(DocumentFile.fromSingleUri(context, Uri.parse(fileUri)), context);
        assertTrue(fromDocument.hasParent());
    }

    @Test
    public void absoluteStoragePathFindsDocumentUnderPermissionOfItsVolume() throws Exception
    {
        File sd = new File(tmp.getRoot(), "sd");
        new File(sd, "DCIM/Camera").mkdirs();
        Files.write(new File(sd, "DCIM/Camera/a.jpg").toPath(), new byte[] { 1 });
        tree("primary:");
        tree("5A85-14F0:DCIM");
        DocumentFile found = SafUtilities.getUriFromPath("/storage/5A85-14F0/DCIM/Camera/a.jpg", context);
        assertEquals("5A85-14F0:DCIM/Camera/a.jpg", DocumentsContract.getDocumentId(found.getUri()));
        assertNull(SafUtilities.getUriFromPath("/storage/ABCD-1234/DCIM/Camera/a.jpg", context));
        assertNull(SafUtilities.getUriFromPath("/storage/5A85-14F0/DCIM/Missing/a.jpg", context));
    }
}
