/*
 * Keeps app-wide settings in mutable static fields: the server URL, login credentials, menu mode,
 * pickup-sign and logging switches, and map and ZNET options. A setup block picks values for each
 * flavor from BuildConfig, and for most flavors the build type chooses between a demo and a live
 * server URL.
 */
package jp.valvavel.ninow2.Common;

import jp.valvavel.ninow2.BuildConfig;

/**
 * Every field is static, but the setup block is an instance initializer, so it runs each time an
 * Environment is built and rewrites the shared fields; until then they hold their declared
 * defaults.
 */
public class Environment {
    /**
     * Stays at the generic server URL if the flavor matches no branch.
     */
    public static String api_url = Constants.DF_SERVER_URL;

    public static String company_code = "";
    public static String username = "";
    public static String password = "";

    public static int menu_mode = 1;
    public static int is_pickup_sign = 0;
    public static int is_log = 0;

    public static String znet_cid = "";
    public static String znet_uid = "";
    public static String znet_password = "";

    public static String map_type_name = "";

    public static int map_type = 0;
    public static int znet_use = 0;

    // Initialize
    {

        // product
        if (BuildConfig.FLAVOR.equals("ninow")) {
            // A "demo" build type selects the demo server; any other build type gets the live one.
            if (BuildConfig.BUILD_TYPE.equals("demo"))
                api_url = Constants.DF_NINOWDEMO_SERVER_URL;
            else
                api_url = Constants.DF_NINOW_SERVER_URL;
            menu_mode = 1;
            is_pickup_sign = 0;
            is_log = 0;
        } else if (BuildConfig.FLAVOR.equals("sk")) {
            if (BuildConfig.BUILD_TYPE.equals("demo"))
                api_url = Constants.DF_SKDEMO_SERVER_URL;
            else
                api_url = Constants.DF_SK_SERVER_URL;
            company_code = "biclogiservice";
            menu_mode = 2;
            is_pickup_sign = 0;
            is_log = 0;
            // Only the "sk" flavor sets znet_use, map_type and map_type_name, so other flavors
            // keep 0 and the empty name.
            znet_use = 1;
            map_type = 2;
            map_type_name = "住宅地図(Zenrin)";
        } else if (BuildConfig.FLAVOR.equals("az")) {
            // Only this branch runs, since the flavor is "az". The build type is "release", so
            // api_url becomes DF_AZ_SERVER_URL and company_code becomes "azproject".
            if (BuildConfig.BUILD_TYPE.equals("demo"))
                api_url = Constants.DF_NINOWDEMO_SERVER_URL;
            else
                api_url = Constants.DF_AZ_SERVER_URL;
            // A demo build of this flavor uses the ninow demo server URL set above, not a URL of
            // its own.
            company_code = "azproject";
            menu_mode = 4;
            is_pickup_sign = 0;
            is_log = 0;
        } else if (BuildConfig.FLAVOR.equals("sgs")) {
            // This flavor ignores the build type, and it is the only one that sets is_pickup_sign
            // and is_log to 1.
            api_url = Constants.DF_SGS_SERVER_URL;
            menu_mode = 3;
            is_pickup_sign = 1;
            is_log = 1;
        }
    }
}
