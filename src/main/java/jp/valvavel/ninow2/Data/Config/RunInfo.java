/*
 * Holds one run's state in a single shared object. Plain getters and setters change it in memory,
 * read fills it from the SharedPreferences given to setPreferences, and save writes it back, so
 * setPreferences must come first and changes outlast a restart only once save runs. Most members
 * carry @JavascriptInterface, so a WebView page that has this object added can call them; the
 * position setters, the asset manager, the preferences and most scan map methods have none and are
 * reached only from Java. cycle_reset empties one cycle's fields and the scan maps, and clear does
 * that plus the day's fields.
 */
package jp.valvavel.ninow2.Data.Config;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 運行中の状態情報: the run's state (day, cycle, lists for the pages, position, scans), kept in
 * SharedPreferences like AppInfo. The scan maps live while the app runs.
 */
public class RunInfo {
    /* Singleton */
    public static RunInfo instance = new RunInfo();

    /* singleton interface. */
    public static RunInfo getInstance() {
        // Every caller gets the same object, made once when the class loads, so a value set by one
        // screen or by the page is seen by all the others.
        return instance;
    }

    /* singleton constructor */
    private RunInfo() {}

    /**
     * Each field's start value is also the default read uses, so a fresh object and one read from
     * empty preferences hold the same values.
     */
    private String current_date = "";
    private String instruct_no = "";
    private String instruct_no_d = "";
    private String route_id_d = "";
    private String cycle_start_time = "";
    private String cycle_end_time = "";
    private String work_start_time = "";
    private String work_end_time = "";
    private String starting_report_time = "";
    private String loading_start_time = "";
    private String loading_last_time = "";
    private String delivery_last_time = "";
    private String return_time = "";
    private String delivery_end_flag = "";
    private String unsend_list = "";
    private String delivery_list = "";
    private String detail_order_info = "";
    private String temp_voucher_list = "";
    private String news = "";
    private String car_list = "";
    private String driver_list = "";
    private String partners_list = "";
    private String shipper_bases_list = "";
    private String company_bases_list = "";
    private String departure_info = "";
    private String reentries_list = "";
    private String carte_list = "";
    private String picture_list = "";
    private String sign = "";
    private String media_list = "";
    /**
     * sign_path alone starts at "none"; read's default and cycle_reset use "none" too, so changing
     * one of the three alone would make a reset or freshly read object differ from a new one.
     */
    private String sign_path = "none";
    private String photo_path = "";
    private String edit_photo_path = "";
    private String print_pdf_path = "";
    /**
     * Counters and ids start at 0 and go back to 0 in cycle_reset, except cycle_no, which only
     * clear resets.
     */
    private int route_id = 0;
    private int cycle_no = 0;
    private int next_delivery_num = 0;
    private int transmission_order_no_count = 0;
    private int voucher_num = 0;
    private int delivery_num = 0;
    private int unsend_num = 0;
    private int image_seq_no = 0;
    private boolean is_edit = false;
    private boolean is_change = false;

    // 位置情報
    private double latitude = 0;
    /**
     * Latitude, longitude and altitude are doubles and accuracy, bearing and speed floats,
     * matching the types read and save use for them.
     */
    private double longitude = 0;
    private float accuracy = 0;
    private float bearing = 0;
    private double altitude = 0;
    private float speed = 0;
    private long last_time = 0;

    // 読み取り中のバーコード
    private Map<String, Date> order_code = new LinkedHashMap<>();
    /**
     * The scan maps are LinkedHashMaps, so JSON output lists codes in the order of their first
     * read, and putting an existing code again changes its value but not its place; this one maps
     * a code to one Date per read.
     */
    private Map<String, List<Date>> barcode = new LinkedHashMap<>();
    private Map<String, List<Date>> delivery_barcode_list = new LinkedHashMap<>();
    private Map<String, List<Date>> check_code_list = new LinkedHashMap<>();
    /**
     * Code to the count still expected: setbaggage sets it and each removebaggage takes one off,
     * so it can go below zero.
     */
    private Map<String, Integer> baggage = new LinkedHashMap<>();
    /**
     * Code to a single time; a repeated code keeps only the latest time.
     */
    private Map<String, Date> baggage_tmp = new LinkedHashMap<>();
    private Map<String, Integer> return_baggage = new LinkedHashMap<>();
    private Map<String, Date> return_baggage_tmp = new LinkedHashMap<>();
    private Map<String, Integer> center_baggage = new LinkedHashMap<>();
    private Map<String, Date> center_baggage_tmp = new LinkedHashMap<>();

