/*
 * Holds the app's settings and current assignment state in one shared object that both Java code
 * and WebView JavaScript reach through @JavascriptInterface accessors. The state covers server and
 * login, vehicle, driver, partner, depot and shipper base, and the scanner and barcode-format
 * switches. Values live in fields and move to or from an Android SharedPreferences store only when
 * read() or save() is called; setters change memory alone. The store must be attached with
 * setPreferences before either call, and read() should follow so stored values replace the field
 * initializers. Each field maps to one preference key, sometimes under a different name, and read
 * and save must list the same keys.
 */
package jp.valvavel.ninow2.Data.Config;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import jp.valvavel.ninow2.BuildConfig;
import jp.valvavel.ninow2.Common.Constants;

/**
 * アプリの状態情報の設定
 */

public class AppInfo {
    // 唯一のインスタンスを格納する静的変数
    public static AppInfo instance = new AppInfo();

    /**
     * Returns the single object created eagerly when the class loads; with the constructor
     * private, every caller, including JavaScript handed this object, shares the same state.
     */
    public static AppInfo getInstance() {
        return instance;
    }

    /**
     * Private so only the static field creates an instance; fields hold their initializers until
     * read() runs.
     */
    private AppInfo() {}

    // バージョン番号
    private String version = "";
    // UUID
    private String uuid;
    // ローカルのデータ保持先
    private String appdata_path = "";
    // ログファイルパス
    private String log_path;
    // サーバーの設定名
    private String server_name = Constants.DF_SERVER_URL;
    // 企業コード
    private String company_id = Constants.DF_COMPANY_ID;
    // ユーザID
    private String user_name = Constants.DF_USER_ID;
    // パスワード
    private String password = Constants.DF_PASSWORD;
    // メニュー切替
    private int menu_type = 1;
    // メニュー切替表示
    private String menu_type_name = Constants.DF_MENU_1;

    // 車両ID
    private int car_id = 0;
    // ドライバーID
    private int driver_id = 0;
    // 傭車先ID
    private int partner_id = 0;
    // 傭車先名称
    private String partner_name = "";
    // 車番
    private String car_no = "";
    // ドライバー名
    private String driver_name = "";
    // 次運行へ切り替える時間
    private String date_line = "00:00";
    // 配送センターID
    private int company_base_id = 0;
    // 配送センター名
    private String company_base_name = "";
    // 荷主拠点ID
    private int shipper_base_id = 0;
    // 荷主拠点名
    private String shipper_base_name = "";

    // GPS情報送信間隔
    private int gps_interval_time = 30;
    // キャンセルリスト
    private String reason_list = "";

    // 仕分け or 配送の確定モード
    private int mode = 1;
    // 未配分伝票
    private int is_news = 0;
    // 一覧カメラ
    private int is_list = 1;
    // バーコードスキャン
    private int is_barcode = 0;
    // 音声入力
    private int is_speach = 0;
    // 同一伝票カウントアップ
    private int is_same_countup = 0;
    // 到着時再署名
    public int is_pickup_sign = 0;
    // 正確さ
    public int accuracy = 100;

    // バーコードの対応表
    // EAN-8
    private int is_ean8 = 1;
    // EAN-13
    private int is_ean13 = 1;
    // Code39
    private int is_code39 = 1;
    // Code93
    private int is_code93 = 1;
    // Code128
    private int is_code128 = 1;
    // Codabar
    private int is_codabar = 1;
    // ITF
    private int is_itf = 1;
    // UPC-A
    private int is_upc_a = 1;
    // UPC-E
    private int is_upc_e = 1;
    // DataMatrix
    private int is_matrix = 1;
    // QRコード
    private int is_qr = 1;
    // 全参照にするか
    private int is_barcode_format_scan = 0;
    // ログ出力
    private int is_log = 1;
    // その他
    public String app_code = "ninow";

    // 設定用の保持クラス
    private SharedPreferences pref = null;

