/*
 * The library's example, not part of the test run: it browses a folder with DirectoryTreeFile and,
 * served as volume "primary" by the stand-in provider in stubs/, with DirectoryTreeSaf; then it
 * copies the folder's first file beside itself and prints where the copy is.
 * Run it with: mvn -q test -Pexample -Dexample.dir=/some/folder
 */
package de.lordera.andreas.utilities.example;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import de.lordera.andreas.utilities.DirectoryTree;
import de.lordera.andreas.utilities.DirectoryTree.DirectoryEntry;
import de.lordera.andreas.utilities.DirectoryTreeFile;
import de.lordera.andreas.utilities.DirectoryTreeSaf;
import de.lordera.andreas.utilities.UriToPath;
import de.lordera.andreas.utilities.stubs.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FolderExample
{
    private static void print(DirectoryTree tree)
    {
        System.out.println(tree.getInfoString());
        for (DirectoryEntry entry : tree.getChildren())
        {
            System.out.println((entry.isDirectory() ? "  [dir] " : "        ") + entry.getName());
        }
    }

    @Test
    public void run()
    {
        File folder = new File(System.getProperty("example.dir"));
        Context context = RuntimeEnvironment.getApplication();
        DirectoryTreeFile.strWriteProtected = "write-protected";
        DirectoryTreeSaf.strWriteProtected = "write-protected";

        System.out.println("== java.io.File");
        DirectoryTree files = new DirectoryTreeFile(folder.getPath());
        print(files);
        List<DirectoryEntry> children = files.getChildren();
        if (!children.isEmpty() && children.get(0).isDirectory())
        {
            files.setCurrent(context, children.get(0));
            print(files);
            files.gotoParent();
        }

        System.out.println("== Storage Access Framework");
        ExternalStorageProvider.register(Map.of("primary", folder));
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:");
        context.getContentResolver().takePersistableUriPermission(treeUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        DirectoryTree saf = new DirectoryTreeSaf(context, treeUri);
        print(saf);

        for (DirectoryEntry entry : saf.getChildren())
        {
            if (!entry.isDirectory())
            {
                String newName = "copy of " + entry.getName();
                for (int n = 2; entry.existsInSameDirectory(newName) != DirectoryTree.opResult.NO; n++)
                {
                    newName = "copy " + n + " of " + entry.getName();
                }
                DirectoryEntry copy = entry.copyTo(newName, context.getContentResolver());
                System.out.println("copied " + entry.getName() + " to " + copy.getFilePath());
                System.out.println("its path from its URI: " + UriToPath.getPathFromIntentUri(context, copy.getUri()));
                break;
            }
        }
    }
}
