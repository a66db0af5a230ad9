/*
 * Runs GetDriverListAsyncTask through the Tasks helper against a launched MainActivity, once in
 * demo mode and once against an unreachable server. It checks what lands in MtbDrivers and
 * RunInfo. Tasks.run returns 0 on success.
 */
package jp.valvavel.ninow2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.ModeInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.MtbDrivers;
import jp.valvavel.ninow2.Network.AsyncTask.GetDriverListAsyncTask;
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
        // The first entry of finished must have 901 as its first value.
        assertEquals(901, tasks.finished.get(0)[0]);

        MtbDrivers drivers = new MtbDrivers(activity);
        JSONObject stored = new JSONObject(drivers.select());
        drivers.close();
        // Driver "2" must be stored in MtbDrivers, while driver "1" is checked in RunInfo's list.
        assertEquals("佐藤花子", stored.getJSONObject("2").getString("name"));
        assertEquals("山田太郎", new JSONObject(RunInfo.getInstance().getDriverList()).getJSONObject("1").getString("name"));
    }

    @Test
    public void unreachableServerGivesErrorAndStoresNothing() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        ModeInfo.getInstance().setDemoMode(0);
        // Loopback port 1, where nothing is expected to listen, so the request fails fast.
        AppInfo.getInstance().setServerName("http://127.0.0.1:1");
        Tasks tasks = new Tasks();
        assertNotEquals(0, tasks.run(new GetDriverListAsyncTask(activity, tasks)));

        MtbDrivers drivers = new MtbDrivers(activity);
        // An empty table selects as an empty string, so nothing was stored.
        assertEquals("", drivers.select());
        drivers.close();
    }
}
