/*
 * Every public call comes down to get, post or, for a medium, one multipart POST. Each builds its
 * address with url(), puts the common fields in front with with(), and feeds name and value pairs
 * to a builder through each(). It then sends through HttpUtility and turns the Response into an
 * int with result(). Values are passed as alternating name and value varargs and turned to text
 * with String.valueOf. Only one Response is stored, so the caller must read get_http_response()
 * before the next call on the same instance replaces it.
 */
package jp.valvavel.ninow2.Network;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.function.BiConsumer;

import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Network.Core.HttpUtility;

/**
 * The delivery server's calls. Each goes to AppInfo's server name + "/api/" + its name, with the
 * company, user, password, car and driver beside its own values: a GET carries them in the query,
 * a POST as a form (a medium as a multipart form with its file). A call gives 0 when the server
 * answered 2xx, 100 when no answer came, else the HTTP status; the answer is kept, unread, for
 * get_http_response().
 */
public class HttpCommand {
    /**
     * Sent with every call under the name car_no, and fixed for the life of the instance.
     */
    private final String car_no;
    /**
     * Sent with every call under the name driver, and fixed like car_no.
     */
    private final String driver;
    /**
     * Replaced by every call. It becomes null when the address cannot be parsed or no answer came.
     */
    private Response http_response = null;

    public HttpCommand(String car_no, String driver) {
        this.car_no = car_no;
        this.driver = driver;
    }

    /**
     * The Response of the most recent call. Its body has not been read here and is left for the
     * caller.
     */
    public Response get_http_response() {
        return http_response;
    }

    //------------------------------------------------------------------
    // マスタ
    //------------------------------------------------------------------
    public int get_car_list() { return get("car_list"); }

    /**
     * Like the other master lookups, this sends only the common company, user, password, car and
     * driver fields.
     */
    public int get_driver_list() { return get("driver_list"); }

    public int get_partner_list() { return get("partner_list"); }

    public int get_shipper_bases_list() { return get("shipper_bases_list"); }

    public int get_company_bases_list() { return get("company_bases_list"); }

    public int get_news() { return get("news"); }

    public int getZnetInfo() { return get("znet_info"); }

    public int getResource() { return get("resource"); }

    //------------------------------------------------------------------
    // コース・伝票
    //------------------------------------------------------------------
    public int get_course_info(String delivery_date, int acquire_flag, double latitude, double longitude, float accuracy, String route_id, String instruction_no) {
        // Numbers are sent as their String.valueOf text; for example, latitude 35.5 becomes "35.5"
        // and accuracy 12.0f becomes "12.0". A null route_id or instruction_no is left out of the
        // query rather than sent empty.
        return get("course_info", "delivery_date", delivery_date, "acquire_flag", acquire_flag, "latitude", latitude,
                "longitude", longitude, "accuracy", accuracy, "route_id", route_id, "instruction_no", instruction_no);
    }

    public int get_instructs_no(String current_date) {
        // A GET, so current_date travels in the query string together with the common fields.
        return get("instructs_no", "current_date", current_date);
    }

    public int update_course_info(String delivery_date, String instruct_no) {
        // A POST, so the values go as a form body, with the common fields first.
        return post("update_course_info", "delivery_date", delivery_date, "instruct_no", instruct_no);
    }

    public int get_voucher_info(String delivery_date, String voucher_no) {
        return get("voucher_info", "delivery_date", delivery_date, "voucher_no", voucher_no);
    }

    public int get_store_info(String delivery_date, String store_no) {
        return get("store_info", "delivery_date", delivery_date, "store_no", store_no);
    }

    public int post_course_register_voucher(String current_date, String instruct_no, String orders) {
        // orders is sent as a single field, exactly as given; any structure inside it is the
        // caller's concern.
        return post("course_register_voucher", "current_date", current_date, "instruct_no", instruct_no, "orders", orders);
    }

    public int post_instructs_register_voucher(String current_date, String route_id, String instruct_no, String orders, double latitude, double longitude, float accuracy, String datetime) {
        // Eight call values follow the five common pairs, so each() receives 26 entries.
        return post("instructs_register_voucher", "current_date", current_date, "route_id", route_id, "instruct_no", instruct_no,
                "orders", orders, "latitude", latitude, "longitude", longitude, "accuracy", accuracy, "datetime", datetime);
    }