    /**
     * Not written by save and not reachable from the page; null until setAssetManager is called.
     */
    private AssetManager asset_manager = null;

    // 設定用の保持クラス
    private SharedPreferences pref = null;

    /**
     * pref starts null, so read or save before setPreferences throws a NullPointerException.
     */
    public SharedPreferences getPreferences() { return pref; }

    public void setPreferences(SharedPreferences pref) { this.pref = pref; }

    /**
     * Overwrites every stored field with the saved value or its default, dropping unsaved changes;
     * the scan maps, asset manager and preferences are left as they are. Always returns 0.
     */
    @JavascriptInterface
    public int read() {
        this.current_date = pref.getString("current_date", "");
        this.instruct_no = pref.getString("instruct_no", "");
        this.instruct_no_d = pref.getString("instruct_no_d", "");
        this.route_id_d = pref.getString("route_id_d", "");
        this.cycle_start_time = pref.getString("cycle_start_time", "");
        this.cycle_end_time = pref.getString("cycle_end_time", "");
        this.work_start_time = pref.getString("work_start_time", "");
        this.work_end_time = pref.getString("work_end_time", "");
        this.starting_report_time = pref.getString("starting_report_time", "");
        this.loading_start_time = pref.getString("loading_start_time", "");
        this.loading_last_time = pref.getString("loading_last_time", "");
        this.delivery_last_time = pref.getString("delivery_last_time", "");
        this.return_time = pref.getString("return_time", "");
        this.delivery_end_flag = pref.getString("delivery_end_flag", "");
        this.unsend_list = pref.getString("unsend_list", "");
        this.delivery_list = pref.getString("delivery_list", "");
        this.detail_order_info = pref.getString("detail_order_info", "");
        this.temp_voucher_list = pref.getString("temp_voucher_list", "");
        this.news = pref.getString("news", "");
        this.car_list = pref.getString("car_list", "");
        this.driver_list = pref.getString("driver_list", "");
        this.partners_list = pref.getString("partners_list", "");
        this.shipper_bases_list = pref.getString("shipper_bases_list", "");
        this.company_bases_list = pref.getString("company_bases_list", "");
        this.departure_info = pref.getString("departure_info", "");
        // The stored key is reentres_list, as in save; renaming it on one side alone would lose
        // the saved list on the next read.
        this.reentries_list = pref.getString("reentres_list", "");
        this.carte_list = pref.getString("carte_list", "");
        this.picture_list = pref.getString("picture_list", "");
        this.sign = pref.getString("sign", "");
        this.media_list = pref.getString("media_list", "");
        this.sign_path = pref.getString("sign_path", "none");
        this.photo_path = pref.getString("photo_path", "");
        this.edit_photo_path = pref.getString("edit_photo_path", "");
        this.print_pdf_path = pref.getString("print_pdf_path", "");
        this.route_id = pref.getInt("route_id", 0);
        this.cycle_no = pref.getInt("cycle_no", 0);
        this.next_delivery_num = pref.getInt("next_delivery_num", 0);
        this.transmission_order_no_count = pref.getInt("transmission_order_no_count", 0);
        this.voucher_num = pref.getInt("voucher_num", 0);
        this.delivery_num = pref.getInt("delivery_num", 0);
        this.unsend_num = pref.getInt("unsend_num", 0);
        this.image_seq_no = pref.getInt("image_seq_no", 0);
        this.is_edit = pref.getBoolean("is_edit", false);
        this.is_change = pref.getBoolean("is_change", false);
        // Doubles are kept as their raw 64-bit pattern in a long, since SharedPreferences has no
        // double type; longBitsToDouble undoes doubleToRawLongBits exactly, and the default 0
        // gives 0.0.
        this.latitude = Double.longBitsToDouble(pref.getLong("latitude", 0));
        this.longitude = Double.longBitsToDouble(pref.getLong("longitude", 0));
        this.accuracy = pref.getFloat("accuracy", 0);
        this.bearing = pref.getFloat("bearing", 0);
        this.altitude = Double.longBitsToDouble(pref.getLong("altitude", 0));
        this.speed = pref.getFloat("speed", 0);
        this.last_time = pref.getLong("last_time", 0);
        return 0;
    }

