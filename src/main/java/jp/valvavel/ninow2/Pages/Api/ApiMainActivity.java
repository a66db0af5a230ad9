/*
 * Each @JavascriptInterface method runs when the page's JavaScript calls it. It builds the task's
 * String parameters and passes the task to start(), which executes it on the UI thread. The result
 * comes back later through the shared callback, not as a return value. Tasks read their parameters
 * by position, in a fixed order: car id, driver id, then latitude, longitude and accuracy when
 * withPosition is used, then the call's own values. The screen methods instead open an activity
 * for result under a REQUEST_ code. printLabel is the only call that returns a value directly.
 */
package jp.valvavel.ninow2.Pages.Api;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.Network.AsyncTask.CancelStoreInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.ClearDtbOrdersAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.ClearInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.DeleteCourseRegisterVoucherAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.DeleteDtbOrdersAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.DeleteImage2AsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.DeleteImageAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.ForceClearInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetCarListAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetCarteList2AsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetCarteList3AsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetCarteListAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetCenterBaggageListsAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetCompanyBasesListAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetCourseInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetDepartureInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetDriverListAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetLoadingSettingsAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetLogoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetNewsAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetPartnerListAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetReceiptListsAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetReentriesListsAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetReturnBaggageListsAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetScheduleInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetShipperBasesListAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetStoreInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetSyncScheduleInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetUnLoadingSettingsAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetVoucherInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.GetZnetInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.NextCycleAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostBarcodereadFlapVoucher;
import jp.valvavel.ninow2.Network.AsyncTask.PostBarcodereadOrderVoucher;
import jp.valvavel.ninow2.Network.AsyncTask.PostCenterBaggageReportAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostCourseRegisterVoucherAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostCycleEndAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostCycleStart2AsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostCycleStartAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostDeliveryAbsenceAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostDeliveryEndAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostDeliveryStartAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostDepartureReportAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostImagesAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostInstructsRegisterVoucherAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostLoadingRouteReportAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostLoadingStartAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostLogsAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostMediasAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostNextDeliveryAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostReceiptReportAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostReentriesConfirmationAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostReturnBaggageReportAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostReturnEndReportAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostReturnStartReportAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostStartingReportAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostUnloadImagesAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostWorkEndAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.PostWorkStartAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.ShowDeliveryDetailAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.ShowScheduleDetailAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.ShowStartReportAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.UpdateCourseInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.UpdateDeliveryCheckInfoAsyncTask;
import jp.valvavel.ninow2.Network.AsyncTask.UpdateDeliveryListAsyncTask;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Pages.BarcodeActivity;
import jp.valvavel.ninow2.IO.PDF.LabelPDFFactory;
import jp.valvavel.ninow2.Pages.PaintActivity;
import jp.valvavel.ninow2.Pages.PrintActivity;
import jp.valvavel.ninow2.Pages.SignActivity;
import jp.valvavel.ninow2.Pages.UnloadingSignActivity;

/**
 * The page's bridge to the tasks: one call per task, with the values that task reads. The car,
 * driver and position that most tasks read first are the app's own (AppInfo, RunInfo). Each task
 * reports its request code and result to the callback.
 */
public class ApiMainActivity {
    /**
     * Serves as the tasks' Context, opens the screens, and gives access to the UI thread.
     */
    private final Activity activity;
    /**
     * Shared by every task. Each task reports its own request code, so one callback can tell the
     * results apart.
     */
    private final AsyncTaskCallbacks callback;

    public ApiMainActivity(Activity activity, AsyncTaskCallbacks callback) {
        this.activity = activity;
        this.callback = callback;
    }

    //------------------------------------------------------------------
    // ワーク・サイクル
    //------------------------------------------------------------------
    @JavascriptInterface
    public void postWorkStart(String current_date) {
        // The task receives six strings: car, driver, latitude, longitude, accuracy, then
        // current_date at index 5.
        start(new PostWorkStartAsyncTask(activity, callback), withPosition(current_date));
    }

