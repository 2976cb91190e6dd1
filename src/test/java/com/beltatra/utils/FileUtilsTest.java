/*
 * Checks FileUtils' size labels, name splitting at the last dot or slash, and file lookup and
 * recursive delete. It also checks how getPathFromUri treats file URIs, unknown content URIs and
 * download-document URIs, using Robolectric's package manager to register a provider for the last
 * case.
 */
package com.beltatra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void fileSizesShowInTheLargestUnitAboveThem() {
        // A unit is used only once the size exceeds it, so exactly 1024 stays in bytes while 1536
        // / 1024 gives 1.50K. Likewise 3,489,660,928 / 1024^3 gives 3.25G, and the scaled values
        // show two decimals.
        assertEquals("0B", FileUtils.formatSize(0));
        assertEquals("1024B", FileUtils.formatSize(1024));
        assertEquals("1.50K", FileUtils.formatSize(1536));
        assertEquals("2.00M", FileUtils.formatSize(2L * 1024 * 1024));
        assertEquals("3.25G", FileUtils.formatSize(3_489_660_928L));
    }

    @Test
    public void namesSplitIntoBaseAndExtension() {
        // Only the last dot splits, and the extension keeps its dot, so dots inside the base name
        // survive.
        assertEquals(".pdf", FileUtils.getExtension("年报.2016.pdf"));
        assertEquals("年报.2016", FileUtils.removeExtension("年报.2016.pdf"));
        // FileActivity names a second copy base + "(1)" + extension.
        assertEquals("a(1).txt", FileUtils.removeExtension("a.txt") + "(1)" + FileUtils.getExtension("a.txt"));
        // A trailing dot is removed even with nothing after it.
        assertEquals("a", FileUtils.removeExtension("a."));
        // The name is taken after the last slash, so dots in folder names do not matter, and text
        // without a slash comes back whole.
        assertEquals("a.txt", FileUtils.getFileName("/sdcard/x.y/a.txt"));
        assertEquals("b", FileUtils.getFileName("/sdcard/x.y/b"));
        assertEquals("a.txt", FileUtils.getFileName("a.txt"));
    }

    @Test
    public void filesAreFoundAndDeletedWithTheirFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = new File(context.getCacheDir(), "tree");
        File leaf = new File(root, "a/b/c.txt");
        leaf.getParentFile().mkdirs();
        assertTrue(leaf.createNewFile());
        assertTrue(FileUtils.fileExists(leaf.getPath()));
        // A file URI maps straight back to its path.
        assertEquals(leaf.getPath(), FileUtils.getPathFromUri(context, Uri.fromFile(leaf)));
        // A content URI whose provider is not installed gives no path.
        assertNull(FileUtils.getPathFromUri(context, Uri.parse("content://vos.hs.none/files/1")));
        FileUtils.deleteRecursively(root);
        // The whole tree, including the nested folders, is gone after one call.
        assertFalse(root.exists());
        assertFalse(FileUtils.fileExists(leaf.getPath()));
        assertFalse(FileUtils.fileExists(""));
    }

    @Test
    public void aDownloadWhoseIdIsNoNumberGivesNoPath() {
        Context context = RuntimeEnvironment.getApplication();
        String downloads = "com.android.providers.downloads.documents";
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = downloads;
        // Registers a provider under the downloads-documents authority so the URI below is read as
        // one of its documents; that document's id is not a number, so no path comes back.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        assertNull(FileUtils.getPathFromUri(context, DocumentsContract.buildDocumentUri(downloads, "msf:12")));
    }
}
