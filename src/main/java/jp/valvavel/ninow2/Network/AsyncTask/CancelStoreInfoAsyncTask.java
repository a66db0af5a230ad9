/*
 * Removes the local orders whose consignee code matches any value in a comma separated list, then
 * reads back the remaining orders and saves them as run_info's delivery list. preProc keeps the
 * list, mainProc runs the delete and the reload, and termProc has no work.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

public class CancelStoreInfoAsyncTask extends BaseAsyncTask {

    private String store_list;

    public CancelStoreInfoAsyncTask(Context context, AsyncTaskCallbacks callbacks){
        super(context, callbacks);
        request_code = 229;
    }
    @Override
    protected int preProc(String... params) {
        // With no arguments the task reports 100 and store_list stays unset.
        if(params.length == 0){ return 100; }

        store_list = params[0];
        return 0;
    }

    @Override
    protected int mainProc() {
        String sql;

        DtbOrders dtb_orders = new DtbOrders(context);
        // quoteList makes each list entry its own quoted literal, so the input a, 'b' becomes
        // 'a','b' inside the in clause.
        sql = "delete from dtb_orders where consignee_code in ( " + quoteList(store_list) + " )";

        dtb_orders.delete(sql);
        dtb_orders.close();

        // A new adapter is opened for the reload because the first one was closed after the
        // delete.
        dtb_orders = new DtbOrders(context);
        String list = dtb_orders.select();
        dtb_orders.close();

        run_info.setDeliveryList(list);
        run_info.save();

        return 0;
    }

    @Override
    protected int termProc() {
        return 0;//should be zero.
    }

    // each comma separated value becomes a single SQL literal
    private static String quoteList(String values) {
        StringBuilder sb = new StringBuilder();
        for (String item : values.split(",")) {
            String v = item.trim();
            // A value already wrapped in single quotes is unwrapped and its doubled quotes undone,
            // so 'O''Neil' gives O'Neil before it is quoted again; double quoted values are
            // unwrapped the same way.
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1).replace("''", "'");
            } else if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
            }
            if (sb.length() > 0) { sb.append(","); }
            // Single quotes inside a value are doubled so they cannot end the literal early; an
            // empty input still splits into one entry and yields ''.
            sb.append("'").append(v.replace("'", "''")).append("'");
        }
        return sb.toString();
    }

}