    @JavascriptInterface
    public int save() {
        // Writes the same keys with the same types read uses, so save followed by read gives back
        // each value unchanged.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("current_date", current_date);
        editor.putString("instruct_no", instruct_no);
        editor.putString("instruct_no_d", instruct_no_d);
        editor.putString("route_id_d", route_id_d);
        editor.putString("cycle_start_time", cycle_start_time);
        editor.putString("cycle_end_time", cycle_end_time);
        editor.putString("work_start_time", work_start_time);
        editor.putString("work_end_time", work_end_time);
        editor.putString("starting_report_time", starting_report_time);
        editor.putString("loading_start_time", loading_start_time);
        editor.putString("loading_last_time", loading_last_time);
        editor.putString("delivery_last_time", delivery_last_time);
        editor.putString("return_time", return_time);
        editor.putString("delivery_end_flag", delivery_end_flag);
        editor.putString("unsend_list", unsend_list);
        editor.putString("delivery_list", delivery_list);
        editor.putString("detail_order_info", detail_order_info);
        editor.putString("temp_voucher_list", temp_voucher_list);
        editor.putString("news", news);
        editor.putString("car_list", car_list);
        editor.putString("driver_list", driver_list);
        editor.putString("partners_list", partners_list);
        editor.putString("shipper_bases_list", shipper_bases_list);
        editor.putString("company_bases_list", company_bases_list);
        editor.putString("departure_info", departure_info);
        editor.putString("reentres_list", reentries_list);
        editor.putString("carte_list", carte_list);
        editor.putString("picture_list", picture_list);
        editor.putString("sign", sign);
        editor.putString("media_list", media_list);
        editor.putString("sign_path", sign_path);
        editor.putString("photo_path", photo_path);
        editor.putString("edit_photo_path", edit_photo_path);
        editor.putString("print_pdf_path", print_pdf_path);
        editor.putInt("route_id", route_id);
        editor.putInt("cycle_no", cycle_no);
        editor.putInt("next_delivery_num", next_delivery_num);
        editor.putInt("transmission_order_no_count", transmission_order_no_count);
        editor.putInt("voucher_num", voucher_num);
        editor.putInt("delivery_num", delivery_num);
        editor.putInt("unsend_num", unsend_num);
        editor.putInt("image_seq_no", image_seq_no);
        editor.putBoolean("is_edit", is_edit);
        editor.putBoolean("is_change", is_change);
        // Raw bits keep the full double; putFloat would round it.
        editor.putLong("latitude", Double.doubleToRawLongBits(latitude));
        editor.putLong("longitude", Double.doubleToRawLongBits(longitude));
        editor.putFloat("accuracy", accuracy);
        editor.putFloat("bearing", bearing);
        editor.putLong("altitude", Double.doubleToRawLongBits(altitude));
        editor.putFloat("speed", speed);
        editor.putLong("last_time", last_time);
        // commit writes synchronously; its success result is ignored and the method returns 0
        // either way.
        editor.commit();
        return 0;
    }

    /** Ends the day: every run field back to its start. */
    @JavascriptInterface
    public void clear() {
        // cycle_reset runs first, then the day's fields go; the position and last_time are kept.
        // Nothing is saved here, so the stored values come back on the next read unless save
        // follows.
        cycle_reset();
        current_date = "";
        work_start_time = "";
        work_end_time = "";
        news = "";
        car_list = "";
        driver_list = "";
        partners_list = "";
        shipper_bases_list = "";
        company_bases_list = "";
        cycle_no = 0;
    }

