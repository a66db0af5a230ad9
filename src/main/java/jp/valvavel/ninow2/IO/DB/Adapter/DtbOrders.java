/*
 * Moves delivery slip records of the dtb_orders table between SQLite rows and JSON. Reading goes
 * through select2, which builds one SELECT with a fixed column list, reads each cursor row by
 * position into a JSONObject and returns all rows as a JSON array string. Writing takes two steps:
 * getInsertStatement or getUpdateStatement turns a JSONObject into SQL text, then insert, update
 * or delete hand that text to the DBManager. The constructor opens the DBManager and close()
 * closes it, so every query and statement belongs between those two calls. createJson builds a
 * one-row array of defaults for a new slip, and escapeQuotes prepares the input of both statement
 * builders.
 */
package jp.valvavel.ninow2.IO.DB.Adapter;

import android.content.Context;
import android.database.Cursor;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Common.Utility;
import jp.valvavel.ninow2.Data.Config.RunInfo;
import jp.valvavel.ninow2.IO.DB.Core.DBManager;
import jp.valvavel.ninow2.IO.DB.Core.ITableAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 配送伝票テーブルクラス
 */
public class DtbOrders implements ITableAdapter {

	/** DBManager */
	DBManager db_mgr;

	/**
	 * Text of the query that select2 is building or last built. select2 assigns it fresh before
	 * appending, so text from an earlier call never carries over. Because it is an instance field,
	 * every select2 call on the same adapter writes to this one value.
	 */
	String sql = "";
	//-------------------------------------------------------
	// コンストラクタ
	// @param context Context
	//-------------------------------------------------------
	public DtbOrders( Context context ) {
		// The context is set and open() is called during construction, so a new adapter is ready
		// for select2, insert, update and delete at once; close() below is the matching call.
		db_mgr = DBManager.getInstance();
		db_mgr.set_context( context );
		db_mgr.open();
	}

