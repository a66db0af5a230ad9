package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

import jp.valvavel.ninow2.Common.OperationLog;

/**
 * Adapter for mtb_trucks, the cars. Built like MtbDrivers: the server's truck records go in
 * under their own id.
 */
public class MtbTrucks extends MtbDrivers {
    public MtbTrucks(Context context) {
        super(context);
    }

    /** {"<id>":{"partner_id":…,"name":…}}, "" when there is none. */
    @Override
    public String select2(String where) {
        String sql = "SELECT `_id`, `partner_id`, `name` FROM mtb_trucks";
        if (!"".equals(where)) {
            sql += " WHERE " + where;
        }
        JSONObject trucks = new JSONObject();
        try (Cursor c = db_mgr.raw_query(sql)) {
            while (c.moveToNext()) {
                trucks.put(String.valueOf(c.getInt(0)), new JSONObject().put("partner_id", c.getString(1)).put("name", c.getString(2)));
            }
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return "";
        }
        return trucks.length() == 0 ? "" : trucks.toString();
    }

    @Override
    public String getInsertStatement(JSONObject truck) {
        try {
            return "INSERT INTO mtb_trucks ( `_id`, `company_id`, `base_id`, `partner_id`, `name` ) VALUES ( "
                    + truck.getInt("id") + ", "
                    + truck.getInt("company_id") + ", "
                    + truck.getInt("base_id") + ", "
                    + (truck.isNull("partner_id") ? 0 : truck.getInt("partner_id")) + ", "
                    + DatabaseUtils.sqlEscapeString(truck.getString("name")) + " )";
        } catch (JSONException e) {
            OperationLog.getInstance().exception(e);
            return "";
        }
    }

    @Override
    public String getDeleteStatment() {
        return "DELETE FROM mtb_trucks";
    }
}