    /** Ends the cycle: the cycle's numbers, lists and scans back to their start. */
    @JavascriptInterface
    public void cycle_reset() {
        // Changes only memory until save; cycle_no, current_date, the work times, news, the day's
        // lists and the position are left as they are.
        instruct_no = "";
        instruct_no_d = "";
        route_id_d = "";
        cycle_start_time = "";
        cycle_end_time = "";
        starting_report_time = "";
        loading_start_time = "";
        loading_last_time = "";
        delivery_last_time = "";
        return_time = "";
        delivery_end_flag = "";
        unsend_list = "";
        delivery_list = "";
        detail_order_info = "";
        temp_voucher_list = "";
        departure_info = "";
        reentries_list = "";
        carte_list = "";
        picture_list = "";
        sign = "";
        media_list = "";
        sign_path = "none";
        photo_path = "";
        edit_photo_path = "";
        print_pdf_path = "";
        route_id = 0;
        next_delivery_num = 0;
        transmission_order_no_count = 0;
        voucher_num = 0;
        delivery_num = 0;
        unsend_num = 0;
        image_seq_no = 0;
        is_edit = false;
        is_change = false;
        // Clearing the scan maps here keeps one cycle's reads from carrying into the next.
        order_code.clear();
        barcode.clear();
        delivery_barcode_list.clear();
        check_code_list.clear();
        baggage.clear();
        baggage_tmp.clear();
        return_baggage.clear();
        return_baggage_tmp.clear();
        center_baggage.clear();
        center_baggage_tmp.clear();
    }

    /**
     * Setters store what they get unchecked, null included; save then passes a null to putString,
     * which removes the key, so the next read returns the default.
     */
    @JavascriptInterface
    public String getCurrentDate() { return current_date; }

    @JavascriptInterface
    public void setCurrentDate(String current_date) { this.current_date = current_date; }

    @JavascriptInterface
    public String getInstructNo() { return instruct_no; }

    @JavascriptInterface
    public void setInstructNo(String instruct_no) { this.instruct_no = instruct_no; }

    @JavascriptInterface
    public String getInstructNoD() { return instruct_no_d; }

    @JavascriptInterface
    public void setInstructNoD(String instruct_no_d) { this.instruct_no_d = instruct_no_d; }

    @JavascriptInterface
    public String getRouteIdD() { return route_id_d; }

    @JavascriptInterface
    public void setRouteIdD(String route_id_d) { this.route_id_d = route_id_d; }

    @JavascriptInterface
    public String getCycleStartTime() { return cycle_start_time; }

    @JavascriptInterface
    public void setCycleStartTime(String cycle_start_time) { this.cycle_start_time = cycle_start_time; }

    @JavascriptInterface
    public String getCycleEndTime() { return cycle_end_time; }

    @JavascriptInterface
    public void setCycleEndTime(String cycle_end_time) { this.cycle_end_time = cycle_end_time; }

    @JavascriptInterface
    public String getWorkStartTime() { return work_start_time; }

    @JavascriptInterface
    public void setWorkStartTime(String work_start_time) { this.work_start_time = work_start_time; }

    @JavascriptInterface
    public String getWorkEndTime() { return work_end_time; }

    @JavascriptInterface
    public void setWorkEndTime(String work_end_time) { this.work_end_time = work_end_time; }

    @JavascriptInterface
    public String getStartingReportTime() { return starting_report_time; }

    @JavascriptInterface
    public void setStartingReportTime(String starting_report_time) { this.starting_report_time = starting_report_time; }

    @JavascriptInterface
    public String getLoadingStartTime() { return loading_start_time; }

    @JavascriptInterface
    public void setLoadingStartTime(String loading_start_time) { this.loading_start_time = loading_start_time; }

    @JavascriptInterface
    public String getLoadingLastTime() { return loading_last_time; }

    @JavascriptInterface
    public void setLoadingLastTime(String loading_last_time) { this.loading_last_time = loading_last_time; }

    @JavascriptInterface
    public String getDeliveryLastTime() { return delivery_last_time; }

    @JavascriptInterface
    public void setDeliveryLastTime(String delivery_last_time) { this.delivery_last_time = delivery_last_time; }

    @JavascriptInterface
    public String getReturnTime() { return return_time; }

    @JavascriptInterface
    public void setReturnTime(String return_time) { this.return_time = return_time; }

    @JavascriptInterface
    public String getDeliveryEndFlag() { return delivery_end_flag; }

    @JavascriptInterface
    public void setDeliveryEndFlag(String delivery_end_flag) { this.delivery_end_flag = delivery_end_flag; }

