/*
 * Drives the app's photo flow under Robolectric, from the page's request to the stored rows. Each
 * test starts with the demo route stored and order 101 as the current order. It calls the page's
 * ApiCamera object by reflection. takePhoto then plays the camera app: it writes a small JPEG into
 * the media row the capture intent points at and returns the result to the activity. The checks
 * read DtbImages rows, RunInfo's picture list and the JavaScript the view last evaluated. The
 * editing test carries the photo on into PaintActivity, draws one stroke, saves and returns the
 * paint result to the page.
 */
package jp.valvavel.ninow2;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Pages.Control.DrawingView;
import jp.valvavel.ninow2.Pages.PaintActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos taken from the page through ApiCamera, and edited in PaintActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    Page page;
    RunInfo run_info = RunInfo.getInstance();

    @Before
    public void deliveringAnOrder() throws Exception {
        page = new Page();
        DtbOrders orders = DatabaseTest.storeDemoRoute(page.activity);
        // Makes order 101 the current order, so the photo rows are filed under order_id 101.
        run_info.setDetailOrderInfo(orders.select2("order_id = 101"));
        // Starting from 0, the first photo gets seq_no 1, as photoIsRecordedForTheCurrentOrder
        // asserts.
        run_info.setImageSeqNo(0);
    }

    /** The page asks for a photo; the camera app answers as a device's would. */
    ShadowActivity.IntentForResult takePhoto(int result) throws Exception {
        // Called the way the page's script would call it. ReflectionHelpers reaches the method
        // whatever its visibility.
        ReflectionHelpers.callInstanceMethod(page.view.getJavascriptInterface("ApiCamera"), "showCameraView",
                ReflectionHelpers.ClassParameter.from(int.class, 1));
        // Takes the next intent the activity started for a result. It must be the capture request,
        // or the rest of the flow is not being tested.
        ShadowActivity.IntentForResult camera = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        if (result == Activity.RESULT_OK) {
            // The id at the end of the EXTRA_OUTPUT uri is the key into page.media.rows, which
            // gives the file the app expects the image in.
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = new FileOutputStream(page.media.rows.get(ContentUris.parseId(output)))) {
                // A 40x30 bitmap compressed as JPEG at quality 90 is enough for the app to find a
                // real image file. On a cancelled result nothing is written.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The data intent is null, as a camera app's is when it writes to EXTRA_OUTPUT, so the app
        // has to rely on the file alone.
        shadowOf(page.activity).receiveResult(camera.intent, result, null);
        return camera;
    }

    @Test
    public void photoIsRecordedForTheCurrentOrder() throws Exception {
        // 1001 is the request code the page used for the camera. The page is later told
        // onActivityResult(1001,-1,null), where -1 is RESULT_OK.
        assertEquals(1001, takePhoto(Activity.RESULT_OK).requestCode);
        // select2 returns the rows as JSON array text, and an empty string when nothing matches,
        // as the checks at the end show.
        JSONObject row = new JSONArray(new DtbImages(page.activity).select2("order_id = 101")).getJSONObject(0);
        assertEquals(1, row.getInt("seq_no"));
        assertTrue(row.getString("image_path").endsWith(".jpg"));
        assertEquals(1, new JSONArray(run_info.getPictureList()).length());
        assertEquals("onActivityResult(1001,-1,null)", page.view.getLastEvaluatedJavascript());
        // Deleting by image_path must remove the DtbImages row as well.
        ReflectionHelpers.callInstanceMethod(page.view.getJavascriptInterface("ApiCamera"), "deletePhoto",
                ReflectionHelpers.ClassParameter.from(String.class, row.getString("image_path")));
        assertEquals("", new DtbImages(page.activity).select2("order_id = 101"));
    }

    @Test
    public void failedCaptureRemovesThePlaceholder() throws Exception {
        takePhoto(Activity.RESULT_CANCELED);
        // The media entry the app created before launching the camera must be gone after a cancel.
        assertTrue(page.media.rows.isEmpty());
        assertEquals("", new DtbImages(page.activity).select2("order_id = 101"));
    }

    @Test
    public void editedPhotoIsSavedAndRecorded() throws Exception {
        takePhoto(Activity.RESULT_OK);
        JSONObject photo = new JSONArray(run_info.getPictureList()).getJSONObject(0);
        // The paint screen works on the photo named in RunInfo, so its path and seq_no are copied
        // from the first picture-list entry before the screen is opened.
        run_info.setPhotoPath(photo.getString("image_path"));
        run_info.setImageSeqNo(photo.getInt("seq_no"));
        ReflectionHelpers.callInstanceMethod(page.view.getJavascriptInterface("ApiMainActivity"), "showPaintView");
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();

        // setup() takes the activity through create, start and resume, so the drawing view exists
        // before touch events are sent.
        ActivityController<PaintActivity> paint = Robolectric.buildActivity(PaintActivity.class, started.intent).setup();
        DrawingView drawing = paint.get().findViewById(R.id.drawing_view);
        long now = SystemClock.uptimeMillis();
        // DOWN at (5,5) and UP at (20,20) make exactly one stroke, read back from the view's
        // private strokes list.
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 20, 0));
        assertEquals(1, ((java.util.List<?>) ReflectionHelpers.getField(drawing, "strokes")).size());
        paint.get().findViewById(R.id.save_button).performClick();

        // Save must both finish the screen and set result code 1001, not RESULT_OK.
        assertTrue(paint.get().isFinishing());
        assertEquals(1001, shadowOf(paint.get()).getResultCode());
        JSONObject row = new JSONArray(new DtbImages(page.activity).select2("order_id = 101")).getJSONObject(0);
        String edited = row.getString("edit_path");
        // edit_path and thumbnail hold names resolved by getFileStreamPath, that is, files under
        // the app's files directory.
        assertTrue(page.activity.getFileStreamPath(edited).exists());
        assertTrue(page.activity.getFileStreamPath(row.getString("thumbnail")).exists());
        shadowOf(page.activity).receiveResult(started.intent, 1001, shadowOf(paint.get()).getResultIntent());
        // On the page, 60001 arrives as the request code of the paint screen and 1001 as its
        // result code.
        assertEquals("onActivityResult(60001,1001,null)", page.view.getLastEvaluatedJavascript());
    }
}
