/*
 * Sends the delivery-start report for a set of orders, then writes the same report into the local
 * dtb_orders table. preProc reads car, driver, location and the report JSON from its arguments and
 * records the report time. mainProc depends on those fields: it posts the report unless demo mode
 * is on and stops on a server error. Otherwise it updates every reported order and refreshes the
 * detail order in run info. The remaining private helpers build SQL text, pick an order number or
 * collect row IDs, using fields of this object.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports delivery start to the server, then writes each reported order's status and start time
 * locally, and looks up the local order for the first reported entry and stores it in run info as
 * the detail order.
 */
public class PostDeliveryStartAsyncTask extends BaseAsyncTask {

    /**
     * Opened in the constructor; mainProc works through its own local DtbOrders and closes that
     * one instead.
     */
    private DtbOrders dtb_orders;

    private String instruct_no;
    /**
     * Raw JSON array text from arg[5]. Each element needs order_id and status, and the first
     * element also needs transmission_order_no.
     */
    private String report_list;
    /**
     * Captured once in preProc, so every row updated in one run gets the same
     * destination_start_time.
     */
    private String report_time;

    // 取得情報
    private int id;
    private String delivery_date;
    /**
     * Chooses the filter in getSelectStatement: 1 matches shipper columns, 2 matches consignee
     * columns, and any other value adds no WHERE clause.
     */
    private int transport_type;
    private String search_name;
    private String search_section_name;
    private String search_contact_name;
    private String search_address;

    // リスト
    private ArrayList list;

    private int idx;
    private int status;
    private JSONObject json;
    private JSONArray json_array;
    private String voucher_no;
    private String reject_reason;


