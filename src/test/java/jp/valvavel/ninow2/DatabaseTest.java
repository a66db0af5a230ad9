/*
 * Exercises the local SQLite layer under Robolectric. storeDemoRoute loads the demo course from
 * the bundled data file into DtbOrders. The tests then read those rows back through select2 and
 * select, through the CourseInfo object the main WebView exposes to the page, and straight from
 * sqlite_master. Each test first launches MainActivity through MainActivityTest.launch, because
 * the adapters take the activity as their context. LabelTest also uses storeDemoRoute, so a change
 * to the data file's layout affects both classes.
 */
package jp.valvavel.ninow2;

import android.database.Cursor;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import jp.valvavel.ninow2.Data.CourseInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.DB.Adapter.SQLiteTable;
import jp.valvavel.ninow2.Pages.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /** The demo course's orders, stored as the tasks store a server's. */
    static DtbOrders storeDemoRoute(MainActivity activity) throws Exception {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // asset as one token; an empty file would make next() throw.
        String data = new Scanner(activity.getAssets().open("file/data.json"), "UTF-8").useDelimiter("\\A").next();
        // Only the first element of "response" is read, and each entry of its "Route" array is one
        // order as a server reply would carry it.
        JSONArray route = new JSONObject(data).getJSONArray("response").getJSONObject(0).getJSONArray("Route");
        DtbOrders orders = new DtbOrders(activity);
        for (int i = 0; i < route.length(); i++) {
            // Each route entry becomes its own INSERT built by getInsertStatement, so two entries
            // give two rows, which the CourseInfo check below counts on.
            orders.insert(orders.getInsertStatement(route.getJSONObject(i)));
        }
        return orders;
    }

    @Test
    public void serverOrderRoundTripsThroughDtbOrdersToThePage() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        DtbOrders orders = storeDemoRoute(activity);
        // select2 takes a bare WHERE condition and returns JSON array text; order_id 102 is the
        // demo route's second stop.
        JSONObject second = new JSONArray(orders.select2("order_id = 102")).getJSONObject(0);
        orders.close();
        assertEquals("0000102", second.getString("order_no"));
        assertEquals("品川食品", second.getString("consignee_name"));
        assertEquals(2, second.getInt("transmission_order_no"));

        WebView view = activity.findViewById(R.id.main_view);
        // This is the object registered on the WebView under "CourseInfo", so the check sees the
        // data as the page does rather than through a fresh adapter.
        CourseInfo page = (CourseInfo) shadowOf(view).getJavascriptInterface("CourseInfo");
        // get_data with an empty argument is expected to list every stored order, with the first
        // stop first.
        JSONArray all = new JSONArray(page.get_data(""));
        assertEquals(2, all.length());
        assertEquals("0000101", all.getJSONObject(0).getString("order_no"));
    }

    /** A new slip from createJson, and a stored row as select2 gives it, both make their statements. */
    @Test
    public void newSlipAndStoredRowBothBuildTheirStatements() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        DtbOrders orders = new DtbOrders(activity);
        // createJson returns a one-element JSON array for a new slip, and its single object feeds
        // both statement builders.
        JSONObject slip = new JSONArray(orders.createJson(1, "P202612150001", "0000201")).getJSONObject(0);
        // Each call must affect exactly one row: the insert adds the slip, and the update then
        // matches that same row.
        assertEquals(1, orders.insert(orders.getInsertStatement(slip)));
        assertEquals(1, orders.update(orders.getUpdateStatement(slip)));
        // The row is read back in select2's shape, so the next update statement is built from
        // stored columns rather than from createJson's fields.
        JSONObject row = new JSONArray(orders.select2("order_no = '0000201'")).getJSONObject(0);
        row.put("delivery_memo", "置き配");
        assertEquals(1, orders.update(orders.getUpdateStatement(row)));
        // select with no condition returns every order; with only this slip stored, index 0 is the
        // updated row.
        assertEquals("置き配", new JSONArray(orders.select()).getJSONObject(0).getString("delivery_memo"));
        orders.close();
    }

    @Test
    public void schemaHoldsEveryTableTheCodeNames() {
        MainActivity activity = MainActivityTest.launch().get();
        SQLiteTable table = new SQLiteTable(activity);
        // sqlite_master lists every table by name, including sqlite_sequence, which SQLite creates
        // itself once a table uses AUTOINCREMENT.
        Cursor c = table.select("SELECT name FROM sqlite_master WHERE type = 'table'");
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        for (String name : Arrays.asList("dtb_orders", "dtb_images", "dtb_medias", "dtb_transport_records",
                "dtb_unload_images", "dtb_routes", "dtb_order_comments", "dtb_shipper_base", "dtb_company_base",
                "mtb_partners", "mtb_drivers", "mtb_trucks", "sqlite_sequence")) {
            // The table name is the failure message, so a missing table is named in the report.
            assertTrue(name, names.contains(name));
        }
        table.close();
    }
}