	//-------------------------------------------------------
	// 指定された配送伝票データをテーブルから取得
	// @param where WHERE句
	// @return 配送伝票データ(JSON)
	//-------------------------------------------------------
	@Override
	public String select2( String where ) {
		// The order of this list fixes the index that every cursor read below uses: `_id` is 0,
		// `consignee_lat` is 92, `storage_id` is 164 and `return_center_time` is 191. Inserting,
		// removing or moving a column shifts every later index, so the getInt, getString and
		// getDouble calls below must be renumbered with it.
		sql = "SELECT `_id`, `order_id`, `distribution_id`, `order_no`, `order_date`, `sub_voucher_no`, `voucher_no`, " +
				"`conveyance_type`, `pickup_type`, `transport_type`, `charge_type`, " +
				"`pickup_date`, `pickup_time_order`, `pickup_time_from`, `pickup_time_to`, " +
				"`pickup_range`, `pickup_memo`, " +
				"`delivery_date`, `delivery_time_order`, `delivery_time_from`, `delivery_time_to`,`delivery_range`, `delivery_memo`, " +
				"`handling_memo`, `additional_memo`, `special_contents`, " +
				"`delivery_no`, `shipment_no`, " +
				"`req_number`, `req_num_unit`, `req_weight`, `req_weight_unit`, `req_volume`, `req_volume_unit`, `req_unit_load`, " +
				"`report_number`, `report_num_unit`, `report_weight`, `report_weight_unit`, `report_volume`, `report_volume_unit`, " +
				"`line_no`, `line_order_no`, `line_part_number`, `line_tracking_no`, `line_license_plate_no`, `line_seq_no`, " +
				"`line_branch_no`, `line_order_control_no`, `line_owner_product_code`, `line_contractor_product_code`, " +
				"`line_product_name1`, `line_product_name2`, `line_product_name`, `line_unit_load`, " +
				"`line_req_number`, `line_num_unit`, `line_weight`, `line_weight_unit`, `line_volume`, `line_volume_unit`, " +
				"`line_quantity`, `line_quantity_unit`, " +
				"`dimensions`, `package_code`, `package_name`, `baggage_handling_memo`, `line_fares`, " +
				"`shipper_code`, `shipper_name`, `shipper_section_code`, `shipper_section_name`, `shipper_contact`, `shipper_phone`, `shipper_address`, `shipper_post_code`, " +
				"`client_id`, `client_code`, `client_name`, `client_section_code`, `client_section_name`, `client_phone`, `client_address`, `client_post_code`, " +
				"`consignee_code`, `consignee_name`, `consignee_section_code`, `consignee_section_name`, `consignee_contact`, `consignee_phone`, `consignee_address`, `consignee_post_code`," +
				"`consignee_lat`, `consignee_lon`," +
				"`carrier_id`, `carrier_code`, `carrier_name`, `carrier_center_code_from`, `carrier_center_name_from`, `carrier_center_phone_from`, `carrier_center_code_to`, `carrier_center_name_to`, " +
				"`billing_id`, `billing_code`, `billing_name`, `billing_section_code`, `billing_section_name`, " +
				"`shipping_code`, `shipping_name`, `shipping_section_code`, `shipping_section_name`, `shipping_phone`, `shipping_address_code`, `shipping_address`, " +
				"`destination_code`, `destination_name`, `destination_section_code`, `destination_section_name`, `destination_contact_code`, `destination_contact`," +
				" `destination_phone`, `destination_city_code`, `destination_address_code`, `destination_address`, `destination_post_code`, " +
				"`seal_number`, `seal_num_unit`, `seal_weight`, `seal_weight_unit`, `seal_volume`, `seal_volume_unit`, `instruction_no`, " +
				"`route_id`, `transmission_order_no`, `size`, `luggage_type`, `service_type`, `is_weight`, `is_contact`, `is_before_vote`, `previous_check_time`, `previous_check_result`, " +
				" `waste_disposal`, `base_fare`, `incidental_charge`, `insurance_code`, `insurance_clime`, `insurance_fee`, `tax_code`, `item_price`, `item_tax`, `total_fare`, " +
				"`total_tax_free`, `regist_time`, `regist_check_time`, `loaded_time`, `is_send_loaded`, `start_time`, `pickup_time`, `delivery_time`, `is_send_delivery`," +
				" `return_time`, `unloaded_time`, `receipt_time`, `storage_id`, `next_status`, `status`, `cancel_loading_reason`, `cancel_loading_reason_text`," +
				" `cancel_reason`, `cancel_reason_text`, `cancel_after_reason`, `cancel_after_reason_text`, " +
				"`cancel_process`, `driver`, `proc_date`, `direction`, `dist_pickup_type`, `dist_transport_type`, `order_delivery_time`, `payment_type`, `payment_amount`, " +
				"`billing_number`, `is_receipt_payment`, `is_trade_in`, `trade_in_num`, `is_exchange`, `is_recycle`, `registrant_id`, `created`, `modified`, `return_center_time` " +
				"FROM dtb_orders";
		// Only an exact empty string means no filter. Any other text is appended as it stands
		// after WHERE, so select2("status = 1") runs "... FROM dtb_orders WHERE status = 1 order
		// by ...". The argument must therefore be a complete SQL condition; nothing here quotes or
		// rewrites it.
		if( !"".equals(where) ) {
			sql += " WHERE " + where;
		}
		// ORDER BY is appended after the optional WHERE, as SQL requires. Rows sort by
		// transmission_order_no first; rows sharing a number are then ordered by transport_type,
		// and after that by consignee name, section, contact and address. Rows with
		// transmission_order_no 2 and 1 come out as 1 then 2, whatever their consignee names.
		sql += " order by transmission_order_no, transport_type, consignee_name, consignee_section_name, consignee_contact, consignee_address";

		// 実行
		Cursor cursor = db_mgr.raw_query(sql);
		// No matching rows returns an empty string, not "[]", so callers have to test for ""
		// before parsing the result as a JSON array.
		if( 0 >= cursor.getCount() ) {
			return "";
		}
		// Each row becomes one object in this array, kept in the ORDER BY order above.
		JSONArray array = new JSONArray();
		JSONObject obj;
		try {
			if( 0 < cursor.getCount() ) {
				// moveToNext returns false after the last row and so ends the loop; for three rows
				// it returns true three times and the array gets three objects.
				while( cursor.moveToNext() ) {
					// A fresh object per row keeps each row's values apart; putting one reused
					// object into the array would make every element the same reference.
					obj = new JSONObject();
					// The `_id` column is published under the key "id". getUpdateStatement reads
					// "id" back to build its WHERE _id clause, so this key name links reading and
					// updating.
					obj.put( "id", cursor.getInt(0) );
					obj.put( "order_id", cursor.getInt(1) );
					obj.put( "distribution_id", cursor.getInt(2) );
					obj.put( "order_no", cursor.getString(3) );
					obj.put( "order_date", cursor.getString(4) );
					obj.put( "sub_voucher_no", cursor.getString(5) );
					obj.put( "voucher_no", cursor.getString(6) );
					// Type and code columns are read with getInt and stored as JSON numbers, text
					// columns with getString. The getter chosen here sets the JSON type that the
					// statement builders later read back with getInt or getString.
					obj.put( "conveyance_type", cursor.getInt(7) );
					obj.put( "pickup_type", cursor.getInt(8) );
					obj.put( "transport_type", cursor.getInt(9) );
					obj.put( "charge_type", cursor.getInt(10) );

					obj.put( "pickup_date", cursor.getString(11) );
					// pickup_time_order is numeric, while the from and to times beside it stay
					// text.
					obj.put( "pickup_time_order", cursor.getInt(12) );
					obj.put( "pickup_time_from", cursor.getString(13) );
					obj.put( "pickup_time_to", cursor.getString(14) );
					obj.put( "pickup_range", cursor.getString(15) );
					obj.put( "pickup_memo", cursor.getString(16) );

					obj.put( "delivery_date", cursor.getString(17) );
					obj.put( "delivery_time_order", cursor.getInt(18) );
					obj.put( "delivery_time_from", cursor.getString(19) );
					obj.put( "delivery_time_to", cursor.getString(20) );
					obj.put( "delivery_range", cursor.getString(21) );
					obj.put( "delivery_memo", cursor.getString(22) );

					obj.put( "handling_memo", cursor.getString(23) );
					obj.put( "additional_memo", cursor.getString(24) );
					obj.put( "special_contents", cursor.getString(25) );
					obj.put( "delivery_no", cursor.getString(26) );
					obj.put( "shipment_no", cursor.getString(27) );

					// Quantity columns come in value and unit pairs: the amount is read as an int
					// and its unit, such as the PCE or KG that createJson uses, as text.
					obj.put( "req_number", cursor.getInt(28) );
					obj.put( "req_num_unit", cursor.getString(29) );
					obj.put( "req_weight", cursor.getInt(30) );
					obj.put( "req_weight_unit", cursor.getString(31) );
					obj.put( "req_volume", cursor.getInt(32) );
					obj.put( "req_volume_unit", cursor.getString(33) );
					obj.put( "req_unit_load", cursor.getInt(34) );

					// The report_ group mirrors the req_ group but has no unit_load column, so the
					// next index after report_volume_unit at 40 is line_no at 41.
					obj.put( "report_number", cursor.getInt(35) );
					obj.put( "report_num_unit", cursor.getString(36) );
					obj.put( "report_weight", cursor.getInt(37) );
					obj.put( "report_weight_unit", cursor.getString(38) );
					obj.put( "report_volume", cursor.getInt(39) );
					obj.put( "report_volume_unit", cursor.getString(40) );

					obj.put( "line_no", cursor.getString(41) );
					obj.put( "line_order_no", cursor.getString(42) );
					obj.put( "line_part_number", cursor.getInt(43) );
					obj.put( "line_tracking_no", cursor.getString(44) );
					obj.put( "line_license_plate_no", cursor.getString(45) );
					obj.put( "line_seq_no", cursor.getInt(46) );

					obj.put( "line_branch_no", cursor.getString(47) );
					obj.put( "line_order_control_no", cursor.getString(48) );
					obj.put( "line_owner_product_code", cursor.getString(49) );
					obj.put( "line_contractor_product_code", cursor.getString(50) );
					obj.put( "line_product_name1", cursor.getString(51) );
					obj.put( "line_product_name2", cursor.getString(52) );
					obj.put( "line_product_name", cursor.getString(53) );
					obj.put( "line_unit_load", cursor.getInt(54) );

					obj.put( "line_req_number", cursor.getInt(55) );
					obj.put( "line_num_unit", cursor.getString(56) );
					obj.put( "line_weight", cursor.getInt(57) );
					obj.put( "line_weight_unit", cursor.getString(58) );
					obj.put( "line_volume", cursor.getInt(59) );
					obj.put( "line_volume_unit", cursor.getString(60) );

					obj.put( "line_quantity", cursor.getInt(61) );
					obj.put( "line_quantity_unit", cursor.getString(62) );

					obj.put( "dimensions", cursor.getString(63) );
					obj.put( "package_code", cursor.getString(64) );
					obj.put( "package_name", cursor.getString(65) );
					obj.put( "baggage_handling_memo", cursor.getString(66) );

					obj.put( "line_fares", cursor.getInt(67) );

					// Each party block takes a contiguous run of indexes: shipper takes 68 to 75,
					// and client starts at 76 with its numeric client_id.
					obj.put( "shipper_code", cursor.getString(68) );
					obj.put( "shipper_name", cursor.getString(69) );
					obj.put( "shipper_section_code", cursor.getString(70) );
					obj.put( "shipper_section_name", cursor.getString(71) );
					obj.put( "shipper_contact", cursor.getString(72) );
					obj.put( "shipper_phone", cursor.getString(73) );
					obj.put( "shipper_address", cursor.getString(74) );
					obj.put( "shipper_post_code", cursor.getString(75) );

					obj.put( "client_id", cursor.getInt(76) );
					obj.put( "client_code", cursor.getString(77) );
					obj.put( "client_name", cursor.getString(78) );
					obj.put( "client_section_code", cursor.getString(79) );
					obj.put( "client_section_name", cursor.getString(80) );
					obj.put( "client_phone", cursor.getString(81) );
					obj.put( "client_address", cursor.getString(82) );
					obj.put( "client_post_code", cursor.getString(83) );

					obj.put( "consignee_code", cursor.getString(84) );
					obj.put( "consignee_name", cursor.getString(85) );
					obj.put( "consignee_section_code", cursor.getString(86) );
					obj.put( "consignee_section_name", cursor.getString(87) );
					obj.put( "consignee_contact", cursor.getString(88) );
					obj.put( "consignee_phone", cursor.getString(89) );
					obj.put( "consignee_address", cursor.getString(90) );
					obj.put( "consignee_post_code", cursor.getString(91) );

					// The coordinates are the only columns read with getDouble, so fractional
					// values survive; both statement builders write them back unquoted, with 0.0
					// for null.
					obj.put( "consignee_lat", cursor.getDouble(92) );
					obj.put( "consignee_lon", cursor.getDouble(93) );

					// carrier_id and billing_id are the numeric keys of their blocks; the other
					// carrier and billing fields are text.
					obj.put( "carrier_id", cursor.getInt(94) );
					obj.put( "carrier_code", cursor.getString(95) );
					obj.put( "carrier_name", cursor.getString(96) );
					obj.put( "carrier_center_code_from", cursor.getString(97) );
					obj.put( "carrier_center_name_from", cursor.getString(98) );
					obj.put( "carrier_center_phone_from", cursor.getString(99) );
					obj.put( "carrier_center_code_to", cursor.getString(100) );
					obj.put( "carrier_center_name_to", cursor.getString(101) );

					obj.put( "billing_id", cursor.getInt(102) );
					obj.put( "billing_code", cursor.getString(103) );
					obj.put( "billing_name", cursor.getString(104) );
					obj.put( "billing_section_code", cursor.getString(105) );
					obj.put( "billing_section_name", cursor.getString(106) );

					obj.put( "shipping_code", cursor.getString(107) );
					obj.put( "shipping_name", cursor.getString(108) );
					obj.put( "shipping_section_code", cursor.getString(109) );
					obj.put( "shipping_section_name", cursor.getString(110) );
					obj.put( "shipping_phone", cursor.getString(111) );
					obj.put( "shipping_address_code", cursor.getString(112) );
					obj.put( "shipping_address", cursor.getString(113) );

					obj.put( "destination_code", cursor.getString(114) );
					obj.put( "destination_name", cursor.getString(115) );
					obj.put( "destination_section_code", cursor.getString(116) );
					obj.put( "destination_section_name", cursor.getString(117) );
					obj.put( "destination_contact_code", cursor.getString(118) );
					obj.put( "destination_contact", cursor.getString(119) );

					obj.put( "destination_phone", cursor.getString(120) );
					obj.put( "destination_city_code", cursor.getString(121) );
					obj.put( "destination_address_code", cursor.getString(122) );
					obj.put( "destination_address", cursor.getString(123) );
					obj.put( "destination_post_code", cursor.getString(124) );

					// The seal_ columns repeat the value and unit pattern of req_ and report_,
					// ending with instruction_no at 131.
					obj.put( "seal_number", cursor.getInt(125) );
					obj.put( "seal_num_unit", cursor.getString(126) );
					obj.put( "seal_weight", cursor.getInt(127) );
					obj.put( "seal_weight_unit", cursor.getString(128) );
					obj.put( "seal_volume", cursor.getInt(129) );
					obj.put( "seal_volume_unit", cursor.getString(130) );
					obj.put( "instruction_no", cursor.getString(131) );

					obj.put( "route_id", cursor.getInt(132) );
					obj.put( "transmission_order_no", cursor.getInt(133) );
					obj.put( "size", cursor.getInt(134) );
					obj.put( "luggage_type", cursor.getInt(135) );
					obj.put( "service_type", cursor.getInt(136) );
					// Flags such as is_weight, is_contact and is_before_vote are read as ints, so
					// a stored 1 appears in the JSON as the number 1 rather than true.
					obj.put( "is_weight", cursor.getInt(137) );
					obj.put( "is_contact", cursor.getInt(138) );
					obj.put( "is_before_vote", cursor.getInt(139) );
					obj.put( "previous_check_time", cursor.getString(140) );
					obj.put( "previous_check_result", cursor.getInt(141) );

					obj.put( "waste_disposal", cursor.getString(142) );
					// Money and tax columns from base_fare to total_tax_free are all read with
					// getInt, so they appear in the JSON as whole numbers.
					obj.put( "base_fare", cursor.getInt(143) );
					obj.put( "incidental_charge", cursor.getInt(144) );
					obj.put( "insurance_code", cursor.getInt(145) );
					obj.put( "insurance_clime", cursor.getInt(146) );
					obj.put( "insurance_fee", cursor.getInt(147) );
					obj.put( "tax_code", cursor.getInt(148) );
					obj.put( "item_price", cursor.getInt(149) );
					obj.put( "item_tax", cursor.getInt(150) );
					obj.put( "total_fare", cursor.getInt(151) );
					obj.put( "total_tax_free", cursor.getInt(152) );

					// Time columns are passed on as the stored text; nothing here parses or
					// reformats them.
					obj.put( "regist_time", cursor.getString(153) );
					obj.put( "regist_check_time", cursor.getString(154) );
					obj.put( "loaded_time", cursor.getString(155) );
					obj.put( "is_send_loaded", cursor.getInt(156) );
					obj.put( "start_time", cursor.getString(157) );
					obj.put( "pickup_time", cursor.getString(158) );
					obj.put( "delivery_time", cursor.getString(159) );
					obj.put( "is_send_delivery", cursor.getInt(160) );
					obj.put( "return_time", cursor.getString(161) );
					obj.put( "unloaded_time", cursor.getString(162) );
					obj.put( "receipt_time", cursor.getString(163) );

					// storage_id is read here but appears in neither the INSERT column list nor
					// the UPDATE SET list, so writing a row back through the statement builders
					// never sets or changes it.
					obj.put( "storage_id", cursor.getInt(164) );
					obj.put( "next_status", cursor.getInt(165) );
					// status and next_status are read as ints; getSelectStatment filters on status
					// = 1.
					obj.put( "status", cursor.getInt(166) );
					obj.put( "cancel_loading_reason", cursor.getString(167) );
					obj.put( "cancel_loading_reason_text", cursor.getString(168) );
					obj.put( "cancel_reason", cursor.getString(169) );
					obj.put( "cancel_reason_text", cursor.getString(170) );
					obj.put( "cancel_after_reason", cursor.getString(171) );
					obj.put( "cancel_after_reason_text", cursor.getString(172) );

					obj.put( "cancel_process", cursor.getInt(173) );
					obj.put( "driver", cursor.getString(174) );
                    obj.put( "proc_date", cursor.getString(175) );

                    // direction and the two dist_ type codes are numbers; createJson starts them
                    // at 1, 2 and 2.
                    obj.put( "direction", cursor.getInt(176) );
                    obj.put( "dist_pickup_type", cursor.getInt(177) );
                    obj.put( "dist_transport_type", cursor.getInt(178) );

                    obj.put( "order_delivery_time", cursor.getString(179) );

					// payment_type and payment_amount are both read as text, the amount included.
					obj.put( "payment_type", cursor.getString(180) );
					obj.put( "payment_amount", cursor.getString(181) );

                    // billing_number is numeric and sits at index 182, right after the two payment
                    // columns.
                    obj.put( "billing_number", cursor.getInt(182) );

					// The five flags from is_receipt_payment to is_recycle are written by
					// getInsertStatement with a 0 default but are absent from the UPDATE SET list,
					// so getUpdateStatement leaves them as they are.
					obj.put( "is_receipt_payment", cursor.getInt(183) );
					obj.put( "is_trade_in", cursor.getInt(184) );
					obj.put( "trade_in_num", cursor.getInt(185) );
					obj.put( "is_exchange", cursor.getInt(186) );
					obj.put( "is_recycle", cursor.getInt(187) );

					// registrant_id, created and modified close the row. return_center_time is
					// read last, at index 191; column names, not positions, tie it to the INSERT,
					// where it follows receipt_time.
					obj.put( "registrant_id", cursor.getInt(188) );
					obj.put( "created", cursor.getString(189) );
					obj.put( "modified", cursor.getString(190) );
					obj.put( "return_center_time", cursor.getString(191) );

					// The object is added only after all 192 reads for the row have run, so a
					// partly filled row never reaches the array.
					array.put( obj );
				}
			}
		} catch( JSONException ex ) {
			OperationLog.getInstance().exception(ex);
			return "";
		}
		cursor.close(); // カーソルを閉じる

		// The result is compact JSON text of the form [{"id":1,"order_id":...},...], one object
		// per row.
		return array.toString();
	}

