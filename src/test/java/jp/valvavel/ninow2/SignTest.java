/*
 * Tests the signature screens opened through ApiMainActivity. Setup stores the demo route, makes
 * order 101 current, and clears the sign path and edit flag that RunInfo, a singleton, would
 * otherwise carry over. open() starts whichever activity the page's call launched, read from the
 * intent's component, so the test need not name the screen class. signAndSave draws one stroke on
 * sign_view, presses save and requires RESULT_OK. The tests then check the saved file, the
 * DtbImages or DtbUnloadImages rows and RunInfo's sign list.
 */
package jp.valvavel.ninow2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbUnloadImages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signature screens, opened from the page through ApiMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignTest {
    Page page;
    RunInfo run_info = RunInfo.getInstance();

    @Before
    public void deliveringAnOrder() throws Exception {
        page = new Page();
        DtbOrders orders = DatabaseTest.storeDemoRoute(page.activity);
        run_info.setDetailOrderInfo(orders.select2("order_id = 101"));
        run_info.setSignPath("none");
        run_info.setIsEdit(false);
    }

    /** Opens the screen the page asks for. */
    Activity open(String call) {
        ReflectionHelpers.callInstanceMethod(page.view.getJavascriptInterface("ApiMainActivity"), call);
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        try {
            // asSubclass rejects a component that is not an Activity. setup() runs the lifecycle
            // up to resumed, so the pad and buttons exist.
            return Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Wrapped as unchecked, so the callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A stroke on the pad, then save. */
    void signAndSave(Activity screen) {
        View pad = screen.findViewById(R.id.sign_view);
        long now = SystemClock.uptimeMillis();
        // One stroke from (10,10) to (80,40), enough for save to produce a signature.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 80, 40, 0));
        screen.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void deliverySignatureIsSavedForTheOrder() throws Exception {
        Activity screen = open("showSignView");
        // The header shows order 101's consignee with a name suffix.
        assertEquals("東京商店 様", ((TextView) screen.findViewById(R.id.textView)).getText().toString());
        signAndSave(screen);
        assertTrue(new File(run_info.getSignPath()).exists());
        assertEquals(run_info.getSignPath(), new JSONArray(new DtbImages(page.activity)
                .select2("order_id = 101 and image_type = 2")).getJSONObject(0).getString("image_path"));
        assertEquals(run_info.getSignPath(), new JSONArray(run_info.getSign()).getJSONObject(0).getString("image_path"));
        // The file name must be eight digits, an underscore, six digits and .jpg.
        assertTrue(new File(run_info.getSignPath()).getName().matches("\\d{8}_\\d{6}\\.jpg"));
    }

    @Test
    public void unloadingSignatureIsRecordedForEachBaggage() throws Exception {
        run_info.setBaggageClear();
        // Two baggage entries, so saving once must give one unload-image row and one sign entry
        // per baggage.
        run_info.setbaggage("0000101", 0);
        run_info.setbaggage("0000102", 0);
        signAndSave(open("showUnloadingSignView"));
        JSONArray rows = new JSONArray(new DtbUnloadImages(page.activity).select2("image_type = 2"));
        assertEquals(2, rows.length());
        assertEquals(2, new JSONArray(run_info.getSign()).length());
    }

    @Test
    public void existingSignatureIsShownReadOnly() throws Exception {
        signAndSave(open("showSignView"));
        // Opened again after a save, the screen must show the stored signature without save or
        // delete.
        Activity screen = open("showSignView");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.save_button).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.delete_button).getVisibility());
        // The pad's bmp field holds the loaded signature.
        assertNotNull(ReflectionHelpers.getField(screen.findViewById(R.id.sign_view), "bmp"));

        new File(run_info.getSignPath()).delete();
        View pad = open("showSignView").findViewById(R.id.sign_view);
        // With the file deleted, drawing the reopened pad on a 100x100 canvas must not throw.
        pad.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }
}