    /**
     * Loads every persisted key into its field, using a default when the key is absent, and always
     * returns 0. pref must already be set by setPreferences, or the first getString throws
     * NullPointerException. Most defaults repeat the field initializers, but three differ: version
     * falls back to BuildConfig.VERSION_NAME instead of "", uuid to "" instead of null, and
     * log_path to "log.txt" instead of null, so a fresh install with an empty store still gets
     * usable values.
     */
    @JavascriptInterface
    public int read() {
        this.version = pref.getString("version", BuildConfig.VERSION_NAME);
        this.uuid = pref.getString("uuid", "");
        // Key names do not always match field names: appdata_path uses "appdata" and log_path uses
        // "log_file". Renaming a key in only one of read or save loses that setting on the next
        // load.
        this.appdata_path = pref.getString("appdata", "");
        this.log_path = pref.getString("log_file", "log.txt");
        // menu_type and its display name are stored separately and nothing ties them, so a change
        // to one needs the matching change to the other to keep, for example, type 1 paired with
        // Constants.DF_MENU_1.
        this.menu_type = pref.getInt("menu_type", 1);
        this.menu_type_name = pref.getString("menu_type_name", Constants.DF_MENU_1);
        this.server_name = pref.getString("server_name", Constants.DF_SERVER_URL);
        this.company_id = pref.getString("company_id", Constants.DF_COMPANY_ID);
        this.user_name = pref.getString("user_name", Constants.DF_USER_ID);
        this.password = pref.getString("password", Constants.DF_PASSWORD);
        this.car_id = pref.getInt("car_id", 0);
        this.car_no = pref.getString("car_no", "");
        this.driver_id = pref.getInt("driver_id", 0);
        this.driver_name = pref.getString("driver_name", "");
        this.partner_id = pref.getInt("partner_id", 0);
        this.partner_name = pref.getString("partner_name", "");
        // date_line is kept as text, "00:00" by default; this class never parses or checks it.
        this.date_line = pref.getString("date_line", "00:00");
        this.company_base_id = pref.getInt("company_base_id", 0);
        this.company_base_name = pref.getString("company_base_name", "");
        this.shipper_base_id = pref.getInt("shipper_base_id", 0);
        this.shipper_base_name = pref.getString("shipper_base_name", "");
        // No range check: a stored 0 or negative interval is loaded as is.
        this.gps_interval_time = pref.getInt("gps_interval_time", 30);
        // accuracy has no getter or setter; it is a public field used directly, yet it is still
        // persisted here and in save.
        this.accuracy = pref.getInt("accuracy", 100);
        this.mode = pref.getInt("mode", 1);
        this.is_news = pref.getInt("is_news", 0);
        this.is_list = pref.getInt("is_list", 1);
        this.is_barcode = pref.getInt("is_barcode", 0);
        this.is_speach = pref.getInt("is_speach", 0);
        this.is_same_countup = pref.getInt("is_same_countup", 0);
        this.is_pickup_sign = pref.getInt("is_pickup_sign", 0);
        // reason_list is stored under "cancel_reason_list" and loaded as one plain string that
        // this class does not split.
        this.reason_list = pref.getString("cancel_reason_list", "");

        // Every barcode format defaults to 1, so a new install has all formats on, while
        // is_barcode_format_scan defaults to 0. The ints are taken exactly as stored, so nothing
        // keeps them to 0 or 1.
        this.is_ean8 = pref.getInt("is_ean8", 1);
        this.is_ean13 = pref.getInt("is_ean13", 1);
        this.is_code39 = pref.getInt("is_code39", 1);
        this.is_code93 = pref.getInt("is_code93", 1);
        this.is_code128 = pref.getInt("is_code128", 1);
        this.is_codabar = pref.getInt("is_codabar", 1);
        this.is_itf = pref.getInt("is_itf", 1);
        this.is_upc_a = pref.getInt("is_upc_a", 1);
        this.is_upc_e = pref.getInt("is_upc_e", 1);
        // is_matrix is kept under "is_data_matrix", and on the next line is_barcode_format_scan is
        // kept under "is_barcode_format_check".
        this.is_matrix = pref.getInt("is_data_matrix", 1);
        this.is_qr = pref.getInt("is_qr", 1);
        this.is_barcode_format_scan = pref.getInt("is_barcode_format_check", 0);
        this.is_log = pref.getInt("is_log", 1);
        return 0;
    }