	//-------------------------------------------------------
	// 配送伝票データをテーブルから全件取得
	// @return 配送伝票データ(JSON)
	//-------------------------------------------------------
	@Override
	public String select() {
		// The empty string is select2's no-filter value, so this returns every row in the same
		// ORDER BY order, or "" when the table is empty.
		return select2( "" );
	}

	//-------------------------------------------------------
	// SQL実行
	// @param sql SQL文
	// @return Cursor カーソル
	//-------------------------------------------------------
	@Override
	public Cursor select( String sql ) {
		// The cursor is returned open and unread; the caller owns it and must close it. No column
		// list or ordering is added, so the SQL text must be complete, such as the text from
		// getSelectStatment.
		return db_mgr.raw_query( sql );
	}

	//-------------------------------------------------------
	// 指定されたデータをテーブルに追加
	// @param data INSERT文
	// @return 実行結果
	//-------------------------------------------------------
	@Override
	public long insert( String data ) {
		// The statement text goes unchanged to exec_sql and its long result is returned as it is;
		// this class gives that value no meaning of its own. It expects full INSERT text such as
		// getInsertStatement builds, so a "" returned by that builder should be caught before
		// calling.
		long id = 0L;
		id = db_mgr.exec_sql(data);
		return id;
	}

	//-------------------------------------------------------
	// 指定されたデータをテーブルから更新
	// @param data UPDATE文
	// @return 実行結果
	//-------------------------------------------------------
	@Override
	public long update( String data ) {
		// Same path as insert: the full UPDATE text, normally from getUpdateStatement, goes to
		// exec_sql and its result is returned. insert, update and delete differ only in name, so
		// the statement text alone decides what happens.
		long id = 0L;
		id = db_mgr.exec_sql(data);
		return id;
	}

	//-------------------------------------------------------
	// 指定されたデータをテーブルから削除
	// @param data DELETE文
	// @return 実行結果
	//-------------------------------------------------------
	@Override
	public long delete( String data ) {
		// Takes full DELETE text such as getDeleteStatment returns; a statement without WHERE
		// empties the table.
		long id = 0L;
		id = db_mgr.exec_sql(data);
		return id;
	}

	//-------------------------------------------------------
	// テーブルを閉じる
	//-------------------------------------------------------
	@Override
	public void close() {
		// Closes the manager opened by the constructor, so select2, insert, update and delete
		// calls belong before this one.
		db_mgr.close();
	}

