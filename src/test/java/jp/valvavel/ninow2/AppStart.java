/*
 * Launches whatever activity the package manager names as the launcher, runs it through setup, and
 * prints the URL its main_view loaded, the JavaScript objects it registered, and the page its web
 * view client serves for that URL.
 */
package jp.valvavel.ninow2;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher would and prints what its screen holds:
 * mvn test -Dtest=AppStart  (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.valvavel.ninow2");
        // The launcher class is looked up by name rather than hard-coded, so the test follows the
        // manifest.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so onCreate's page load and interface registration
        // have happened.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView view = activity.findViewById(R.id.main_view);
        ShadowWebView shadow = shadowOf(view);
        String url = shadow.getLastLoadedUrl();
        System.out.println("launcher activity: " + launch.getComponent().getClassName());
        System.out.println("page loaded:       " + url);
        // The shadow's registered interfaces are read from its private field by reflection.
        Map<String, Object> objects = ReflectionHelpers.getField(shadow, "javascriptInterfaces");
        for (Map.Entry<String, Object> e : objects.entrySet()) {
            System.out.println("page can call:     " + e.getKey() + " -> " + e.getValue().getClass().getName());
        }
        // Asking the client for the URL goes through the asset loader, giving the bytes the page
        // would be served.
        WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(view, url);
        System.out.println("served " + page.getMimeType() + ":");
        // The \A delimiter makes the whole stream a single token, so next returns the full page
        // text.
        System.out.println(new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next());
    }
}