    @JavascriptInterface
    public String getUnsendList() { return unsend_list; }

    @JavascriptInterface
    public void setUnsendList(String unsend_list) { this.unsend_list = unsend_list; }

    @JavascriptInterface
    public String getDeliveryList() { return delivery_list; }

    @JavascriptInterface
    public void setDeliveryList(String delivery_list) { this.delivery_list = delivery_list; }

    @JavascriptInterface
    public String getDetailOrderInfo() { return detail_order_info; }

    @JavascriptInterface
    public void setDetailOrderInfo(String detail_order_info) { this.detail_order_info = detail_order_info; }

    @JavascriptInterface
    public String getTempVoucherList() { return temp_voucher_list; }

    @JavascriptInterface
    public void setTempVoucherList(String temp_voucher_list) { this.temp_voucher_list = temp_voucher_list; }

    @JavascriptInterface
    public String getNews() { return news; }

    @JavascriptInterface
    public void setNews(String news) { this.news = news; }

    @JavascriptInterface
    public String getCarList() { return car_list; }

    @JavascriptInterface
    public void setCarList(String car_list) { this.car_list = car_list; }

    @JavascriptInterface
    public String getDriverList() { return driver_list; }

    @JavascriptInterface
    public void setDriverList(String driver_list) { this.driver_list = driver_list; }

    @JavascriptInterface
    public String getPartnersList() { return partners_list; }

    @JavascriptInterface
    public void setPartnersList(String partners_list) { this.partners_list = partners_list; }

    @JavascriptInterface
    public String getShipperBasesList() { return shipper_bases_list; }

    @JavascriptInterface
    public void setShipperBasesList(String shipper_bases_list) { this.shipper_bases_list = shipper_bases_list; }

    @JavascriptInterface
    public String getCompanyBasesList() { return company_bases_list; }

    @JavascriptInterface
    public void setCompanyBasesList(String company_bases_list) { this.company_bases_list = company_bases_list; }

    @JavascriptInterface
    public String getDepartureInfo() { return departure_info; }

    @JavascriptInterface
    public void setDepartureInfo(String departure_info) { this.departure_info = departure_info; }

    @JavascriptInterface
    public String getReentriesList() { return reentries_list; }

    @JavascriptInterface
    public void setReentriesList(String reentries_list) { this.reentries_list = reentries_list; }

    @JavascriptInterface
    public String getCarteList() { return carte_list; }

    @JavascriptInterface
    public void setCarteList(String carte_list) { this.carte_list = carte_list; }

    @JavascriptInterface
    public String getPictureList() { return picture_list; }

    @JavascriptInterface
    public void setPictureList(String picture_list) { this.picture_list = picture_list; }

    @JavascriptInterface
    public String getSign() { return sign; }

    @JavascriptInterface
    public void setSign(String sign) { this.sign = sign; }

    @JavascriptInterface
    public String getMediaList() { return media_list; }

    @JavascriptInterface
    public void setMediaList(String media_list) { this.media_list = media_list; }

    @JavascriptInterface
    public String getSignPath() { return sign_path; }

    @JavascriptInterface
    public void setSignPath(String sign_path) { this.sign_path = sign_path; }

    @JavascriptInterface
    public String getPhotoPath() { return photo_path; }

    @JavascriptInterface
    public void setPhotoPath(String photo_path) { this.photo_path = photo_path; }

    @JavascriptInterface
    public String getEditPhotoPath() { return edit_photo_path; }

    @JavascriptInterface
    public void setEditPhotoPath(String edit_photo_path) { this.edit_photo_path = edit_photo_path; }

    @JavascriptInterface
    public String getPrintPdfPath() { return print_pdf_path; }

    @JavascriptInterface
    public void setPrintPdfPath(String print_pdf_path) { this.print_pdf_path = print_pdf_path; }

    /**
     * No range is checked; any int is kept and saved as is.
     */
    @JavascriptInterface
    public int getRouteId() { return route_id; }

    @JavascriptInterface
    public void setRouteId(int route_id) { this.route_id = route_id; }

    @JavascriptInterface
    public int getCycleNo() { return cycle_no; }

    @JavascriptInterface
    public void setCycleNo(int cycle_no) { this.cycle_no = cycle_no; }

