/*
 * Reports the loading result of one order, then marks that order's row in dtb_orders and reloads
 * the delivery list into RunInfo. preProc reads thirteen positional parameters. mainProc settles
 * the date and the report time and saves the report time as the last loading time. Outside demo
 * mode it posts through HttpCommand and on success sets the row's send flag to 1; in demo mode it
 * skips the post and sets the flag to 0. getUpdateStatement reads fields set in both preProc and
 * mainProc, so it runs only after both.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import java.text.ParseException;
import java.util.Date;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.IO.Sound.SoundManager;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;
import jp.valvavel.ninow2.Network.HttpCommand;
import jp.valvavel.ninow2.R;

public class PostLoadingRouteReportAsyncTask extends BaseAsyncTask {

    private String delivery_date;
    private String instruct_no;
    private int order_id;
    private int distribution_id;
    private int transmission_order_no;
    private int status;
    private String except_reason;
    private String except_reason_text;
    private String current_date;
    private String report_time;

    public PostLoadingRouteReportAsyncTask(Context context, AsyncTaskCallbacks ac) {
        super(context, ac);
        request_code = 301;
        // The default from getToday is replaced in mainProc when the run has a current date.
        current_date = Utility.getToday();
    }

    @Override
    protected int preProc(String... params) {
        // Order: car, driver, latitude, longitude, accuracy, delivery date, instruction number,
        // order id, distribution id, transmission order number, status, exclusion reason, reason
        // text. The five numeric ones are parsed here.
        if (params.length == 0) {
            return 100;
        }
        car_no = params[0];
        driver = params[1];
        latitude = Double.parseDouble(params[2]);
        longitude = Double.parseDouble(params[3]);
        accuracy = Float.parseFloat(params[4]);
        delivery_date = params[5];
        instruct_no = params[6];
        order_id = Integer.parseInt(params[7]);
        distribution_id = Integer.parseInt(params[8]);
        transmission_order_no = Integer.parseInt(params[9]);
        status = Integer.parseInt(params[10]);
        except_reason = params[11];
        except_reason_text = params[12];

        return 0;
    }

    @Override
    protected int mainProc() {
        HttpCommand hc = new HttpCommand(car_no, driver);

        // When the run has a current date, it is reformatted and sent. Otherwise the date from
        // getToday is used, as it is when the run's date can't be read.
        if (!"".equals(run_info.getCurrentDate())) {
            current_date = run_info.getCurrentDate();
            Date date = new Date();
            try {
                date = Utility.convertDate(run_info.getCurrentDate());
            } catch (ParseException e) {
                OperationLog.getInstance().exception(e);
            }
            current_date = Utility.formatDate(date);
        }

        // 荷積み開始時間があれば報告時間とする
        report_time = Utility.getNow();
        // The start time stored by PostLoadingStartAsyncTask is used when present; otherwise the
        // time from getNow stays.
        if (!run_info.getLoadingStartTime().isEmpty()) {
            report_time = run_info.getLoadingStartTime();
        }
        // Saved before the post, so it is recorded even when the post fails.
        run_info.setLoadingLastTime(report_time);
        run_info.save();

        int ret=0;
        if (mode_info.getDemoMode() == 0) {
            // On a nonzero result the row is left unchanged, no sound plays, and the result is
            // returned.
            ret = hc.post_loading_route_report(delivery_date, instruct_no, order_id, distribution_id, transmission_order_no, status, except_reason, except_reason_text, latitude, longitude, accuracy, current_date, report_time);

            // 送信成功時は送信済みとして更新する
            if(ret == 0) {
                DtbOrders dtb_orders = new DtbOrders(context);
                String sqlstatment = getUpdateStatement(1);
                dtb_orders.update(sqlstatment);

                // update後のデータを取得しメモリに保持
                DtbOrders select_orders = new DtbOrders(context);
                // Reads all orders after the update and replaces the in-memory delivery list,
                // keeping the two in step.
                String delivery_json = dtb_orders.select();
                dtb_orders.close();
                run_info.setDeliveryList(delivery_json);

                // 成功サウンドを鳴らす
                SoundManager.getInstance().play(R.raw.se_000_success);
            }
        } else {
            // デモモードの時は送信フラグを未送信状態にする
            DtbOrders dtb_orders = new DtbOrders(context);
            // In demo mode ret stays 0, so the caller sees success with the row marked unsent.
            String sqlstatment = getUpdateStatement(0);
            dtb_orders.update(sqlstatment);

            // update後のデータを取得しメモリに保持
            DtbOrders select_orders = new DtbOrders(context);
            String delivery_json = dtb_orders.select();
            dtb_orders.close();
            run_info.setDeliveryList(delivery_json);

            // 成功サウンドを鳴らす
            SoundManager.getInstance().play(R.raw.se_000_success);
        }

        // Saves again so the delivery list set above is persisted.
        run_info.save();

        return ret;
    }

    /**
     * Example: status 40, report time t, flag 1 and order 12, with reason x and text "it's", give
     * "UPDATE dtb_orders SET status = 40, loaded_time = 't', is_send_loaded = 1,
     * cancel_loading_reason = 'x', cancel_loading_reason_text = 'it''s' WHERE order_id = 12".
     */
    private String getUpdateStatement(int send_flag) {
        // 配送明細を現在の状態で更新する
        String sqlstatment = "UPDATE dtb_orders" +
                " SET status = " + status;
        if (report_time != "") {
            sqlstatment += ", loaded_time = '" + report_time + "'";
        }

        // The flag is 1 after a successful post and 0 in demo mode.
        sqlstatment += ", is_send_loaded = " + send_flag;

        if (except_reason_text != "") {
            // 文字列中のシングルクォートはエスケープする
            sqlstatment += ", cancel_loading_reason = '" + except_reason.replace("'", "''") + "'";
            sqlstatment += ", cancel_loading_reason_text = '" + except_reason_text.replace("'", "''") + "'";
        }
        // Only the row for this task's order_id is changed.
        sqlstatment += " WHERE order_id = " + order_id;

        return sqlstatment;
    }

    @Override
    protected int termProc() {
        return 0;
    }
}