	//-------------------------------------------------------
	// 指定されたデータをテーブルに追加用Statementを作成
	// @return Statement
	//-------------------------------------------------------
	public String getInsertStatement( JSONObject data ) {
		// This local sql shadows the field of the same name, so building a statement leaves the
		// text select2 stored in the field untouched.
		String sql;
		// These fourteen locals hold consignee, shipper and client text read before the VALUES
		// list is built; every one of their keys except consignee_section_name must be present in
		// data.
		String consignee_name;		// 届け先名称(コード)
		String consignee_section_name;		// 届け先部署名
		String consignee_contact;	// 届け先担当者
		String consignee_phone;		// 届け先電話番号
		String consignee_address;	// 届け先住所
		String shipper_name;
		String shipper_section_name;
		String shipper_contact;
		String shipper_phone;
		String shipper_address;
		String client_name;
		String client_section_name;
		String client_phone;
		String client_address;
		try {
			// Works on a copy in which each ' in a text value is doubled, so it's becomes it''s,
			// which SQLite reads back as it's inside the single-quoted literals below. The
			// caller's object is not changed, and numbers, booleans and JSON null keep their type,
			// so isNull, getInt and getDouble behave as on the original.
			data = escapeQuotes( data );

			// getString throws JSONException when a key is missing, which ends the method with "",
			// so consignee_name, contact, phone and address are required keys.
			consignee_name = data.getString("consignee_name");
			// isNull is true both for a JSON null and for a missing key, so this one consignee
			// field may be absent and is then written as ''.
			consignee_section_name = data.isNull("consignee_section_name") ? "" : data.getString("consignee_section_name");
			consignee_contact = data.getString("consignee_contact");
			consignee_phone = data.getString("consignee_phone");
			consignee_address = data.getString("consignee_address");

			// Shipper and client names, sections, phones and addresses are read without a null
			// guard and so are required keys too.
			shipper_name = data.getString("shipper_name");
			shipper_section_name = data.getString("shipper_section_name");
			shipper_contact = data.getString("shipper_contact");
			shipper_phone = data.getString("shipper_phone");
			shipper_address = data.getString("shipper_address");

			client_name = data.getString("client_name");
			client_section_name = data.getString("client_section_name");
			client_phone = data.getString("client_phone");
			client_address = data.getString("client_address");


			// The VALUES list appended below must follow this column order one for one. `_id` and
			// `storage_id` are not listed, so an id key in data is not written. return_center_time
			// comes after receipt_time here, not last as in select2, and its value is appended at
			// the same place below; moving a column here means moving its value too.
			sql = "INSERT INTO dtb_orders ( " +
					"`order_id`, `distribution_id`, `order_no`, `order_date`, `sub_voucher_no`, `voucher_no`, " +
					"`conveyance_type`, `pickup_type`, `transport_type`, `charge_type`, " +
					"`pickup_date`, `pickup_time_order`, `pickup_time_from`, `pickup_time_to`, " +
					"`pickup_range`, `pickup_memo`, " +
					"`delivery_date`, `delivery_time_order`, `delivery_time_from`, `delivery_time_to`,`delivery_range`, `delivery_memo`, " +
					"`handling_memo`, `additional_memo`, `special_contents`, " +
					"`delivery_no`, `shipment_no`, " +
					"`req_number`, `req_num_unit`, `req_weight`, `req_weight_unit`, `req_volume`, `req_volume_unit`, `req_unit_load`, " +
					"`report_number`, `report_num_unit`, `report_weight`, `report_weight_unit`, `report_volume`, `report_volume_unit`, " +
					"`line_no`, `line_order_no`, `line_part_number`, `line_tracking_no`, `line_license_plate_no`, `line_seq_no`, " +
					"`line_branch_no`, `line_order_control_no`, `line_owner_product_code`, `line_contractor_product_code`, " +
					"`line_product_name1`, `line_product_name2`, `line_product_name`, `line_unit_load`, " +
					"`line_req_number`, `line_num_unit`, `line_weight`, `line_weight_unit`, `line_volume`, `line_volume_unit`, " +
					"`line_quantity`, `line_quantity_unit`, " +
					"`dimensions`, `package_code`, `package_name`, `baggage_handling_memo`, `line_fares`, " +
					"`shipper_code`, `shipper_name`, `shipper_section_code`, `shipper_section_name`, `shipper_contact`, `shipper_phone`, `shipper_address`, `shipper_post_code`, " +
					"`client_id`, `client_code`, `client_name`, `client_section_code`, `client_section_name`, `client_phone`, `client_address`, `client_post_code`, " +
					"`consignee_code`, `consignee_name`, `consignee_section_code`, `consignee_section_name`, `consignee_contact`, `consignee_phone`, `consignee_address`, `consignee_post_code`," +
					"`consignee_lat`, `consignee_lon`, " +
					"`carrier_id`, `carrier_code`, `carrier_name`, `carrier_center_code_from`, `carrier_center_name_from`, `carrier_center_phone_from`, `carrier_center_code_to`, `carrier_center_name_to`, " +
					"`billing_id`, `billing_code`, `billing_name`, `billing_section_code`, `billing_section_name`, " +
					"`shipping_code`, `shipping_name`, `shipping_section_code`, `shipping_section_name`, `shipping_phone`, `shipping_address_code`, `shipping_address`, " +
					"`destination_code`, `destination_name`, `destination_section_code`, `destination_section_name`, `destination_contact_code`, `destination_contact`," +
					" `destination_phone`, `destination_city_code`, `destination_address_code`, `destination_address`, `destination_post_code`, " +
					"`seal_number`, `seal_num_unit`, `seal_weight`, `seal_weight_unit`, `seal_volume`, `seal_volume_unit`, `instruction_no`, " +
					"`route_id`, `transmission_order_no`, `size`, `luggage_type`, `service_type`, `is_weight`, `is_contact`, `is_before_vote`, `previous_check_time`, `previous_check_result`, " +
					" `waste_disposal`, `base_fare`, `incidental_charge`, `insurance_code`, `insurance_clime`, `insurance_fee`, `tax_code`, `item_price`, `item_tax`, `total_fare`, " +
					"`total_tax_free`, `regist_time`, `regist_check_time`,`loaded_time`, `is_send_loaded`, `start_time`, `pickup_time`, `delivery_time`, `is_send_delivery`," +
					" `return_time`, `unloaded_time`, `receipt_time`, `return_center_time`, `next_status`, `status`, `cancel_loading_reason`, `cancel_loading_reason_text`," +
					" `cancel_reason`, `cancel_reason_text`, `cancel_after_reason`, `cancel_after_reason_text`, " +
					"`cancel_process`, `driver`, `proc_date`, `direction`, `dist_pickup_type`, `dist_transport_type`, `order_delivery_time`, `payment_type`, `payment_amount`, " +
					"`billing_number`, `is_receipt_payment`, `is_trade_in`, `trade_in_num`, `is_exchange`, `is_recycle`, `registrant_id`, `created`, `modified` ) VALUES ( ";

			// order_id and distribution_id have no null guard: a missing key, a JSON null or a
			// non-numeric value makes getInt throw and the method returns "". A value of 12
			// appends "12,".
			sql += data.getInt("order_id")                                       + ",";
			sql += data.getInt("distribution_id")                                + ",";
			// Text columns share one pattern: the value inside single quotes followed by a comma,
			// so "A-1" becomes 'A-1',. The quotes doubled by escapeQuotes keep a value such as
			// it's inside one literal.
			sql += "'"  + data.getString("order_no")                        + "',";
			sql += "'"  + data.getString("order_date")                      + "',";
			sql += "'"  + data.getString("sub_voucher_no")                  + "',";
			sql += "'"  + data.getString("voucher_no")                      + "',";
			// Optional numeric columns use isNull to fall back to 0: {"conveyance_type":null} or
			// no such key appends "0,", while 3 appends "3,". The value is left unquoted, so it
			// reaches SQL as a number.
			sql += ( data.isNull("conveyance_type") ? 0 : data.getInt("conveyance_type") )        			 	    + ",";
			sql += ( data.isNull("pickup_type") ? 0 : data.getInt("pickup_type") )                                  + ",";
			sql += ( data.isNull("transport_type") ? 0 : data.getInt("transport_type") )                                + ",";
			sql += ( data.isNull("charge_type") ? 0 : data.getInt("charge_type") )                                   + ",";
			// Date and time text is copied as it is; no format check happens here, so the stored
			// text is whatever the JSON held.
			sql += "'"  + data.getString("pickup_date")                     + "',";
			sql += ( data.isNull("pickup_time_order") ? 0 : data.getInt("pickup_time_order") )                       + ",";
			sql += "'"  + data.getString("pickup_time_from")                + "',";
			sql += "'"  + data.getString("pickup_time_to")                  + "',";
			sql += "'"  + data.getString("pickup_range")                    + "',";
			sql += "'"  + data.getString("pickup_memo")                     + "',";
			sql += "'"  + data.getString("delivery_date")                   + "',";
			sql += ( data.isNull("delivery_time_order") ? 0 : data.getInt("delivery_time_order") )                       + ",";
			sql += "'"  + data.getString("delivery_time_from")              + "',";
			sql += "'"  + data.getString("delivery_time_to")                + "',";
			sql += "'"  + data.getString("delivery_range")                  + "',";
			sql += "'"  + data.getString("delivery_memo")                   + "',";
			sql += "'"  + data.getString("handling_memo")                   + "',";
			sql += "'"  + data.getString("additional_memo")                 + "',";
			sql += "'"  + data.getString("special_contents")                + "',";
			sql += "'"  + data.getString("delivery_no")                     + "',";
			sql += "'"  + data.getString("shipment_no")                     + "',";

			// Amount and unit alternate: each amount goes in unquoted with 0 for null, and its
			// unit is quoted and required.
			sql += ( data.isNull("req_number") ? 0 : data.getInt("req_number") ) + ",";
			sql += "'"  + data.getString("req_num_unit")        + "',";
			sql += ( data.isNull("req_weight") ? 0 :  data.getInt("req_weight") )                 + ",";
			sql += "'"  + data.getString("req_weight_unit")          + "',";
			sql += ( data.isNull("req_volume") ? 0 :  data.getInt("req_volume") )                 + ",";
			sql += "'"  + data.getString("req_volume_unit")          + "',";
			sql += ( data.isNull("req_unit_load") ? 0 :  data.getInt("req_unit_load") ) + ",";
			sql += ( data.isNull("report_number") ? 0 :  data.getInt("report_number") )           + ",";
			sql += "'"  + data.getString("report_num_unit")             + "',";
			sql += ( data.isNull("report_weight") ? 0 :  data.getInt("report_weight") )     + ",";
			sql += "'"  + data.getString("report_weight_unit")               + "',";
			sql += ( data.isNull("report_volume") ? 0 :  data.getInt("report_volume") )       + ",";
			sql += "'"  + data.getString("report_volume_unit")              + "',";
			// line_no is appended unquoted with a 0 fallback, so its value must be a number,
			// numeric text or null; other text makes getInt throw.
			sql += ( data.isNull("line_no") ? 0 : data.getInt("line_no")  ) + ",";
			sql += "'"  + data.getString("line_order_no")                    + "',";
			sql += "'"  + data.getString("line_part_number")                 + "',";
			sql += "'"  + data.getString("line_tracking_no")                 + "',";
			sql += "'"  + data.getString("line_license_plate_no")            + "',";
			sql += ( data.isNull("line_seq_no") ? 0 : data.getInt("line_seq_no") )          + ",";
			sql += "'"  + data.getString("line_branch_no")                  + "',";
			sql += "'"  + data.getString("line_order_control_no")           + "',";
			sql += "'"  + data.getString("line_owner_product_code")         + "',";
			sql += "'"  + data.getString("line_contractor_product_code")    + "',";
			sql += "'"  + data.getString("line_product_name1")              + "',";
			sql += "'"  + data.getString("line_product_name2")               + "',";
			sql += "'"  + data.getString("line_product_name")               + "',";
			sql += ( data.isNull("line_unit_load") ? 0 :  data.getInt("line_unit_load") )           + ",";
			sql += ( data.isNull("line_req_number") ? 0 :  data.getInt("line_req_number") ) + ",";
			sql += "'"  + data.getString("line_num_unit")                   + "',";
			sql += ( data.isNull("line_weight") ? 0 :  data.getInt("line_weight") )               + ",";
			sql += "'"  + data.getString("line_weight_unit")                     + "',";
			sql += ( data.isNull("line_volume") ? 0 :  data.getInt("line_volume") )               + ",";
			sql += "'"  + data.getString("line_volume_unit")                    + "',";
			sql += ( data.isNull("line_quantity") ? 0 :  data.getInt("line_quantity") )           + ",";
			sql += "'"  + data.getString("line_quantity_unit")                   + "',";
			sql += "'"  + data.getString("dimensions")                          + "',";
			sql += "'"  + data.getString("package_code")                         + "',";
			sql += "'"  + data.getString("package_name")                         + "',";
			sql += "'"  + data.getString("baggage_handling_memo")               + "',";
			sql += ( data.isNull("line_fares") ? 0 :  data.getInt("line_fares") )                   + ",";
			sql += "'"  + data.getString("shipper_code")               + "',";
			// From here on the pre-read locals supply the shipper, client and consignee text named
			// by them; the other values of these blocks are read from data in place.
			sql += "'"  + shipper_name                       + "',";
			sql += "'"  + data.getString("shipper_section_code")       + "',";
			sql += "'"  + shipper_section_name       + "',";
			sql += "'"  + shipper_contact              + "',";
			sql += "'"  + shipper_phone                + "',";
			sql += "'"  + shipper_address                    + "',";
			sql += "'"  + data.getString("shipper_post_code")       + "',";
			sql += ( data.isNull("client_id") ? 0 :  data.getInt("client_id") )                   + ",";
			sql += "'"  + data.getString("client_code")                 + "',";
			sql += "'"  + client_name                     + "',";
			sql += "'"  + data.getString("client_section_code")         + "',";
			sql += "'"  + client_section_name         + "',";
			sql += "'"  + client_phone                  + "',";
			sql += "'"  + client_address                     + "',";
			sql += "'"  + data.getString("client_post_code")         + "',";
			sql += "'"  + data.getString("consignee_code")                 + "',";
			sql += "'"  + consignee_name                     + "',";
			sql += "'"  + data.getString("consignee_section_code")         + "',";
			// Using the local here means a null or missing consignee_section_name is written as ''
			// instead of stopping the method.
			sql += "'"  + consignee_section_name         + "',";
			sql += "'"  + consignee_contact                  + "',";
			sql += "'"  + consignee_phone                    + "',";
			sql += "'"  + consignee_address                      + "',";
			sql += "'"  + data.getString("consignee_post_code")         + "',";
			// Coordinates are appended unquoted in Java's double form: 35.68 appends "35.68," and
			// a null or missing value appends "0.0,".
			sql += (data.isNull("consignee_lat") ? 0.0 : data.getDouble("consignee_lat")) + ",";
			sql += (data.isNull("consignee_lon") ? 0.0 : data.getDouble("consignee_lon")) + ",";
			sql += ( data.isNull("carrier_id") ? 0 :  data.getInt("carrier_id") )                   + ",";
			sql += "'"  + data.getString("carrier_code")               + "',";
			sql += "'"  + data.getString("carrier_name")                     + "',";
			sql += "'"  + data.getString("carrier_center_code_from")   + "',";
			sql += "'"  + data.getString("carrier_center_name_from")   + "',";
			sql += "'"  + data.getString("carrier_center_phone_from") + "',";
			sql += "'"  + data.getString("carrier_center_code_to")     + "',";
			sql += "'"  + data.getString("carrier_center_name_to")     + "',";
			sql += ( data.isNull("billing_id") ? 0 :  data.getInt("billing_id") )                   + ",";
			sql += "'"  + data.getString("billing_code")               + "',";
			sql += "'"  + data.getString("billing_name")                     + "',";
			sql += "'"  + data.getString("billing_section_code")       + "',";
			sql += "'"  + data.getString("billing_section_name")       + "',";
			sql += "'"  + data.getString("shipping_code")              + "',";
			sql += "'"  + data.getString("shipping_name")                    + "',";
			sql += "'"  + data.getString("shipping_section_code")      + "',";
			sql += "'"  + data.getString("shipping_section_name")      + "',";
			sql += "'"  + data.getString("shipping_phone")             + "',";
			sql += "'"  + data.getString("shipping_address_code")      + "',";
			sql += "'"  + data.getString("shipping_address")                 + "',";
			sql += "'"  + data.getString("destination_code")           + "',";
			sql += "'"  + data.getString("destination_name")                 + "',";
			sql += "'"  + data.getString("destination_section_code")   + "',";
			sql += "'"  + data.getString("destination_section_name")   + "',";
			sql += "'"  + data.getString("destination_contact_code")   + "',";
			sql += "'"  + data.getString("destination_contact")        + "',";
			sql += "'"  + data.getString("destination_phone")          + "',";
			sql += "'"  + data.getString("destination_city_code")      + "',";
			sql += "'"  + data.getString("destination_address_code")   + "',";
			sql += "'"  + data.getString("destination_address")              + "',";
			sql += "'"  + data.getString("destination_post_code")      + "',";
			// The seal amounts use the same 0 fallback as the req_ and report_ amounts, with
			// quoted units between them.
			sql += ( data.isNull("seal_number") ? 0 :  data.getInt("seal_number") )               + ",";
			sql += "'"  + data.getString("seal_num_unit")             + "',";
			sql += ( data.isNull("seal_weight") ? 0 :  data.getInt("seal_weight") )     + ",";
			sql += "'"  + data.getString("seal_weight_unit")           + "',";
			sql += ( data.isNull("seal_volume") ? 0 :  data.getInt("seal_volume") )       + ",";
			sql += "'"  + data.getString("seal_volume_unit")           + "',";
			sql += "'"  + data.getString("instruction_no")             + "',";
			// route_id and transmission_order_no default to 0; select2 sorts on
			// transmission_order_no first, so a 0 places the row ahead of every row with a
			// positive number.
			sql += ( data.isNull("route_id") ? 0 :  data.getInt("route_id") )                     + ",";
			sql += ( data.isNull("transmission_order_no") ? 0 :  data.getInt("transmission_order_no") ) + ",";
			sql += "'"  + data.getString("size")                               + "',";
			sql += ( data.isNull("luggage_type") ? 0 :  data.getInt("luggage_type") )                   + ",";
			sql += ( data.isNull("service_type") ? 0 :  data.getInt("service_type") )                   + ",";
			sql += ( data.isNull("is_weight") ? 0 :  data.getInt("is_weight") )                           + ",";
			sql += ( data.isNull("is_contact") ? 0 :  data.getInt("is_contact") )                       + ",";
			// A JSON true or a nonzero number is stored as 1. false, 0, null or a missing key are all
			// stored as 0.
			sql += ( (data.optBoolean("is_before_vote") || data.optInt("is_before_vote") != 0) ? 1 : 0 )   + ",";
			sql += "'"  + data.getString("previous_check_time")      + "',";
			sql += "'"  + data.getString("previous_check_result")      + "',";
			sql += "'"  + data.getString("waste_disposal")             + "',";
			sql += ( data.isNull("base_fare") ? 0 :  data.getInt("base_fare") )                       + ",";
			sql += ( data.isNull("incidental_charge") ? 0 :  data.getInt("incidental_charge") )               + ",";
			sql += ( data.isNull("insurance_code") ? 0 :  data.getInt("insurance_code") )                   + ",";
			sql += ( data.isNull("insurance_clime") ? 0 :  data.getInt("insurance_clime") )               + ",";
			sql += ( data.isNull("insurance_fee") ? 0 :  data.getInt("insurance_fee") )                   + ",";
			sql += ( data.isNull("tax_code") ? 0 :  data.getInt("tax_code") )                           + ",";
			sql += ( data.isNull("item_price") ? 0 :  data.getInt("item_price") )                     + ",";
			sql += ( data.isNull("item_tax") ? 0 :  data.getInt("item_tax") )                               + ",";
			sql += ( data.isNull("total_fare") ? 0 :  data.getInt("total_fare") )                       + ",";
			sql += ( data.isNull("total_tax_free") ? 0 :  data.getInt("total_tax_free") )                   + ",";
			sql += "'"  + data.getString("regist_time")                + "',";
			sql += "'"  + data.getString("regist_check_time") + "',";
			sql += "'"  + data.getString("loaded_time")                     + "',";
			// is_send_loaded and is_send_delivery follow the numeric pattern with 0 for null, so
			// an absent flag is stored as 0.
			sql += ( data.isNull("is_send_loaded") ? 0 :  data.getInt("is_send_loaded") )                               + ",";
			sql += "'"  + data.getString("start_time")                              + "',";
			sql += "'"  + data.getString("pickup_time")                             + "',";
			sql += "'"  + data.getString("delivery_time")                           + "',";
			sql += ( data.isNull("is_send_delivery") ? 0 :  data.getInt("is_send_delivery") )           + ",";
			sql += "'"  + data.getString("return_time")                             + "',";
			sql += "'"  + data.getString("unloaded_time")                           + "',";
			sql += "'"  + data.getString("receipt_time")                            + "',";
			sql += "'"  + data.getString("return_center_time")                      + "',";
			// next_status and status default to 0; getSelectStatment picks only rows whose status
			// is 1, so a row inserted without a status is not among them.
			sql += ( data.isNull("next_status") ? 0 :  data.getInt("next_status") )                        + ",";
			sql += ( data.isNull("status") ? 0 :  data.getInt("status") )                                   + ",";
			// The cancel reason codes and texts are all quoted text on insert, and each of their
			// keys is required.
			sql += "'"  + data.getString("cancel_loading_reason")                   + "',";
			sql += "'"  + data.getString("cancel_loading_reason_text")              + "',";
			sql += "'"  + data.getString("cancel_reason")                           + "',";
			sql += "'"  + data.getString("cancel_reason_text")                      + "',";
			sql += "'"  + data.getString("cancel_after_reason")                     + "',";
			sql += "'"  + data.getString("cancel_after_reason_text")                + "',";

			sql += ( data.isNull("cancel_process") ? 0 :  data.getInt("cancel_process") ) + ",";
			// driver is written as a number with 0 for null; numeric text such as "7" is accepted
			// because getInt converts it.
			sql += ( data.isNull("driver") ? 0 :  data.getInt("driver") ) + ",";
			sql += "'" + data.getString("proc_date") + "',";

			// direction and the two dist_ types default to 0 here, whereas createJson supplies 1,
			// 2 and 2.
			sql += ( data.isNull("direction") ? 0 :  data.getInt("direction") )	+ ",";
			sql += ( data.isNull("dist_pickup_type") ? 0 :  data.getInt("dist_pickup_type") )	+ ",";
			sql += ( data.isNull("dist_transport_type") ? 0 :  data.getInt("dist_transport_type") ) + ",";

			sql += "'" + data.getString("order_delivery_time") + "',";

			// payment_type and payment_amount are, with consignee_section_name, the only text
			// columns here with a null guard; both become '' when null or missing.
			sql += "'" + (data.isNull("payment_type") ? "" : data.getString("payment_type")) + "',";
			sql += "'" + (data.isNull("payment_amount") ? "" : data.getString("payment_amount")) + "',";

            // The five flags after billing_number are written with a 0 default; createJson leaves
            // them out, so a row built from its output stores 0 in each.
            sql += ( data.isNull("billing_number") ? 0 :  data.getInt("billing_number") ) + ",";
			sql += ( data.isNull("is_receipt_payment") ? 0 :  data.getInt("is_receipt_payment") ) + ",";
			sql += ( data.isNull("is_trade_in") ? 0 :  data.getInt("is_trade_in") ) + ",";
			sql += ( data.isNull("trade_in_num") ? 0 :  data.getInt("trade_in_num") ) + ",";
			sql += ( data.isNull("is_exchange") ? 0 :  data.getInt("is_exchange") ) + ",";
			sql += ( data.isNull("is_recycle") ? 0 :  data.getInt("is_recycle") ) + ",";

			// registrant_id defaults to 0; createJson fills it from RunInfo's driver id.
			sql += ( data.isNull("registrant_id") ? 0 :  data.getInt("registrant_id") )                            + ",";
			sql += "'"  + data.getString("created")                             + "',";
			// The last value has no trailing comma and the closing parenthesis follows; a value
			// appended after this one needs a comma added before it.
			sql += "'"  + data.getString("modified")                            + "'";
			sql += " )";
		}
		catch( JSONException ex ) {
			OperationLog.getInstance().exception(ex);
			return "";
		}

		return sql;
	}

