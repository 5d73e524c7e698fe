package com.mg.usercentersdk.util.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads images by address (http, https or file) and keeps the most recent ones in memory, so a
 * second call for the same address does not load again.
 */
public class CacheUtil
{
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<>(32);

    /**
     * Gives null when the address can't be read or doesn't hold an image.
     */
    public static Bitmap getBitmap(String uri)
    {
        Bitmap bitmap = bitmapCache.get(uri);
        if(bitmap != null)
        {
            return bitmap;
        }

        try (InputStream in = new URL(uri).openStream())
        {
            bitmap = BitmapFactory.decodeStream(in);
        }
        catch(IOException e)
        {
            Log.e("CacheUtil", "Can't load " + uri + ": " + e);
            return null;
        }

        if(bitmap != null)
        {
            bitmapCache.put(uri, bitmap);
        }
        return bitmap;
    }
}
