package com.dalvinor.momentslibrary.moments.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvinor.momentslibrary.moments.model.Emoji;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class AssetImageLoader {

    /**
     * Eager singleton. Each getInstance call replaces the stored context, so the last caller's
     * context is used for every load.
     */
    private static AssetImageLoader instance = new AssetImageLoader();
    Context context;

    public ArrayList<Emoji> images = new ArrayList();
    public HashMap<String, Emoji> imagesByName = new HashMap();

    public static AssetImageLoader getInstance(Context context) {
        instance.context = context;
        return instance;
    }

    /**
     * emoji.url is opened as a path inside the app's assets. Returns null when the asset cannot be
     * opened or decoded.
     */
    public final Bitmap loadBitmap(Emoji emoji) {
        AssetManager am = this.context.getAssets();
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(am.open(emoji.url));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
