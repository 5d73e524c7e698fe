/*
 * Tests `BitmapLoader`, which decodes the image at a URI and hands the bitmap to an `ImageView` or
 * any receiver. A loader is attached to one receiver, then given URIs through `setUri`. Images are
 * PNGs written with `ImageIO`, either to a temporary file or served by a local `HttpServer`. The
 * tests cover display and caching, a newer URI superseding an older load, a view collected before
 * the UI task runs, and an empty URI.
 */
package com.mg.usercentersdk.util;

import static com.mg.usercentersdk.UserCenterRule.idleUntil;
import static com.mg.usercentersdk.UserCenterRule.initPlatform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.mg.usercentersdk.UserCenterRule;
import com.mg.usercentersdk.util.android.BitmapLoader;
import com.mg.usercentersdk.util.cache.CacheUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
    @Rule
    public UserCenterRule userCenter = new UserCenterRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsTheImageIntoTheViewAndKeepsItCached() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        initPlatform(activity);
        File png = folder.newFile("icon.png");
        // A 3×2 image, so the width of 3 identifies it.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        String uri = png.toURI().toString();

        ImageView imageView = new ImageView(activity);
        BitmapLoader loader = new BitmapLoader();
        loader.attachBitmapTo(imageView);
        loader.setUri(uri);
        idleUntil(() -> imageView.getDrawable() != null);

        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        // The file is deleted before the lookup, so the bitmap must come from `CacheUtil`'s
        // memory, keyed by the URI.
        assertTrue(png.delete());
        assertSame(shown, CacheUtil.getBitmap(uri));
        assertNull(CacheUtil.getBitmap(new File(folder.getRoot(), "missing.png").toURI().toString()));
    }

    @Test
    public void aLoadThatALaterUriReplacedIsDropped() throws Exception {
        CountDownLatch slow = new CountDownLatch(1);
        // Port 0 picks a free port; the cached thread pool lets the new image be served while the
        // old request is still blocked.
        HttpServer images = HttpServer.create(new InetSocketAddress(0), 0);
        images.setExecutor(Executors.newCachedThreadPool());
        images.createContext("/", exchange -> {
            // `/old.png` is 3 px and waits on the latch; any other path is 5 px and answered at
            // once.
            int size = exchange.getRequestURI().getPath().equals("/old.png") ? 3 : 5;
            try {
                if (size == 3) slow.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        String address = "http://localhost:" + images.getAddress().getPort();
        List<Bitmap> received = new CopyOnWriteArrayList<>();
        BitmapLoader loader = new BitmapLoader();
        loader.attachBitmapTo(received::add);

        loader.setUri(address + "/old.png");
        // The second `setUri` comes before the first load can finish, so the new image arrives
        // first.
        loader.setUri(address + "/new.png");
        idleUntil(() -> received.size() == 1);
        // Only now is the old image released.
        slow.countDown();
        // Gives the old load time to finish and to be delivered, if it were going to be.
        Thread.sleep(1000);
        images.stop(0);

        assertEquals(1, received.size());
        // The single delivery is the 5 px image; the older load was dropped.
        assertEquals(5, received.get(0).getWidth());
    }

    @Test
    public void aViewCollectedBeforeTheUiTaskRunsIsSkipped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        initPlatform(activity);
        BitmapLoader.ImageViewBitmapReceiver receiver = new BitmapLoader().new ImageViewBitmapReceiver(new ImageView(activity));
        // `receiveBitmap` is called off the main thread, where the receiver only queues work for
        // the UI thread.
        Thread loading = new Thread(() -> receiver.receiveBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        loading.start();
        loading.join();

        Field view = BitmapLoader.ImageViewBitmapReceiver.class.getDeclaredField("imageView");
        view.setAccessible(true);
        ((WeakReference<?>) view.get(receiver)).clear();
        // Passes if the queued task runs without failing on the missing view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyUriGivesNullAtOnce() {
        List<Bitmap> received = new ArrayList<>();
        // Pre-filled so that a delivered null shows up as a second entry.
        received.add(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        BitmapLoader loader = new BitmapLoader();
        loader.attachBitmapTo(received::add);

        loader.setUri("");

        // No idling is needed: an empty URI delivers null at once.
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }
}