    @JavascriptInterface
    public int getNextDeliveryNum() { return next_delivery_num; }

    @JavascriptInterface
    public void setNextDeliveryNum(int next_delivery_num) { this.next_delivery_num = next_delivery_num; }

    @JavascriptInterface
    public int getTransmissionOrderNoCount() { return transmission_order_no_count; }

    @JavascriptInterface
    public void setTransmissionOrderNoCount(int transmission_order_no_count) { this.transmission_order_no_count = transmission_order_no_count; }

    @JavascriptInterface
    public int getVoucherNum() { return voucher_num; }

    @JavascriptInterface
    public void setVoucherNum(int voucher_num) { this.voucher_num = voucher_num; }

    @JavascriptInterface
    public int getDeliveryNum() { return delivery_num; }

    @JavascriptInterface
    public void setDeliveryNum(int delivery_num) { this.delivery_num = delivery_num; }

    @JavascriptInterface
    public int getUnsendNum() { return unsend_num; }

    @JavascriptInterface
    public void setUnsendNum(int unsend_num) { this.unsend_num = unsend_num; }

    @JavascriptInterface
    public int getImageSeqNo() { return image_seq_no; }

    @JavascriptInterface
    public void setImageSeqNo(int image_seq_no) { this.image_seq_no = image_seq_no; }

    @JavascriptInterface
    public boolean getIsEdit() { return is_edit; }

    @JavascriptInterface
    public void setIsEdit(boolean is_edit) { this.is_edit = is_edit; }

    @JavascriptInterface
    public boolean getIsChange() { return is_change; }

    @JavascriptInterface
    public void setIsChange(boolean is_change) { this.is_change = is_change; }

    /** The driver is the one set in AppInfo. */
    @JavascriptInterface
    public int getDriverId() { return AppInfo.getInstance().getDriverId(); }

    /**
     * Read from AppInfo on each call and not stored here, so read, save and clear never change it.
     */
    @JavascriptInterface
    public String getDriverName() { return AppInfo.getInstance().getDriverName(); }

    public AssetManager getAssetManager() { return asset_manager; }

    public void setAssetManager(AssetManager asset_manager) { this.asset_manager = asset_manager; }

    @JavascriptInterface
    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    @JavascriptInterface
    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    @JavascriptInterface
    public float getAccuracy() { return accuracy; }

    public void setAccuracy(float accuracy) { this.accuracy = accuracy; }

    @JavascriptInterface
    public float getBearing() { return bearing; }

    public void setBearing(float bearing) { this.bearing = bearing; }

    @JavascriptInterface
    public double getAltitude() { return altitude; }

    public void setAltitude(double altitude) { this.altitude = altitude; }

    @JavascriptInterface
    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    @JavascriptInterface
    public long getLastTime() { return last_time; }

    public void setLastTime(long last_time) { this.last_time = last_time; }

    // 受領ピッキング: order codes read, with the time of the last read
    public void setOrderCode(String code) { order_code.put(code, new Date()); }

    /**
     * setOrderCode stamps the read with the current time; reading the same code again replaces its
     * time but keeps its place. The field's own map is returned, so changes made through it change
     * the run state.
     */
    public Map<String, Date> getOrderCodeObject() { return order_code; }

    public void setOrderCodeClear() { order_code.clear(); }

    // フラップ伝票: each code with the times it was read
    public void addBarcode(String code, Date date) { add(barcode, code, date); }

    /**
     * addBarcode takes the time from its caller; each call appends, so a code's list length is its
     * read count.
     */
    public Map<String, List<Date>> getBarcodeObject() { return barcode; }

    public void setBarcodeClear() { barcode.clear(); }

    // 荷受け
    public void setbaggage(String code, int number) { baggage.put(code, number); }

    /**
     * setbaggage replaces any count already held for the code.
     */
    public boolean containsKeybaggage(String code) { return baggage.containsKey(code); }

    /** One read counts the code down by one. */
    public void removebaggage(String code) { countDown(baggage, code); }

    /**
     * JSON list of code and number in first-set order; an empty map gives "" rather than "[]".
     */
    @JavascriptInterface
    public String getbaggage() { return toJson(baggage); }

    public void setBaggageClear() { baggage.clear(); }

