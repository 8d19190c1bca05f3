package de.lordera.andreas.utilities;

import de.lordera.andreas.utilities.DirectoryTree.DirectoryEntry;
import de.lordera.andreas.utilities.DirectoryTree.opResult;
import de.lordera.andreas.utilities.DirectoryTreeFile.DirectoryEntryFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTreeFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static List<String> names(List<DirectoryEntry> entries)
    {
        List<String> names = new ArrayList<>();
        for (DirectoryEntry e : entries)
        {
            names.add(e.getName());
        }
        return names;
    }

    /** True when 20 runs leave at least 10 more files open, i.e. each run leaks a descriptor. */
    static boolean leaksDescriptors(Runnable run)
    {
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
        {
            run.run();
        }
        return new File("/proc/self/fd").list().length >= open + 10;
    }

    private File file(String name, String content) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void childrenComeDirectoriesFirstThenFilesEachSorted() throws Exception
    {
        file("z.txt", "z");
        tmp.newFolder("b");
        file("c.txt", "c");
        tmp.newFolder("a");
        DirectoryTree tree = new DirectoryTreeFile(tmp.getRoot().getPath());
        assertTrue(tree.isValid());
        assertEquals(List.of("a", "b", "c.txt", "z.txt"), names(tree.getChildren()));
    }

    @Test
    public void entersChildAndGoesBackUp() throws Exception
    {
        File sub = tmp.newFolder("sub");
        file("sub/x.txt", "x");
        DirectoryTree tree = new DirectoryTreeFile(tmp.getRoot().getPath());
        assertTrue(tree.isRoot());
        tree.setCurrent(null, tree.getChildren().get(0));
        assertFalse(tree.isRoot());
        assertEquals(sub.getPath(), tree.getCurrent().getFilePath());
        assertEquals(List.of("x.txt"), names(tree.getChildren()));
        assertEquals(tmp.getRoot().getPath(), tree.gotoParent().getFilePath());
        assertTrue(tree.isRoot());
    }

    @Test
    public void currentUriIsAnExternalStorageDocumentUnderStorage()
    {
        DirectoryTree tree = new DirectoryTreeFile(tmp.getRoot().getPath());
        assertNull(tree.getCurrentUriAsString());
        tree.setCurrent(null, "/storage/emulated/0/Music");
        assertEquals("content://com.android.externalstorage.documents/document/primary%3AMusic", tree.getCurrentUriAsString());
        tree.setCurrent(null, "/storage/ABCD-1234/Music");
        assertEquals("content://com.android.externalstorage.documents/document/ABCD-1234%3AMusic", tree.getCurrentUriAsString());
        tree.setCurrent(null, "/storage/ABCD-1234");
        assertEquals("content://com.android.externalstorage.documents/document/ABCD-1234%3A", tree.getCurrentUriAsString());
    }

    @Test
    public void unreadableStartFallsBackToRootAndInfoMarksWriteProtection()
    {
        DirectoryTreeFile.strWriteProtected = "write-protected";
        DirectoryTree tree = new DirectoryTreeFile(new File(tmp.getRoot(), "missing").getPath());
        assertEquals("/", tree.toString());
        assertTrue(tree.isRoot());
        assertEquals("/", tree.gotoParent().getFilePath());
        tree.setCurrent(null, "/missing-folder");
        assertEquals("/missing-folder (write-protected )", tree.getInfoString());
    }

    @Test
    public void copiesToAnotherEntryAndBesideItself() throws Exception
    {
        DirectoryEntry src = new DirectoryEntryFile(file("a.mp3", "song"));
        DirectoryEntry dest = new DirectoryEntryFile(new File(tmp.getRoot(), "b.mp3").getPath());
        assertTrue(src.copyTo(dest, null));
        assertEquals("song", Files.readString(new File(tmp.getRoot(), "b.mp3").toPath()));

        DirectoryEntry copy = src.copyTo("c.mp3", null);
        assertEquals(new File(tmp.getRoot(), "c.mp3").getPath(), copy.getFilePath());
        assertEquals("song", Files.readString(new File(copy.getFilePath()).toPath()));
        assertEquals(tmp.getRoot().getPath(), copy.getParent().getFilePath());

        DirectoryEntry missing = new DirectoryEntryFile(new File(tmp.getRoot(), "none.mp3"));
        assertFalse(missing.copyTo(dest, null));
        assertNull(src.copyTo("no-such-dir/d.mp3", null));
    }

    @Test
    public void renamesInPlaceOrLeavesTheEntryAtTheOldName() throws Exception
    {
        DirectoryEntry entry = new DirectoryEntryFile(file("a.mp3", "song"));
        assertTrue(entry.renameToEx("b.mp3", true));
        assertEquals("b.mp3", entry.getName());
        assertTrue(entry.exists());

        assertTrue(entry.renameToEx("c.mp3", false));
        assertEquals("b.mp3", entry.getName());
        assertFalse(entry.exists());
        assertTrue(new File(tmp.getRoot(), "c.mp3").exists());

        assertFalse(new DirectoryEntryFile("bare.mp3").renameToEx("x.mp3", true));
    }

    @Test
    public void existsInSameDirectoryAndDelete() throws Exception
    {
        file("other.mp3", "o");
        DirectoryEntry entry = new DirectoryEntryFile(file("a.mp3", "song"));
        assertEquals(opResult.YES, entry.existsInSameDirectory("other.mp3"));
        assertEquals(opResult.NO, entry.existsInSameDirectory("none.mp3"));
        assertTrue(entry.canRead());
        assertFalse(entry.isDirectory());
        assertEquals(opResult.YES, entry.isSeekable(null));
        assertFalse(leaksDescriptors(() -> entry.isSeekable(null)));
        assertTrue(entry.delete());
        assertFalse(entry.exists());
        assertEquals(opResult.ERROR, entry.isSeekable(null));
    }
}
