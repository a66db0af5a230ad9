/*
 * Wraps a launched MainActivity together with its WebView shadow and a media provider, and lets
 * tests call the page's ApiMainActivity methods by name. call invokes the method, then idles the
 * main looper until a new onTaskFinished script has been evaluated on the WebView, and returns the
 * number that script carries.
 */
package jp.valvavel.ninow2;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import jp.valvavel.ninow2.Pages.MainActivity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The start page as the app shows it: calls into its Java objects, and what reaches it back. */
class Page {
    final MainActivity activity = MainActivityTest.launch().get();
    final ShadowWebView view = shadowOf((WebView) activity.findViewById(R.id.main_view));
    /**
     * Registered under the "media" authority, so content resolver calls there reach this object.
     */
    final MediaStoreStandIn media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();

    /** Calls ApiMainActivity as the page does, and waits for the task's result to reach the page. */
    int call(String name, String... values) throws Exception {
        Object api = view.getJavascriptInterface("ApiMainActivity");
        Class<?>[] types = new Class<?>[values.length];
        // Every argument is a String, so the method is looked up by name and number of String
        // parameters; a method with another signature is not found.
        Arrays.fill(types, String.class);
        // Kept so that a script left over from an earlier call is not taken as this call's result.
        String before = view.getLastEvaluatedJavascript();
        api.getClass().getMethod(name, types).invoke(api, (Object[]) values);
        // Waits up to 1000 rounds of 10 ms, about ten seconds, before giving up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = view.getLastEvaluatedJavascript();
            // The comparison is by reference, so it checks whether a different string object was
            // evaluated, not whether the text changed.
            if (js != null && js != before && js.startsWith("onTaskFinished(")) {
                // Takes the text between the first comma and the final character, so
                // "onTaskFinished(x,100)" gives 100.
                return Integer.parseInt(js.substring(js.indexOf(',') + 1, js.length() - 1));
            }
            Thread.sleep(10);
        }
        fail(name + " did not reach the page");
        // This line is never reached, because fail throws; it only satisfies the compiler.
        return -1;
    }
}
