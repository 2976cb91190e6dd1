/*
 * Checks that the emoji table has entries, that a mark maps to its wire key and loads an image,
 * and that an unknown mark finds no face.
 */
package com.beltatra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceManagerTest {

    @Test
    public void theEmojiTableMapsMarksToWireKeysAndImages() {
        FaceManager faces = FaceManager.getInstance();
        assertTrue(faces.getFaces().size() > 1);
        FaceManager.Face smile = faces.getFace("[微笑]");
        assertEquals("/:01", smile.key);
        assertNotNull(faces.loadBitmap(smile));
        // A mark that is not in the table gives null rather than a default face.
        assertNull(faces.getFace("[不存在]"));
    }
}
