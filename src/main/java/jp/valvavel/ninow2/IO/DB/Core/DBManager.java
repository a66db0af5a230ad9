package jp.valvavel.ninow2.IO.DB.Core;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import jp.valvavel.ninow2.Common.OperationLog;

/**
 * The app's one database. The adapters share it: each opens it when made and closes it when done,
 * and it stays open while any of them still holds it. The tables are made when the database is
 * first created.
 */
public class DBManager {
    private static final String DB_NAME = "ninow2.db";
    private static final int DB_VERSION = 1;

    private static final String[] SCHEMA = {
            "CREATE TABLE dtb_orders (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER, distribution_id INTEGER, order_no " +
                "TEXT, order_date TEXT, sub_voucher_no TEXT, voucher_no TEXT, conveyance_type INTEGER, " +
                "pickup_type INTEGER, transport_type INTEGER, charge_type INTEGER, pickup_date TEXT, " +
                "pickup_time_order INTEGER, pickup_time_from TEXT, pickup_time_to TEXT, pickup_range TEXT, " +
                "pickup_memo TEXT, delivery_date TEXT, delivery_time_order INTEGER, delivery_time_from " +
                "TEXT, delivery_time_to TEXT, delivery_range TEXT, delivery_memo TEXT, handling_memo TEXT, " +
                "additional_memo TEXT, special_contents TEXT, delivery_no TEXT, shipment_no TEXT, " +
                "req_number INTEGER, req_num_unit TEXT, req_weight INTEGER, req_weight_unit TEXT, " +
                "req_volume INTEGER, req_volume_unit TEXT, req_unit_load INTEGER, report_number INTEGER, " +
                "report_num_unit TEXT, report_weight INTEGER, report_weight_unit TEXT, report_volume " +
                "INTEGER, report_volume_unit TEXT, line_no TEXT, line_order_no TEXT, line_part_number " +
                "INTEGER, line_tracking_no TEXT, line_license_plate_no TEXT, line_seq_no INTEGER, " +
                "line_branch_no TEXT, line_order_control_no TEXT, line_owner_product_code TEXT, " +
                "line_contractor_product_code TEXT, line_product_name1 TEXT, line_product_name2 TEXT, " +
                "line_product_name TEXT, line_unit_load INTEGER, line_req_number INTEGER, line_num_unit " +
                "TEXT, line_weight INTEGER, line_weight_unit TEXT, line_volume INTEGER, line_volume_unit " +
                "TEXT, line_quantity INTEGER, line_quantity_unit TEXT, dimensions TEXT, package_code TEXT, " +
                "package_name TEXT, baggage_handling_memo TEXT, line_fares INTEGER, shipper_code TEXT, " +
                "shipper_name TEXT, shipper_section_code TEXT, shipper_section_name TEXT, shipper_contact " +
                "TEXT, shipper_phone TEXT, shipper_address TEXT, shipper_post_code TEXT, client_id INTEGER, " +
                "client_code TEXT, client_name TEXT, client_section_code TEXT, client_section_name TEXT, " +
                "client_phone TEXT, client_address TEXT, client_post_code TEXT, consignee_code TEXT, " +
                "consignee_name TEXT, consignee_section_code TEXT, consignee_section_name TEXT, " +
                "consignee_contact TEXT, consignee_phone TEXT, consignee_address TEXT, consignee_post_code " +
                "TEXT, consignee_lat REAL, consignee_lon REAL, carrier_id INTEGER, carrier_code TEXT, " +
                "carrier_name TEXT, carrier_center_code_from TEXT, carrier_center_name_from TEXT, " +
                "carrier_center_phone_from TEXT, carrier_center_code_to TEXT, carrier_center_name_to TEXT, " +
                "billing_id INTEGER, billing_code TEXT, billing_name TEXT, billing_section_code TEXT, " +
                "billing_section_name TEXT, shipping_code TEXT, shipping_name TEXT, shipping_section_code " +
                "TEXT, shipping_section_name TEXT, shipping_phone TEXT, shipping_address_code TEXT, " +
                "shipping_address TEXT, destination_code TEXT, destination_name TEXT, " +
                "destination_section_code TEXT, destination_section_name TEXT, destination_contact_code " +
                "TEXT, destination_contact TEXT, destination_phone TEXT, destination_city_code TEXT, " +
                "destination_address_code TEXT, destination_address TEXT, destination_post_code TEXT, " +
                "seal_number INTEGER, seal_num_unit TEXT, seal_weight INTEGER, seal_weight_unit TEXT, " +
                "seal_volume INTEGER, seal_volume_unit TEXT, instruction_no TEXT, route_id INTEGER, " +
                "transmission_order_no INTEGER, size INTEGER, luggage_type INTEGER, service_type INTEGER, " +
                "is_weight INTEGER, is_contact INTEGER, is_before_vote INTEGER, previous_check_time TEXT, " +
                "previous_check_result INTEGER, waste_disposal TEXT, base_fare INTEGER, incidental_charge " +
                "INTEGER, insurance_code INTEGER, insurance_clime INTEGER, insurance_fee INTEGER, tax_code " +
                "INTEGER, item_price INTEGER, item_tax INTEGER, total_fare INTEGER, total_tax_free INTEGER, " +
                "regist_time TEXT, regist_check_time TEXT, loaded_time TEXT, is_send_loaded INTEGER, " +
                "start_time TEXT, pickup_time TEXT, delivery_time TEXT, is_send_delivery INTEGER, " +
                "return_time TEXT, unloaded_time TEXT, receipt_time TEXT, storage_id INTEGER, next_status " +
                "INTEGER, status INTEGER, cancel_loading_reason TEXT, cancel_loading_reason_text TEXT, " +
                "cancel_reason TEXT, cancel_reason_text TEXT, cancel_after_reason TEXT, " +
                "cancel_after_reason_text TEXT, cancel_process INTEGER, driver TEXT, proc_date TEXT, " +
                "direction INTEGER, dist_pickup_type INTEGER, dist_transport_type INTEGER, " +
                "order_delivery_time TEXT, payment_type TEXT, payment_amount TEXT, billing_number INTEGER, " +
                "is_receipt_payment INTEGER, is_trade_in INTEGER, trade_in_num INTEGER, is_exchange " +
                "INTEGER, is_recycle INTEGER, registrant_id INTEGER, created TEXT, modified TEXT, " +
                "return_center_time TEXT, destination_start_time TEXT" +
                ")",
            "CREATE TABLE dtb_images (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER, distribution_id INTEGER, order_no " +
                "TEXT, voucher_no TEXT, sub_voucher_no TEXT, route_id INTEGER, transmission_order_no " +
                "INTEGER, image_type INTEGER, seq_no INTEGER, image_path TEXT, create_time TEXT, edit_path " +
                "TEXT, edit_time TEXT, thumbnail TEXT, is_send INTEGER, created TEXT, modified TEXT, driver " +
                "INTEGER" +
                ")",
            "CREATE TABLE dtb_medias (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER" +
                ")",
            "CREATE TABLE dtb_transport_records (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ")",
            "CREATE TABLE dtb_unload_images (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, proc_date TEXT, from_id INTEGER, to_id INTEGER, " +
                "order_id INTEGER, distribution_id INTEGER, order_no TEXT, instruct_no TEXT, route_id " +
                "INTEGER, image_type INTEGER, seq_no INTEGER, image_path TEXT, create_time TEXT, edit_path " +
                "TEXT, edit_time TEXT, thumbnail TEXT, is_send INTEGER, created TEXT, modified TEXT, driver " +
                "INTEGER" +
                ")",
            "CREATE TABLE dtb_routes (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, no INTEGER, created TEXT, modified TEXT" +
                ")",
            "CREATE TABLE dtb_order_comments (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, order_no TEXT, voucher_no TEXT, " +
                "sub_voucher_no TEXT, client_id INTEGER, consignee_name TEXT, consignee_address TEXT, " +
                "consignee_phone TEXT, memo TEXT, registrant_id INTEGER, created TEXT, modified TEXT" +
                ")",
            "CREATE TABLE dtb_shipper_base (" +
                "_id INTEGER PRIMARY KEY, code TEXT, name TEXT" +
                ")",
            "CREATE TABLE dtb_company_base (" +
                "_id INTEGER PRIMARY KEY, code TEXT, name TEXT" +
                ")",
            "CREATE TABLE mtb_partners (" +
                "_id INTEGER PRIMARY KEY, code TEXT, name TEXT, kana TEXT" +
                ")",
            "CREATE TABLE mtb_drivers (" +
                "_id INTEGER PRIMARY KEY, company_id INTEGER, base_id INTEGER, partner_id INTEGER, name " +
                "TEXT, phone TEXT, seq_no INTEGER, status INTEGER, created TEXT, modified TEXT, " +
                "registrant_id INTEGER" +
                ")",
            "CREATE TABLE mtb_trucks (" +
                "_id INTEGER PRIMARY KEY, company_id INTEGER, base_id INTEGER, partner_id INTEGER, name " +
                "TEXT, license_plate TEXT" +
                ")"
    };

    private static DBManager instance = new DBManager();

    private Context context;
    private Helper helper;
    private SQLiteDatabase db;
    private int users = 0;

    public static DBManager getInstance() {
        return instance;
    }

    private DBManager() {}

    public synchronized void set_context(Context context) {
        Context app = context.getApplicationContext();
        if (app != this.context) {
            // Another app instance (a test's): its own database.
            if (helper != null) helper.close();
            helper = null;
            db = null;
            users = 0;
            this.context = app;
        }
    }

    public synchronized void open() {
        if (helper == null) helper = new Helper(context);
        if (db == null || !db.isOpen()) db = helper.getWritableDatabase();
        users++;
    }

    public synchronized void close() {
        if (users > 0 && --users == 0 && helper != null) {
            helper.close();
            db = null;
        }
    }

    public synchronized Cursor raw_query(String sql) {
        OperationLog.getInstance().sql(sql);
        return database().rawQuery(sql, null);
    }

    /** Runs one statement; an empty one is skipped. Gives the rows changed, or -1 on an error. */
    public synchronized long exec_sql(String sql) {
        if (sql == null || sql.trim().isEmpty()) return 0;
        OperationLog.getInstance().sql(sql);
        try (SQLiteStatement statement = database().compileStatement(sql)) {
            return statement.executeUpdateDelete();
        } catch (SQLException e) {
            OperationLog.getInstance().exception(e);
            return -1;
        }
    }

    /** Runs one statement with its values bound to its ? marks. */
    public synchronized void exec_sql(String sql, Object[] args) {
        OperationLog.getInstance().sql(sql);
        database().execSQL(sql, args);
    }

    private SQLiteDatabase database() {
        // An adapter used after its own close() reopens the database.
        if (db == null || !db.isOpen()) open();
        return db;
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SCHEMA) db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
