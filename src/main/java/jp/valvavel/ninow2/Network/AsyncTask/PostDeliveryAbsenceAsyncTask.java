/*
 * Reports delivery absences for one or more orders, then moves the vehicle's run state on to the
 * next order to visit. preProc reads the car number, driver, position, accuracy and a JSON report
 * list from its arguments and stamps the report time. mainProc posts the report through
 * HttpCommand unless demo mode is on, rewrites each reported order's status and start time in the
 * local orders table, picks the next order with calcNextOrder, counts unsent orders, stores all of
 * it in run_info and ends with syncInfo. getUpdateStatement reads report_time, so preProc must run
 * before mainProc.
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

public class PostDeliveryAbsenceAsyncTask extends BaseSyncInfoAsyncTask {

    private int id;
    private int order_id;
    private int status;
    private String search_name;
    private String search_section_name;
    private String search_contact_name;
    private String search_address;
    private String report_time;
    private String report_list;
    private String delivery_date;
    private String instruct_no;
    private String reject_reason;
    private String voucher_no;
    /**
     * Filled by parseData with the first-column integers of a cursor, in reverse row order.
     */
    private ArrayList list;
    private JSONObject json;
    private JSONArray json_array;
    private int transport_type;


    private DtbOrders dtb_orders;
    public PostDeliveryAbsenceAsyncTask(Context context, AsyncTaskCallbacks callbacks) {
        super(context,callbacks);
        request_code = 413;

        dtb_orders = new DtbOrders(context);
    }

    @Override
    protected int preProc(String... param) {


        try
        {
            //引数チェック
            if(param.length == 0)
            {
                return 100;
            }

            // Parsed before any field is set, so a bad stored current date returns 100 through the
            // ParseException handler.
            Date date = Utility.convertDate(run_info.getCurrentDate());

            //引数セット
            car_no = param[0];
            driver = param[1];
            latitude = Double.parseDouble(param[2]);
            longitude = Double.parseDouble(param[3]);
            accuracy = Float.parseFloat(param[4]);
            delivery_date = date.toString();
            instruct_no = run_info.getInstructNoD();
            // A JSON array of report objects, each read in mainProc for at least order_id and
            // status.
            report_list = param[5];
            reject_reason = "";
            // Written as destination_start_time for every reported order by getUpdateStatement.
            report_time = Utility.getNow();

            //配達情報のjsonを配達情報配列に変換
            String delivery_list = run_info.getDeliveryList();
            // Parsing the stored delivery list here makes malformed JSON fail with 100 during
            // preProc.
            json_array = new JSONArray(delivery_list);


        }catch (JSONException e)
        {
            OperationLog.getInstance().exception(e);
            return 100;
        }catch (ParseException e)
        {
            OperationLog.getInstance().exception(e);
            return 100;
        }

        return 0;
    }

    @Override
    protected int mainProc() {



        HttpCommand cmd = new HttpCommand(car_no,driver);


        // Falls back to the device clock when the stored current date cannot be parsed, so the
        // post still carries a timestamp.
        Date date = new Date();
        try {
            date = Utility.convertDate(run_info.getCurrentDate());
        } catch (ParseException e) {
            OperationLog.getInstance().exception(e);
        }
        // Combines the run's stored date with the device's current time of day.
        String now = Utility.formatDateParse(date) + " " + Utility.getTime();



        //デモモードの場合は送らない
        if(mode_info.getDemoMode() == 0) {
            //配達不在情報送信
            cmd.post_delivery_report(latitude, longitude, accuracy, report_list,now);
        }

        // Starts empty so a report_list that fails to parse leaves zero rows to update instead of
        // a null array.
        JSONArray array = new JSONArray();

        //ローカルのDB更新処理
        try{
            array = new JSONArray(report_list);
            // Records the first reported order; an empty report list throws here and is only
            // logged.
            id = array.getJSONObject(0).getInt("order_id");
        }catch (Exception e)
        {
            OperationLog.getInstance().exception(e);

        }


        DtbOrders order = new DtbOrders(context);
        // Each report row becomes its own UPDATE; a bad row is logged and the remaining rows still
        // run.
        for(int i = 0; i < array.length(); i++)
        {

            try {

                //更新用ステートメント作成
                String stmt = getUpdateStatement(array.getJSONObject(i));

                //更新
                order.update(stmt);
            } catch (JSONException e) {
                OperationLog.getInstance().exception(e);
            }


        }
        //代替処理:BillingとSealの値が0でない場合次の配達へ飛ぶ
        String where = "";
        // The whole orders table as a JSON array string, used both to choose the next order and as
        // the new delivery list.
        String delivery_info = order.select();

        // The saved number is advanced by one as the first candidate, e.g. 3 becomes 4 before
        // calcNextOrder checks it.
        int next_order_num = run_info.getNextDeliveryNum()+1;

        next_order_num = calcNextOrder(delivery_info,next_order_num);

        where = "transmission_order_no = " + next_order_num;
        String detail_order_info = order.select2(where);
        // select2 returns a JSON array string; dropping its first and last characters turns a
        // one-row result like [{...}] into the bare object {...}.
        if(detail_order_info.length() > 1)
        {

         detail_order_info = detail_order_info.substring(1,detail_order_info.length()-1);
        }


        where = "is_send_delivery = 0";
        String unsend = order.select2(where);
        int unsend_num = 0;
        // An empty string from select2 means no unsent rows, so the count stays 0.
        if(!"".equals(unsend))
        {
            try {
                JSONArray unsend_array = new JSONArray(unsend);
                unsend_num = unsend_array.length();
            } catch (JSONException e) {
                OperationLog.getInstance().exception(e);
            }
        }


        order.close();



        //RunInfo保存
        run_info.setDeliveryList(delivery_info);
        run_info.setDetailOrderInfo(detail_order_info);
        run_info.setUnsendList(unsend);
        run_info.setUnsendNum(unsend_num);
        run_info.setNextDeliveryNum(next_order_num);
        run_info.save();


        //情報を同期する
        return syncInfo();

    }

    @Override
    protected int termProc() {
        return 0;
    }


    /**
     * Chooses the transmission order number to visit next. The candidate at array index order_no-1
     * is accepted outright when its status is 40 or 41. Otherwise the first later entry with
     * status 40 or 41 whose billing_number is above 0 and at least seal_number wins, then the same
     * test from the start of the list, else length+1. Empty input or a JSON error gives 0.
     * Example: four orders, order_no 2, index 1 status 10, index 3 status 40 with billing 2 and
     * seal 1 returns index 3's transmission_order_no.
     */
    private int calcNextOrder(String delivery_info, int order_no)
    {
        if("".equals(delivery_info))
        {
            return 0;
        }


        try {
            JSONArray array = new JSONArray(delivery_info);
            boolean flag_admit = false;

            //not null
            if(!array.isNull(order_no-1))
            {
                JSONObject obj = array.getJSONObject(order_no-1);
                int order_status = obj.getInt("status");

                //配達不在なら
                if(order_status == 40 || order_status == 41)
                {
                    flag_admit = true;
                }
                else
                {
                    // Starts at index order_no, the entry just after the candidate.
                    for(int i=order_no; i<array.length(); i++)
                    {
                        obj = array.getJSONObject(i);
                        order_status = obj.getInt("status");

                        if(order_status == 40 || order_status ==41)
                        {
                            int seal = obj.getInt("seal_number");
                            int billing = obj.getInt("billing_number");

                            if(billing > 0)
                            {
                                if(billing >= seal)
                                {
                                    order_no = obj.getInt("transmission_order_no");
                                    flag_admit = true;
                                    break;
                                }
                            }


                        }
                    }
                }


            }

            if(flag_admit)
            {
                return order_no;
            }
            else
            {

                // Default when no entry qualifies: one past the last order's position.
                order_no = array.length()+1;

                for(int i=0; i<array.length(); i++)
                {
                    JSONObject obj = array.getJSONObject(i);
                    int order_status = obj.getInt("status");
                    if(order_status==40 || order_status ==41)
                    {

                        int seal = obj.getInt("seal_number");
                        int billing = obj.getInt("billing_number");

                        if(billing > 0)
                        {
                            if(billing >= seal)
                            {
                                order_no = obj.getInt("transmission_order_no");
                                break;
                            }
                        }

                    }

                }
            }





        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return 0;
        }

        return order_no;
    }

    /**
     * Picks an identifier for a report: line_tracking_no if set, otherwise order_no, falling back
     * to voucher_no, and to sub_voucher_no if that is blank too; the literal text null counts as
     * blank. All four keys are read before any choice, so a missing key returns an empty string.
     */
    private String getOrderNo(JSONObject obj_report)
    {
        String order_no = "";
        try {

            String line_tracking_no = obj_report.getString("line_tracking_no");
            String s_order_no = obj_report.getString("order_no");
            String voucher_no = obj_report.getString("voucher_no");
            String sub_voucher_no = obj_report.getString("sub_voucher_no");

            //line_trackingが無い場合は、order_noを取得
            if(!"".equals(line_tracking_no) && !"null".equals(line_tracking_no))
            {
                order_no = line_tracking_no;
            }
            else
            {


                if("".equals(s_order_no) || "null".equals(s_order_no))
                {
                    order_no = voucher_no;

                }
                else
                {
                    order_no = s_order_no;
                }

                //それも無かったら
                if("".equals(order_no) || "null".equals(order_no))
                {
                    order_no = sub_voucher_no;
                }

            }

        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
        }
        return order_no;

    }

    /**
     * Collects column 0 of every row into list, inserting each at the front, e.g. rows 5, 7, 9
     * give [9, 7, 5]. Closes the cursor and always returns 0.
     */
    private int parseData(Cursor cursor)
    {
        list = new ArrayList();
        if(cursor.getCount() > 0) {

            while (cursor.moveToNext())
            {
                list.add(0,cursor.getInt(0));

            }
        }
        cursor.close();
        return 0;
    }

    /**
     * Builds a WHERE clause matching the four search fields against shipper columns when
     * transport_type is 1 or consignee columns when it is 2; any other type yields an empty
     * string. Values go between single quotes as given.
     */
    private String getSelectStatement()
    {

        String where = "";

        switch (this.transport_type)
        {
            case 1:
                where = "`shipper_name` = '" + search_name + "' " +
                        "AND `shipper_section_name` = '" + search_section_name + "' " +
                        "AND `shipper_contact` = '" + search_contact_name + "' " +
                        "AND `shipper_address` = '" + search_address +"'";
                break;

            case 2:
                where = "`consignee_name` = '" + search_name + "' " +
                        "AND `consignee_section_name` = '" + search_section_name + "' " +
                        "AND `consignee_contact` = '" + search_contact_name + "' " +
                        "AND `consignee_address` = '" + search_address+"'";
                break;

            default:
                break;
        }


        return where;
    }

    /**
     * Builds an UPDATE that sets status and destination_start_time, taken from report_time, for
     * the row with the report's order_id; a missing order_id or status gives an empty string.
     */
    private String getUpdateStatement(JSONObject jsonObject)
    {
        String stmt = "";

        try {
            long _order_id = jsonObject.getLong("order_id");
            String where = " where `order_id` = " + _order_id;
            int _status = jsonObject.getInt("status");
            stmt = "update dtb_orders " +
                    "SET " +
                    "status = " + _status + ", " +
                    "destination_start_time = '" + report_time + "'" + where;
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return "";
        }


        return stmt;
    }
}
