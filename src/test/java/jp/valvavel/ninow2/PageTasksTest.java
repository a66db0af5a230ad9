/*
 * Covers the tasks outside delivery itself: master data, news, the logo and other information, the
 * work day and log upload, the cycle, and the course and schedule. Each test starts with a fresh
 * Page and StubServer, with car and driver 1, a company id and the current date set. Unlike the
 * delivery tests, no course is loaded first. Results are read from the table adapters, RunInfo and
 * ZnetInfo, the app's files, and the requests the server received.
 */
package jp.valvavel.ninow2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.CourseInfo;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.ModeInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Data.Config.ZnetInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbCompanyBase;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrderComments;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbShipperBase;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbDrivers;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbPartners;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbTrucks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tasks of master data, information, the work day, the cycle and the course and schedule, started by the page through ApiMainActivity, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PageTasksTest {
    Page page;
    StubServer server;
    RunInfo run_info = RunInfo.getInstance();

    @Before
    public void start() throws Exception {
        page = new Page();
        server = new StubServer();
        AppInfo.getInstance().setCarId(1);
        AppInfo.getInstance().setDriverId(1);
        // The company id is the same text as the logo file name that the getLogo test expects.
        AppInfo.getInstance().setCompanyId("ninow");
        run_info.setCurrentDate("2026/12/15");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns the page's view of the stored orders as text, which is empty once everything is
     * wiped.
     */
    String orders() {
        return ((CourseInfo) page.view.getJavascriptInterface("CourseInfo")).get_data("");
    }

    @Test
    public void masterDataFillsTheTables() throws Exception {
        // One settings call must fill partners, drivers, trucks and shipper bases and put the
        // company bases in RunInfo, sending a single partner_list request.
        assertEquals(0, page.call("getLoadingSettings"));
        assertEquals("協力運送", new JSONObject(new MtbPartners(page.activity).select()).getString("3"));
        assertEquals("山田太郎", new JSONObject(new MtbDrivers(page.activity).select()).getJSONObject("1").getString("name"));
        assertEquals("1号車", new JSONObject(new MtbTrucks(page.activity).select()).getJSONObject("1").getString("name"));
        assertEquals("東京荷主センター", new JSONObject(new DtbShipperBase(page.activity).select()).getString("1"));
        assertEquals("品川配送センター", new JSONObject(run_info.getCompanyBasesList()).getString("1"));
        assertEquals(1, server.received("partner_list").size());
    }

    @Test
    public void changedShipperBaseUpdatesItsOwnTable() throws Exception {
        // Once both base lists are stored, a renamed shipper base on the server must reach only
        // the shipper table on the next unloading settings call, leaving the company base as it
        // was.
        assertEquals(0, page.call("getShipperBasesList"));
        assertEquals(0, page.call("getCompanyBasesList"));
        ((List<Map<String, Object>>) server.data().get("shipper_bases")).get(0).put("name", "新荷主センター");
        assertEquals(0, page.call("getUnLoadingSettings"));
        assertEquals("新荷主センター", new JSONObject(new DtbShipperBase(page.activity).select()).getString("1"));
        assertEquals("品川配送センター", new JSONObject(new DtbCompanyBase(page.activity).select()).getString("1"));
    }

    @Test
    public void renamedPartnerReachesItsTable() throws Exception {
        // A partner rename is expected to reach the table through both getLoadingSettings and
        // getPartnerList.
        assertEquals(0, page.call("getPartnerList"));
        Map<String, Object> partner = ((List<Map<String, Object>>) server.data().get("partners")).get(0);
        partner.put("name", "協力運送株式会社");
        assertEquals(0, page.call("getLoadingSettings"));
        assertEquals("協力運送株式会社", new JSONObject(new MtbPartners(page.activity).select()).getString("3"));
        partner.put("name", "協力運輸");
        assertEquals(0, page.call("getPartnerList"));
        assertEquals("協力運輸", new JSONObject(new MtbPartners(page.activity).select()).getString("3"));
    }

    @Test
    public void informationIsStored() throws Exception {
        ((List<Map<String, Object>>) server.data().get("news")).get(0).put("body", "本日は\"年末\"の繁忙期です。");
        assertEquals(0, page.call("getNews"));
        assertEquals("本日は\"年末\"の繁忙期です。", new JSONArray(run_info.getNews()).getJSONObject(0).getString("body"));
        assertEquals(0, page.call("getLogo"));
        // The logo is expected as a file in the app's private storage.
        assertTrue(page.activity.getFileStreamPath("ninow.png").exists());
        assertEquals(0, page.call("getZnetInfo"));
        assertEquals("Z001", ZnetInfo.getInstance().getCid());
        assertEquals(0, page.call("getReentriesLists"));
        assertEquals("0000104", new JSONArray(run_info.getReentriesList()).getJSONObject(0).getString("order_no"));
    }

    @Test
    public void workDayPostsTheLogAndReportsThenWipes() throws Exception {
        // Seeds the log with one line, so the work start can be seen posting it.
        try (FileOutputStream log = page.activity.openFileOutput("log.txt", 0)) {
            log.write("2026/12/15 08:00:00,I/test, 起動\n".getBytes("UTF-8"));
        }
        // Starting work must post the log, send a work report of kind 1 and record the start time.
        assertEquals(0, page.call("postWorkStart", "2026/12/15"));
        assertTrue(server.received("logs").get(0).get("log").contains("起動"));
        assertEquals("1", server.received("work_report").get(0).get("kind"));
        assertTrue(!run_info.getWorkStartTime().isEmpty());

        assertEquals(0, page.call("getCourseInfo", "2026/12/15", "1"));
        String address = AppInfo.getInstance().getServerName();
        // Points the app at a local address where nothing is expected to answer, so postWorkEnd
        // gives 100 and the two stored orders must remain.
        AppInfo.getInstance().setServerName("http://127.0.0.1:1");
        assertEquals(100, page.call("postWorkEnd"));
        assertEquals(2, new JSONArray(orders()).length());
        AppInfo.getInstance().setServerName(address);
        // With the address restored, the end report of kind 2 goes out, and both the orders and
        // the delivery list are wiped to empty strings.
        assertEquals(0, page.call("postWorkEnd"));
        assertEquals("2", server.received("work_report").get(1).get("kind"));
        assertEquals("", orders());
        assertEquals("", run_info.getDeliveryList());
    }

    @Test
    public void operationLogIsWrittenAndUploaded() throws Exception {
        // OperationLog writes to log.txt with the tag in brackets before the text.
        OperationLog.getInstance().log("TEST", "積込開始");
        assertTrue(new String(Files.readAllBytes(page.activity.getFileStreamPath("log.txt").toPath()), "UTF-8")
                .contains("[TEST]積込開始"));
        // After the upload the log file is expected to be gone.
        assertEquals(0, page.call("postLogs", "log.txt"));
        assertTrue(server.received("logs").get(0).get("log").contains("[TEST]積込開始"));
        assertTrue(!page.activity.getFileStreamPath("log.txt").exists());
    }

    @Test
    public void cycleTakesTheServersInstructNumber() throws Exception {
        // The cycle start must take its instruction number from the server's reply and report kind
        // 1.
        assertEquals(0, page.call("postCycleStart2"));
        assertEquals("D202612150001", run_info.getInstructNoD());
        assertEquals("1", server.received("cycle_reports").get(0).get("kind"));
        // The end report, kind 2, carries that number back; nextCycle then clears it and sets the
        // next delivery number to 1.
        assertEquals(0, page.call("postCycleEnd", run_info.getInstructNoD()));
        assertEquals("2", server.received("cycle_reports").get(1).get("kind"));
        assertEquals("D202612150001", server.received("cycle_reports").get(1).get("instruct_no"));
        assertEquals(0, page.call("nextCycle"));
        assertEquals("", run_info.getInstructNoD());
        assertEquals(1, run_info.getNextDeliveryNum());
    }

    @Test
    public void courseReplacesOrdersAndScheduleGivesItsCarte() throws Exception {
        // The driver id is sent as text, and the course's two orders are stored in route order.
        assertEquals(0, page.call("getCourseInfo", "2026/12/15", "1"));
        assertEquals("1", server.received("course_info").get(0).get("driver"));
        JSONArray stored = new JSONArray(orders());
        assertEquals(2, stored.length());
        assertEquals("0000102", stored.getJSONObject(1).getString("order_no"));
        assertEquals(2, new JSONArray(run_info.getDeliveryList()).length());

        // Showing schedule 2 makes its order the detail order.
        assertEquals(0, page.call("showScheduleDetail", "2"));
        assertEquals("品川食品", new JSONArray(run_info.getDetailOrderInfo()).getJSONObject(0).getString("consignee_name"));

        // Syncing the schedule must fetch the first order's carte and store its comment.
        assertEquals(0, page.call("getSyncScheduleInfo"));
        assertEquals("0000101", server.received("carte_list").get(0).get("order_no"));
        assertEquals("裏口に配達", new JSONArray(new DtbOrderComments(page.activity).select()).getJSONObject(0).getString("memo"));
    }

    @Test
    public void demoCourseComesFromTheDataFile() throws Exception {
        // Demo mode takes the course from the bundled data file without any course_info request.
        ModeInfo.getInstance().setDemoMode(1);
        assertEquals(0, page.call("getCourseInfo", "2026/12/15", "1"));
        assertEquals(2, new JSONArray(orders()).length());
        assertTrue(server.received("course_info").isEmpty());
    }
}