    public int post_delete_course_register_vouchers(String current_date, String instruct_no, String orders) {
        // The same fields as course_register_voucher, sent to its delete endpoint.
        return post("delete_course_register_vouchers", "current_date", current_date, "instruct_no", instruct_no, "orders", orders);
    }

    public int post_next_delivery(String current_date, String instruct_no, int transmission_order_no) {
        // transmission_order_no is an int here, so it can never be null and is always sent.
        return post("next_delivery", "current_date", current_date, "instruct_no", instruct_no, "transmission_order_no", transmission_order_no);
    }

    public int post_clear_course(String current_date, String instruct_no, double latitude, double longitude, float accuracy) {
        // The position values are primitives and are always sent. Only a null date or instruct_no
        // is dropped.
        return post("clear_course", "current_date", current_date, "instruct_no", instruct_no,
                "latitude", latitude, "longitude", longitude, "accuracy", accuracy);
    }

    //------------------------------------------------------------------
    // 報告
    //------------------------------------------------------------------
    public int post_work_report(String kind, double latitude, double longitude, float accuracy, String current_date, String report_time) {
        return post("work_report", "kind", kind, "latitude", latitude, "longitude", longitude, "accuracy", accuracy,
                "current_date", current_date, "report_time", report_time);
    }

    public int post_cycle_reports(String kind, double latitude, double longitude, float accuracy, String current_date, String report_time, String instruct_no) {
        // The same fields as work_report plus instruct_no, sent to a different endpoint.
        return post("cycle_reports", "kind", kind, "latitude", latitude, "longitude", longitude, "accuracy", accuracy,
                "current_date", current_date, "report_time", report_time, "instruct_no", instruct_no);
    }

    public int post_loading_start(String state, double latitude, double longitude, float accuracy, String current_date, String report_time) {
        return post("loading_start", "state", state, "latitude", latitude, "longitude", longitude, "accuracy", accuracy,
                "current_date", current_date, "report_time", report_time);
    }

    public int post_starting_report(String delivery_date, String instruct_no, double latitude, double longitude, float accuracy, String current_date, String report_time) {
        // delivery_date and current_date are separate fields, so both are sent even when they hold
        // the same day.
        return post("starting_report", "delivery_date", delivery_date, "instruct_no", instruct_no, "latitude", latitude,
                "longitude", longitude, "accuracy", accuracy, "current_date", current_date, "report_time", report_time);
    }

    public int post_return_report(String kind, String instruct_no, double latitude, double longitude, float accuracy, String current_date, String report_time) {
        return post("return_report", "kind", kind, "instruct_no", instruct_no, "latitude", latitude, "longitude", longitude,
                "accuracy", accuracy, "current_date", current_date, "report_time", report_time);
    }

    public int post_loading_route_report(String delivery_date, String instruct_no, int order_id, int distribution_id, int transmission_order_no, int status,
                                         String except_reason, String except_reason_text, double latitude, double longitude, float accuracy, String current_date, String report_time) {
        // Thirteen values. The int ids and status are always sent. A null except_reason or
        // except_reason_text is left out, so the server sees that field missing rather than empty.
        return post("loading_route_report", "delivery_date", delivery_date, "instruct_no", instruct_no, "order_id", order_id,
                "distribution_id", distribution_id, "transmission_order_no", transmission_order_no, "status", status,
                "except_reason", except_reason, "except_reason_text", except_reason_text, "latitude", latitude,
                "longitude", longitude, "accuracy", accuracy, "current_date", current_date, "report_time", report_time);
    }

    public int post_delivery_start(double latitude, double longitude, float accuracy, String report_list, String datetime) {
        // report_list is passed through as one field. The request is shaped like delivery_report
        // and differs only in the endpoint.
        return post("delivery_start", "latitude", latitude, "longitude", longitude, "accuracy", accuracy,
                "report_list", report_list, "datetime", datetime);
    }