    /**
     * Writes every field through one editor and commits synchronously, so the values are on disk
     * when save returns; it returns 0 whatever commit reports. Fields untouched since read are
     * written back unchanged, and app_code is never persisted.
     */
    @JavascriptInterface
    public int save() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("version", version);
        // If uuid or log_path is still null, because save ran before read with nothing set,
        // putString with null removes that key. The next read then falls back to "" and "log.txt".
        editor.putString("uuid", uuid);
        editor.putString("appdata", appdata_path);
        editor.putString("log_file", log_path);
        editor.putInt("menu_type", menu_type);
        editor.putString("menu_type_name", menu_type_name);
        editor.putString("server_name", server_name);
        editor.putString("company_id", company_id);
        editor.putString("user_name", user_name);
        editor.putString("password", password);
        editor.putInt("car_id", car_id);
        editor.putString("car_no", car_no);
        editor.putInt("driver_id", driver_id);
        editor.putInt("partner_id", partner_id);
        editor.putString("partner_name", partner_name);
        editor.putString("driver_name", driver_name);
        editor.putString("date_line", date_line);
        editor.putInt("company_base_id", company_base_id);
        editor.putString("company_base_name", company_base_name);
        editor.putInt("shipper_base_id", shipper_base_id);
        editor.putString("shipper_base_name", shipper_base_name);
        editor.putInt("gps_interval_time", gps_interval_time);
        editor.putInt("mode", mode);
        editor.putString("cancel_reason_list", reason_list);
        editor.putInt("is_news", is_news);
        editor.putInt("is_list", is_list);
        editor.putInt("is_barcode", is_barcode);
        editor.putInt("is_speach", is_speach);
        editor.putInt("is_same_countup", is_same_countup);
        editor.putInt("is_pickup_sign", is_pickup_sign);
        editor.putInt("accuracy", accuracy);

        editor.putInt("is_ean8", is_ean8);
        editor.putInt("is_ean13", is_ean13);
        editor.putInt("is_code39", is_code39);
        editor.putInt("is_code93", is_code93);
        editor.putInt("is_code128", is_code128);
        editor.putInt("is_codabar", is_codabar);
        editor.putInt("is_itf", is_itf);
        editor.putInt("is_upc_a", is_upc_a);
        editor.putInt("is_upc_e", is_upc_e);
        editor.putInt("is_data_matrix", is_matrix);
        editor.putInt("is_qr", is_qr);
        editor.putInt("is_barcode_format_check", is_barcode_format_scan);
        editor.putInt("is_log", is_log);

