/*
 * Uploads order photos and signatures in one request. preProc takes car, driver, location and two
 * JSON arrays of file entries. mainProc turns each entry into an object carrying the base64 image
 * and thumbnail, plus order fields and the location. Images come first in the sent array, then
 * signatures; in demo mode the array is built but not posted and 0 is returned.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.Image.ImageTool;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostImagesAsyncTask extends BaseAsyncTask {

    // 引数
    private String image_list;
    private String sign_list;

    public PostImagesAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);
        request_code = 421;
    }

    @Override
    protected int preProc(String... arg) {
        // Empty arguments give 100; otherwise seven are expected, with arg[5] the image list and
        // arg[6] the signature list.
        if (arg.length == 0) {
            return 100;
        }

        // パラメータ取得
        car_no    = arg[0];
        driver    = arg[1];
        latitude  = Double.parseDouble(arg[2]);
        longitude = Double.parseDouble(arg[3]);
        accuracy  = Float.parseFloat(arg[4]);

        image_list = arg[5];
        sign_list  = arg[6];

        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand http_command = new HttpCommand(car_no, driver);

        int result_code = 0;
        String sent_data = "";

        JSONArray send_data = new JSONArray();
        JSONArray image_array = new JSONArray();
        JSONArray sign_array = new JSONArray();

        // イメージの配列を取得
        try {
            // A list that fails to parse is logged and treated as empty, so the other list can
            // still be sent.
            image_array = new JSONArray(image_list);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        // 署名データの配列を取得
        try {
            sign_array = new JSONArray(sign_list);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }


        if (image_array.length() != 0) {
            for (int i = 0; i < image_array.length(); i++) {
                try {
                    send_data.put(base64_json(image_array.getJSONObject(i)));
                } catch (Exception e) {
                    OperationLog.getInstance().exception(e);
                    // A single entry that is not a JSON object aborts the whole upload with 100,
                    // and nothing is posted.
                    return 100;
                }
            }
        }

        if (sign_array.length() != 0) {
            for(int j = 0 ; j < sign_array.length();j++){
                try {
                    send_data.put(base64_json(sign_array.getJSONObject(j)));
                }catch(Exception e){
                    OperationLog.getInstance().exception(e);
                    return 100;
                }
            }
        }

        // With both lists empty the body is "[]", and it is still posted.
        sent_data = send_data.toString();

        if (mode_info.getDemoMode() == 0) {
            result_code = http_command.post_images(sent_data);
        }

        return result_code;
    }

    /**
     * A missing image_path or thumbnail gives an empty object, which is still added to the upload.
     * A key missing later leaves the object with only the fields put so far.
     */
    private JSONObject base64_json(JSONObject image_data) {
        JSONObject image_list = new JSONObject();

        String image_path = "";
        String thumb_path = "";

        try {
            image_path = image_data.getString("image_path");
            thumb_path = image_data.getString("thumbnail");
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
            return image_list;
        }

        String image_bin = ImageTool.base64_encode(image_path);
        String thumb_bin = ImageTool.base64_encode(thumb_path);

        try {
            image_list.put("order_id",       image_data.getString("order_id"));
            image_list.put("distribution_id",image_data.getString("distribution_id"));
            image_list.put("order_no",       image_data.getString("order_no"));
            image_list.put("sub_voucher_no", image_data.getString("sub_voucher_no"));
            image_list.put("voucher_no",     image_data.getString("voucher_no"));
            // destination_no carries transmission_order_no, and seq_no is sent twice, as seq_no
            // and as image_num.
            image_list.put("destination_no", image_data.getString("transmission_order_no"));
            image_list.put("seq_no",         image_data.getString("seq_no"));
            image_list.put("type",           image_data.getString("image_type"));
            image_list.put("image_num",      image_data.getString("seq_no"));
            image_list.put("image_bin",      image_bin);
            image_list.put("thumbnail_bin",  thumb_bin);

            // Location is sent as text, taken from the values preProc parsed.
            image_list.put("latitude",  String.valueOf(latitude));
            image_list.put("longitude", String.valueOf(longitude));
            image_list.put("accuracy",  String.valueOf(accuracy));
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return image_list;
    }

    @Override
    protected int termProc() {

        return 0;
    }
}