    public int post_delivery_report(double latitude, double longitude, float accuracy, String report_list, String datetime) {
        return post("delivery_report", "latitude", latitude, "longitude", longitude, "accuracy", accuracy,
                "report_list", report_list, "datetime", datetime);
    }

    public int post_location_report(double latitude, double longitude, float accuracy, double bearing, double altitude, double speed) {
        // bearing, altitude and speed are doubles sent as text such as "0.0". This call has no
        // date field.
        return post("location_report", "latitude", latitude, "longitude", longitude, "accuracy", accuracy,
                "bearing", bearing, "altitude", altitude, "speed", speed);
    }

    //------------------------------------------------------------------
    // バーコード・荷物
    //------------------------------------------------------------------
    public int post_order_voucher(String orders, double latitude, double longitude, float accuracy, String datetime) {
        // Shaped like flap_voucher and departure_report: the orders, the position and a datetime.
        return post("order_voucher", "orders", orders, "latitude", latitude, "longitude", longitude, "accuracy", accuracy, "datetime", datetime);
    }

    public int post_flap_voucher(String orders, double latitude, double longitude, float accuracy, String datetime) {
        return post("flap_voucher", "orders", orders, "latitude", latitude, "longitude", longitude, "accuracy", accuracy, "datetime", datetime);
    }

    public int get_departure_info(String current_date) {
        return get("departure_info", "current_date", current_date);
    }

    public int post_departure_report(String orders, double latitude, double longitude, float accuracy, String datetime) {
        return post("departure_report", "orders", orders, "latitude", latitude, "longitude", longitude, "accuracy", accuracy, "datetime", datetime);
    }

    public int get_receipt_lists(String datetime, String company_base_id, String shipper_base_id) {
        // A null base id is left out of the query, so the lookup is sent without that value.
        return get("receipt_lists", "datetime", datetime, "company_base_id", company_base_id, "shipper_base_id", shipper_base_id);
    }

    public int post_receipt_report(String orders, double latitude, double longitude, float accuracy, String datetime, String company_base_id, String shipper_base_id) {
        return post("receipt_report", "orders", orders, "latitude", latitude, "longitude", longitude, "accuracy", accuracy,
                "datetime", datetime, "company_base_id", company_base_id, "shipper_base_id", shipper_base_id);
    }

    public int get_return_baggage_lists(String datetime, String instruct_no) {
        return get("return_baggage_lists", "datetime", datetime, "instruct_no", instruct_no);
    }

    public int post_return_baggage_report(String orders, String datetime, String instruct_no, double latitude, double longitude, float accuracy) {
        // In this call orders comes before datetime and instruct_no; the position comes last.
        return post("return_baggage_report", "orders", orders, "datetime", datetime, "instruct_no", instruct_no,
                "latitude", latitude, "longitude", longitude, "accuracy", accuracy);
    }

    public int get_center_baggage_lists(String date) {
        return get("center_baggage_lists", "date", date);
    }

    public int post_center_baggage_report(String orders, double latitude, double longitude, float accuracy) {
        // This report has no datetime, only the orders and the position.
        return post("center_baggage_report", "orders", orders, "latitude", latitude, "longitude", longitude, "accuracy", accuracy);
    }

    public int post_reentries_confirmation(String orders, double latitude, double longitude, float accuracy, String datetime) {
        return post("reentries_confirmation", "orders", orders, "latitude", latitude, "longitude", longitude, "accuracy", accuracy, "datetime", datetime);
    }

    public int get_reentries_list(String date) {
        return get("reentries_list", "date", date);
    }

    public int get_carte_list(int client_id, String order_no, String consignee_name, String consignee_address, String consignee_phone) {
        // client_id is an int and always sent. A null name, address or phone is left out, so only
        // the search values actually given reach the server.
        return get("carte_list", "client_id", client_id, "order_no", order_no, "consignee_name", consignee_name,
                "consignee_address", consignee_address, "consignee_phone", consignee_phone);
    }

    //------------------------------------------------------------------
    // 画像・ログ・メディア
    //------------------------------------------------------------------
    public int post_images(String images) {
        // The whole image list goes as one form field named images.
        return post("images", "images", images);
    }