        // commit blocks the calling thread until the write finishes; apply would return before the
        // data reaches disk.
        editor.commit();
        return 0;
    }

    /**
     * The accessors below only move values between callers and fields; nothing reaches the store
     * until save(). A value set but not saved is lost when the process ends and is overwritten by
     * the next read().
     */
    @JavascriptInterface
    public String getVersion() { return version; }
    @JavascriptInterface
    public void setVersion(String version) { this.version = version; }
    @JavascriptInterface
    public String getUUID() { return uuid; }
    @JavascriptInterface
    public void setUUID(String uuid) { this.uuid = uuid; }
    @JavascriptInterface
    public String getAppDataPath() { return appdata_path; }
    @JavascriptInterface
    public void setAppDataPath(String appdata_path) { this.appdata_path = appdata_path; }
    @JavascriptInterface
    public String getLogPath() { return log_path; }
    @JavascriptInterface
    public void setLogPath(String log_path) { this.log_path = log_path; }
    @JavascriptInterface
    public int getMenuType() { return menu_type; }
    @JavascriptInterface
    public void setMenuType(int menu_type) { this.menu_type = menu_type; }
    @JavascriptInterface
    public String getMenuTypeName() { return menu_type_name; }
    @JavascriptInterface
    public void setMenuTypeName(String menu_type_name) { this.menu_type_name = menu_type_name; }
    @JavascriptInterface
    public String getServerName() { return server_name; }
    @JavascriptInterface
    public void setServerName(String server_name) { this.server_name = server_name; }
    @JavascriptInterface
    public String getCompanyId() { return company_id; }
    @JavascriptInterface
    public void setCompanyId(String company_id) { this.company_id = company_id; }
    @JavascriptInterface
    public String getUserName() { return user_name; }
    @JavascriptInterface
    public void setUserName(String user_name) { this.user_name = user_name; }
    /**
     * Returns the in-memory value, which after read() is whatever the store held under "password",
     * or Constants.DF_PASSWORD if that key was absent.
     */
    @JavascriptInterface
    public String getPassword() { return password; }
    @JavascriptInterface
    public void setPassword(String password) { this.password = password; }
    @JavascriptInterface
    public int getGpsIntervalTime() { return gps_interval_time; }
    /**
     * Accepts any int; the value is used as is by whatever reads it later.
     */
    @JavascriptInterface
    public void setGpsIntervalTime(int gps_interval_time) { this.gps_interval_time = gps_interval_time; }

    /**
     * Driver, car and partner IDs default to 0 and their names to "", both in the initializers and
     * in read().
     */
    @JavascriptInterface
    public int getDriverId() { return driver_id; }
    @JavascriptInterface
    public void setDriverId(int driver_id) { this.driver_id = driver_id; }
    @JavascriptInterface
    public String getDriverName() { return driver_name; }
    @JavascriptInterface
    public void setDriverName(String driver_name) { this.driver_name = driver_name; }
    @JavascriptInterface
    public int getCarId() { return car_id; }
    @JavascriptInterface
    public void setCarId(int car_id) { this.car_id = car_id; }
    @JavascriptInterface
    public String getCarNo() { return car_no; }
    @JavascriptInterface
    public void setCarNo(String car_no) { this.car_no = car_no; }
    @JavascriptInterface
    public int getPartnerId() { return partner_id; }
    @JavascriptInterface
    public void setPartnerId(int partner_id) { this.partner_id = partner_id; }
    @JavascriptInterface
    public String getPartnerName() { return partner_name; }
    @JavascriptInterface
    public void setPartnerName(String partner_name) { this.partner_name = partner_name; }

    @JavascriptInterface
    public String getDateLine() { return date_line; }
    @JavascriptInterface
    public void setDateLine(String date_line) { this.date_line = date_line; }

    /**
     * The CancelReasonList pair reads and writes reason_list, persisted as "cancel_reason_list".
     */
    @JavascriptInterface
    public String getCancelReasonList() { return reason_list; }
    @JavascriptInterface
    public void setCancelReasonList(String reason_list) { this.reason_list = reason_list; }

    @JavascriptInterface
    public int getMode() { return mode; }
    @JavascriptInterface
    public void setMode(int mode) { this.mode = mode; }

    /**
     * Company base and shipper base each keep an ID and a name set independently; setting an ID
     * does not update its name.
     */
    @JavascriptInterface
    public int getCompanyBaseId() { return company_base_id; }
    @JavascriptInterface
    public void setCompanyBaseId(int company_base_id) { this.company_base_id = company_base_id; }
    @JavascriptInterface
    public String getCompanyBaseName() { return company_base_name; }
    @JavascriptInterface
    public void setCompanyBaseName(String company_base_name) { this.company_base_name = company_base_name; }
    @JavascriptInterface
    public int getShipperBaseId() { return shipper_base_id; }
    @JavascriptInterface
    public void setShipperBaseId(int shipper_base_id) { this.shipper_base_id = shipper_base_id; }
    @JavascriptInterface
    public String getShipperBaseName() { return shipper_base_name; }
    @JavascriptInterface
    public void setShipperBaseName(String shipper_base_name) { this.shipper_base_name = shipper_base_name; }

    /**
     * These feature switches are ints; setters store any value passed, and only the defaults (0
     * for news, barcode, speech, count-up and pickup sign, 1 for list) come from this class.
     */
    @JavascriptInterface
    public int getIsNews() { return is_news; }
    @JavascriptInterface
    public void setIsNews(int is_news) { this.is_news = is_news; }
    @JavascriptInterface
    public int getIsList() { return is_list; }
    @JavascriptInterface
    public void setIsList(int is_list) { this.is_list = is_list; }
    @JavascriptInterface
    public int getIsBarcode() { return is_barcode; }
    @JavascriptInterface
    public void setIsBarcode(int is_barcode) { this.is_barcode = is_barcode; }
    @JavascriptInterface
    public int getIsSpeach() { return is_speach; }
    @JavascriptInterface
    public void setIsSpeach(int is_speach) { this.is_speach = is_speach; }
    /**
     * The SameVoucherIsCountup pair maps to is_same_countup, stored under the same key name.
     */
    @JavascriptInterface
    public int getSameVoucherIsCountup() { return is_same_countup; }
    @JavascriptInterface
    public void setSameVoucherIsCountup(int is_same_countup) { this.is_same_countup = is_same_countup; }
    /**
     * This pair and the public field is_pickup_sign reach the same value, so Java code may change
     * it without going through the setter.
     */
    @JavascriptInterface
    public int getIsPickupSign() { return is_pickup_sign; }
    @JavascriptInterface
    public void setIsPickupSign(int is_pickup_sign) { this.is_pickup_sign = is_pickup_sign; }

    /**
     * Each format switch pairs one getter and one setter with one field; changes take effect in
     * the store only after save().
     */
    @JavascriptInterface
    public int getIsEan8() { return is_ean8; }
    @JavascriptInterface
    public void setIsEan8(int is_ean8) { this.is_ean8 = is_ean8; }
    @JavascriptInterface
    public int getIsEan13() { return is_ean13; }
    @JavascriptInterface
    public void setIsEan13(int is_ean13) { this.is_ean13 = is_ean13; }
    @JavascriptInterface
    public int getIsCode39() { return is_code39; }
    @JavascriptInterface
    public void setIsCode39(int is_code39) { this.is_code39 = is_code39; }
    @JavascriptInterface
    public int getIsCode93() { return is_code93; }
    @JavascriptInterface
    public void setIsCode93(int is_code93) { this.is_code93 = is_code93; }
    @JavascriptInterface
    public int getIsCode128() { return is_code128; }
    @JavascriptInterface
    public void setIsCode128(int is_code128) { this.is_code128 = is_code128; }
    @JavascriptInterface
    public int getIsCodabar() { return is_codabar; }
    @JavascriptInterface
    public void setIsCodabar(int is_codabar) { this.is_codabar = is_codabar; }
    @JavascriptInterface
    public int getIsITF() { return is_itf; }
    @JavascriptInterface
    public void setIsITF(int is_itf) { this.is_itf = is_itf; }
    @JavascriptInterface
    public int getIsUpcA() { return is_upc_a; }
    @JavascriptInterface
    public void setIsUpcA(int is_upc_a) { this.is_upc_a = is_upc_a; }
    @JavascriptInterface
    public int getIsUpcE() { return is_upc_e; }
    @JavascriptInterface
    public void setIsUpcE(int is_upc_e) { this.is_upc_e = is_upc_e; }
    /**
     * The DataMatrix pair maps to is_matrix, which the store keeps under "is_data_matrix".
     */
    @JavascriptInterface
    public int getIsDataMatrix() { return is_matrix; }
    @JavascriptInterface
    public void setIsDataMatrix(int is_matrix) { this.is_matrix = is_matrix; }
    @JavascriptInterface
    public int getIsQR() { return is_qr; }
    @JavascriptInterface
    public void setIsQR(int is_qr) { this.is_qr = is_qr; }
    /**
     * The BarcodeFormatScan pair maps to is_barcode_format_scan, which the store keeps under
     * "is_barcode_format_check".
     */
    @JavascriptInterface
    public int getIsBarcodeFormatScan() { return is_barcode_format_scan; }
    @JavascriptInterface
    public void setIsBarcodeFormatScan(int is_barcode_format_scan) { this.is_barcode_format_scan = is_barcode_format_scan; }
    /**
     * is_log defaults to 1 both here and in read().
     */
    @JavascriptInterface
    public int getIsLog() { return is_log; }
    @JavascriptInterface
    public void setIsLog(int is_log) { this.is_log = is_log; }

    public SharedPreferences getPreferences() { return pref; }
    /**
     * Must run before read or save. Swapping stores does not reload the fields; call read()
     * afterwards to pick up the new store's values.
     */
    public void setPreferences(SharedPreferences preferences) { this.pref = preferences; }
}