    @JavascriptInterface
    public void postWorkEnd() {
        // With no values of its own, the array holds only the five car, driver and position
        // strings.
        start(new PostWorkEndAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void clearInfo() {
        // An empty array; this task gets no positional values at all.
        start(new ClearInfoAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void forceClearInfo() {
        // Unlike clearInfo, this one gets the car, driver and position.
        start(new ForceClearInfoAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void postLogs(String log_path) {
        // log_path is passed unchanged at index 5.
        start(new PostLogsAsyncTask(activity, callback), withPosition(log_path));
    }

    @JavascriptInterface
    public void postCycleStart() {
        // postCycleStart and postCycleStart2 both send only the five common strings; they differ
        // only in the task they start.
        start(new PostCycleStartAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void postCycleStart2() {
        start(new PostCycleStart2AsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void postCycleEnd(String instruct_no) {
        // instruct_no follows the five common strings, at index 5.
        start(new PostCycleEndAsyncTask(activity, callback), withPosition(instruct_no));
    }

    @JavascriptInterface
    public void nextCycle() {
        // Like clearInfo, this passes an empty array.
        start(new NextCycleAsyncTask(activity, callback), new String[]{});
    }

    //------------------------------------------------------------------
    // コース・スケジュール
    //------------------------------------------------------------------
    @JavascriptInterface
    public void getCourseInfo(String delivery_date, String acquire_flag) {
        // acquire_flag arrives from the page as a string and stays one. The task finds it at index
        // 6, after delivery_date.
        start(new GetCourseInfoAsyncTask(activity, callback), withPosition(delivery_date, acquire_flag));
    }

    @JavascriptInterface
    public void getScheduleInfo(String delivery_date, String acquire_flag) {
        // The same seven-string shape as getCourseInfo; only the task differs.
        start(new GetScheduleInfoAsyncTask(activity, callback), withPosition(delivery_date, acquire_flag));
    }

    @JavascriptInterface
    public void getSyncScheduleInfo() {
        // Only the five common strings; the page gives no date here.
        start(new GetSyncScheduleInfoAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void updateCourseInfo(String delivery_date, String instruct_no) {
        // delivery_date is at index 5 and instruct_no at index 6.
        start(new UpdateCourseInfoAsyncTask(activity, callback), withPosition(delivery_date, instruct_no));
    }

    @JavascriptInterface
    public void clearDtbOrders() {
        // Clearing uses the common strings, while deleteDtbOrders below takes only its list.
        start(new ClearDtbOrdersAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void deleteDtbOrders(String id_list) {
        // id_list alone, at index 0, with no car, driver or position in front of it.
        start(new DeleteDtbOrdersAsyncTask(activity, callback), new String[]{id_list});
    }

    @JavascriptInterface
    public void showStartReport() {
        // An empty array; this task reads nothing by position.
        start(new ShowStartReportAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void showScheduleDetail(String transmission_order_no) {
        // The page value alone at index 0, passed as the string it arrived as.
        start(new ShowScheduleDetailAsyncTask(activity, callback), new String[]{transmission_order_no});
    }

    //------------------------------------------------------------------
    // 伝票
    //------------------------------------------------------------------
    @JavascriptInterface
    public void getVoucherInfo(String delivery_date, String voucher_no) {
        // delivery_date is at index 5 and voucher_no at index 6.
        start(new GetVoucherInfoAsyncTask(activity, callback), withPosition(delivery_date, voucher_no));
    }

    @JavascriptInterface
    public void postCourseRegisterVoucher(String current_date, String instruct_no) {
        // postCourseRegisterVoucher and postInstructsRegisterVoucher send the same seven strings
        // to different tasks.
        start(new PostCourseRegisterVoucherAsyncTask(activity, callback), withPosition(current_date, instruct_no));
    }

    @JavascriptInterface
    public void postInstructsRegisterVoucher(String current_date, String instruct_no) {
        start(new PostInstructsRegisterVoucherAsyncTask(activity, callback), withPosition(current_date, instruct_no));
    }

    @JavascriptInterface
    public void deleteCourseRegisterVoucher(String current_date, String instruct_no, String list) {
        // list comes at index 7, after current_date and instruct_no.
        start(new DeleteCourseRegisterVoucherAsyncTask(activity, callback), withPosition(current_date, instruct_no, list));
    }

    @JavascriptInterface
    public void getStoreInfo(String delivery_date, String store_no) {
        // Shaped like getVoucherInfo, with store_no at index 6.
        start(new GetStoreInfoAsyncTask(activity, callback), withPosition(delivery_date, store_no));
    }

    @JavascriptInterface
    public void cancelStoreInfo(String store_list) {
        // store_list alone at index 0, with no common values in front of it.
        start(new CancelStoreInfoAsyncTask(activity, callback), new String[]{store_list});
    }

    @JavascriptInterface
    public void postNextDelivery(String current_date, String instruct_no, String transmission_order_no) {
        // transmission_order_no arrives as a string, at index 7.
        start(new PostNextDeliveryAsyncTask(activity, callback), withPosition(current_date, instruct_no, transmission_order_no));
    }

    //------------------------------------------------------------------
    // 積込・出発
    //------------------------------------------------------------------
    @JavascriptInterface
    public void postLoadingRouteReport(String delivery_date, String instruct_no, String order_id, String distribution_id, String transmission_order_no, String status, String except_reason, String except_reason_text) {
        // Eight page values follow the five common ones, making thirteen strings with
        // except_reason_text last at index 12. The ids and status arrive as page strings.
        start(new PostLoadingRouteReportAsyncTask(activity, callback), withPosition(delivery_date, instruct_no, order_id, distribution_id, transmission_order_no, status, except_reason, except_reason_text));
    }

    @JavascriptInterface
    public void postLoadingStart() {
        // Only the common five; the state, dates and times the server call needs come from the
        // task itself.
        start(new PostLoadingStartAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void postStartingReport(String delivery_date, String instruct_no) {
        // delivery_date is at index 5 and instruct_no at index 6.
        start(new PostStartingReportAsyncTask(activity, callback), withPosition(delivery_date, instruct_no));
    }

    //------------------------------------------------------------------
    // 配送
    //------------------------------------------------------------------
    @JavascriptInterface
    public void postDeliveryStart(String report_list) {
        // report_list is at index 5.
        start(new PostDeliveryStartAsyncTask(activity, callback), withPosition(report_list));
    }

    @JavascriptInterface
    public void showDeliveryDetail(String id) {
        // id alone at index 0.
        start(new ShowDeliveryDetailAsyncTask(activity, callback), new String[]{id});
    }

    @JavascriptInterface
    public void updateDeliveryList(String id, String status, String cancel_reason, String reason_text) {
        // Four values starting at index 0. A null from the page stays null in its slot.
        start(new UpdateDeliveryListAsyncTask(activity, callback), new String[]{id, status, cancel_reason, reason_text});
    }

    @JavascriptInterface
    public void postDeliveryEnd(String picture_list, String sign_list, String report_list) {
        // Three lists at indexes 5, 6 and 7, in the order picture, sign, report.
        start(new PostDeliveryEndAsyncTask(activity, callback), withPosition(picture_list, sign_list, report_list));
    }

    @JavascriptInterface
    public void postDeliveryAbsence(String report_list) {
        // report_list is at index 5, as in postDeliveryStart.
        start(new PostDeliveryAbsenceAsyncTask(activity, callback), withPosition(report_list));
    }

    @JavascriptInterface
    public void updateDeliveryCheckInfo(String list) {
        // list alone at index 0.
        start(new UpdateDeliveryCheckInfoAsyncTask(activity, callback), new String[]{list});
    }

    //------------------------------------------------------------------
    // アップロード
    //------------------------------------------------------------------
    @JavascriptInterface
    public void postImages(String image_list, String sign_list) {
        // image_list is at index 5 and sign_list at index 6.
        start(new PostImagesAsyncTask(activity, callback), withPosition(image_list, sign_list));
    }

    @JavascriptInterface
    public void postUnloadImages(String image_list, String sign_list) {
        // The same shape as postImages, sent to a different task.
        start(new PostUnloadImagesAsyncTask(activity, callback), withPosition(image_list, sign_list));
    }

    @JavascriptInterface
    public void postMedias(String delivery_date, String instruct_no, String transmission_order_no, String type, String file) {
        // type arrives as a string. The five values follow the common five, so file is at index 9.
        start(new PostMediasAsyncTask(activity, callback), withPosition(delivery_date, instruct_no, transmission_order_no, type, file));
    }

    @JavascriptInterface
    public void deleteImage(String path) {
        // The path alone at index 0. deleteImage2 has the same shape but starts a different task.
        start(new DeleteImageAsyncTask(activity, callback), new String[]{path});
    }

    @JavascriptInterface
    public void deleteImage2(String path) {
        start(new DeleteImage2AsyncTask(activity, callback), new String[]{path});
    }

    //------------------------------------------------------------------
    // カルテ・再配
    //------------------------------------------------------------------
    @JavascriptInterface
    public void getCarteList(String client_id, String order_no, String name, String address, String phone) {
        // The five search values sit at indexes 5 to 9, with client_id still a string.
        start(new GetCarteListAsyncTask(activity, callback), withPosition(client_id, order_no, name, address, phone));
    }

    @JavascriptInterface
    public void getCarteList2(String client_id, String order_no, String name, String address, String phone) {
        // The same array as getCarteList; only the task differs.
        start(new GetCarteList2AsyncTask(activity, callback), withPosition(client_id, order_no, name, address, phone));
    }

    @JavascriptInterface
    public void getCarteList3() {
        // The third list variant takes no search values, only the common five.
        start(new GetCarteList3AsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void postReentriesConfirmation() {
        // Only the common five strings.
        start(new PostReentriesConfirmationAsyncTask(activity, callback), withPosition());
    }

    //------------------------------------------------------------------
    // バーコード・荷物
    //------------------------------------------------------------------
    @JavascriptInterface
    public void postBarcodereadOrderVoucher() {
        // The order and flap voucher reads both send only the car, driver and position.
        start(new PostBarcodereadOrderVoucher(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void postBarcodereadFlapVoucher() {
        start(new PostBarcodereadFlapVoucher(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void getDepartureInfo() {
        // Only the common five strings, with no date.
        start(new GetDepartureInfoAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void postDepartureReport() {
        // Only the common five strings.
        start(new PostDepartureReportAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void getReceiptLists() {
        // Receipt lists get no car or position, unlike postReceiptReport below.
        start(new GetReceiptListsAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void postReceiptReport() {
        start(new PostReceiptReportAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void getReturnBaggageLists() {
        // Return-baggage lookup and report both send just the common five strings.
        start(new GetReturnBaggageListsAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void postReturnBaggageReport() {
        start(new PostReturnBaggageReportAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void getCenterBaggageLists() {
        // Only the common five strings.
        start(new GetCenterBaggageListsAsyncTask(activity, callback), withPosition());
    }

    @JavascriptInterface
    public void postCenterBaggageReport(String bc_key) {
        // The car, driver and then bc_key at index 2. There is no position, unlike the other
        // baggage reports.
        start(new PostCenterBaggageReportAsyncTask(activity, callback), withCar(bc_key));
    }

    //------------------------------------------------------------------
    // 帰り便
    //------------------------------------------------------------------
    @JavascriptInterface
    public void postReturnStartReport(String delivery_date, String instruct_no) {
        // delivery_date is at index 5 and instruct_no at index 6.
        start(new PostReturnStartReportAsyncTask(activity, callback), withPosition(delivery_date, instruct_no));
    }

    @JavascriptInterface
    public void postReturnEndReport() {
        // Only the common five strings.
        start(new PostReturnEndReportAsyncTask(activity, callback), withPosition());
    }

    //------------------------------------------------------------------
    // マスタ・お知らせ
    //------------------------------------------------------------------
    @JavascriptInterface
    public void getLoadingSettings() {
        // The setting and master lookups from here on pass an empty array.
        start(new GetLoadingSettingsAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void getUnLoadingSettings() {
        start(new GetUnLoadingSettingsAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void getDriverList() {
        start(new GetDriverListAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void getCarList() {
        start(new GetCarListAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void getPartnerList() {
        start(new GetPartnerListAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void getShipperBasesList() {
        start(new GetShipperBasesListAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void getCompanyBasesList() {
        start(new GetCompanyBasesListAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void getNews() {
        start(new GetNewsAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void getLogo() {
        start(new GetLogoAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void getZnetInfo() {
        start(new GetZnetInfoAsyncTask(activity, callback), new String[]{});
    }

    @JavascriptInterface
    public void getReentriesLists() {
        start(new GetReentriesListsAsyncTask(activity, callback), new String[]{});
    }

    //------------------------------------------------------------------
    // 画面 (the result reaches the page's onActivityResult)
    //------------------------------------------------------------------
    public static final int REQUEST_BARCODE = 60000;
    /**
     * Each screen has its own code, so onActivityResult can tell which one answered. The codes
     * must stay distinct from one another.
     */
    public static final int REQUEST_PAINT = 60001;
    public static final int REQUEST_SIGN = 60002;
    public static final int REQUEST_UNLOADING_SIGN = 60003;
    public static final int REQUEST_PRINT = 60004;

    @JavascriptInterface
    public void showBarcodeReader() {
        // Returns at once; the scan comes back later through onActivityResult under
        // REQUEST_BARCODE.
        activity.startActivityForResult(new Intent(activity, BarcodeActivity.class), REQUEST_BARCODE);
    }

    /** Edits the photo at RunInfo's photo path (seq_no: RunInfo's image seq no); 1001 when saved. */
    @JavascriptInterface
    public void showPaintView() {
        // No extras are put on the intent.
        activity.startActivityForResult(new Intent(activity, PaintActivity.class), REQUEST_PAINT);
    }

    /** The delivery signature of RunInfo's order (read-only when one exists and editing is off). */
    @JavascriptInterface
    public void showSignView() {
        // No extras are put on the intent; the result returns under REQUEST_SIGN.
        activity.startActivityForResult(new Intent(activity, SignActivity.class), REQUEST_SIGN);
    }

    /** The unloading signature for RunInfo's baggage. */
    @JavascriptInterface
    public void showUnloadingSignView() {
        // No extras are put on the intent; the result returns under REQUEST_UNLOADING_SIGN.
        activity.startActivityForResult(new Intent(activity, UnloadingSignActivity.class), REQUEST_UNLOADING_SIGN);
    }

    /**
     * Makes the label PDF of RunInfo's order and delivery list from its template, and shows it.
     * Gives LabelPDFFactory's result: 0, or 402 when there is nothing to print, 100 on an error.
     */
    @JavascriptInterface
    public int printLabel() {
        // Built on the activity, which serves as its Context.
        LabelPDFFactory label = new LabelPDFFactory(activity);
        // The first argument names the template and the second the output file name. The result
        // decides whether the print screen opens.
        int result = label.create("pdf/label.pdf", "/label.pdf");
        if (result == 0) {
            // The intent carries no path, so the path is stored in RunInfo and saved before
            // PrintActivity starts.
            RunInfo.getInstance().setPrintPdfPath(label.getPath());
            RunInfo.getInstance().save();
            activity.startActivityForResult(new Intent(activity, PrintActivity.class), REQUEST_PRINT);
        }
        // Returned to the page at once, whether or not the print screen opened.
        return result;
    }

    //------------------------------------------------------------------
    // 共通
    //------------------------------------------------------------------
    /** Tasks start on the main thread; the page calls from its own. */
    private void start(AsyncTask<String, ?, ?> task, String... params) {
        // execute runs inside runOnUiThread, so the task is started on the main thread whatever
        // thread the page's call arrives on. Every call builds a new task, so no instance is
        // executed twice.
        activity.runOnUiThread(() -> task.execute(params));
    }

    /** The car and driver, as the server knows them, before the call's values. */
    private static String[] withCar(String... values) {
        AppInfo app_info = AppInfo.getInstance();
        // The ids are turned to text with String.valueOf; for example, car id 12 and driver id 7
        // give {"12", "7", values...}.
        return join(new String[]{String.valueOf(app_info.getCarId()), String.valueOf(app_info.getDriverId())}, values);
    }

    /** The car, driver and position before the call's values. */
    private static String[] withPosition(String... values) {
        RunInfo run_info = RunInfo.getInstance();
        // The position is read from RunInfo at the moment of the call, so it is whatever was last
        // stored there. withCar then puts it after the car and driver, giving five strings before
        // the values.
        return join(withCar(String.valueOf(run_info.getLatitude()), String.valueOf(run_info.getLongitude()),
                String.valueOf(run_info.getAccuracy())), values);
    }

    private static String[] join(String[] first, String[] values) {
        // The length is first.length + values.length. With five common strings and two call values
        // that is seven, and the call values start at index 5.
        String[] all = new String[first.length + values.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(values, 0, all, first.length, values.length);
        return all;
    }
}
