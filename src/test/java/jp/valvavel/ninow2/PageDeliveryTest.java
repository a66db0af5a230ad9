/*
 * Runs the delivery-side tasks end to end. Before each test a Page and a StubServer are made, the
 * car and driver are set to 1, and getCourseInfo loads the course, so every test starts with the
 * course's orders stored. Tests call tasks through Page.call, check the returned code, and compare
 * three places: the stored orders as CourseInfo shows them, the server's records through
 * serverOrder, and the requests the server received. RunInfo is one shared instance, so a value a
 * test sets stays for the calls after it. The server is stopped after each test.
 */
package jp.valvavel.ninow2;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.CourseInfo;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.ModeInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrderComments;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbDrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tasks of vouchers, loading and departure, delivery, uploads, carte and reentries, scanned codes and baggage and the return trip, started by the page through ApiMainActivity, on a course fetched from the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PageDeliveryTest {
    /**
     * The working date handed to the tasks and set as RunInfo's current date.
     */
    static final String DATE = "2026/12/15";
    /**
     * An instruction number that tests pass to tasks and expect the server to record against
     * orders.
     */
    static final String INSTRUCT = "D202612150001";
    Page page;
    StubServer server;
    RunInfo run_info = RunInfo.getInstance();

    @Before
    public void startWithCourse() throws Exception {
        page = new Page();
        server = new StubServer();
        AppInfo.getInstance().setCarId(1);
        AppInfo.getInstance().setDriverId(1);
        run_info.setCurrentDate(DATE);
        // If the course fails to load, every test stops here, before its own steps.
        assertEquals(0, page.call("getCourseInfo", DATE, "1"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The stored orders by order_no. */
    JSONObject order(String order_no) throws Exception {
        JSONArray orders = new JSONArray(((CourseInfo) page.view.getJavascriptInterface("CourseInfo")).get_data(""));
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("order_no").equals(order_no)) return orders.getJSONObject(i);
        }
        return null;
    }

    Map<String, Object> serverOrder(long order_id) {
        // The map is taken from server.data() itself, not copied here, so a put on it changes that
        // data.
        for (Map<String, Object> order : (List<Map<String, Object>>) server.data().get("orders")) {
            // order_id is a long boxed to Long, so only a Long value in the map matches; an
            // Integer 101 would not.
            if (order.get("order_id").equals(order_id)) return order;
        }
        return null;
    }

    /**
     * Builds the one-order report text the delivery tasks take; distribution_id is order_id plus
     * 900, so order 101 reports 1001, and transport_type is fixed at 2.
     */
    String report(int order_id, int transmission_order_no, int status) {
        return "[{\"order_id\":" + order_id + ",\"distribution_id\":" + (order_id + 900) + ",\"transmission_order_no\":"
                + transmission_order_no + ",\"status\":" + status + ",\"transport_type\":2}]";
    }

    @Test
    public void voucherJoinsTheCourseAndStoreIsCancelled() throws Exception {
        assertEquals(0, page.call("getVoucherInfo", DATE, "V0103"));
        // Fetching voucher V0103 is expected to add order 0000103 to the stored course.
        assertEquals("横浜倉庫", order("0000103").getString("consignee_name"));
        // The count is three: the course's two vouchers and this one.
        assertEquals(3, run_info.getVoucherNum());
        assertEquals(0, page.call("postCourseRegisterVoucher", DATE, INSTRUCT));
        // The registration request must carry order 103, after which the server holds that order
        // under INSTRUCT.
        assertTrue(server.received("course_register_voucher").get(0).get("orders").contains("\"order_id\":103"));
        assertEquals(INSTRUCT, serverOrder(103).get("instruction_no"));
        // Cancelling store C103 must remove the order from local storage again.
        assertEquals(0, page.call("cancelStoreInfo", "C103"));
        assertEquals(null, order("0000103"));
    }

    /** The store's vouchers, asked for again once stored, as a reply without their transmission order. */
    @Test
    public void storeVouchersJoinAgainAndCountWithTheCourse() throws Exception {
        // Removing transmission_order_no from the server's order makes the store reply lack it,
        // which is the case this test covers.
        serverOrder(103).remove("transmission_order_no");
        run_info.setInstructNo("P202612150001");
        assertEquals(0, page.call("getStoreInfo", DATE, "C103"));
        // A second identical call must not add the order twice, so the counts stay at three.
        assertEquals(0, page.call("getStoreInfo", DATE, "C103"));
        assertEquals(3, run_info.getVoucherNum());
        assertEquals(3, run_info.getDeliveryNum());
        assertEquals("P202612150001", run_info.getInstructNo());
    }

    @Test
    public void unknownVoucherGives100AndStoresNothing() throws Exception {
        // An unknown voucher gives 100, and the delivery list keeps only the course's two orders.
        assertEquals(100, page.call("getVoucherInfo", DATE, "V9999"));
        assertEquals(2, new JSONArray(run_info.getDeliveryList()).length());
    }

    @Test
    public void loadingIsReportedAtTheLoadingStartTime() throws Exception {
        assertEquals(0, page.call("postLoadingStart"));
        // postLoadingStart records this time, and the loading report is expected to stamp it on
        // the order as loaded_time.
        String start = run_info.getLoadingStartTime();
        assertTrue(!start.isEmpty());
        assertEquals(0, page.call("postLoadingRouteReport", DATE, INSTRUCT, "101", "1001", "1", "20", "", ""));
        assertEquals(20, order("0000101").getInt("status"));
        assertEquals(start, order("0000101").getString("loaded_time"));
        // 20L boxes to Long, so the server's value must be a Long to compare equal.
        assertEquals(20L, serverOrder(101).get("status"));
        // With RunInfo's current date in another form, the report is expected to send
        // Utility.getToday instead; get(1) is this second loading report.
        run_info.setCurrentDate("12月15日");
        assertEquals(0, page.call("postLoadingRouteReport", DATE, INSTRUCT, "101", "1001", "1", "20", "", ""));
        assertEquals(Utility.getToday(), server.received("loading_route_report").get(1).get("current_date"));
        // Restored so that the starting report below sees DATE again.
        run_info.setCurrentDate(DATE);
        assertEquals(0, page.call("postStartingReport", DATE, INSTRUCT));
        // After postStartingReport the second stop is expected at status 40 and the next delivery
        // number at 1.
        assertEquals(40, order("0000102").getInt("status"));
        assertEquals(1, run_info.getNextDeliveryNum());
        // Only one starting report goes out for the whole course, not one per order.
        assertEquals(1, server.received("starting_report").size());
    }

    @Test
    public void deliveryEndPicksTheNextUndeliveredStop() throws Exception {
        assertEquals(0, page.call("postStartingReport", DATE, INSTRUCT));
        // Starting delivery at order 101 makes it the detail order, stored as a one-element array.
        assertEquals(0, page.call("postDeliveryStart", report(101, 1, 41)));
        assertEquals("0000101", new JSONArray(run_info.getDetailOrderInfo()).getJSONObject(0).getString("order_no"));
        assertEquals(41L, serverOrder(101).get("status"));

        assertEquals(0, page.call("postDeliveryEnd", "", "", report(101, 1, 42)));
        assertEquals(42, order("0000101").getInt("status"));
        assertEquals(42L, serverOrder(101).get("status"));
        assertEquals(2, run_info.getNextDeliveryNum());
        // After order 101 ends, the next stop becomes the detail order, now stored as a single
        // object rather than an array.
        assertEquals("0000102", new JSONObject(run_info.getDetailOrderInfo()).getString("order_no"));

        assertEquals(0, page.call("postDeliveryEnd", "", "", report(102, 2, 42)));
        // Ending the last stop moves the next number past the course's two stops, to 3.
        assertEquals(3, run_info.getNextDeliveryNum());
    }

    @Test
    public void deliveryListChecksTheStopsState() throws Exception {
        assertEquals(0, page.call("postStartingReport", DATE, INSTRUCT));
        int id = order("0000101").getInt("id");
        // Opens stop 1 for updateDeliveryList; before its delivery starts, the update is refused
        // with 403.
        assertEquals(0, page.call("showScheduleDetail", "1"));
        assertEquals(403, page.call("updateDeliveryList", String.valueOf(id), "0", "", ""));

        assertEquals(0, page.call("postDeliveryStart", report(101, 1, 41)));
        assertEquals(41, order("0000101").getInt("status"));
        // Once delivery has started, an id other than the opened stop's gives 402.
        assertEquals(402, page.call("updateDeliveryList", String.valueOf(id + 1), "0", "", ""));
        // The opened stop's id succeeds and moves both the stored order and the detail order to
        // 42.
        assertEquals(0, page.call("updateDeliveryList", String.valueOf(id), "0", "", ""));
        assertEquals(42, order("0000101").getInt("status"));
        assertEquals(42, new JSONObject(run_info.getDetailOrderInfo()).getInt("status"));
    }

    @Test
    public void imagesAndMediaAreUploadedAndPhotoRowsDeleted() throws Exception {
        File photo = new File(page.activity.getFilesDir(), "photo.jpg");
        // Writes three known bytes so the Base64 that is sent can be compared exactly.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        DtbImages images = new DtbImages(page.activity);
        // One image row for order 101: image_path is the file URI, thumbnail is the plain path,
        // and is_send is 0.
        images.insert("insert into dtb_images (order_id, distribution_id, order_no, voucher_no, sub_voucher_no, route_id, "
                + "transmission_order_no, image_type, seq_no, image_path, create_time, edit_path, edit_time, thumbnail, is_send, "
                + "created, modified, driver) values (101, 1001, '0000101', 'V0101', '', 1, 1, 1, 1, 'file://" + photo
                + "', '', '', '', '" + photo + "', 0, '', '', 1)");
        String pictures = images.select2("order_id = 101");

        // The second argument is an empty media list; the server must receive the file's bytes
        // Base64-encoded as image_bin.
        assertEquals(0, page.call("postImages", pictures, "[]"));
        JSONObject sent = new JSONArray(server.received("images").get(0).get("images")).getJSONObject(0);
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}), sent.getString("image_bin"));

        // The media upload is expected to send the file's name, not its path.
        assertEquals(0, page.call("postMedias", DATE, INSTRUCT, "1", "1", photo.getPath()));
        assertEquals("photo.jpg", server.received("medias").get(0).get("file"));

        assertEquals(0, page.call("showScheduleDetail", "1"));
        // Deleting by the image URI removes the row, after which select2 returns an empty string
        // rather than an empty array.
        assertEquals(0, page.call("deleteImage", "file://" + photo));
        assertEquals("", images.select2("order_id = 101"));
    }

    @Test
    public void carteIsStoredAndReentryJoinsTheCourse() throws Exception {
        // The server's carte for order 0000101 is expected to be stored as an order comment.
        assertEquals(0, page.call("getCarteList", "1", "0000101", "東京商店", "東京都千代田区1-1", "03-0000-0101"));
        assertEquals("裏口に配達", new JSONArray(new DtbOrderComments(page.activity).select()).getJSONObject(0).getString("memo"));
        // Adds a second server comment with the same fields but a new memo; the next fetch must
        // leave the new memo first in the table.
        List<Map<String, Object>> comments = (List<Map<String, Object>>) server.data().get("comments");
        Map<String, Object> corrected = new java.util.HashMap<>(comments.get(0));
        corrected.put("memo", "表口に配達");
        comments.add(corrected);
        assertEquals(0, page.call("getCarteList", "1", "0000101", "東京商店", "東京都千代田区1-1", "03-0000-0101"));
        assertEquals("表口に配達", new JSONArray(new DtbOrderComments(page.activity).select()).getJSONObject(0).getString("memo"));
        // With the next delivery number at 3, getCarteList3 is expected to ask for the carte of
        // 0000101, which is seen as the second carte request.
        run_info.setNextDeliveryNum(3);
        assertEquals(0, page.call("getCarteList3"));
        assertEquals("0000101", server.received("carte_list").get(1).get("order_no"));

        // With the detail order naming 0000104 and these route and instruction numbers set, the
        // reentry is expected to register under INSTRUCT and join the stored course.
        run_info.setDetailOrderInfo("[{\"order_no\":\"0000104\"}]");
        run_info.setRouteIdD("1");
        run_info.setInstructNoD(INSTRUCT);
        assertEquals(0, page.call("postReentriesConfirmation"));
        assertEquals(INSTRUCT, serverOrder(104).get("instruction_no"));
        assertEquals("川崎商会", order("0000104").getString("consignee_name"));
    }

    @Test
    public void scannedCodesArePostedAndMerged() throws Exception {
        // Posting the scanned order code must set both the server's status and the stored status
        // to 1.
        run_info.setOrderCode("0000103");
        assertEquals(0, page.call("postBarcodereadOrderVoucher"));
        assertEquals(1L, serverOrder(103).get("status"));
        assertEquals(1, order("0000103").getInt("status"));

        // Two scans of the same code are sent merged as one entry with number 2, and the order
        // moves to status 20.
        run_info.addBarcode("0000103", new Date());
        run_info.addBarcode("0000103", new Date());
        assertEquals(0, page.call("postBarcodereadFlapVoucher"));
        assertTrue(server.received("flap_voucher").get(0).get("orders").contains("\"number\":2"));
        assertEquals(20, order("0000103").getInt("status"));

        // The first center baggage entry is expected to count 1, and the report to include order
        // 0000105.
        assertEquals(0, page.call("getCenterBaggageLists"));
        assertEquals(1, new JSONArray(run_info.getCenterBaggage()).getJSONObject(0).getInt("number"));
        assertEquals(0, page.call("postCenterBaggageReport", ""));
        assertTrue(server.received("center_baggage_report").get(0).get("orders").contains("0000105"));
    }

    /** The server refuses each call with an error object: the task says so, and what is stored stays. */
    @Test
    public void refusedCallsGiveErrorsAndKeepWhatIsStored() throws Exception {
        // Stored while the server still answers, so the refused calls have data to leave in place.
        assertEquals(0, page.call("getCarteList", "1", "0000101", "東京商店", "東京都千代田区1-1", "03-0000-0101"));
        assertEquals(0, page.call("getDriverList"));
        run_info.setbaggage("0000103", 1);
        run_info.setReturnBaggage("0000101", 0);
        run_info.setDetailOrderInfo("[{\"order_no\":\"0000104\"}]");
        // While this refusing server runs, every call below is expected to give 100; it is stopped
        // before the stored data is checked.
        HttpServer refusing = StubServer.refusing();
        for (String call : new String[]{"postReentriesConfirmation", "postReceiptReport", "postReturnBaggageReport",
                "getCenterBaggageLists", "getDepartureInfo", "getReceiptLists", "getReturnBaggageLists", "getReentriesLists", "getDriverList"}) {
            assertEquals(call, 100, page.call(call));
        }
        assertEquals(100, page.call("getCourseInfo", DATE, "1"));
        assertEquals(100, page.call("postInstructsRegisterVoucher", DATE, INSTRUCT));
        assertEquals(100, page.call("deleteCourseRegisterVoucher", DATE, INSTRUCT, "[]"));
        assertEquals(100, page.call("getCarteList", "1", "0000101", "東京商店", "東京都千代田区1-1", "03-0000-0101"));
        refusing.stop(0);

        // None of the refusals may erase the course, the comment, the driver table or the two
        // baggage entries.
        assertEquals("東京商店", order("0000101").getString("consignee_name"));
        assertEquals(1, new JSONArray(new DtbOrderComments(page.activity).select()).length());
        assertEquals("山田太郎", new JSONObject(new MtbDrivers(page.activity).select()).getJSONObject("1").getString("name"));
        assertTrue(run_info.containsKeybaggage("0000103") && run_info.containsKeyReturnBaggage("0000101"));
    }

    @Test
    public void departureInfoHoldsNamesWithQuotes() throws Exception {
        // Double quotes inside a name must survive into RunInfo's departure info, which is keyed
        // by order id as text.
        serverOrder(101).put("consignee_name", "\"東京\"商店");
        assertEquals(0, page.call("getDepartureInfo"));
        assertEquals("\"東京\"商店", new JSONObject(run_info.getDepartureInfo()).getJSONObject("101").getString("consignee_name"));
    }

    /** The server's record id differs from its order id; a receipt without a status counts as 0. */
    @Test
    public void receiptIsListedAndReportedOnItsOrder() throws Exception {
        // The status is null and the record id 9103 differs from order id 103; the order must
        // still be matched and stored with status 0.
        serverOrder(103).put("status", null);
        serverOrder(103).put("id", 9103L);
        assertEquals(0, page.call("getReceiptLists"));
        assertEquals(0, order("0000103").getInt("status"));
        assertTrue(run_info.containsKeybaggage("0000103"));
        // After the receipt report the order is expected at status 32.
        assertEquals(0, page.call("postReceiptReport"));
        assertEquals(32, order("0000103").getInt("status"));
    }

    @Test
    public void returnTripIsReported() throws Exception {
        // The record id again differs from the order id, and 0000101 is marked as return baggage.
        serverOrder(101).put("id", 9101L);
        run_info.setReturnBaggage("0000101", 0);
        assertEquals(0, page.call("postReturnBaggageReport"));
        assertEquals(52, order("0000101").getInt("status"));
        assertEquals(0, page.call("postReturnStartReport", DATE, INSTRUCT));
        assertEquals(0, page.call("postReturnEndReport"));
        // The end report is the second return_report request and must have kind 2, after which a
        // return time is recorded.
        assertEquals("2", server.received("return_report").get(1).get("kind"));
        assertTrue(!run_info.getReturnTime().isEmpty());
    }

    @Test
    public void demoVoucherComesFromTheDataFileWithoutServer() throws Exception {
        // In demo mode the voucher comes from the bundled data file, and no voucher_info request
        // may reach the server.
        ModeInfo.getInstance().setDemoMode(1);
        assertEquals(0, page.call("getVoucherInfo", DATE, "V0103"));
        assertEquals("横浜倉庫", order("0000103").getString("consignee_name"));
        assertTrue(server.received("voucher_info").isEmpty());
    }
}
