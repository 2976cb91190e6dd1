/*
 * Checks the server URL and upload limit read from the manifest's metadata, and the choice of a
 * file-type icon from a file name.
 */
package com.beltatra.message;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class ManifestMetaTest {

    @Test
    public void readsTheServerAndLimitsFromTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("http://127.0.0.1:18080", ManifestMeta.getLoginServerUrl(context));
        // The limit is read as a whole number of megabytes.
        assertEquals(50, ManifestMeta.getMaxUploadSizeMb(context));
    }

    @Test
    public void picksTheFileIconByItsExtensionInAnyCase() {
        // The extension is matched without regard to case, so "PDF" finds the PDF icon.
        assertEquals(R.drawable.mime_type_pdf, ManifestMeta.getMimeIconRes("Report.PDF"));
        // "jpeg" counts as a picture as well.
        assertEquals(R.drawable.mime_type_picture, ManifestMeta.getMimeIconRes("a.jpeg"));
        // A name with no extension gets the unknown-type icon.
        assertEquals(R.drawable.mime_type_unknow, ManifestMeta.getMimeIconRes("notes"));
    }
}
