package jp.valvavel.ninow2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.ModeInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbCompanyBase;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbShipperBase;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbDrivers;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbPartners;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbTrucks;
import jp.valvavel.ninow2.Network.AsyncTask.GetDriverListAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetLoadingSettingsAsyncTask;
import jp.valvavel.ninow2.Pages.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    @Test
    public void demoDriverListFillsMtbDriversFromItsDataFile() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        ModeInfo.getInstance().setDemoMode(1);
        Tasks tasks = new Tasks();
        assertEquals(0, tasks.run(new GetDriverListAsyncTask(activity, tasks)));
        assertEquals(901, tasks.finished.get(0)[0]);

        MtbDrivers drivers = new MtbDrivers(activity);
        JSONObject stored = new JSONObject(drivers.select());
        drivers.close();
        assertEquals("佐藤花子", stored.getJSONObject("2").getString("name"));
        assertEquals("山田太郎", new JSONObject(RunInfo.getInstance().getDriverList()).getJSONObject("1").getString("name"));
    }

    @Test
    public void unreachableServerGivesErrorAndStoresNothing() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        ModeInfo.getInstance().setDemoMode(0);
        AppInfo.getInstance().setServerName("http://127.0.0.1:1");
        Tasks tasks = new Tasks();
        assertNotEquals(0, tasks.run(new GetDriverListAsyncTask(activity, tasks)));

        MtbDrivers drivers = new MtbDrivers(activity);
        assertEquals("", drivers.select());
        drivers.close();
    }

    @Test
    public void loadingSettingsFromTheServerFillTheMasterTables() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        StubServer server = new StubServer();
        try {
            Tasks tasks = new Tasks();
            assertEquals(0, tasks.run(new GetLoadingSettingsAsyncTask(activity, tasks, 390)));
            assertEquals("協力運送", new JSONObject(new MtbPartners(activity).select()).getString("3"));
            assertEquals("山田太郎", new JSONObject(new MtbDrivers(activity).select()).getJSONObject("1").getString("name"));
            assertEquals("1号車", new JSONObject(new MtbTrucks(activity).select()).getJSONObject("1").getString("name"));
            assertEquals("東京荷主センター", new JSONObject(new DtbShipperBase(activity).select()).getString("1"));
            assertEquals("品川配送センター", new JSONObject(new DtbCompanyBase(activity).select()).getString("1"));
            assertEquals(1, server.received("car_list").size());
        } finally {
            server.stop();
        }
    }
}
