/*
 * Holds server addresses and default values as public static fields that are not final, so any
 * code can reassign them while the app runs; each value here is only the starting one.
 */
package jp.valvavel.ninow2.Common;

/**
 * Server and default settings. The servers' addresses are not known here: they stay empty, and
 * the server setting (AppInfo's server name) points the app at a server.
 */
public class Constants {
    // サーバー
    public static String DF_SERVER_URL = "";
    public static String DF_NINOW_SERVER_URL = "";
    public static String DF_NINOWDEMO_SERVER_URL = "";
    public static String DF_SK_SERVER_URL = "";
    public static String DF_SKDEMO_SERVER_URL = "";
    public static String DF_AZ_SERVER_URL = "";
    public static String DF_SGS_SERVER_URL = "";
    public static String ZNET_SERVER_URL = "";

    // 初期値
    public static String DF_COMPANY_ID = "";
    public static String DF_USER_ID = "";
    public static String DF_PASSWORD = "";
    public static String DF_MENU_1 = "\u5168\u8868\u793a\u30e2\u30fc\u30c9";
}