	//-------------------------------------------------------
	// 指定されたデータでテーブルを更新する用Statementを作成
	// @return Statement
	//-------------------------------------------------------
	public String getUpdateStatement( JSONObject data ) {
		// This local also shadows the sql field, as in getInsertStatement.
		String sql;
		String consignee_name;		// 届け先名称(コード)
		String consignee_section_name;		// 届け先部署名
		String consignee_contact;	// 届け先担当者
		String consignee_phone;		// 届け先電話番号
		String consignee_address;	// 届け先住所
		String shipper_name;
		String shipper_section_name;
		String shipper_contact;
		String shipper_phone;
		String shipper_address;
		String client_name;
		String client_section_name;
		String client_phone;
		String client_address;
		// Holds the 0 or 1 written for is_before_vote.
		int is_before_vote;
		try {
			// Same quote-doubled copy as in getInsertStatement, so a text value containing ' stays
			// one literal and the caller's object is unchanged.
			data = escapeQuotes( data );

			// These reads check that the listed keys exist: a missing one throws and the method
			// returns "". The SET list below reads the same keys again straight from data rather
			// than from these locals.
			consignee_name = data.getString("consignee_name");
			consignee_section_name =  data.isNull("consignee_section_name") ? "" : data.getString("consignee_section_name");		// 届け先部署名
			consignee_contact = data.getString("consignee_contact");
			consignee_phone = data.getString("consignee_phone");
			consignee_address = data.getString("consignee_address");

			shipper_name = data.getString("shipper_name");
			shipper_section_name = data.getString("shipper_section_name");
			shipper_contact = data.getString("shipper_contact");
			shipper_phone = data.getString("shipper_phone");
			shipper_address = data.getString("shipper_address");

			client_name = data.getString("client_name");
			client_section_name = data.getString("client_section_name");
			client_phone = data.getString("client_phone");
			client_address = data.getString("client_address");

			// JSON true or a nonzero number becomes 1. false, 0, null or a missing key become 0. The
			// result is written unquoted into the SET list.
			boolean before_vote = data.optBoolean("is_before_vote") || data.optInt("is_before_vote") != 0;
			is_before_vote = !before_vote ? 0 : 1;

			// order_id, distribution_id, order_no, storage_id and the five flags from
			// is_receipt_payment to is_recycle are not in this SET list, so an update leaves those
			// columns as they were.
			sql = "UPDATE dtb_orders SET ";
			sql += "order_date = '"  + data.getString("order_date") + "', ";
			sql += "sub_voucher_no = '"  + data.getString("sub_voucher_no") + "', ";
			sql += "voucher_no = '"  + data.getString("voucher_no") + "', ";
			// conveyance_type, pickup_type, transport_type, delivery_time_order, client_id and
			// carrier_id are read without a null guard here, unlike in getInsertStatement, so an
			// update needs each of them present and numeric.
			sql += "conveyance_type = " + data.getInt("conveyance_type") + ", ";
			sql += "pickup_type = " + data.getInt("pickup_type") + ", ";
			sql += "transport_type = " + data.getInt("transport_type") + ", ";
			// Guarded numeric columns follow the insert pattern: a null or missing value writes 0,
			// as in "charge_type = 0, ".
			sql += "charge_type = " + (data.isNull("charge_type") ? 0 :  data.getInt("charge_type")) + ", ";
			// Text columns are written as name = 'value' followed by a comma and space; only the
			// last assignment before WHERE has none.
			sql += "pickup_date = '"  + data.getString("pickup_date") + "', ";
			sql += "pickup_time_order = " + (data.isNull("pickup_time_order") ? 0 :  data.getInt("pickup_time_order")) + ", ";
			sql += "pickup_time_from = '"  + data.getString("pickup_time_from") + "', ";
			sql += "pickup_time_to = '"  + data.getString("pickup_time_to") + "', ";
			sql += "pickup_range = '"  + data.getString("pickup_range") + "', ";
			sql += "pickup_memo = '"  + data.getString("pickup_memo") + "', ";
			sql += "delivery_date = '"  + data.getString("delivery_date") + "', ";
			sql += "delivery_time_order = " + data.getInt("delivery_time_order") + ", ";
			sql += "delivery_time_from = '"  + data.getString("delivery_time_from") + "', ";
			sql += "delivery_time_to = '"  + data.getString("delivery_time_to") + "', ";
			sql += "delivery_range = '"  + data.getString("delivery_range") + "', ";
			sql += "delivery_memo = '"  + data.getString("delivery_memo") + "', ";
			sql += "handling_memo = '"  + data.getString("handling_memo") + "', ";
			sql += "additional_memo = '"  + data.getString("additional_memo") + "', ";
			sql += "special_contents = '"  + data.getString("special_contents") + "', ";
			sql += "delivery_no = '"  + data.getString("delivery_no") + "', ";
			sql += "shipment_no = '"  + data.getString("shipment_no") + "', ";
			// Quantities repeat the value and unit pairing: amounts unquoted with a 0 fallback,
			// units quoted and required.
			sql += "req_number = " + (data.isNull("req_number") ? 0 : data.getInt("req_number")) + ", ";
			sql += "req_num_unit = '"  + data.getString("req_num_unit") + "', ";
			sql += "req_weight = " + (data.isNull("req_weight") ? 0 : data.getInt("req_weight")) + ", ";
			sql += "req_weight_unit = '"  + data.getString("req_weight_unit") + "', ";
			sql += "req_volume = " + (data.isNull("req_volume") ? 0 : data.getInt("req_volume")) + ", ";
			sql += "req_volume_unit = '"  + data.getString("req_volume_unit") + "', ";
			sql += "req_unit_load = " + (data.isNull("req_unit_load") ? 0 : data.getInt("req_unit_load")) + ", ";
			sql += "report_number = " + (data.isNull("report_number") ? 0 : data.getInt("report_number")) + ", ";
			sql += "report_num_unit = '"  + data.getString("report_num_unit") + "', ";
			sql += "report_weight = " + (data.isNull("report_weight") ? 0 : data.getInt("report_weight")) + ", ";
			sql += "report_weight_unit = '"  + data.getString("report_weight_unit") + "', ";
			sql += "report_volume = " + (data.isNull("report_volume") ? 0 : data.getInt("report_volume")) + ", ";
			sql += "report_volume_unit = '"  + data.getString("report_volume_unit") + "', ";
			sql += "line_no = '"  + data.getString("line_no") + "', ";
			sql += "line_order_no = '"  + data.getString("line_order_no") + "', ";
			sql += "line_part_number = " + (data.isNull("line_part_number") ? 0 : data.getInt("line_part_number")) + ", ";
			sql += "line_tracking_no = '"  + data.getString("line_tracking_no") + "', ";
			sql += "line_license_plate_no = '"  + data.getString("line_license_plate_no") + "', ";
			sql += "line_seq_no = " + (data.isNull("line_seq_no") ? 0 : data.getInt("line_seq_no")) + ", ";
			sql += "line_branch_no = '"  + data.getString("line_branch_no") + "', ";
			sql += "line_order_control_no = '"  + data.getString("line_order_control_no") + "', ";
			sql += "line_owner_product_code = '"  + data.getString("line_owner_product_code") + "', ";
			sql += "line_contractor_product_code = '"  + data.getString("line_contractor_product_code") + "', ";
			sql += "line_product_name1 = '"  + data.getString("line_product_name1") + "', ";
			sql += "line_product_name2 = '"  + data.getString("line_product_name2") + "', ";
			sql += "line_product_name = '"  + data.getString("line_product_name") + "', ";
			sql += "line_unit_load = " + (data.isNull("line_unit_load") ? 0 : data.getInt("line_unit_load")) + ", ";
			sql += "line_req_number = " + (data.isNull("line_req_number") ? 0 : data.getInt("line_req_number")) + ", ";
			sql += "line_num_unit = '"  + data.getString("line_num_unit") + "', ";
			sql += "line_weight = " + (data.isNull("line_weight") ? 0 : data.getInt("line_weight")) + ", ";
			sql += "line_weight_unit = '"  + data.getString("line_weight_unit") + "', ";
			sql += "line_volume = " + (data.isNull("line_volume") ? 0 : data.getInt("line_volume")) + ", ";
			sql += "line_volume_unit = '"  + data.getString("line_volume_unit") + "', ";
			sql += "line_quantity = " + (data.isNull("line_quantity") ? 0 : data.getInt("line_quantity")) + ", ";
			sql += "line_quantity_unit = '"  + data.getString("line_quantity_unit") + "', ";
			sql += "dimensions = '"  + data.getString("dimensions") + "', ";
			sql += "package_code = '"  + data.getString("package_code") + "', ";
			sql += "package_name = '"  + data.getString("package_name") + "', ";
			sql += "baggage_handling_memo = '"  + data.getString("baggage_handling_memo") + "', ";
			sql += "line_fares = " + (data.isNull("line_fares") ? 0 : data.getInt("line_fares")) + ", ";
			sql += "shipper_code = '"  + data.getString("shipper_code") + "', ";
			sql += "shipper_name = '"  + data.getString("shipper_name") + "', ";
			sql += "shipper_section_code = '"  + data.getString("shipper_section_code") + "', ";
			sql += "shipper_section_name = '"  + data.getString("shipper_section_name") + "', ";
			sql += "shipper_contact = '"  + data.getString("shipper_contact") + "', ";
			sql += "shipper_phone = '"  + data.getString("shipper_phone") + "', ";
			sql += "shipper_address = '"  + data.getString("shipper_address") + "', ";
			sql += "shipper_post_code = '"  + data.getString("shipper_post_code") + "', ";
			sql += "client_id = " + data.getInt("client_id") + ", ";
			sql += "client_code = '"  + data.getString("client_code") + "', ";
			sql += "client_name = '"  + data.getString("client_name") + "', ";
			sql += "client_section_code = '"  + data.getString("client_section_code") + "', ";
			sql += "client_section_name = '"  + data.getString("client_section_name") + "', ";
			sql += "client_phone = '"  + data.getString("client_phone") + "', ";
			sql += "client_address = '"  + data.getString("client_address") + "', ";
			sql += "client_post_code = '"  + data.getString("client_post_code") + "', ";
			sql += "consignee_code = '"  + data.getString("consignee_code") + "', ";
			sql += "consignee_name = '"  + data.getString("consignee_name") + "', ";
			sql += "consignee_section_code = '"  + data.getString("consignee_section_code") + "', ";
			sql += "consignee_section_name = '"  + data.getString("consignee_section_name") + "', ";
			sql += "consignee_contact = '"  + data.getString("consignee_contact") + "', ";
			sql += "consignee_phone = '"  + data.getString("consignee_phone") + "', ";
			sql += "consignee_address = '"  + data.getString("consignee_address") + "', ";
			sql += "consignee_post_code = '"  + data.getString("consignee_post_code") + "', ";
			// Coordinates are written unquoted; a null gives "consignee_lat = 0.0, ".
			sql += "consignee_lat = " + (data.isNull("consignee_lat") ? 0.0 : data.getDouble("consignee_lat")) + ", ";
			sql += "consignee_lon = " + (data.isNull("consignee_lon") ? 0.0 : data.getDouble("consignee_lon")) + ", ";
			sql += "carrier_id = " + data.getInt("carrier_id") + ", ";
			sql += "carrier_code = '"  + data.getString("carrier_code") + "', ";
			sql += "carrier_name = '"  + data.getString("carrier_name") + "', ";
			sql += "carrier_center_code_from = '"  + data.getString("carrier_center_code_from") + "', ";
			sql += "carrier_center_name_from = '"  + data.getString("carrier_center_name_from") + "', ";
			sql += "carrier_center_phone_from = '"  + data.getString("carrier_center_phone_from") + "', ";
			sql += "carrier_center_code_to = '"  + data.getString("carrier_center_code_to") + "', ";
			sql += "carrier_center_name_to = '"  + data.getString("carrier_center_name_to") + "', ";
			sql += "billing_id = " + (data.isNull("billing_id") ? 0 : data.getInt("billing_id")) + ", ";
			sql += "billing_code = '"  + data.getString("billing_code") + "', ";
			sql += "billing_name = '"  + data.getString("billing_name") + "', ";
			sql += "billing_section_code = '"  + data.getString("billing_section_code") + "', ";
			sql += "billing_section_name = '"  + data.getString("billing_section_name") + "', ";
			sql += "shipping_code = '"  + data.getString("shipping_code") + "', ";
			sql += "shipping_name = '"  + data.getString("shipping_name") + "', ";
			sql += "shipping_section_code = '"  + data.getString("shipping_section_code") + "', ";
			sql += "shipping_section_name = '"  + data.getString("shipping_section_name") + "', ";
			sql += "shipping_phone = '"  + data.getString("shipping_phone") + "', ";
			sql += "shipping_address_code = '"  + data.getString("shipping_address_code") + "', ";
			sql += "shipping_address = '"  + data.getString("shipping_address") + "', ";
			sql += "destination_code = '"  + data.getString("destination_code") + "', ";
			sql += "destination_name = '"  + data.getString("destination_name") + "', ";
			sql += "destination_section_code = '"  + data.getString("destination_section_code") + "', ";
			sql += "destination_section_name = '"  + data.getString("destination_section_name") + "', ";
			sql += "destination_contact_code = '"  + data.getString("destination_contact_code") + "', ";
			// destination_contact is the only text column with two forms: a null or missing value
			// writes the unquoted number 0, as in "destination_contact = 0, ", and any other value
			// is quoted, as in "destination_contact = 'desk', ".
			sql += "destination_contact = "  + ( data.isNull("destination_contact") ? 0 : "'"+ data.getString("destination_contact") + "'" ) + ", ";
			sql += "destination_phone = '"  + data.getString("destination_phone") + "', ";
			sql += "destination_city_code = '"  + data.getString("destination_city_code") + "', ";
			sql += "destination_address_code = '"  + data.getString("destination_address_code") + "', ";
			sql += "destination_address = '"  + data.getString("destination_address") + "', ";
			sql += "destination_post_code = '"  + data.getString("destination_post_code") + "', ";
			sql += "seal_number = " + (data.isNull("seal_number") ? 0 : data.getInt("seal_number")) + ", ";
			sql += "seal_num_unit = '"  + data.getString("seal_num_unit") + "', ";
			sql += "seal_weight = " + (data.isNull("seal_weight") ? 0 : data.getInt("seal_weight")) + ", ";
			sql += "seal_weight_unit = '"  + data.getString("seal_weight_unit") + "', ";
			sql += "seal_volume = " + (data.isNull("seal_volume") ? 0 : data.getInt("seal_volume")) + ", ";
			sql += "seal_volume_unit = '"  + data.getString("seal_volume_unit") + "', ";
			sql += "instruction_no = '"  + data.getString("instruction_no") + "', ";
			sql += "route_id = " + (data.isNull("route_id") ? 0 : data.getInt("route_id")) + ", ";
			sql += "transmission_order_no = " + (data.isNull("transmission_order_no") ? 0 : data.getInt("transmission_order_no")) + ", ";
			sql += "size = '"  + data.getString("size") + "', ";
			sql += "luggage_type = " + (data.isNull("luggage_type") ? 0 : data.getInt("luggage_type")) + ", ";
			sql += "service_type = " + (data.isNull("service_type") ? 0 : data.getInt("service_type")) + ", ";
			sql += "is_weight = " + (data.isNull("is_weight") ? 0 : data.getInt("is_weight")) + ", ";
			sql += "is_contact = " + (data.isNull("is_contact") ? 0 : data.getInt("is_contact")) + ", ";
			// The value computed above goes in bare, giving "is_before_vote = 1, " or
			// "is_before_vote = 0, ".
			sql += "is_before_vote = "  + is_before_vote + ", ";
			sql += "previous_check_time = '"  + data.getString("previous_check_time") + "', ";
			sql += "previous_check_result = " + (data.isNull("previous_check_result") ? 0 : data.getInt("previous_check_result")) + ", ";
			sql += "waste_disposal = '"  + data.getString("waste_disposal") + "', ";
			sql += "base_fare = " + (data.isNull("base_fare") ? 0 : data.getInt("base_fare")) + ", ";
			sql += "incidental_charge = " + (data.isNull("incidental_charge") ? 0 : data.getInt("incidental_charge")) + ", ";
			sql += "insurance_code = '"  + data.getString("insurance_code") + "', ";
			sql += "insurance_clime = " + (data.isNull("insurance_clime") ? 0 : data.getInt("insurance_clime")) + ", ";
			sql += "insurance_fee = " + (data.isNull("insurance_fee") ? 0 : data.getInt("insurance_fee")) + ", ";
			sql += "tax_code = '"  + data.getString("tax_code") + "', ";
			sql += "item_price = " + (data.isNull("item_price") ? 0 : data.getInt("item_price")) + ", ";
			sql += "item_tax = " + (data.isNull("item_tax") ? 0 : data.getInt("item_tax")) + ", ";
			sql += "total_fare = " + (data.isNull("total_fare") ? 0 : data.getInt("total_fare")) + ", ";
			sql += "total_tax_free = " + (data.isNull("total_tax_free") ? 0 : data.getInt("total_tax_free")) + ", ";
			sql += "regist_time = '"  + data.getString("regist_time") + "', ";
			sql += "regist_check_time = '"  + data.getString("regist_check_time") + "', ";
			sql += "loaded_time = '"  + data.getString("loaded_time") + "', ";
			sql += "is_send_loaded = " + (data.isNull("is_send_loaded") ? 0 : data.getInt("is_send_loaded")) + ", ";
			sql += "start_time = '"  + data.getString("start_time") + "', ";
			sql += "pickup_time = '"  + data.getString("pickup_time") + "', ";
			sql += "delivery_time = '"  + data.getString("delivery_time") + "', ";
			sql += "is_send_delivery = " + (data.isNull("is_send_delivery") ? 0 : data.getInt("is_send_delivery")) + ", ";
			sql += "return_time = '"  + data.getString("return_time") + "', ";
			sql += "unloaded_time = '"  + data.getString("unloaded_time") + "', ";
			sql += "receipt_time = '"  + data.getString("receipt_time") + "', ";
			sql += "return_center_time = '"  + data.getString("return_center_time") + "', ";
			// status and next_status default to 0 when null, as on insert.
			sql += "next_status = " + (data.isNull("next_status") ? 0 : data.getInt("next_status")) + ", ";
			sql += "status = " + (data.isNull("status") ? 0 : data.getInt("status")) + ", ";
			// The three cancel reason codes are written here as numbers with a 0 fallback, while
			// their _text companions stay quoted.
			sql += "cancel_loading_reason = " + (data.isNull("cancel_loading_reason") ? 0 : data.getInt("cancel_loading_reason")) + ", ";
			sql += "cancel_loading_reason_text = '"  + data.getString("cancel_loading_reason_text") + "', ";
			sql += "cancel_reason = " + (data.isNull("cancel_reason") ? 0 : data.getInt("cancel_reason")) + ", ";
			sql += "cancel_reason_text = '"  + data.getString("cancel_reason_text") + "', ";
			sql += "cancel_after_reason = " + (data.isNull("cancel_after_reason") ? 0 : data.getInt("cancel_after_reason")) + ", ";
			sql += "cancel_after_reason_text = '"  + data.getString("cancel_after_reason_text") + "', ";
			sql += "cancel_process = '"  + data.getString("cancel_process") + "', ";
			sql += "driver = " + (data.isNull("driver") ? 0 : data.getInt("driver")) + ", ";
			sql += "proc_date = '" + data.getString("proc_date") + "', ";

			sql += "direction = "  + (data.isNull("direction") ? 0 : data.getInt("direction")) + ", ";
			sql += "dist_pickup_type = "  + (data.isNull("dist_pickup_type") ? 0 : data.getInt("dist_pickup_type")) + ", ";
			sql += "dist_transport_type = "  + (data.isNull("dist_transport_type") ? 0 : data.getInt("dist_transport_type")) + ", ";
			sql += "order_delivery_time = '"  + data.getString("order_delivery_time") + "', ";

			// payment_type and payment_amount have no null guard in this method, so both keys must
			// be present for an update, although getInsertStatement accepts them missing.
			sql += "payment_type = '"  + data.getString("payment_type") + "', ";
			sql += "payment_amount = '"  + data.getString("payment_amount") + "', ";
            sql += "billing_number = "  + (data.isNull("billing_number") ? 0 : data.getInt("billing_number")) + ", ";

			sql += "registrant_id = "  + (data.isNull("registrant_id") ? 0 : data.getInt("registrant_id")) + ", ";

			sql += "created = '"  + data.getString("created") + "', ";
			// modified is the last assignment, so it has no trailing comma before WHERE.
			sql += "modified = '"  + data.getString("modified") + "'";
			// The row is picked by the "id" key, the name select2 gives to `_id`: 42 gives "WHERE
			// _id =42". A null or missing id gives "WHERE _id =0", which changes only a row whose
			// _id is 0.
			sql += " WHERE _id =" + ( data.isNull("id") ? 0 : data.getInt("id") );
		}
		catch( JSONException ex ) {
			// Failures return "" after logging, so update should only receive a non-empty result.
			OperationLog.getInstance().exception(ex);
			return "";
		}

		return sql;
	}

