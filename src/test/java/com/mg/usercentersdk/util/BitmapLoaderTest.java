package com.mg.usercentersdk.util;

import static com.mg.usercentersdk.UserCenterRule.idleUntil;
import static com.mg.usercentersdk.UserCenterRule.initPlatform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        String uri = png.toURI().toString();

        ImageView imageView = new ImageView(activity);
        BitmapLoader loader = new BitmapLoader();
        loader.attachBitmapTo(imageView);
        loader.setUri(uri);
        idleUntil(() -> imageView.getDrawable() != null);

        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertTrue(png.delete());
        assertSame(shown, CacheUtil.getBitmap(uri));
        assertNull(CacheUtil.getBitmap(new File(folder.getRoot(), "missing.png").toURI().toString()));
    }

    @Test
    public void emptyUriGivesNullAtOnce() {
        List<Bitmap> received = new ArrayList<>();
        received.add(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        BitmapLoader loader = new BitmapLoader();
        loader.attachBitmapTo(received::add);

        loader.setUri("");

        assertEquals(2, received.size());
        assertNull(received.get(1));
    }
}
