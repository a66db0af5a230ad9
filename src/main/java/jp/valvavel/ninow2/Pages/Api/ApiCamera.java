/*
 * Bridges a web page to the device camera and to the dtb_images table. showCameraView reserves a
 * MediaStore image row tagged with the current position, opens the camera to write into it and
 * keeps the row's Uri in a field. The host then calls finishTakePhoto, which either removes the
 * reserved row or raises the image sequence number and records the photo against the first order
 * in RunInfo's detail order info. getPhotoList re-reads that order's images into RunInfo.
 * getPhotoFilePath, getPhotoUri and finishTakePhoto all read the Uri left by the last
 * showCameraView call, so that call must come first.
 */
package jp.valvavel.ninow2.Pages.Api;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import java.io.File;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.Pages.LivePreviewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiCamera {
    private Activity activity;
    /**
     * Overwritten on each showCameraView call, so the value passed to the constructor is never the
     * one used to launch the camera.
     */
    private int request_code;
    /**
     * Set only by showCameraView and null until the first capture starts, so the methods that read
     * it fail before then.
     */
    private Uri uri;
    private DtbImages dtb_images;
    private ApiMainActivity main_api;
    private RunInfo run_info;

    public ApiCamera(Activity activity_param, int request_code_param) {
        activity = activity_param;
        request_code = request_code_param;
        run_info = RunInfo.getInstance();
    }

    @JavascriptInterface
    public void showLiveCameraView() {
        Intent start_intent = new Intent(activity, LivePreviewActivity.class);
        // Uses the fixed request code 50000 rather than request_code, so the host tells live
        // preview results apart by that number.
        activity.startActivityForResult(start_intent, 50000);
    }

    @JavascriptInterface
    public void showCameraView(int device_type) {

        run_info = RunInfo.getInstance();

        long time_stamp = System.currentTimeMillis();
        // The millisecond stamp names the image, e.g. 1234567 gives the title 1234567.jpg;
        // DATE_ADDED and DATE_MODIFIED take seconds, hence the division by 1000.
        String filename = time_stamp + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, filename);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time_stamp);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, time_stamp / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, time_stamp / 1000);
        //現在位置保存
        values.put(MediaStore.Images.ImageColumns.LATITUDE, String.valueOf(run_info.getLatitude()));
        values.put(MediaStore.Images.ImageColumns.LONGITUDE, String.valueOf(run_info.getLongitude()));
        // The insert reserves the row and its Uri before the camera runs; the camera app then
        // writes the JPEG through EXTRA_OUTPUT, and the grant flags let it read and write that
        // Uri.
        uri = activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OperationLog.getInstance().log("IMAGE", uri.getPath());
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // device_type 1 launches with code 1001 and any other value with 1102, so the host can
        // route the result by code.
        if (device_type == 1) {
            request_code = 1001;
        } else {
            request_code = 1102;
        }

        activity.startActivityForResult(intent, request_code);
    }

    public void finishTakePhoto(Intent data, boolean result) {
        String class_name = new Object(){}.getClass().getEnclosingClass().getName();
        String method_name = new Object(){}.getClass().getEnclosingMethod().getName();

        // On failure the reserved MediaStore row is deleted so no empty entry remains; on success
        // the sequence number is raised and saved before saveDtbImages reads it, so the new row
        // gets the next number.
        if (!result) {
            OperationLog.getInstance().task(class_name, method_name, "result NG");
            activity.getContentResolver().delete(uri, null, null);
        } else {
            int image_seq = run_info.getImageSeqNo() + 1;
            run_info.setImageSeqNo(image_seq);
            run_info.save();
            saveDtbImages(getPhotoFilePath());
        }
        // Runs in both cases and replaces the sequence number just set with the one derived from
        // the stored rows.
        getPhotoList();
    }

    @JavascriptInterface
    public String getPhotoFilePath() {
        String result = null;
        try {
            //ContentProvider スキーム用
            String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                result = uri.toString();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                ContentResolver resolver = activity.getContentResolver();
                // _data=PATH, _display_name=NAME,
                // _size=FILE_SIZE_IN_BYTES,
                // mime_type=MIME_TYPE, date_added=DATE_ADDED_IN_SECONDS,
                // date_modified=DATE_MODIFICATION_IN_SECONDS
                String[] projection = { MediaStore.Images.Media.DATA };
                // クエリー発行
                Cursor cursor = resolver.query(uri, projection, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    //画像のパスを取得する
                    result = "file://" + cursor.getString(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }
        return result;
    }

    @JavascriptInterface
    public void saveDtbImages(String photo_path) {

        String detail_order_info = run_info.getDetailOrderInfo();
        String now_time = Utility.getNow();
        // A null path, which getPhotoFilePath returns on failure, records nothing.
        if (photo_path == null) {
            return;
        }
        String thumbnail_path = photo_path.replace(".jpg", "_tmb.jpg");

        dtb_images = new DtbImages(activity);
        String detail_order = detail_order_info;
        String insert_sql = "";
        try {
            // Detail order info may hold one JSON object or an array of them; for an array only
            // the first element is used.
            if (!detail_order.isEmpty() && detail_order.substring(0, 1).equals("[")) {
                JSONArray order_array = new JSONArray(detail_order);
                detail_order = order_array.get(0).toString();
            }
            JSONObject order_object = new JSONObject(detail_order);

            // Values follow the column order of getDtbImagesInsert: image_type is 1, edit_path and
            // edit_time are empty, is_send is 0, and create_time, created and modified share
            // now_time. Text goes through sqlEscapeString, while numbers are read with getInt, so
            // a missing or non-numeric key throws JSONException and nothing is inserted.
            insert_sql = getDtbImagesInsert()
                    +  order_object.getInt("order_id") + "," + order_object.getInt("distribution_id") + ","
                    + DatabaseUtils.sqlEscapeString(order_object.getString("order_no")) + ","
                    + DatabaseUtils.sqlEscapeString(order_object.getString("voucher_no")) + ","
                    + DatabaseUtils.sqlEscapeString(order_object.getString("sub_voucher_no")) + "," + run_info.getRouteId() + ","
                    + order_object.getInt("transmission_order_no") + "," + "1,"
                    + run_info.getImageSeqNo() + "," + DatabaseUtils.sqlEscapeString(photo_path) + ","
                    + "'" + now_time + "',"
                    + "'',''," + DatabaseUtils.sqlEscapeString(thumbnail_path) + "," + "0,"
                    + "'" + now_time + "','" + now_time + "',"
                    + run_info.getDriverId() + ")";
            dtb_images.insert(insert_sql);

            dtb_images.close();

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }
    }

    private String getDtbImagesInsert() {
        return "insert into dtb_images ( order_id, distribution_id, order_no, voucher_no, sub_voucher_no, route_id, "
                +"transmission_order_no, image_type, seq_no, image_path, create_time, edit_path, edit_time, thumbnail, "
                +"is_send, created, modified, driver ) VALUES (";
    }

    @JavascriptInterface
    public String getPhotoList() {

        String detail_order_info = "";
        int order_id;
        dtb_images = new DtbImages(activity);
        detail_order_info = run_info.getDetailOrderInfo();
        try {
            if (!detail_order_info.isEmpty() && detail_order_info.substring(0,1).equals("[") ) {
                JSONArray  order_array = new JSONArray(detail_order_info);
                detail_order_info = order_array.get(0).toString();
            }
            JSONObject order_object = new JSONObject(detail_order_info);
            order_id = order_object.getInt("order_id");

            //ON_DELIVERY部分
            String condition = "order_id = "+ order_id + " and image_type = 1";
            String pictures = dtb_images.select2(condition);
            run_info.setPictureList(pictures);

            // RunInfo's sequence number is replaced with the value getSeqNo derives from the
            // listed pictures.
            int seq_no = dtb_images.getSeqNo(pictures);
            run_info.setImageSeqNo(seq_no);

            dtb_images.close();
            run_info.save();

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }

        // Returns whatever RunInfo holds, so when the order JSON cannot be parsed the caller gets
        // the previously stored list.
        String photo_json = null;
        photo_json = run_info.getPictureList();
        return photo_json;
    }

    private String getDtbImagesSelect() {
        return "SELECT `_id`, `order_id`, `distribution_id`, `order_no`, `voucher_no`, `sub_voucher_no`, `route_id`, "
                +"`transmission_order_no`, `image_type`, `seq_no`, `image_path`, `create_time`, `edit_path`, `edit_time`, `thumbnail`, "
                +"`is_send`, `created`, `modified`, `driver` "
                +"FROM dtb_images";
    }

    public void deletePhoto(String photo_path) {

        //DataBaseから削除
        String delete_sql = "delete from dtb_images where image_path = " + DatabaseUtils.sqlEscapeString(photo_path);
        dtb_images = new DtbImages(activity);
        dtb_images.delete(delete_sql);
        dtb_images.close();

        // MediaStore's DATA column holds the bare filesystem path, so the prefix is removed before
        // deleting the file's entry there.
        photo_path = photo_path.replace("file://","");
        //本体から削除
        activity.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{ photo_path});
    }

    @JavascriptInterface
    public String getPhotoUri() {
        // Throws if showCameraView has not yet set uri.
        return uri.toString();
    }

    @JavascriptInterface
    public boolean getPhotoFileExist(String photo_path) {
        File file = new File(photo_path);
        return file.exists();
    }
}
