/*
 * Sends unload photos and signatures as one JSON array. preProc takes the location and two JSON
 * array strings, and mainProc turns each entry into a payload object through base64_json, images
 * first and then signatures. The combined array is posted unless demo mode is on. The location
 * values set in preProc are copied into every payload object, so preProc must run before mainProc.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.IO.Image.ImageTool;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 荷降ろし画像送信タスク
 */
public class PostUnloadImagesAsyncTask extends BaseAsyncTask{

	private String image_list;
	private String sign_list;

	public PostUnloadImagesAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
		super(context, callbacks);

		request_code = 421;
	}

	/**
	 * Lets a caller choose the request code instead of the 421 used by the other constructor.
	 */
	public PostUnloadImagesAsyncTask(Context context, AsyncTaskCallbacks callbacks, int requestCode) {
		super(context, callbacks);

		request_code = requestCode;
	}

	@Override
	protected int preProc(String... params) {
		if (params.length == 0)
			return 100;

		car_no = params[0];
		driver = params[1];
		latitude = Double.parseDouble(params[2]);
		longitude = Double.parseDouble(params[3]);
		accuracy = Float.parseFloat(params[4]);

		image_list = params[5];
		sign_list = params[6];

		return 0;
	}

	@Override
	protected int mainProc() {
		HttpCommand command = new HttpCommand(car_no, driver);

		// 画像とサインをまとめる
		JSONArray all_image = new JSONArray();
		JSONArray total_image = new JSONArray();
		JSONArray signs = new JSONArray();

		// A list that fails to parse is logged and left as an empty array, so the other list can
		// still be sent alone.
		try {
			total_image = new JSONArray(image_list);
		} catch (Exception e){
			OperationLog.getInstance().exception(e);
		}
		try {
			signs = new JSONArray(sign_list);
		} catch (Exception e){
			OperationLog.getInstance().exception(e);
		}

		if (total_image.length() != 0){
			for (int i = 0; i < total_image.length(); i++) {
				// An entry that is not a JSON object aborts the whole send with 100, and nothing
				// is posted.
				try {
					all_image.put(base64_json(total_image.getJSONObject(i)));
				} catch (Exception e) {
					OperationLog.getInstance().exception(e);
					return 100;
				}
			}
		}
		if (signs.length() != 0){
			for (int i = 0; i < signs.length(); i++) {
				try {
					all_image.put(base64_json(signs.getJSONObject(i)));
				} catch (Exception e) {
					OperationLog.getInstance().exception(e);
					return 100;
				}
			}
		}

		String str_all_image = all_image.toString();

		int ret = 0;
		// In demo mode nothing is posted and the result is 0.
		if (mode_info.getDemoMode() == 0)
			ret = command.post_images(str_all_image);
		return ret;
	}

	/**
	 * Builds one upload object from a stored image row: both paths go through
	 * ImageTool.base64_encode, optional ID fields are copied when present, and defaults fill
	 * seq_no and type. A row lacking image_path or thumbnail yields an empty object, which
	 * mainProc still adds to the array.
	 */
	private JSONObject base64_json(JSONObject row){
		JSONObject object = new JSONObject();

		String image_bin = "";
		String thumbnail_bin = "";
		String path = "";
		String thumbnail_path = "";
		try {
			path = row.getString("image_path");
			thumbnail_path = row.getString("thumbnail");
		} catch (Exception e) {
			OperationLog.getInstance().exception(e);
			return object;
		}

		image_bin = ImageTool.base64_encode(path);
		thumbnail_bin = ImageTool.base64_encode(thumbnail_path);


		try {
			if (row.has("proc_date")){
				object.put("proc_date", row.getString("proc_date"));
			}

			if (row.has("from_id")){
				object.put("from_id", row.getString("from_id"));
			}
			if (row.has("to_id")){
				object.put("to_id", row.getString("to_id"));
			}
			if (row.has("route_id")){
				object.put("route_id", row.getString("route_id"));
			}
			if (row.has("instruct_no")){
				object.put("instruct_no", row.getString("instruct_no"));
			}
			if (row.has("order_id")){
				object.put("order_id", row.getString("order_id"));
			}
			if (row.has("distribution_id")){
				object.put("distribution_id", row.getString("distribution_id"));
			}
			if (row.has("order_no")){
				object.put("order_no", row.getString("order_no"));
			}
			if (row.has("sub_voucher_no")){
				object.put("sub_voucher_no", row.getString("sub_voucher_no"));
			}
			if (row.has("voucher_no")){
				object.put("voucher_no", row.getString("voucher_no"));
			}
			if (row.has("transmission_order_no")){
				// The row's transmission_order_no is sent under the key destination_no.
				object.put("destination_no", row.getString("transmission_order_no"));
			}
			// With seq_no "3" both seq_no and image_num become "3"; without it, seq_no is "1" and
			// image_num is absent.
			if (row.has("seq_no")){
				object.put("seq_no", row.getString("seq_no"));
			}else{
				object.put("seq_no", "1");
			}

			// Rows without image_type are sent as type "2".
			if (row.has("image_type")){
				object.put("type", row.getString("image_type"));
			}else{
				object.put("type", "2");
			}

			if (row.has("seq_no")){
				object.put("image_num", row.getString("seq_no"));
			}

			object.put("image_bin", image_bin);
			object.put("thumbnail_bin", thumbnail_bin);

			object.put("latitude", String.valueOf(latitude));
			object.put("longitude", String.valueOf(longitude));
			object.put("accuracy", String.valueOf(accuracy));
		} catch (Exception e) {
			OperationLog.getInstance().exception(e);
			return object;
		}

		return object;
	}

	@Override
	protected int termProc() {
		return 0;
	}
}