    /**
     * baggage_tmp is separate from baggage: setting a time here changes no count.
     */
    public void setbaggagetmp(String code, Date date) { baggage_tmp.put(code, date); }

    public void setbaggagetmpClear() { baggage_tmp.clear(); }

    // 持ち戻り
    public void setReturnBaggage(String code, int number) { return_baggage.put(code, number); }

    public boolean containsKeyReturnBaggage(String code) { return return_baggage.containsKey(code); }

    /**
     * The Integer is unboxed, so a code not in the map throws a NullPointerException; check
     * containsKeyReturnBaggage first.
     */
    public int getReturnBaggageValue(String code) { return return_baggage.get(code); }

    /**
     * Counts down as removebaggage does; a code not yet set starts from 0 and becomes -1.
     */
    public void removeReturnBaggage(String code) { countDown(return_baggage, code); }

    @JavascriptInterface
    public String getReturnBaggage() { return toJson(return_baggage); }

    public void setReturnBaggageClear() { return_baggage.clear(); }

    public void setReturnBaggagetmp(String code, Date date) { return_baggage_tmp.put(code, date); }

    public void setReturnBaggagetmpClear() { return_baggage_tmp.clear(); }

    // センター保管
    public void setCenterBaggage(String code, int number) { center_baggage.put(code, number); }

    public boolean containsKeyCenterBaggage(String code) { return center_baggage.containsKey(code); }

    /**
     * Same unboxing rule as getReturnBaggageValue: check containsKeyCenterBaggage first.
     */
    public int getCenterBaggageValue(String code) { return center_baggage.get(code); }

    @JavascriptInterface
    public String getCenterBaggage() { return toJson(center_baggage); }

    public void setCenterBaggageClear() { center_baggage.clear(); }

    public void setCenterBaggagetmp(String code, Date date) { center_baggage_tmp.put(code, date); }

    public void setCenterBaggagetmpClear() { center_baggage_tmp.clear(); }

    // 配送バーコード: one read of the code
    public void setDeliveryBarcodeList(String code) { add(delivery_barcode_list, code, new Date()); }

    /** [{code, size}], size being the number of reads. */
    @JavascriptInterface
    public String getDeliveryBarcodeList() {
        // Unlike the count lists, an empty map gives "[]", as an empty JSONArray prints that.
        // Example: code A read twice then B once gives an entry for A with size 2 followed by one
        // for B with size 1.
        JSONArray list = new JSONArray();
        try {
            for (Map.Entry<String, List<Date>> e : delivery_barcode_list.entrySet()) {
                list.put(new JSONObject().put("code", e.getKey()).put("size", e.getValue().size()));
            }
        } catch (JSONException e) {
            // On a JSONException the partial list is dropped and "[]" is returned.
            return "[]";
        }
        return list.toString();
    }

    public void setDeliveryBarcodeListClear() { delivery_barcode_list.clear(); }

    // 検品
    public void setCheckCodeList(String code) { add(check_code_list, code, new Date()); }

    /**
     * Makes the list on a code's first read, then appends; two reads of X leave a list of two
     * dates under X.
     */
    private static void add(Map<String, List<Date>> map, String code, Date date) {
        if (!map.containsKey(code)) map.put(code, new ArrayList<Date>());
        map.get(code).add(date);
    }

    private static void countDown(Map<String, Integer> map, String code) {
        // A missing code counts from 0. Example: with A at 2, three calls for A leave 1, 0, then
        // -1; one call for B adds B at -1.
        map.put(code, (map.containsKey(code) ? map.get(code) : 0) - 1);
    }

    /** [{code, number}], "" when there is none. */
    private static String toJson(Map<String, Integer> map) {
        // Empty gives "" here, while getDeliveryBarcodeList gives "[]" for the same empty case.
        if (map.isEmpty()) return "";
        JSONArray list = new JSONArray();
        try {
            for (Map.Entry<String, Integer> e : map.entrySet()) {
                list.put(new JSONObject().put("code", e.getKey()).put("number", e.getValue()));
            }
        } catch (JSONException e) {
            // A JSONException drops the whole list and returns "[]", which differs from the ""
            // returned for an empty map.
            return "[]";
        }
        return list.toString();
    }
}
