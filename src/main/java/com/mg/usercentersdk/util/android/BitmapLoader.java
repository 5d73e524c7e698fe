/*
 * Loads one bitmap per loader, keyed by a string, through CacheUtil on a background thread and
 * hands it to a single receiver. setUri records the current key and starts loadBitmap; the worker
 * stores its result only if the key has not changed since, then passes it to the receiver under
 * the loader's lock. attachBitmapTo sets the receiver and delivers any bitmap already loaded at
 * once, so attaching works both before and after the load finishes. The ImageView receiver holds
 * its view weakly and posts the update to the UI thread.
 */
package com.mg.usercentersdk.util.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mg.usercentersdk.MGSdkPlatform;
import com.mg.usercentersdk.util.cache.CacheUtil;
import com.mg.usercentersdk.util.mix.StringUtil;

import java.lang.ref.WeakReference;

public class BitmapLoader
{
    public  void attachBitmapTo(ImageView imageView)
    {
        synchronized (this)
        {
            bitmapReceiver = new ImageViewBitmapReceiver(imageView);
            if(bitmap != null)
            {
                bitmapReceiver.receiveBitmap(bitmap);
            }
        }
    }

    public class ImageViewBitmapReceiver implements IBitmapReceiver {
        WeakReference<ImageView> imageView = null;
        public ImageViewBitmapReceiver(ImageView imageView)
        {
            this.imageView = new WeakReference<>(imageView);
        }
        @Override
        public void receiveBitmap(final Bitmap bitmap)
        {
            if(imageView.get() != null)
            {
                Activity activity = MGSdkPlatform.getInstance().getActivity();
                // setImageBitmap must run on the UI thread, while receiveBitmap may be called from
                // the loading thread; the view may be collected before the task runs.
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                ImageView view = imageView.get();
                                if(view != null)
                                {
                                    view.setImageBitmap(bitmap);
                                }
                            }
                        }
                );
            }
        }
    }

    public  void attachBitmapTo(IBitmapReceiver receiver)
    {
        synchronized (this)
        {
            this.bitmapReceiver = receiver;
            if(bitmap != null)
            {
                bitmapReceiver.receiveBitmap(bitmap);
            }

        }
    }

    public interface IBitmapReceiver
    {
        public void receiveBitmap(Bitmap bitmap);
    }

    public synchronized void setUri(String uri)
    {
        this.uri = uri;
        if(bitmapTask != null)
        {
            bitmapTask = null;
        }

        bitmapTask = loadBitmap(uri);
    }

    String uri = null;
    IBitmapReceiver bitmapReceiver = null;
    Bitmap bitmapTask = null;
    Bitmap bitmap = null;

    /**
     * A null or empty key clears the bitmap and reports null to the receiver at once, on the
     * calling thread. Otherwise the return value is whatever bitmap is stored at that moment,
     * usually the earlier one, since the new result arrives later through the receiver.
     */
    public Bitmap loadBitmap(final String requestedUri)
    {
        if(StringUtil.isNullOrEmpty(requestedUri))
        {
            bitmap = null;
            if(bitmapReceiver != null)
            {
                bitmapReceiver.receiveBitmap(null);
            }
            return null;
        }

        synchronized (this)
        {
            if(bitmapTask != null)
            {
                return null;
            }
            try
            {
                // The load runs on a new thread, and the receiver is called from that thread, not
                // the UI thread. A load that a later setUri replaced is dropped.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Bitmap loaded = CacheUtil.getBitmap(requestedUri);

                        synchronized (BitmapLoader.this)
                        {
                            // A null uri means loadBitmap was called without setUri, so that
                            // result is still kept.
                            if(uri != null && !uri.equals(requestedUri))
                            {
                                return;
                            }
                            bitmap = loaded;

                            if(bitmapReceiver != null)
                            {
                                bitmapReceiver.receiveBitmap(bitmap);
                            }
                        }
                    }
                });
                thread.start();

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            bitmapTask = null;

            return bitmap;
        }
    }
}
