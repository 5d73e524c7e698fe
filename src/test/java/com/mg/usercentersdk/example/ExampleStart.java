package com.mg.usercentersdk.example;

import static com.mg.usercentersdk.UserCenterRule.idleUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.mg.usercentersdk.UserCenterRule;
import com.mg.usercentersdk.util.android.AndroidUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The README's start: runs the user-center stand-in, launches the example host under Robolectric
 * and prints the SDK's log and the URL that the game's web view loaded. Fails when the game did not
 * open. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
    @Rule
    public UserCenterRule userCenter = new UserCenterRule();

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ExampleHostActivity activity = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        idleUntil(() -> !AndroidUtil.findChildren(content, view -> view instanceof WebView, true).isEmpty());
        List<WebView> webViews = AndroidUtil.findChildren(content, view -> view instanceof WebView, true);
        String url = shadowOf(webViews.get(0)).getLastLoadedUrl();
        System.out.println("The game's web view loaded: " + url);
        assertTrue(url, url.startsWith(ExampleHostActivity.GAME_URL + "&mgvert="));
    }
}