    public int post_logs(String log) {
        // The log text goes as one form field, so its size is whatever the caller passes.
        return post("logs", "log", log);
    }

    public int post_medias(String delivery_date, String instruct_no, String transmission_order_no, int type, String file, double latitude, double longitude, float accuracy) {
        // The same address and null handling as get and post, done before the file is touched.
        HttpUrl url = url("medias");
        if (url == null) return result(null);
        File media = new File(file.replace("file://", ""));
        MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM);
        // The common and call values become plain text parts, and nulls are skipped by each() just
        // as in post. Here transmission_order_no is a String, unlike in post_next_delivery.
        each(with("delivery_date", delivery_date, "instruct_no", instruct_no, "transmission_order_no", transmission_order_no,
                "type", type, "latitude", latitude, "longitude", longitude, "accuracy", accuracy), form::addFormDataPart);
        // The file part comes after all the text parts. It is named by the file's own name and
        // given a generic binary type.
        form.addFormDataPart("file", media.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), media));
        // Multipart bodies go through the same HttpUtility.post as forms, and their result is
        // mapped the same way.
        return result(HttpUtility.post(url.toString(), form.build()));
    }

    //------------------------------------------------------------------
    // 共通
    //------------------------------------------------------------------
    private int get(String name, Object... params) {
        HttpUrl url = url(name);
        // A server name that cannot be parsed gives result(null). The caller then sees 100, and
        // get_http_response() returns null.
        if (url == null) return result(null);
        HttpUrl.Builder builder = url.newBuilder();
        // addQueryParameter encodes each name and value, so a space or & inside a value cannot
        // split the query.
        each(with(params), builder::addQueryParameter);
        return result(HttpUtility.get(builder.build().toString()));
    }

    private int post(String name, Object... params) {
        HttpUrl url = url(name);
        if (url == null) return result(null);
        FormEncodingBuilder form = new FormEncodingBuilder();
        // FormEncodingBuilder encodes the pairs as an application/x-www-form-urlencoded body.
        each(with(params), form::add);
        return result(HttpUtility.post(url.toString(), form.build()));
    }

    /** The call's values after the account's, car and driver. */
    private Object[] with(Object... params) {
        // Read again on every call, so a change to the account in AppInfo applies to the next call
        // without a new instance.
        AppInfo app_info = AppInfo.getInstance();
        // Five pairs, or ten entries: names at even indexes and values at odd ones, as each()
        // expects.
        Object[] all = {"company_id", app_info.getCompanyId(), "user_name", app_info.getUserName(),
                "password", app_info.getPassword(), "car_no", car_no, "driver", driver};
        // The joined length is 10 + params.length. For voucher_info, with two pairs, that is 14.
        Object[] joined = new Object[all.length + params.length];
        System.arraycopy(all, 0, joined, 0, all.length);
        System.arraycopy(params, 0, joined, all.length, params.length);
        return joined;
    }

    /** Hands on each name and value, leaving out the values that are null. */
    private static void each(Object[] params, BiConsumer<String, String> add) {
        // The condition i + 1 < length stops at the last whole pair, so a trailing name with no
        // value is ignored. For example, 5 entries visit only i = 0 and i = 2.
        for (int i = 0; i + 1 < params.length; i += 2) {
            // Names are cast, so every even entry must be a String. A non-null value of any type
            // becomes text through String.valueOf.
            if (params[i + 1] != null) add.accept((String) params[i], String.valueOf(params[i + 1]));
        }
    }

    /** null when the server setting is no http(s) address. */
    private HttpUrl url(String name) {
        // The server name is taken exactly as stored; no separator is added to or removed from it
        // before "/api/".
        return HttpUrl.parse(AppInfo.getInstance().getServerName() + "/api/" + name);
    }

    private int result(Response response) {
        http_response = response;
        // Checked first, so a missing answer never reaches isSuccessful.
        if (response == null) return 100;
        // isSuccessful covers codes 200 to 299. So 201 gives 0 and 404 gives 404.
        return response.isSuccessful() ? 0 : response.code();
    }
}
