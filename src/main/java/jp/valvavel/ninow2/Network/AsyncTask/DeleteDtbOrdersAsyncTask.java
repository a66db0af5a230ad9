/*
 * Deletes the local orders whose distribution_id is in a comma separated list, then reads back the
 * remaining orders and saves them as run_info's delivery list. No network call is made; preProc
 * only keeps the list.
 */
package jp.valvavel.ninow2.Network.AsyncTask;

import android.content.Context;

import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;
import jp.valvavel.ninow2.Network.Core.AsyncTaskCallbacks;

public class DeleteDtbOrdersAsyncTask extends BaseAsyncTask {
    String id_list;

    public DeleteDtbOrdersAsyncTask(Context context, AsyncTaskCallbacks callbacks){
        super(context, callbacks);
        request_code = 290;
    }

    @Override
    protected int preProc(String... params) {
        // With no arguments the task reports 100 and id_list stays unset.
        if(params.length == 0){ return 100; }

        id_list   = params[0];

        return 0;
    }

    @Override
    protected int mainProc() {
        String list;

        DtbOrders dtb_orders = new DtbOrders(context);
        // The where clause is appended to the table's bare delete statement; quoteList turns 3, 7
        // into '3','7'.
        dtb_orders.delete(dtb_orders.getDeleteStatment() + " where distribution_id in ( " + quoteList(id_list) + " )");
        dtb_orders.close();

        // A second adapter is used for the reload because the first one was closed after the
        // delete.
        DtbOrders dtb_orders_reload = new DtbOrders(context);
        list = dtb_orders_reload.select();
        dtb_orders_reload.close();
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
            // A value wrapped in double quotes, such as "a""b", is unwrapped to a"b; single quoted
            // values are unwrapped the same way and have their doubled quotes undone.
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1).replace("''", "'");
            } else if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
            }
            if (sb.length() > 0) { sb.append(","); }
            // Single quotes are doubled, so it's becomes 'it''s'; entries after the first are
            // preceded by a comma.
            sb.append("'").append(v.replace("'", "''")).append("'");
        }
        return sb.toString();
    }

}
