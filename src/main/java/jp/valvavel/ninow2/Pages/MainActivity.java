/*
 * The start activity wires the shared settings singletons to their preference files, reads them,
 * and exposes them and the API objects to JavaScript in main_view before loading the first page.
 * Results from other screens and from tasks come back through onActivityResult, onTaskFinished and
 * onTaskCancelled, each forwarded into the page as a call to a JavaScript function of the same
 * name. Camera results are also passed to api_camera first. The location service is started at
 * once if fine location is already granted, otherwise after the permission prompt.
 */
package jp.valvavel.ninow2.Pages;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.webkit.WebViewAssetLoader;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import jp.valvavel.ninow2.Common.ReleaseTree;
import jp.valvavel.ninow2.Common.ScreenCode;
import jp.valvavel.ninow2.Data.CourseInfo;
import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.ModeInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Data.Config.StatusInfo;
import jp.valvavel.ninow2.Data.Config.ZnetInfo;
import jp.valvavel.ninow2.IO.Sound.SoundManager;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.Core.ExWebViewClient;
import jp.valvavel.ninow2.Network.Service.GmsLocation;
import jp.valvavel.ninow2.Network.Service.GmsLocationServiceNext;
import jp.valvavel.ninow2.Pages.Api.ApiCamera;
import jp.valvavel.ninow2.Pages.Api.ApiMainActivity;

import org.json.JSONObject;
import jp.valvavel.ninow2.R;

import timber.log.Timber;

/**
 * The launcher: the settings are read, the log tree planted, and the start menu page is served
 * from the assets into main_view, with the Java objects it calls. Each task's end is handed to the
 * page's onTaskFinished(request_code, result) or onTaskCancelled(request_code), and each screen's
 * end to its onActivityResult(request_code, result, value). The location service starts once the
 * location permission is granted.
 */
public class MainActivity extends AppCompatActivity implements AsyncTaskCallbacks {
    private WebView main_view;
    /**
     * Kept as a field because onActivityResult must hand camera results back to this same
     * instance.
     */
    private ApiCamera api_camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 設定の読み込み
        AppInfo.getInstance().setPreferences(getSharedPreferences("app_info", Context.MODE_PRIVATE));
        // Each singleton is given its preference file before read, which loads from that file.
        AppInfo.getInstance().read();
        ModeInfo.getInstance().setPreferences(getSharedPreferences("mode_info", Context.MODE_PRIVATE));
        ModeInfo.getInstance().read();
        ZnetInfo.getInstance().setPreferences(getSharedPreferences("znet_info", Context.MODE_PRIVATE));
        ZnetInfo.getInstance().read();
        RunInfo.getInstance().setPreferences(getSharedPreferences("run_info", Context.MODE_PRIVATE));
        RunInfo.getInstance().read();
        RunInfo.getInstance().setAssetManager(getAssets());
        SoundManager.getInstance().setContext(this);
        PDFBoxResourceLoader.init(getApplicationContext());

        // ログ出力
        ReleaseTree tree = new ReleaseTree();
        tree.init(this);
        // Removing any planted trees first keeps a second onCreate from logging every line twice.
        Timber.uprootAll();
        Timber.plant(tree);

        main_view = findViewById(R.id.main_view);
        // The page's scripts must run to call the interfaces added below.
        main_view.getSettings().setJavaScriptEnabled(true);
        // Requests under /assets/ are answered from the app's asset files by the client set next.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        main_view.setWebViewClient(new ExWebViewClient(this, loader));
        // Interfaces are added before loadUrl so the first page load can already reach them.
        main_view.addJavascriptInterface(AppInfo.getInstance(), "AppInfo");
        main_view.addJavascriptInterface(ModeInfo.getInstance(), "ModeInfo");
        main_view.addJavascriptInterface(ZnetInfo.getInstance(), "ZnetInfo");
        main_view.addJavascriptInterface(RunInfo.getInstance(), "RunInfo");
        main_view.addJavascriptInterface(StatusInfo.getInstance(), "StatusInfo");
        CourseInfo.getInstance().setContext(this);
        main_view.addJavascriptInterface(CourseInfo.getInstance(), "CourseInfo");
        main_view.addJavascriptInterface(new ApiMainActivity(this, this), "ApiMainActivity");
        // 1001 is the request code the camera is started with; onActivityResult checks for it.
        api_camera = new ApiCamera(this, 1001);
        main_view.addJavascriptInterface(api_camera, "ApiCamera");

        main_view.loadUrl(ScreenCode.HTML_PATH + ScreenCode.PAGE_M01B);

        // 位置情報
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, GmsLocationServiceNext.class));
        } else {
            // Both fine and coarse are requested, but onRequestPermissionsResult only checks the
            // first result, the fine one.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, GmsLocation.LOCATION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the prompt is dismissed, starts nothing; the service is
        // then not started until the next onCreate.
        if (requestCode == GmsLocation.LOCATION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, GmsLocationServiceNext.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 撮影結果
        if (requestCode == 1001 || requestCode == 1102) {
            api_camera.finishTakePhoto(data, resultCode == RESULT_OK);
        }
        // The page is called for every result, including camera ones, so it can react as well.
        String value = data == null ? null : data.getStringExtra("value");
        // JSONObject.quote makes the value a valid JS string literal: value a"b becomes "a\"b",
        // giving onActivityResult(1001,-1,"a\"b") for an OK camera result. A missing value is
        // passed as the literal null.
        main_view.evaluateJavascript("onActivityResult(" + requestCode + "," + resultCode + ","
                + (value == null ? "null" : JSONObject.quote(value)) + ")", null);
    }

    @Override
    public void onTaskFinished(int id, int result_code) {
        main_view.evaluateJavascript("onTaskFinished(" + id + "," + result_code + ")", null);
    }

    @Override
    public void onTaskCancelled(int request_id) {
        main_view.evaluateJavascript("onTaskCancelled(" + request_id + ")", null);
    }
}
