package jp.valvavel.ninow2;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;

    public static final int colorAccent = 0x7f05002c;

    public static final int colorPrimary = 0x7f05002d;

    public static final int colorPrimaryDark = 0x7f05002e;

    public static final int white = 0x7f050068;

    private color() {}
  }

  public static final class dimen {
    public static final int activity_horizontal_margin = 0x7f060051;

    public static final int activity_vertical_margin = 0x7f060052;

    private dimen() {}
  }

  public static final class drawable {
    public static final int baseline_flash_off_24 = 0x7f07004f;

    public static final int baseline_flash_on_24 = 0x7f070050;

    public static final int ic_launcher_background = 0x7f070074;

    public static final int ic_switch_camera_white_48dp = 0x7f070075;

    public static final int ic_switch_camera_white_48dp_inset = 0x7f070076;

    public static final int icon_bicls = 0x7f070077;

    public static final int nafco_icon = 0x7f070078;

    public static final int nafco_icon2 = 0x7f070079;

    public static final int ninow2_icon = 0x7f07007a;

    public static final int ninow_icon = 0x7f07007b;

    public static final int sk = 0x7f070089;

    private drawable() {}
  }

  public static final class id {
    public static final int activity_barcode = 0x7f080042;

    public static final int activity_main = 0x7f080044;

    public static final int activity_print = 0x7f080045;

    public static final int cancel_button = 0x7f080067;

    public static final int control = 0x7f08007a;

    public static final int delete_button = 0x7f080084;

    public static final int drawing_view = 0x7f080096;

    public static final int facing_switch = 0x7f0800a0;

    public static final int flash_switch = 0x7f0800a8;

    public static final int graphic_overlay = 0x7f0800b0;

    public static final int image_view = 0x7f0800c1;

    public static final int main_view = 0x7f0800d2;

    public static final int preview_view = 0x7f0800f1;

    public static final int print_image = 0x7f0800f2;

    public static final int save_button = 0x7f0800fd;

    public static final int sign_view = 0x7f080114;

    public static final int spinner = 0x7f08011a;

    public static final int textView = 0x7f080140;

    private id() {}
  }

  public static final class layout {
    public static final int activity_barcode = 0x7f0b001c;

    public static final int activity_live_preview = 0x7f0b001d;

    public static final int activity_main = 0x7f0b001e;

    public static final int activity_paint = 0x7f0b001f;

    public static final int activity_print = 0x7f0b0020;

    public static final int activity_sign = 0x7f0b0021;

    public static final int activity_unloading_sign = 0x7f0b0022;

    public static final int spinner_style = 0x7f0b002f;

    public static final int toggle_style = 0x7f0b0031;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0c0000;

    public static final int ic_launcher_foreground = 0x7f0c0001;

    public static final int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class raw {
    public static final int se_000_success = 0x7f0d0001;

    public static final int se_000_success2 = 0x7f0d0002;

    public static final int se_111_start = 0x7f0d0003;

    public static final int se_112_spin_news = 0x7f0d0004;

    public static final int se_201_warn_other_driver = 0x7f0d0005;

    public static final int se_310_warn_tommrow = 0x7f0d0006;

    public static final int se_320_error_getinfo = 0x7f0d0007;

    public static final int se_390_error_loading = 0x7f0d0008;

    public static final int se_390_error_loading_org = 0x7f0d0009;

    public static final int se_401_start_delivery = 0x7f0d000a;

    public static final int se_410_error_destination = 0x7f0d000b;

    public static final int se_410_error_destination_org = 0x7f0d000c;

    public static final int se_411_report_cancel = 0x7f0d000d;

    public static final int se_421_warn_report_sign_picture = 0x7f0d000e;

    public static final int se_422_warn_report_sign = 0x7f0d000f;

    public static final int se_460_absence = 0x7f0d0010;

    public static final int se_481_check_absence = 0x7f0d0011;

    public static final int se_482_check_sign = 0x7f0d0012;

    public static final int se_499_update_info = 0x7f0d0013;

    public static final int se_701_read_storage = 0x7f0d0014;

    public static final int se_702_error_unloading = 0x7f0d0015;

    public static final int se_702_error_unloading_org = 0x7f0d0016;

    public static final int se_801_thanks = 0x7f0d0017;

    public static final int se_900_report = 0x7f0d0018;

    public static final int se_901_waiting = 0x7f0d0019;

    public static final int se_902_end = 0x7f0d001a;

    public static final int se_903_print = 0x7f0d001b;

    public static final int se_911_error_read = 0x7f0d001c;

    public static final int se_912_error_network = 0x7f0d001d;

    public static final int se_981_warn_driving_time_over = 0x7f0d001e;

    private raw() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0e001c;

    public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0025;

    public static final int default_web_client_id = 0x7f0e0038;

    public static final int demo = 0x7f0e003a;

    public static final int firebase_database_url = 0x7f0e003b;

    public static final int gcm_defaultSenderId = 0x7f0e003c;

    public static final int google_api_key = 0x7f0e003d;

    public static final int google_app_id = 0x7f0e003e;

    public static final int google_crash_reporting_api_key = 0x7f0e003f;

    public static final int google_storage_bucket = 0x7f0e0040;

    public static final int menu_log = 0x7f0e004a;

    public static final int project_id = 0x7f0e004b;

    public static final int sound_111 = 0x7f0e004d;

    public static final int sound_112 = 0x7f0e004e;

    public static final int sound_201 = 0x7f0e004f;

    public static final int sound_310 = 0x7f0e0050;

    public static final int sound_390 = 0x7f0e0051;

    public static final int sound_401 = 0x7f0e0052;

    public static final int sound_410 = 0x7f0e0053;

    public static final int sound_411 = 0x7f0e0054;

    public static final int sound_421 = 0x7f0e0055;

    public static final int sound_422 = 0x7f0e0056;

    public static final int sound_460 = 0x7f0e0057;

    public static final int sound_481 = 0x7f0e0058;

    public static final int sound_482 = 0x7f0e0059;

    public static final int sound_499 = 0x7f0e005a;

    public static final int sound_701 = 0x7f0e005b;

    public static final int sound_702 = 0x7f0e005c;

    public static final int sound_801 = 0x7f0e005d;

    public static final int sound_900 = 0x7f0e005e;

    public static final int sound_901 = 0x7f0e005f;

    public static final int sound_902 = 0x7f0e0060;

    public static final int sound_903 = 0x7f0e0061;

    public static final int sound_911 = 0x7f0e0062;

    public static final int sound_912 = 0x7f0e0063;

    public static final int sound_981 = 0x7f0e0064;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 0x7f0f0005;

    private style() {}
  }

  public static final class xml {
    public static final int provider_paths = 0x7f110000;

    private xml() {}
  }
}