	//-------------------------------------------------------
	// テーブルの全データ削除用Statementを作成
	// @return Statement
	//-------------------------------------------------------
	public String getDeleteStatment() {
		// No WHERE clause: passed to delete(), this removes every row of dtb_orders.
		return "DELETE FROM dtb_orders";
	}

	//-------------------------------------------------------
	// テーブルからデータ取得用Statementを作成
	// @return Statement
	//-------------------------------------------------------
	public String getSelectStatment() {
		// Selects only `_id` and `order_no` of rows with status 1, ordered by `seq_no`; the text
		// is meant for select(String), which returns the open cursor.
		return "SELECT `_id`, `order_no` FROM dtb_orders WHERE `status` = 1 ORDER BY `seq_no`";
	}

	//-------------------------------------------------------
	// 文字列値のシングルクォートをSQLリテラル用にエスケープしたコピーを作成
	// @param data 元データ
	// @return エスケープ済みデータ
	//-------------------------------------------------------
	private static JSONObject escapeQuotes( JSONObject data ) throws JSONException {
		// A new object is built instead of editing data, so the caller's JSON keeps its original
		// unescaped text.
		JSONObject copy = new JSONObject();
		// data.keys() visits each top-level key once; nested objects and arrays are not walked
		// into but turned into text below.
		Iterator<String> keys = data.keys();
		while( keys.hasNext() ) {
			String key = keys.next();
			Object value = data.get( key );
			// Numbers, booleans and JSONObject.NULL keep their type, so isNull, getInt and
			// getDouble on the copy give the same answers as on the original.
			if( value instanceof Number || value instanceof Boolean || value == JSONObject.NULL ) {
				copy.put( key, value );
			} else {
				// Any other value is turned into text with String.valueOf and each ' is doubled:
				// "it's" becomes "it''s" and "''" becomes "''''". A nested JSONObject becomes its
				// JSON text, escaped the same way. Double quotes and backslashes are left as they
				// are.
				copy.put( key, String.valueOf( value ).replace( "'", "''" ) );
			}
		}
		// The copy holds exactly the keys of data, so a key missing before is still missing and
		// still makes getString throw in the builders.
		return copy;
	}

