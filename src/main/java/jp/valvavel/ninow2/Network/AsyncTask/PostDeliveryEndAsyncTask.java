/*
 * Records the end of a delivery. preProc reads the car, driver, position, image lists and report
 * list from its parameters, and the order context from run_info; mainProc reads those fields, so
 * preProc must succeed first. Outside demo mode, mainProc uploads photo and sign entries built by
 * getSameDeliveryImages and base64_json, flags the order's dtb_images rows as sent, removes the
 * uploaded paths from the MediaStore index and posts the delivery report. In every mode it then
 * writes each reported order's status and time into dtb_orders, picks the next delivery with
 * calcNextOrder, counts unsent orders, deletes image rows and saves all of this to run_info.
 * preProc returns 0 or 100; mainProc returns 100 on a failed upload, the API's code on a failed
 * report, or otherwise syncInfo's result.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.provider.MediaStore;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbImages;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.Image.ImageTool;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDeliveryEndAsyncTask  extends BaseSyncInfoAsyncTask{
    private JSONObject json;
    /**
     * Parsed from run_info's delivery list in preProc; a delivery list that is not a JSON array
     * makes preProc return 100.
     */
    private JSONArray  json_array;
    private ArrayList list;
    private DtbOrders dtb_orders;
    // 検索用
    private int    transport_type;
    private String search_name;
    private String search_section_name;
    private String search_contact_name;
    private String search_address;

    // 配送実績登録
    private String voucher_no;
    private int    id;
    private String instruct_no;
    private String delivery_date;
    /**
     * Raw JSON array strings from params 5 to 7; mainProc skips the image upload when both
     * picture_list and sign_list are empty, and report_list supplies the orders both for the image
     * entries and for the dtb_orders updates.
     */
    private String picture_list;
    private String sign_list;
    private String report_list;
    private int    status;
    private String reject_reason;
    /**
     * Captured once in preProc with Utility.getNow(); every row written by getUpdateStatement gets
     * this same value, while the server report uses report_time_tmp built in mainProc.
     */
    private String report_time;
    /**
     * Taken from the first uploaded image entry; it stays 0 when the parsed image list is empty,
     * and getImgUpdateStatement then targets order_id '0'.
     */
    private int    order_id;

    public PostDeliveryEndAsyncTask(Context ctx, AsyncTaskCallbacks callback) {
        super(ctx, callback);
        request_code = 411;
        // mainProc opens its own DtbOrders instances for each query instead of reading this field.
        dtb_orders = new DtbOrders(ctx);
    }

    /**
     * 処理前処理
     * @return 結果
     */
    @Override
    protected int preProc(String... params) {
        try {
            // With no parameters the task fails with 100; otherwise indices 0 to 7 are read, so
            // the caller must pass all eight strings in this order: car, driver, latitude,
            // longitude, accuracy, pictures, signs, report list.
            if (params.length == 0) {
                return 100;
            }

            // データ成形-----------------------
            Date   date_today = Utility.convertDate(run_info.getCurrentDate());

            car_no        = params[0];
            driver        = params[1];
            latitude      = Double.parseDouble(params[2]);
            longitude     = Double.parseDouble(params[3]);
            accuracy      = Float.parseFloat(params[4]);
            delivery_date = date_today.toString();
            instruct_no   = run_info.getInstructNoD();
            picture_list  = params[5];
            sign_list     = params[6];
            report_list   = params[7];
            reject_reason = "";
            report_time   = Utility.getNow();

            // 配送データ一覧
            String delivery_list = run_info.getDeliveryList();
            json_array = new JSONArray(delivery_list);

            String detail_order_info = run_info.getDetailOrderInfo();

            // 配列のところはとりあえず0番目指定
            if (!detail_order_info.isEmpty()) {
                // A detail stored as a JSON array is reduced to its first element, so both
                // "[{...}]" and "{...}" reach the JSONObject parse below; an empty string skips
                // this step and then fails that parse with JSONException, which makes preProc
                // return 100.
                if (detail_order_info.substring(0, 1).equals("[")) {
                    JSONArray json_array_order_detail = new JSONArray(detail_order_info);
                    detail_order_info = json_array_order_detail.get(0).toString();
                }
            }

            JSONObject json_order_detail = new JSONObject(detail_order_info);
            id = json_order_detail.getInt("id");

            return 0;

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        } catch (ParseException e) {
            OperationLog.getInstance().exception(e);
        }

        // Reached through a caught JSONException or ParseException, after the exception has been
        // logged.
        return 100;
    }

    /**
     * 処理メイン
     * @return 結果
     */
    @Override
    protected int mainProc() {
        HttpCommand command = new HttpCommand(car_no, driver);

        // 本番動作 or demo(no api)
        if (mode_info.getDemoMode() == 0) {

            if (!picture_list.isEmpty() || !sign_list.isEmpty()) {
                JSONArray array_list;

                // Each report entry is combined with every photo and with the first sign, giving
                // the upload array; see getSameDeliveryImages for the entry counts.
                String images_list = getSameDeliveryImages(report_list, picture_list, sign_list);
                if (!images_list.isEmpty()) {

                    // A non-zero upload result ends the task with 100 before any image flag,
                    // gallery entry, run_info value or report is touched.
                    int api_return = command.post_images(images_list);

                    if (api_return != 0) {
                        return 100;
                    }

                    try {

                        array_list = new JSONArray(images_list);

                        // order_idを取得
                        if (array_list.length() > 0) {
                            JSONObject object = array_list.getJSONObject(0);
                            order_id =  object.getInt("order_id");
                        }
                        // dtb_imagesのis_sendフラグをセット
                        DtbImages dtb_images = new DtbImages(context);
                        // The sent flag is set through the order_id of the first entry alone,
                        // using the statement from getImgUpdateStatement.
                        dtb_images.update(getImgUpdateStatement(order_id));

                        for (int i = 0; i < array_list.length(); i++) {
                            JSONObject object = array_list.getJSONObject(i);

                            String image_path = object.getString("image_path");
                            String edit_path = object.getString("edit_path");
                            String thumbnail = object.getString("thumbnail");

                            image_path = image_path.replace("file://", "");
                            edit_path = edit_path.replace("file://", "");
                            thumbnail = thumbnail.replace("file://", "");

                            // Each non-empty path removes matching rows from the external
                            // MediaStore files table, so the original, the edited copy and the
                            // thumbnail are no longer listed there.
                            if (!image_path.isEmpty()) {
                                // ギャラリーから同じ物を削除
                                context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                                        MediaStore.Video.VideoColumns.DATA + "=?", new String[]{image_path}) ;
                            }

                            if (!edit_path.isEmpty()) {
                                // ギャラリーから同じ物を削除
                                context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                                        MediaStore.Video.VideoColumns.DATA + "=?", new String[]{edit_path}) ;
                            }

                            if (!thumbnail.isEmpty()) {
                                // ギャラリーから同じ物を削除
                                context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                                        MediaStore.Video.VideoColumns.DATA + "=?", new String[]{thumbnail}) ;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while parsing, flagging or deleting is logged and skipped,
                        // so the queries and the run_info clearing below still run.
                        OperationLog.getInstance().exception(e);
                    }

                    // The sign query keeps only the newest image_type 2 row by create_time, while
                    // the picture query takes every image_type 1 row; both use the order_id found
                    // above.
                    String  where_sign    = "order_id = " + order_id + " and image_type = " + 2 + " ORDER BY create_time DESC LIMIT 1";
                    String  where_picture = "order_id = " + order_id + " and image_type = " + 1;

                    // 写真
                    DtbImages dtb_images_picture = new DtbImages(context);
                    dtb_images_picture.select2(where_picture);
                    // run_info's picture and sign lists are cleared and saved only on this path,
                    // that is, after a successful image upload.
                    run_info.setPictureList("");
                    dtb_images_picture.close();

                    // サイン
                    DtbImages dtb_images_sign = new DtbImages(context);
                    dtb_images_sign.select2(where_sign);
                    dtb_images_sign.close();
                    run_info.setSign("");

                    run_info.save();

                }
            }

            // 途中経過の通知
            publishProgress(70);

            String report_time_tmp;
            Date  date;
            // 取得したnow時刻をその日付に併合
            try {
                // The report time joins the date part of run_info's current date with the clock
                // time from Utility.getTime(); if that date cannot be parsed, today's date from
                // new Date() is used.
                date = Utility.convertDate(run_info.getCurrentDate());
            } catch (ParseException e) {
                OperationLog.getInstance().exception(e);
                date = new Date();
            }

            report_time_tmp = Utility.formatDateParse(date) + " " + Utility.getTime();

            // 本番動作時
            int api_return = command.post_delivery_report(latitude, longitude, accuracy, report_list, report_time_tmp);

            if (api_return != 0) {
                return api_return;
            }

        }

        // API用
        JSONArray array_list = new JSONArray();

        String    sql_stmt;
        DtbOrders dtb_orders_update = new DtbOrders(context);

        try {
            array_list = new JSONArray(report_list);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        for (int i = 0; i < array_list.length(); i++) {
            try {
                JSONObject object = array_list.getJSONObject(i);
                sql_stmt = getUpdateStatement(object);
                dtb_orders_update.update(sql_stmt);
            } catch (JSONException e) {
                OperationLog.getInstance().exception(e);
            }
        }

        dtb_orders_update.close();

        DtbOrders dtb_orders_list = new DtbOrders(context);
        DtbOrders dtb_orders_unsend = new DtbOrders(context);

        // The full order list is read after the updates, so calcNextOrder sees the new statuses.
        String get_list         = dtb_orders_list.select();      // 配送一覧
        int    unsend_num       = 0;

        // 次の配送番号計算
        int next_delivery_num = run_info.getNextDeliveryNum();
        next_delivery_num = calcNextOrder(get_list, next_delivery_num);

        // 次の配送をセット
        String where = "transmission_order_no = " + next_delivery_num;
        // The detail of the next order is looked up by its transmission_order_no; calcNextOrder
        // gives 0 for an empty list or a JSON error, so the clause then asks for order number 0.
        String detail_order_tmp = dtb_orders_update.select2(where);     // 詳細枝番のjson文字列
        // 配列の括弧を外す
        if (detail_order_tmp.length() > 1) {
            detail_order_tmp = detail_order_tmp.substring(1, detail_order_tmp.length() - 1);
        }

        String unsend_list      = dtb_orders_unsend.select2("is_send_delivery = 0");

        // 未送信データを取得し、件数を更新
        if (!"".equals(unsend_list)) {
            try {
                JSONArray array = new JSONArray(unsend_list);
                unsend_num = array.length();
            } catch (JSONException e) {
                OperationLog.getInstance().exception(e);
            }
        }

        dtb_orders_list.close();
        dtb_orders_unsend.close();

        // delete img
        DtbImages dtb_images = new DtbImages(context);
        dtb_images.delete(dtb_images.getDeleteStatment());
        dtb_images.close();

        // All derived values are stored together and saved once, before syncInfo runs and supplies
        // the task result.
        run_info.setDeliveryList(get_list);
        run_info.setDetailOrderInfo(detail_order_tmp);
        run_info.setUnsendList(unsend_list);
        run_info.setUnsendNum(unsend_num);
        run_info.setNextDeliveryNum(next_delivery_num);
        run_info.save();

        return syncInfo();
    }

    /**
     * 次に行く配送番号を確定
     * @param delivery_list 配送先一覧
     * @param next_order    配送順番
     */
    private int calcNextOrder(String delivery_list, int next_order) {

        // The result is a transmission order number: 0 for an empty list or a JSON error,
        // otherwise one of the rules below.
        int return_order_num = 0;

        if ("".equals(delivery_list)) {
            return return_order_num;
        }

        JSONArray json_array_delivery_list;
        boolean update = false;
        try {

            // next_order is 1-based, so position next_order - 1 is checked; isNull is also true
            // past the end of the array or for next_order 0, and those cases go straight to the
            // fallback.
            json_array_delivery_list = new JSONArray(delivery_list);

            // 次の配送が有効か確認
            if (!json_array_delivery_list.isNull(next_order - 1)) {

                // 現状の値を取得
                JSONObject json_object = json_array_delivery_list.getJSONObject(next_order - 1);
                int        now_status = json_object.getInt("status");
                // When the entry at next_order has status 40 or 41, next_order is returned
                // unchanged, with no seal or billing check.
                if (now_status == 40 || now_status == 41) {
                    // 次のオーダーNoが完了しているのでチェックする
                    update = true;
                } else {
                    // 未完了案件あり 2番目以降から
                    for (int i = next_order; i < json_array_delivery_list.length(); i++) {
                        // The scan starts at index next_order, the entry after the checked one,
                        // and takes the first status 40 or 41 entry whose billing_number is
                        // positive and at least its seal_number. Example: next_order 2, entry 1
                        // status 10, entry 2 status 40 with seal 3, billing 3 and
                        // transmission_order_no 5 gives 5; billing 2 against seal 3 would be
                        // skipped.
                        json_object = json_array_delivery_list.getJSONObject(i);

                        int status = json_object.getInt("status");
                        if (status == 40 || status == 41) {
                            // ステータス完了だけでなく伝票番号とシール番号の比較も必要
                            int seal_num    = json_object.getInt("seal_number");
                            int billing_num = json_object.getInt("billing_number");

                            // 請求枚数の方が同じかシール枚数以上でないと次のオーダー確認へ
                            if (billing_num > 0 && billing_num >= seal_num) {
                                next_order = json_object.getInt("transmission_order_no");
                                update = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (update) {
                return_order_num = next_order;
            } else {
                // 該当なしの場合の既定値
                return_order_num = json_array_delivery_list.length() + 1;
                for (int i = 0; i < json_array_delivery_list.length(); i++) {
                    JSONObject object = json_array_delivery_list.getJSONObject(i);

                    int status = object.getInt("status");
                    if (status == 40
                            || status == 41) {
                        // ステータス完了だけでなく伝票番号とシール番号の比較も必要
                        int seal_num    = object.getInt("seal_number");
                        int billing_num = object.getInt("billing_number");

                        // 請求枚数の方が同じかシール枚数以上でないと次のオーダー確認へ
                        if (billing_num > 0 && billing_num >= seal_num) {
                            return_order_num = object.getInt("transmission_order_no");
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return_order_num = 0;
        }

        return return_order_num;
    }

    /**
     * トランザクションID統一ロジック
     * @param order Order
     * @return no
     */
    private String getOrderNo(JSONObject order) {
        // ライン伝番を優先する
        String order_no;
        // Picks one identifier in this order: line_tracking_no, then order_no, then voucher_no in
        // place of a missing order_no, then sub_voucher_no; the empty string and the literal text
        // "null" both count as missing.
        String tracking_no = "";
        String sub_voucher_no = "";
        String voucher_no = "";

        try {
            // All four keys are read before any check, so one missing key makes getString throw
            // and the method return "", even when line_tracking_no is present. Example:
            // line_tracking_no "null", order_no "" and voucher_no "A1" give "A1".
            tracking_no =   order.getString("line_tracking_no");
            order_no =      order.getString("order_no");
            voucher_no =    order.getString("voucher_no");
            sub_voucher_no = order.getString("sub_voucher_no");

            if (!"".equals(tracking_no) && !"null".equals(tracking_no)) {
                return tracking_no;
            }

            if ("".equals(order_no) || "null".equals(order_no)) {
                order_no = voucher_no;
            }

            if (!"".equals(order_no) && !"null".equals(order_no)) {
                return order_no;
            }

            // sub_voucher_no is returned without its own check, so the result may be empty or
            // "null".
            return sub_voucher_no;
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return "";
        }
    }

    /**
     * Selectクエリ作成
     * @return クエリ文字列
     */
    private String getSelectStatement() {

        // Transport types other than 1 and 2 yield an empty string.
        String sql_stmt = "";

        // 契約種別毎に条件を変える
        switch (transport_type) {

            // 集荷
            case 1:
                // The four conditions are joined by AND, so a row matches only when name, section,
                // contact and address are all exactly equal to the quoted search values.
                sql_stmt = "`shipper_name`" + " = '" + search_name + "'"
                        + " AND " + "`shipper_section_name`" + " = '" + search_section_name + "'"
                        + " AND " + "`shipper_contact`" + " = '" + search_contact_name + "'"
                        + " AND " + "`shipper_address`" + " = '" + search_address + "'";
                break;

            // 配送
            case 2:
                sql_stmt = "`consignee_name`" + " = '" + search_name + "'"
                        + " AND " + "`consignee_section_name`" + " = '" + search_section_name + "'"
                        + " AND " + "`consignee_contact`" + " = '" + search_contact_name + "'"
                        + " AND " + "`consignee_address`" + " = '" + search_address + "'";
                break;

            // 3社間/同梱/着払い/発払い/引取
            default:
                break;
        }

        return sql_stmt;
    }

    /**
     * 更新クエリ
     * @param update data
     * @return 更新文字列
     */
    private String getUpdateStatement(JSONObject update) {
        String where;
        // Example: order_id 5, status 40 and transport_type 2 give "update dtb_orders SET status =
        // 40, delivery_time = '<report_time>', is_send_delivery = 1 where `order_id` = 5".
        String sql_stmt = "update dtb_orders SET ";
        int status = 0;

        try {
            where = " where `order_id` = " + update.getInt("order_id");

            status = update.getInt("status");

            String time_type;
            // transport_type 1 writes pickup_time; any other value writes delivery_time.
            if (update.getInt("transport_type") == 1) {
                time_type = "pickup_time";
            } else {
                time_type = "delivery_time";
            }

            // 配送ステータス・完了日時・完了フラグ
            sql_stmt += "status = " + status + ", ";
            sql_stmt += time_type + " = '" + report_time + "', ";
            sql_stmt += "is_send_delivery = 1";

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            // A missing order_id, status or transport_type key yields an empty statement.
            return "";
        }

        sql_stmt += where;

        return sql_stmt;
    }

    /**
     * post用イメージデータ生成
     * @param order_list orderリスト
     * @param image_list 送信用イメージ格納場所
     * @param sign_list  送信用サイン画像格納場所
     * @return String JSON形式で格納
     */
    private String getSameDeliveryImages(String order_list, String image_list, String sign_list) {

        JSONArray array_tmp = new JSONArray();

        try {
            // order_list is report_list from mainProc; an invalid order list throws at once and
            // the method returns "[]".
            JSONArray orders = new JSONArray(order_list);

            boolean image_flg = false;
            boolean sign_flg  = false;

            if (!"".equals(image_list)) {
                image_flg = true;
            }

            if (!"".equals(sign_list) && sign_list != null) {
                sign_flg = true;
            }

            // 写真は全オーダー分を先に格納
            if (image_flg) {
                JSONArray images = new JSONArray(image_list);

                // Every photo is paired with every order, so entries multiply: 2 orders and 3
                // photos, one of them with an edit_path, give 2 × (3 + 1) = 8 photo entries.
                for(int o = 0; o < orders.length(); o++) {
                    JSONObject object = orders.getJSONObject(o);
                    for (int i = 0; i < images.length(); i++) {
                        JSONObject image_object = images.getJSONObject(i);
                        JSONObject json_tmp = new JSONObject();

                        // Order fields come from the order and image fields from the photo, so
                        // base64_json receives one merged object to encode.
                        json_tmp.put("order_id", object.getString("order_id"));
                        json_tmp.put("distribution_id", object.getString("distribution_id"));
                        json_tmp.put("order_no", object.getString("order_no"));
                        json_tmp.put("voucher_no", object.getString("voucher_no"));
                        json_tmp.put("sub_voucher_no", object.getString("sub_voucher_no"));
                        json_tmp.put("route_id", object.getString("route_id"));
                        json_tmp.put("transmission_order_no", object.getString("transmission_order_no"));

                        json_tmp.put("image_type", image_object.getInt("image_type"));
                        json_tmp.put("seq_no", image_object.getInt("seq_no"));
                        json_tmp.put("image_path", image_object.getString("image_path"));
                        json_tmp.put("create_time", image_object.getString("create_time"));
                        json_tmp.put("edit_path", image_object.getString("edit_path"));
                        json_tmp.put("edit_time", image_object.getString("edit_time"));
                        json_tmp.put("thumbnail", image_object.getString("thumbnail"));

                        json_tmp.put("created", image_object.getString("created"));
                        json_tmp.put("modified", image_object.getString("modified"));
                        json_tmp.put("driver", image_object.getString("driver"));

                        // Reduction 0 encodes the photo's own path; a non-empty edit_path adds a
                        // second entry with reduction 1 for the edited image.
                        array_tmp.put(base64_json(json_tmp, 0));

                        String edit_path = image_object.getString("edit_path");

                        if (!"".equals(edit_path)) {
                            array_tmp.put(base64_json(json_tmp, 1));
                        }
                    }
                }
            }

            // サインは先頭の1件を各オーダーに付ける
            if (sign_flg) {
                JSONArray signs = new JSONArray(sign_list);

                for(int o = 0; o < orders.length(); o++) {
                    JSONObject object = orders.getJSONObject(o);
                    // Only the first sign is used for each order, so 2 orders add 2 sign entries
                    // whatever the sign count; an empty sign array makes getJSONObject(0) throw
                    // before the length check, which ends the method through the catch with the
                    // photo entries built so far.
                    JSONObject image_object = signs.getJSONObject(0);

                    if (signs.length() > 0) {
                        JSONObject json_tmp = new JSONObject();

                        json_tmp.put("order_id", object.getString("order_id"));
                        json_tmp.put("distribution_id", object.getString("distribution_id"));
                        json_tmp.put("order_no", object.getString("order_no"));
                        json_tmp.put("voucher_no", object.getString("voucher_no"));
                        json_tmp.put("sub_voucher_no", object.getString("sub_voucher_no"));
                        json_tmp.put("route_id", object.getString("route_id"));
                        json_tmp.put("transmission_order_no", object.getString("transmission_order_no"));

                        json_tmp.put("image_type", image_object.getInt("image_type"));
                        json_tmp.put("seq_no", image_object.getInt("seq_no"));
                        json_tmp.put("image_path", image_object.getString("image_path"));
                        json_tmp.put("create_time", image_object.getString("create_time"));
                        json_tmp.put("edit_path", image_object.getString("edit_path"));
                        json_tmp.put("edit_time", image_object.getString("edit_time"));
                        json_tmp.put("thumbnail", image_object.getString("thumbnail"));

                        json_tmp.put("created", image_object.getString("created"));
                        json_tmp.put("modified", image_object.getString("modified"));
                        json_tmp.put("driver", image_object.getString("driver"));

                        array_tmp.put(base64_json(json_tmp, 0));
                    }
                }
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }

        // After a JSON error, the entries added before it are kept; with nothing added the result
        // is "[]", not an empty string.
        return array_tmp.toString();

    }

    /**
     * Builds an upload array from stored image and sign rows, skipping rows already flagged
     * is_send = 1; unlike getSameDeliveryImages, it takes each row as it is instead of combining
     * it with orders.
     */
    private String post_images(String image_array, String sign_array) {

        JSONArray array_list_tmp = new JSONArray();

        JSONArray array_list = new JSONArray();
        JSONArray array_sign = new JSONArray();

        // 状態列
        final int IS_SEND_YES = 1;    // 送信済み
        // An unparsable image or sign string is logged and treated as an empty array, so the other
        // list is still processed.
        try {
            array_list = new JSONArray(image_array);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }
        try {
            array_sign = new JSONArray(sign_array);
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        // 配送イメージ情報
        if (array_list.length() != 0) {

            for (int i = 0; i < array_list.length(); i++) {

                JSONObject object = null;
                try {
                    object = array_list.getJSONObject(i);

                    int is_send = object.getInt("is_send");

                    if (is_send != IS_SEND_YES) {

                        array_list_tmp.put(base64_json(object, 0));

                        // A missing or JSON null edit_path counts as empty here, so only a real
                        // edited path adds the reduction 1 entry.
                        String edit_path = !object.isNull("edit_path") ? object.getString("edit_path") : "";

                        if (!"".equals(edit_path)) {
                            array_list_tmp.put(base64_json(object, 1));
                        }
                    }
                } catch (Exception e) {
                    OperationLog.getInstance().exception(e);
                    // A failure on any single row, such as a missing is_send key, discards all
                    // entries and returns an empty string.
                    return "";
                }

            }
        }

        // サインイメージ情報
        if (array_sign.length() != 0) {

            for (int i = 0; i < array_sign.length(); i++) {
                JSONObject object = null;

                try {
                    object               = array_sign.getJSONObject(i);
                    int is_send          = object.getInt("is_send");
                    if (is_send != IS_SEND_YES) {
                        // Sign rows get only the reduction 0 entry, even when they carry an
                        // edit_path.
                        array_list_tmp.put(base64_json(object, 0));
                    }

                } catch (Exception e) {
                    OperationLog.getInstance().exception(e);
                    return "";
                }
            }
        }

        // When no unsent row remains, the result is an empty string rather than "[]".
        if (array_list_tmp.length() == 0) {
            return "";
        }

        return array_list_tmp.toString();
    }

    /*
     * イメージ・サインのJSON形式作成
     *
     * ・画像はBase64
     */
    private JSONObject base64_json(JSONObject object, int reduction) {

        // obj is returned as built so far on any failure: empty when a path field is missing,
        // partly filled when a later field is missing.
        JSONObject obj                = new JSONObject();
        String    save_img_path_abs;   // イメージ配置場所
        String    save_thumb_path_abs; // サムネイル配置場所

        String app_data_path = app_info.getAppDataPath();
        String image_path;
        try {
            // サイン画像
            if ("2".equals(object.getString("image_type"))) {
                // For image_type "2" the stored image_path gets app_data_path in front; other
                // types use image_path unchanged.
                image_path = app_data_path + object.getString("image_path");

                if (reduction == 1) image_path = app_data_path + object.getString("edit_path");
            } else {
                image_path = object.getString("image_path");
                // With reduction 1, both branches switch to app_data_path plus edit_path; the
                // thumbnail path is app_data_path plus thumbnail in every case.
                if (reduction == 1) image_path = app_data_path + object.getString("edit_path");
            }
            save_img_path_abs   = image_path;
            save_thumb_path_abs = app_data_path + object.getString("thumbnail");
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
            return obj;
        }

        // The main image is encoded with the extra arguments 540 and 960, the thumbnail with the
        // one-argument form; the two results are stored as image_bin and thumbnail_bin.
        String strImage   = ImageTool.base64_encode(save_img_path_abs, 540, 960);
        String strThumbnail = ImageTool.base64_encode(save_thumb_path_abs);

        try {

            // image_num tells the two entries of one photo apart: seq_no 3 gives image_num 3 for
            // the original and 13 for the edited copy, while seq_no stays 3 in both.
            int num = Integer.parseInt(object.getString("seq_no"));

            if (reduction == 1) {
                num += 10; // 縮小画像は番号に10を足す
            }
            obj.put("order_id", object.getString("order_id"));
            obj.put("distribution_id", object.getString("distribution_id"));
            obj.put("order_no", object.getString("order_no"));
            obj.put("sub_voucher_no", object.getString("sub_voucher_no"));
            obj.put("voucher_no", object.getString("voucher_no"));
            // transmission_order_no is sent under the key destination_no.
            obj.put("destination_no", object.getString("transmission_order_no"));
            obj.put("seq_no", object.getString("seq_no"));
            obj.put("type", object.getString("image_type"));
            obj.put("image_num", String.valueOf(num));
            obj.put("image_bin", strImage); // Base64
            obj.put("image_path", object.getString("image_path"));
            obj.put("edit_path", object.getString("edit_path"));
            obj.put("thumbnail_bin", strThumbnail); // Base64
            obj.put("thumbnail", object.getString("thumbnail")); // サムネイル保存場所
            // The coordinates come from the fields set in preProc, so every entry of one run
            // carries the same position and accuracy.
            obj.put("latitude", String.valueOf(latitude));
            obj.put("longitude", String.valueOf(longitude));
            obj.put("accuracy", String.valueOf(accuracy));
        } catch (Exception e) {
            OperationLog.getInstance().exception(e);
        }

        return obj;
    }

    /**
     * 更新クエリ
     * @return 更新文字列
     */
    private String getImgUpdateStatement(int order_id) {
        // Example: order_id 7 gives "update dtb_images SET is_send = 1 where `order_id` = '7'";
        // the id is quoted here, unlike in getUpdateStatement.
        String where;
        where = " where `order_id` = '" + order_id + "'";

        String sql_stmt = "update dtb_images SET ";
        sql_stmt += "is_send = 1";
        sql_stmt += where;

        return sql_stmt;
    }

    /**
     * 処理後処理
     * @return 結果
     */
    @Override
    protected int termProc() {
        // There is no follow-up work after mainProc, so this step returns 0.
        return 0;
    }
}
