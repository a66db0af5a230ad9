/*
 * Hands web-page script the string produced by DtbOrders.select. setContext must be called before
 * get_data, because each call builds a new DtbOrders from the stored context.
 */
package jp.valvavel.ninow2.Data;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.valvavel.ninow2.IO.DB.Adapter.DtbOrders;

public class CourseInfo {
    /* Singleton */
    public static CourseInfo instance = new CourseInfo();

    private Context context;

    public static CourseInfo getInstance()
    {
        return instance;
    }

    /**
     * Set context
     *
     * @param ctx
     */
    public void setContext(Context ctx)
    {
        context = ctx;
    }

    @JavascriptInterface
    public String get_data(String arg) {
        // A new adapter is made per call and closed as soon as its result string is taken.
        DtbOrders order = new DtbOrders(context);
        String ret = order.select();
        order.close();
        return ret;
    }

}
