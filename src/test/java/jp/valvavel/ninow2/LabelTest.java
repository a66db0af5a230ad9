/*
 * Drives the label print from the page's side. The demo route is stored, RunInfo is given the
 * delivery list and the current order, and printLabel is invoked on the ApiMainActivity object.
 * The tests then open the PDF at RunInfo's print path with PDFBox to check its pages and text. The
 * first test also builds PrintActivity from the intent MainActivity started and waits until its
 * image view holds a bitmap. RunInfo is a shared singleton, so these settings must be in place
 * before the call.
 */
package jp.valvavel.ninow2;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Pages.PrintActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The label of the current order, asked for by the page, made as a PDF and shown by PrintActivity. */
@RunWith(RobolectricTestRunner.class)
public class LabelTest {
    @Test
    public void labelOfAnOrderWithSeveralLinesIsMadeAndShown() throws Exception {
        Page page = new Page();
        RunInfo run_info = RunInfo.getInstance();
        DtbOrders orders = DatabaseTest.storeDemoRoute(page.activity);
        // The delivery list supplies the label's lines, and the detail order picks which order the
        // label is for.
        run_info.setDeliveryList(orders.select());
        run_info.setDetailOrderInfo(orders.select2("order_id = 101"));

        // printLabel is reached by reflection on the registered interface object and returns its
        // code directly, without the onTaskFinished wait that Page.call uses.
        int result = ReflectionHelpers.callInstanceMethod(page.view.getJavascriptInterface("ApiMainActivity"), "printLabel");
        assertEquals(0, result);
        File pdf = new File(run_info.getPrintPdfPath());
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            // By default PDFTextStripper drops a character drawn over an identical one at the same
            // place; turning that off keeps every drawn character, so no voucher number is lost.
            stripper.setSuppressDuplicateOverlappingText(false);
            String text = stripper.getText(document);
            // Both demo vouchers must appear on the one page, which shows both route rows reached
            // the label.
            assertTrue(text, text.contains("V0101") && text.contains("V0102"));
        }

        // printLabel is expected to have started an activity for a result, and PrintActivity is
        // built from that same intent, so it sees what MainActivity passed.
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, started.intent).setup().get();
        ImageView image = print.findViewById(R.id.print_image);
        // Polls at most 100 rounds of 20 ms, about two seconds, and idles the main looper each
        // round so work posted back from the rendering can run.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void labelPastNineLinesKeepsEveryLineOnItsPage() throws Exception {
        Page page = new Page();
        RunInfo run_info = RunInfo.getInstance();
        DtbOrders orders = DatabaseTest.storeDemoRoute(page.activity);
        // The first stored stop serves as a template and is kept as text, so each copy below is a
        // fresh object.
        String stop = new JSONArray(orders.select()).getJSONObject(0).toString();
        JSONArray lines = new JSONArray();
        for (int i = 1; i <= 11; i++) {
            // Makes eleven copies that differ only in voucher_no, L101 through L111.
            lines.put(new JSONObject(stop).put("voucher_no", "L" + (100 + i)));
        }
        run_info.setDeliveryList(lines.toString());
        run_info.setDetailOrderInfo(orders.select2("order_id = 101"));

        int result = ReflectionHelpers.callInstanceMethod(page.view.getJavascriptInterface("ApiMainActivity"), "printLabel");
        assertEquals(0, result);
        try (PDDocument document = PDDocument.load(new File(run_info.getPrintPdfPath()))) {
            // Eleven lines are expected to split over two pages.
            assertEquals(2, document.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSuppressDuplicateOverlappingText(false);
            // With the start page left at its default of 1, this reads page 1 only; the next range
            // reads page 2 only.
            stripper.setEndPage(1);
            String first = stripper.getText(document);
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            String second = stripper.getText(document);
            for (int i = 1; i <= 11; i++) {
                assertTrue(i + ": " + first + second, (i <= 9 ? first : second).contains("L" + (100 + i)));
            }
        }
    }
}