	//-------------------------------------------------------
	// 指定された配送伝票IDを元に伝票JSONを作成
	// @return JSON String
	//-------------------------------------------------------
	public String createJson( int id, String instruction_no, String order_no ) {
		// The result is an array holding one object, the same array shape select2 returns, so the
		// new slip is element 0.
		JSONArray array = new JSONArray();
		JSONObject obj;
		// RunInfo supplies the registrant_id value set near the end.
		RunInfo run_info = RunInfo.getInstance();
		try {
			// The keys match a select2 row except that is_receipt_payment, is_trade_in,
			// trade_in_num, is_exchange and is_recycle are left out; getInsertStatement reads
			// those through isNull guards, so they would be stored as 0. id and the two arguments
			// below are the only caller-supplied values.
			obj = new JSONObject();
			obj.put("id", id);
			obj.put("order_id", 0);
			obj.put("distribution_id", 0);
			obj.put("order_no", order_no);
			// order_date, pickup_date, delivery_date, created and modified all come from
			// Utility.getToday(), each from its own call.
			obj.put("order_date", Utility.getToday());
			obj.put("sub_voucher_no", "");
			obj.put("voucher_no", "");
			obj.put("conveyance_type", 0);
			obj.put("pickup_type", 0);
			// transport_type starts at 2 rather than 0; besides it, only direction and the two
			// dist_ types get non-zero code defaults.
			obj.put("transport_type", 2);
			obj.put("charge_type", 0);

			obj.put("pickup_date", Utility.getToday());
			obj.put("pickup_time_order", 0);
			obj.put("pickup_time_from", "");
			obj.put("pickup_time_to", "");
			obj.put("pickup_range", "");
			obj.put("pickup_memo", "");

			obj.put("delivery_date", Utility.getToday());
			obj.put("delivery_time_order", 0);
			obj.put("delivery_time_from", "");
			obj.put("delivery_time_to", "");
			obj.put("delivery_range", "");
			obj.put("delivery_memo", "");

			obj.put("handling_memo", "");
			obj.put("additional_memo", "");
			obj.put("special_contents", "");
			obj.put("delivery_no", "");
			obj.put("shipment_no", "");

			// A new slip asks for one piece: req_number 1 in PCE with weight 0 in KG, and the
			// line_ request quantities start the same way.
			obj.put("req_number", 1);
			obj.put("req_num_unit", "PCE");
			obj.put("req_weight", 0);
			obj.put("req_weight_unit", "KG");
			obj.put("req_volume", 0);
			obj.put("req_volume_unit", "");
			obj.put("req_unit_load", 0);

			// report_number starts at 0, with the same PCE and KG units as the request.
			obj.put("report_number", 0);
			obj.put("report_num_unit", "PCE");
			obj.put("report_weight", 0);
			obj.put("report_weight_unit", "KG");
			obj.put("report_volume", 0);
			obj.put("report_volume_unit", "");

			obj.put("line_no", 0);
			obj.put("line_order_no", "");
			obj.put("line_part_number", 0);
			// line_tracking_no repeats the order number passed to this method.
			obj.put("line_tracking_no", order_no);
			obj.put("line_license_plate_no", "");
			// line_seq_no starts at 1, while line_no and line_part_number start at 0.
			obj.put("line_seq_no", 1);

			obj.put("line_branch_no", "");
			obj.put("line_order_control_no", "");
			obj.put("line_owner_product_code", "");
			obj.put("line_contractor_product_code", "");
			obj.put("line_product_name1", "");
			obj.put("line_product_name2", "");
			obj.put("line_product_name", "");
			obj.put("line_unit_load", 0);

			obj.put("line_req_number", 1);
			obj.put("line_num_unit", "PCE");
			obj.put("line_weight", 0);
			obj.put("line_weight_unit", "KG");
			obj.put("line_volume", 0);
			obj.put("line_volume_unit", "");

			obj.put("line_quantity", 0);
			obj.put("line_quantity_unit", "");

			obj.put("dimensions", "");
			obj.put("package_code", "");
			obj.put("package_name", "");
			obj.put("baggage_handling_memo", "");

			obj.put("line_fares", 0);

			obj.put("shipper_code", "");
			obj.put("shipper_name", "");
			obj.put("shipper_section_code", "");
			obj.put("shipper_section_name", "");
			obj.put("shipper_contact", "");
			obj.put("shipper_phone", "");
			obj.put("shipper_address", "");
			obj.put("shipper_post_code", "");

			obj.put("client_id", 0);
			obj.put("client_code", "");
			obj.put("client_name", "");
			obj.put("client_section_code", "");
			obj.put("client_section_name", "");
			obj.put("client_phone", "");
			obj.put("client_address", "");
			obj.put("client_post_code", "");

			obj.put("consignee_code", "");
			obj.put("consignee_name", "");
			obj.put("consignee_section_code", "");
			obj.put("consignee_section_name", "");
			obj.put("consignee_contact", "");
			obj.put("consignee_phone", "");
			obj.put("consignee_address", "");
			obj.put("consignee_post_code", "");

			// Coordinates start at 0.0; the 0. literal makes them doubles, the type select2 and
			// the builders use for these keys.
			obj.put("consignee_lat", 0.);
			obj.put("consignee_lon", 0.);

			obj.put("carrier_id", 0);
			obj.put("carrier_code", "");
			obj.put("carrier_name", "");
			obj.put("carrier_center_code_from", "");
			obj.put("carrier_center_name_from", "");
			obj.put("carrier_center_phone_from", "");
			obj.put("carrier_center_code_to", "");
			obj.put("carrier_center_name_to", "");

			obj.put("billing_id", 0);
			obj.put("billing_code", "");
			obj.put("billing_name", "");
			obj.put("billing_section_code", "");
			obj.put("billing_section_name", "");

			obj.put("shipping_code", "");
			obj.put("shipping_name", "");
			obj.put("shipping_section_code", "");
			obj.put("shipping_section_name", "");
			obj.put("shipping_phone", "");
			obj.put("shipping_address_code", "");
			obj.put("shipping_address", "");

			obj.put("destination_code", "");
			obj.put("destination_name", "");
			obj.put("destination_section_code", "");
			obj.put("destination_section_name", "");
			obj.put("destination_contact_code", "");
			obj.put("destination_contact", "");

			obj.put("destination_phone", "");
			obj.put("destination_city_code", "");
			obj.put("destination_address_code", "");
			obj.put("destination_address", "");
			obj.put("destination_post_code", "");

			obj.put("seal_number", 0);
			obj.put("seal_num_unit", "");
			obj.put("seal_weight", 0);
			obj.put("seal_weight_unit", "");
			obj.put("seal_volume", 0);
			obj.put("seal_volume_unit", "");
			// instruction_no is the only value besides id and order_no taken from the method's
			// arguments.
			obj.put("instruction_no", instruction_no);
			
			obj.put("route_id", 0);
			obj.put("transmission_order_no", 0);
			obj.put("size", 0);
			obj.put("luggage_type", 0);
			obj.put("service_type", 0);
			obj.put("is_weight",0);
			obj.put("is_contact", 0);
			// is_before_vote starts as the number 0, which both statement builders turn into 0
			// through their optBoolean and optInt checks.
			obj.put("is_before_vote", 0);
			obj.put("previous_check_time", "");
			obj.put("previous_check_result", 0);

			obj.put("waste_disposal", "");
			obj.put("base_fare", 0);
			obj.put("incidental_charge", 0);
			obj.put("insurance_code", 0);
			obj.put("insurance_clime", 0);
			obj.put("insurance_fee", 0);
			obj.put("tax_code", 0);
			obj.put("item_price", 0);
			obj.put("item_tax", 0);
			obj.put("total_fare", 0);
			obj.put("total_tax_free", 0);

			obj.put("regist_time", "");
			obj.put("regist_check_time", "");
			obj.put("loaded_time", "");
			obj.put("is_send_loaded", 0);
			obj.put("start_time", "");
			obj.put("pickup_time", "");
			obj.put("delivery_time", "");
			obj.put("is_send_delivery", 0);
			obj.put("return_time", "");
			obj.put("unloaded_time", "");
			obj.put("receipt_time", "");

			// storage_id is present here even though neither statement builder writes it.
			obj.put("storage_id", 0);
			obj.put("next_status", 0);
			// status starts at 0, so until it changes the row falls outside getSelectStatment's
			// status = 1 filter.
			obj.put("status", 0);
			obj.put("cancel_loading_reason", 0);
			obj.put("cancel_loading_reason_text", "");
			obj.put("cancel_reason", 0);
			obj.put("cancel_reason_text", "");
			obj.put("cancel_after_reason", 0);
			obj.put("cancel_after_reason_text", "");

			obj.put("cancel_process", 0);
			obj.put("driver", 0);
            obj.put("proc_date", "");

            // These three are the non-zero defaults for the direction and dist_ codes;
            // getInsertStatement would write 0 for any of them left null.
            obj.put("direction", 1);
            obj.put("dist_pickup_type", 2);
            obj.put("dist_transport_type", 2);

            obj.put("order_delivery_time", "");

			obj.put("payment_type", "");
			obj.put("payment_amount", "");

            obj.put("billing_number", 0);

			// registrant_id is the driver id RunInfo holds at the moment this method runs.
			obj.put("registrant_id", run_info.getDriverId());
			obj.put("created", Utility.getToday());
			obj.put("modified", Utility.getToday());
			// return_center_time starts empty, like the other time fields.
			obj.put("return_center_time", "");

			array.put( obj );
		}
		catch( JSONException ex ) {
			// On a JSONException the one-row array is dropped and "" returned, the same failure
			// value the other builders use.
			OperationLog.getInstance().exception(ex);
			return "";
		}
		return array.toString();
	}
}
