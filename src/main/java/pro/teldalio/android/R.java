package pro.teldalio.android;

public final class R {
  private R() { }

  public static final class anim {
    private anim() { }
    public static int photo_viewer_enter = 0x7f010019;
    public static int photo_viewer_exit = 0x7f01001a;
  }
  public static final class drawable {
    private drawable() { }
    public static int chat_bg_light = 0x7f0800ae;
    public static int chat_pattern_dark = 0x7f0800af;
    public static int chrome_blur_mask_ramp = 0x7f0800b0;
    public static int chrome_matte_ramp_dark = 0x7f0800b1;
    public static int chrome_matte_ramp_light = 0x7f0800b2;
    public static int ic_call = 0x7f080119;
    public static int ic_notification = 0x7f080120;
    public static int ic_templates = 0x7f080121;
    public static int ic_toolbar_archive = 0x7f080122;
    public static int ic_toolbar_create = 0x7f080123;
    public static int ic_toolbar_filter = 0x7f080124;
    public static int ic_toolbar_filter_selected = 0x7f080125;
    public static int ic_toolbar_plus = 0x7f080126;
    public static int ic_toolbar_settings = 0x7f080127;
    public static int wallpaper_dark_1 = 0x7f080138;
    public static int wallpaper_dark_2 = 0x7f080139;
    public static int wallpaper_dark_3 = 0x7f08013a;
    public static int wallpaper_dark_4 = 0x7f08013b;
    public static int wallpaper_dark_5 = 0x7f08013c;
    public static int wallpaper_light_1 = 0x7f08013d;
    public static int wallpaper_light_2 = 0x7f08013e;
    public static int wallpaper_light_3 = 0x7f08013f;
    public static int wallpaper_light_4 = 0x7f080140;
    public static int wallpaper_light_5 = 0x7f080141;
    public static int wallpaper_night_1 = 0x7f080142;
    public static int wallpaper_night_2 = 0x7f080143;
    public static int wallpaper_night_3 = 0x7f080144;
    public static int wallpaper_night_4 = 0x7f080145;
    public static int wallpaper_night_5 = 0x7f080146;
    public static int wallpaper_vector_dark_1 = 0x7f080147;
    public static int wallpaper_vector_dark_2 = 0x7f080148;
    public static int wallpaper_vector_dark_3 = 0x7f080149;
    public static int wallpaper_vector_dark_4 = 0x7f08014a;
    public static int wallpaper_vector_dark_5 = 0x7f08014b;
    public static int wallpaper_vector_light_1 = 0x7f08014c;
    public static int wallpaper_vector_light_2 = 0x7f08014d;
    public static int wallpaper_vector_light_3 = 0x7f08014e;
    public static int wallpaper_vector_light_4 = 0x7f08014f;
    public static int wallpaper_vector_light_5 = 0x7f080150;
    public static int wallpaper_vector_night_1 = 0x7f080151;
    public static int wallpaper_vector_night_2 = 0x7f080152;
    public static int wallpaper_vector_night_3 = 0x7f080153;
    public static int wallpaper_vector_night_4 = 0x7f080154;
    public static int wallpaper_vector_night_5 = 0x7f080155;
    public static int teldalio_logo = 0x7f080156;
    public static int ws_ic_audio = 0x7f080157;
    public static int ws_ic_file = 0x7f080158;
    public static int ws_ic_image = 0x7f080159;
    public static int ws_ic_video = 0x7f08015a;
  }
  public static final class mipmap {
    private mipmap() { }
    public static int ic_launcher = 0x7f0e0000;
  }
  public static final class raw {
    private raw() { }
    public static int incoming_call = 0x7f100001;
    public static int message_notification = 0x7f100002;
  }
  public static final class string {
    private string() { }
    public static int app_name = 0x7f11001c;
    public static int gcm_defaultSenderId = 0x7f110075;
    public static int google_api_key = 0x7f110076;
    public static int google_app_id = 0x7f110077;
    public static int google_crash_reporting_api_key = 0x7f110078;
    public static int google_storage_bucket = 0x7f110079;
    public static int project_id = 0x7f1100b8;
  }
  public static final class style {
    private style() { }
    public static int Theme_Teldalio = 0x7f12012f;
    public static int Theme_Teldalio_ShareEntry = 0x7f120130;
    public static int TeldalioPhotoViewerAnimation = 0x7f12013a;
  }
  public static final class xml {
    private xml() { }
    public static int data_extraction_rules = 0x7f140000;
    public static int debug_localhost_network_security = 0x7f140001;
    public static int file_paths = 0x7f140002;
  }
}
