/*
 * Tests the live scan screen and the barcode reader screen against the data the app stores. Each
 * live-scan test builds a Page with camera permission and ML Kit initialized. The page sets its
 * screen id and opens LivePreviewActivity through ApiCamera. The test then reaches into the camera
 * source for its frame processor. scan() hands that processor fake Barcode results through
 * onSuccess while advancing the main looper's clock. Because the current screen id decides where a
 * code goes, tests switch it through StatusInfo between scans. The last test follows
 * BarcodeActivity and the result an external scanner returns.
 */
package jp.valvavel.ninow2;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Data.Config.StatusInfo;
import jp.valvavel.ninow2.Mlkit.common.BarcodeGraphic;
import jp.valvavel.ninow2.Mlkit.common.GraphicOverlay;
import jp.valvavel.ninow2.Pages.BarcodeActivity;
import jp.valvavel.ninow2.Pages.LivePreviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live scan, opened from the page, with the barcodes its detector would report handed to its processor. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    Page page;
    RunInfo run_info = RunInfo.getInstance();
    ActivityController<LivePreviewActivity> screen;
    LivePreviewActivity scanner;
    /**
     * Typed Object because it is only reached and called by reflection.
     */
    Object processor;
    GraphicOverlay overlay;

    @Before
    public void start() {
        page = new Page();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // What ML Kit's init provider, declared in the manifest, does when Android starts the app.
        MlKitContext.initializeIfNeeded(page.activity.getApplication());
    }

    @After
    public void close() {
        // Runs pause, stop and destroy in lifecycle order, so the scanner is torn down before the
        // next test builds its own.
        if (screen != null) screen.pause().stop().destroy();
    }

    /** The page sets its screen, then opens the live scan. */
    void open(int screen_id) {
        ((StatusInfo) page.view.getJavascriptInterface("StatusInfo")).setCurrentScreenId(screen_id);
        ReflectionHelpers.callInstanceMethod(page.view.getJavascriptInterface("ApiCamera"), "showLiveCameraView");
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // 50000 is the request code of the live scan.
        assertEquals(50000, started.requestCode);
        screen = Robolectric.buildActivity(LivePreviewActivity.class, started.intent).setup();
        scanner = screen.get();
        // Two reflective steps: the activity's cameraSource field, then that source's
        // frameProcessor.
        processor = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "frameProcessor");
        overlay = scanner.findViewById(R.id.graphic_overlay);
        // Advances the looper clock by two seconds so tasks the screen delays at start-up have run
        // before any frame arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static Barcode barcode(String value) {
        // A dynamic proxy stands in for BarcodeSource. Raw and display value are the given text,
        // format QR, type text, and the box runs from (10,10) to (110,60), 100 by 50 pixels. Every
        // other method returns null.
        return new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[]{BarcodeSource.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRawValue": case "getDisplayValue": return value;
                        case "getFormat": return Barcode.FORMAT_QR_CODE;
                        case "getValueType": return Barcode.TYPE_TEXT;
                        case "getBoundingBox": return new Rect(10, 10, 110, 60);
                        default: return null;
                    }
                }));
    }

    /** The frames in which the detector keeps seeing the code, until the processor takes it. */
    void scan(String value) {
        // Four sightings with 100 ms of looper time between them, so 400 ms of detection. The
        // two-second idle afterwards lets the work the accepted code triggers finish.
        for (int frame = 0; frame < 4; frame++) {
            ReflectionHelpers.callInstanceMethod(processor, "onSuccess",
                    ClassParameter.from(List.class, Arrays.asList(barcode(value))),
                    ClassParameter.from(GraphicOverlay.class, overlay));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void settingsCodesSetTheAppAndItsBases() throws Exception {
        open(0);
        // On screen 0, a JSON code with server_name and company_code sets the app's server and
        // company.
        scan("{\"server_name\":\"http://127.0.0.1:8080\",\"company_code\":\"ninow\"}");
        assertEquals("http://127.0.0.1:8080", AppInfo.getInstance().getServerName());
        assertEquals("ninow", AppInfo.getInstance().getCompanyId());
        List<BarcodeGraphic> drawn = ReflectionHelpers.getField(overlay, "graphics");
        // The graphic at index 1 of the overlay must have its box paint set to green after the
        // code is accepted.
        assertEquals(android.graphics.Color.GREEN, ((android.graphics.Paint) ReflectionHelpers.getField(drawn.get(1), "box")).getColor());

        // The base lists are filled first, so ids 3 and 5 exist when the code arrives. On screen
        // 3001, "center" sets the shipper base and "store" sets the company base.
        run_info.setShipperBasesList("{\"3\":\"東京荷主センター\"}");
        run_info.setCompanyBasesList("{\"5\":\"品川配送センター\"}");
        StatusInfo.getInstance().setCurrentScreenId(3001);
        scan("{\"center\":3,\"store\":5}");
        assertEquals(3, AppInfo.getInstance().getShipperBaseId());
        assertEquals(5, AppInfo.getInstance().getCompanyBaseId());
    }

    @Test
    public void readCodesAreKeptForTheirScreens() throws Exception {
        open(3002);
        // Screen 3002 keeps the code as a key of the order-code map.
        scan("0000103");
        assertTrue(run_info.getOrderCodeObject().containsKey("0000103"));
        StatusInfo.getInstance().setCurrentScreenId(3012);
        scan("0000104");
        // On screen 3012 each scan of the same code is kept, so two scans give a list of size 2.
        scan("0000104");
        assertEquals(2, run_info.getBarcodeObject().get("0000104").size());
        StatusInfo.getInstance().setCurrentScreenId(5001);
        scan("0000105");
        // Screen 5001 appends an entry whose "code" is the scanned value.
        assertEquals("0000105", new JSONArray(run_info.getDeliveryBarcodeList()).getJSONObject(0).getString("code"));
    }

    @Test
    public void baggageIsCounted() throws Exception {
        open(4002);
        // With 1 expected, one scan of 0000103 brings the count to 0. The unknown 0000999 is added
        // as a second entry with -1.
        run_info.setbaggage("0000103", 1);
        scan("0000103");
        assertEquals(0, new JSONArray(run_info.getbaggage()).getJSONObject(0).getInt("number"));
        scan("0000999");
        assertEquals(-1, new JSONArray(run_info.getbaggage()).getJSONObject(1).getInt("number"));
        StatusInfo.getInstance().setCurrentScreenId(4021);
        scan("0000105");
        scan("0000105");
        // Screen 4021 counts up instead: two scans of 0000105 give 2.
        assertEquals(2, run_info.getCenterBaggageValue("0000105"));
    }

    @Test
    public void deliveryListScanSelectsTheStopAndClosesTheScreen() throws Exception {
        // Two stops, orders 101 and 102, with vouchers V0101 and V0102 in transmission order 1 and
        // 2.
        run_info.setDeliveryList(new JSONArray().put(new JSONObject().put("order_id", 101).put("order_no", "0000101")
                .put("voucher_no", "V0101").put("sub_voucher_no", "").put("line_tracking_no", "").put("transmission_order_no", 1))
                .put(new JSONObject().put("order_id", 102).put("order_no", "0000102").put("voucher_no", "V0102")
                        .put("sub_voucher_no", "").put("line_tracking_no", "").put("transmission_order_no", 2)).toString());
        // Stores the orders whose details are read once a stop is chosen.
        DatabaseTest.storeDemoRoute(page.activity);
        open(2002);
        scan("V0102");
        // Scanning V0102 selects stop 2 and loads order 102's details.
        assertEquals(2, run_info.getNextDeliveryNum());
        assertEquals("品川食品", new JSONArray(run_info.getDetailOrderInfo()).getJSONObject(0).getString("consignee_name"));
        // The screen does not finish within scan(), so the test polls up to 100 times 20 ms, about
        // two seconds of real time.
        for (int i = 0; i < 100 && !scanner.isFinishing(); i++) Thread.sleep(20);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void zxingValueReachesThePage() throws Exception {
        ReflectionHelpers.callInstanceMethod(page.view.getJavascriptInterface("ApiMainActivity"), "showBarcodeReader");
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        ActivityController<BarcodeActivity> reader = Robolectric.buildActivity(BarcodeActivity.class, started.intent).setup();
        // BarcodeActivity starts the external scanner for a result as soon as it is set up.
        ShadowActivity.IntentForResult zxing = shadowOf(reader.get()).getNextStartedActivityForResult();
        shadowOf(reader.get()).receiveResult(zxing.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4901234567894").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertTrue(reader.get().isFinishing());
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
        // The page receives request code 60000, RESULT_OK (-1) and the value as a quoted script
        // string.
        assertEquals("onActivityResult(60000,-1,\"4901234567894\")", page.view.getLastEvaluatedJavascript());
    }
}
