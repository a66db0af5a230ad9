/*
 * Checks the app's entry point under Robolectric. launch resolves the launcher intent from the
 * package manager, confirms it names MainActivity and takes that activity through setup. One test
 * inspects the WebView the activity builds (its start URL, JavaScript setting and registered
 * interfaces) and serves that URL through its WebViewClient. The other test saves AppInfo and
 * ModeInfo, destroys the activity and relaunches it to see the values read back. The other test
 * classes reuse launch.
 */
package jp.valvavel.ninow2;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Scanner;

import jp.valvavel.ninow2.Common.ScreenCode;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.ModeInfo;
import jp.valvavel.ninow2.Pages.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's setup runs create, start, postCreate, resume and visible in order, so the
     * returned controller holds a fully started activity.
     */
    static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.valvavel.ninow2");
        // Fails before any activity is built if the manifest's launcher entry names another class.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launcherServesStartPageFromAssets() {
        WebView view = launch().get().findViewById(R.id.main_view);
        ShadowWebView shadow = shadowOf(view);
        // The start page is expected at ScreenCode.HTML_PATH followed by PAGE_M01B.
        assertEquals(ScreenCode.HTML_PATH + ScreenCode.PAGE_M01B, shadow.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertNotNull(shadow.getJavascriptInterface("AppInfo"));
        assertNotNull(shadow.getJavascriptInterface("StatusInfo"));

        // The response comes from the client itself, so the page is read the way the WebView would
        // get it; a null response would fail on the next line.
        WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(view, shadow.getLastLoadedUrl());
        String html = new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next();
        assertEquals("text/html", page.getMimeType());
        // The served HTML must call AppInfo.setServerName, which ties the page to the interface
        // registered above.
        assertTrue(html.contains("AppInfo.setServerName"));
    }

    @Test
    public void settingsSavedThroughAppInfoSurviveRestart() {
        ActivityController<MainActivity> first = launch();
        // These values differ from the ones written below, so the later assertions can tell saved
        // data from in-memory data.
        AppInfo.getInstance().setServerName("http://127.0.0.1:8080");
        AppInfo.getInstance().setDriverId(7);
        AppInfo.getInstance().save();
        ModeInfo.getInstance().setDemoMode(0);
        ModeInfo.getInstance().save();
        first.pause().stop().destroy();
        // The singletons outlive the activity, so they are overwritten by hand; only a read back
        // from storage on relaunch can restore the saved values.
        AppInfo.getInstance().setServerName("");
        AppInfo.getInstance().setDriverId(0);
        ModeInfo.getInstance().setDemoMode(1);

        // The controller is discarded because the relaunch only needs to load the settings.
        launch();
        assertEquals("http://127.0.0.1:8080", AppInfo.getInstance().getServerName());
        assertEquals(7, AppInfo.getInstance().getDriverId());
        assertEquals(0, ModeInfo.getInstance().getDemoMode());
    }
}