    public PostDeliveryStartAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context, callbacks);

        request_code = 401;

        dtb_orders = new DtbOrders(context);
    }

    @Override
    protected int preProc(String... arg) {

        try {
            // An empty argument array is rejected with 100; otherwise at least six arguments are
            // expected, with arg[5] holding the report list.
            if (arg.length == 0) {
                return 100;
            }

            // A ParseException from the run's current date is caught below, logged and turned into
            // 100.
            Date delivery_date = Utility.convertDate(run_info.getCurrentDate());

            // パラメータ取得
            car_no     = arg[0];
            driver     = arg[1];
            latitude   = Double.parseDouble(arg[2]);
            longitude  = Double.parseDouble(arg[3]);
            accuracy   = Float.parseFloat(arg[4]);

            // Kept only in Date.toString form.
            this.delivery_date = delivery_date.toString();
            this.instruct_no = run_info.getInstructNoD();
            this.report_list = arg[5];
            this.report_time = Utility.getNow();
        } catch (ParseException e) {
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }

    @Override
    protected int mainProc() {
        // Built from car_no and driver set in preProc, so preProc must have succeeded first.
        HttpCommand http_command = new HttpCommand(car_no, driver);

        Date today = null;
        try {
            // If parsing fails the error is only logged and today stays null when it is formatted
            // below.
            today = Utility.convertDate(run_info.getCurrentDate());
        } catch (ParseException e) {
            OperationLog.getInstance().exception(e);
        }

        int result_code = 0;
        // The server timestamp is the run's date followed by the current clock time, separated by
        // a space.
        String param_delivery_date = Utility.formatDateParse(today) + " " + Utility.getTime();

        // With any nonzero demo mode no request is sent and result_code stays 0, but the local
        // updates below still run.
        if (mode_info.getDemoMode() == 0) {
            result_code = http_command.post_delivery_start(latitude, longitude, accuracy, report_list, param_delivery_date);
            // A server failure returns its code before any local row is touched. The local table
            // therefore changes only after a successful report or in demo mode.
            if (result_code != 0) {
                return result_code;
            }
        }

        JSONArray json_array = new JSONArray();
        DtbOrders dtb_orders;
        try {
            json_array = new JSONArray(report_list);
            // The first element decides which order becomes the detail order. An empty array
            // throws here, so nothing is updated and the report's result code is still returned.
            id = json_array.getJSONObject(0).getInt("transmission_order_no");
            dtb_orders = new DtbOrders(context);
            for (int i = 0; i < json_array.length(); i++) {
                // One UPDATE per element, each keyed by order_id; an element missing order_id or
                // status yields an empty statement.
                dtb_orders.update(getUpdateStatement(json_array.getJSONObject(i)));
            }
            // Reads back the local order with the first element's transmission_order_no after the
            // updates, so run info receives the new status and start time.
            String order_info = dtb_orders.select2("`transmission_order_no` = " + id);
            dtb_orders.close();
            run_info.setDetailOrderInfo(order_info);
            run_info.save();
        } catch (Exception e) {
            // Local failures are only logged; the method still returns the server's result, which
            // is 0 at this point.
            OperationLog.getInstance().exception(e);
        }

        return result_code;
    }

    /**
     * Picks an order number by precedence: line_tracking_no, then order_no, then voucher_no, then
     * sub_voucher_no. An empty string or the text "null" counts as missing. Example:
     * line_tracking_no "null", order_no "" and voucher_no "V1" give "V1". If any of the four keys
     * is absent, getString throws, the error is logged and "" is returned.
     */
    private String getOrderNo(JSONObject object) {
        String result = "";
        try {
            String line_tracking_no = object.getString("line_tracking_no");
            String order_no = object.getString("order_no");
            String voucher_no = object.getString("voucher_no");
            String sub_voucher_no = object.getString("sub_voucher_no");

            if (!"".equals(line_tracking_no) && !"null".equals(line_tracking_no)) {
                return line_tracking_no;
            }

            // voucher_no replaces a missing order_no and then goes through the same emptiness
            // check; sub_voucher_no is returned as is, even when empty.
            if ("".equals(order_no) || "null".equals(order_no)) {
                order_no = voucher_no;
            }

            if (!"".equals(order_no) && !"null".equals(order_no)) {
                return order_no;
            }

            return sub_voucher_no;

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }

        return result;
    }

    // カーソルの先頭列のIDをリストの先頭に積む
    private int parseData(Cursor cursor) {
        // A fresh list on each call. Inserting at index 0 leaves it in reverse cursor order: rows
        // whose first column holds 3, 5 and 7 give [7, 5, 3].
        list = new ArrayList();

        int cnt = cursor.getCount();

        if (cnt > 0) {
            // Reads from the cursor's current position onward; the count check only skips the loop
            // for an empty cursor.
            while (cursor.moveToNext()) {
                int i = cursor.getInt(0);
                Integer id = Integer.valueOf(i);
                list.add(0, id);
            }
        }

        // The cursor is closed here in every case, so callers must not use it afterwards; the
        // return value is always 0.
        cursor.close();

        return 0;
    }

    private String getSelectStatement() {
        String query = "";

        // Any transport_type other than 1 or 2 leaves query empty, so the SELECT covers every row
        // of dtb_orders.
        switch (transport_type) {
            case 1:
                query = " WHERE `shipper_name` = '" + search_name + "' AND `shipper_section_name` = '" + search_section_name + "' AND `shipper_contact` = '" + search_contact_name + "' AND `shipper_address` = '" + search_address + "'";
                break;
            case 2:
                query = " WHERE `consignee_name` = '" + search_name + "' AND `consignee_section_name` = '" + search_section_name + "' AND `consignee_contact` = '" + search_contact_name + "' AND `consignee_address` = '" + search_address + "'";
                break;
        }

        String statement = "SELECT " +
                "`_id`, " +
                "`order_id`, " +
                "`distribution_id`, " +
                "`order_no`, " +
                "`order_date`, " +
                "`sub_voucher_no`, " +
                "`voucher_no`, " +
                "`conveyance_type`, " +
                "`pickup_type`, " +
                "`transport_type`, " +
                "`charge_type`, " +
                "`pickup_date`, " +
                "`pickup_time_order`, " +
                "`pickup_time_from`, " +
                "`pickup_time_to`, " +
                "`pickup_range`, " +
                "`pickup_memo`, " +
                "`delivery_date`, " +
                "`delivery_time_order`, " +
                "`delivery_time_from`, " +
                "`delivery_time_to`, " +
                "`delivery_range`, " +
                "`delivery_memo`, " +
                "`handling_memo`, " +
                "`additional_memo`, " +
                "`special_contents`, " +
                "`delivery_no`, " +
                "`shipment_no`, " +
                "`req_number`, " +
                "`req_num_unit`, " +
                "`req_weight`, " +
                "`req_weight_unit`, " +
                "`req_volume`, " +
                "`req_volume_unit`, " +
                "`req_unit_load`, " +
                "`report_number`, " +
                "`report_num_unit`, " +
                "`report_weight`, " +
                "`report_weight_unit`, " +
                "`report_volume`, " +
                "`report_volume_unit`, " +
                "`line_no`, " +
                "`line_order_no`, " +
                "`line_part_number`, " +
                "`line_tracking_no`, " +
                "`line_license_plate_no`, " +
                "`line_seq_no`, " +
                "`line_branch_no`, " +
                "`line_order_control_no`, " +
                "`line_owner_product_code`, " +
                "`line_contractor_product_code`, " +
                "`line_product_name1`, " +
                "`line_product_name2`, " +
                "`line_product_name`, " +
                "`line_unit_load`, " +
                "`line_req_number`, " +
                "`line_num_unit`, " +
                "`line_weight`, " +
                "`line_weight_unit`, " +
                "`line_volume`, " +
                "`line_volume_unit`, " +
                "`line_quantity`, " +
                "`line_quantity_unit`, " +
                "`dimensions`, " +
                "`package_code`, " +
                "`package_name`, " +
                "`baggage_handling_memo`, " +
                "`line_fares`, " +
                "`shipper_code`, " +
                "`shipper_name`, " +
                "`shipper_section_code`, " +
                "`shipper_section_name`, " +
                "`shipper_contact`, " +
                "`shipper_phone`, " +
                "`shipper_address`, " +
                "`shipper_post_code`, " +
                "`client_id`, " +
                "`client_code`, " +
                "`client_name`, " +
                "`client_section_code`, " +
                "`client_section_name`, " +
                "`client_phone`, " +
                "`client_address`, " +
                "`client_post_code`, " +
                "`consignee_code`, " +
                "`consignee_name`, " +
                "`consignee_section_code`, " +
                "`consignee_section_name`, " +
                "`consignee_contact`, " +
                "`consignee_phone`, " +
                "`consignee_address`, " +
                "`consignee_post_code`, " +
                "`carrier_id`, " +
                "`carrier_code`, " +
                "`carrier_name`, " +
                "`carrier_center_code_from`, " +
                "`carrier_center_name_from`, " +
                "`carrier_center_phone_from`, " +
                "`carrier_center_code_to`, " +
                "`carrier_center_name_to`, " +
                "`billing_id`, " +
                "`billing_code`, " +
                "`billing_name`, " +
                "`billing_section_code`, " +
                "`billing_section_name`, " +
                "`shipping_code`, " +
                "`shipping_name`, " +
                "`shipping_section_code`, " +
                "`shipping_section_name`, " +
                "`shipping_phone`, " +
                "`shipping_address_code`, " +
                "`shipping_address`, " +
                "`destination_code`, " +
                "`destination_name`, " +
                "`destination_section_code`, " +
                "`destination_section_name`, " +
                "`destination_contact_code`, " +
                "`destination_contact`, " +
                "`destination_phone`, " +
                "`destination_city_code`, " +
                "`destination_address_code`, " +
                "`destination_address`, " +
                "`destination_post_code`, " +
                "`seal_number`, " +
                "`seal_num_unit`, " +
                "`seal_weight`, " +
                "`seal_weight_unit`, " +
                "`seal_volume`, " +
                "`seal_volume_unit`, " +
                "`instruction_no`, " +
                "`route_id`, " +
                "`transmission_order_no`, " +
                "`size`, " +
                "`luggage_type`, " +
                "`service_type`, " +
                "`is_weight`, " +
                "`is_contact`, " +
                "`is_before_vote`, " +
                "`previous_check_time`, " +
                "`previous_check_result`, " +
                "`base_fare`, " +
                "`incidental_charge`, " +
                "`insurance_code`, " +
                "`insurance_clime`, " +
                "`insurance_fee`, " +
                "`tax_code`, " +
                "`item_price`, " +
                "`item_tax`, " +
                "`total_fare`, " +
                "`total_tax_free`, " +
                "`regist_time`, " +
                "`regist_check_time`, " +
                "`loaded_time`, " +
                "`start_time`, " +
                "`destination_start_time`, " +
                "`pickup_time`, " +
                "`delivery_time`, " +
                "`return_time`, " +
                "`unloaded_time`, " +
                "`receipt_time`, " +
                "`storage_id`, " +
                "`next_status`, " +
                "`status`, " +
                "`cancel_loading_reason`, " +
                "`cancel_loading_reason_text`, " +
                "`cancel_reason`, " +
                "`cancel_reason_text`, " +
                "`cancel_after_reason`, " +
                "`cancel_after_reason_text`, " +
                "`cancel_process`, " +
                "`driver`, " +
                "`proc_date`, " +
                "`direction`, " +
                "`dist_pickup_type`, " +
                "`dist_transport_type`," +
                "`registrant_id`, " +
                "`created`, `modified` FROM dtb_orders" + query;
        return statement;
    }

    /**
     * Builds the UPDATE for one report element; order_id is read with getString and inserted
     * unquoted. Example: {"order_id":"12","status":4} sets status = 4 and destination_start_time =
     * report_time where order_id = 12.
     */
    private String getUpdateStatement(JSONObject json) {
        String where_clause;
        int temp_status;
        try {
            where_clause = " where `order_id` = " + json.getString("order_id");

            temp_status = json.getInt("status");

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            // A missing order_id or status is logged and yields "", which mainProc still passes to
            // update.
            return "";
        }

        String statement = "update dtb_orders SET status = " + temp_status + ", destination_start_time = '" + report_time + "'" + where_clause;

        return statement;
    }

    /**
     * Nothing to release after the run, so this always reports 0.
     */
    @Override
    protected int termProc() {
        return 0;
    }
}
