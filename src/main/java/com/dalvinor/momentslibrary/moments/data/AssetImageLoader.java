/*
 * Loads the emoji face table once from an XML resource into a list and a text-keyed map, then
 * decodes a face's image from the app assets on request. getInstance stores the given Context on
 * the shared instance on every call, and both loadFaces and loadBitmap use whichever Context was
 * stored last.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.Emoji;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class AssetImageLoader {

    private static AssetImageLoader instance = new AssetImageLoader();
    Context context;

    /**
     * Faces in XML order; a mark that appears twice in the file is listed twice here, while
     * imagesByName keeps only the later one.
     */
    public ArrayList<Emoji> images = new ArrayList();
    public HashMap<String, Emoji> imagesByName = new HashMap();

    public static AssetImageLoader getInstance(Context context) {
        instance.context = context;
        // Loading is tried again on later calls whenever the list is still empty, for example when
        // parsing threw before the first face was read.
        if (instance.images.isEmpty()) {
            instance.loadFaces();
        }
        return instance;
    }

    /**
     * Fills images and imagesByName from res/xml/faces.xml: each face's mark ("[微笑]") is the
     * emoji text, its file the asset path.
     */
    private void loadFaces() {
        XmlResourceParser parser = this.context.getResources().getXml(R.xml.faces);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "face".equals(parser.getName())) {
                    Emoji emoji = new Emoji(parser.getAttributeValue(null, "mark"), parser.getAttributeValue(null, "file"));
                    this.images.add(emoji);
                    this.imagesByName.put(emoji.text, emoji);
                }
            }
        } catch (Exception e) {
            // A parse error stops reading; faces read before it stay loaded.
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    public final Bitmap loadBitmap(Emoji emoji) {
        AssetManager am = this.context.getAssets();
        Bitmap bitmap = null;
        // try-with-resources closes the asset stream; the result stays null when the asset cannot
        // be opened or BitmapFactory cannot decode it.
        try (InputStream in = am.open(emoji.url)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
