package de.calvevik.app;

/** Rahmen des Codes für die Ressourcen. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int anrufOben = 2131034141;

    public static int glasFlaeche = 2131034178;

    public static int glasKante = 2131034179;

    public static int gut500 = 2131034180;

    public static int hell100 = 2131034181;

    public static int hell500 = 2131034182;

    public static int ic_launcher_background = 2131034185;

    public static int marke400 = 2131034186;

    public static int marke500 = 2131034187;

    public static int marke600 = 2131034188;

    public static int schlecht500 = 2131034213;

    public static int signal400 = 2131034218;

    public static int signal600 = 2131034219;

    public static int tief500 = 2131034226;

    public static int tief800 = 2131034227;

    public static int tief900 = 2131034228;
  }

  public static final class drawable {
    private drawable() {}

    public static int anruf_grund = 2131165264;

    public static int glas = 2131165294;

    public static int ic_launcher_background = 2131165303;

    public static int ic_launcher_foreground = 2131165304;

    public static int ic_launcher_grund = 2131165305;

    public static int ring_aussen = 2131165321;

    public static int rund_gut = 2131165322;

    public static int rund_marke = 2131165323;

    public static int rund_rand = 2131165324;

    public static int rund_schlecht = 2131165325;

    public static int rund_signal = 2131165326;

    public static int splash = 2131165327;

    public static int wischbahn = 2131165331;

    public static int zeichen_auflegen = 2131165332;

    public static int zeichen_hoerer = 2131165333;
  }

  public static final class id {
    private id() {}

    public static int ablehnen = 2131230726;

    public static int annehmen = 2131230785;

    public static int art = 2131230786;

    public static int bahnAblehnen = 2131230789;

    public static int bahnAnnehmen = 2131230790;

    public static int herkunft = 2131230824;

    public static int kuerzel = 2131230835;

    public static int name = 2131230845;

    public static int ring = 2131230862;

    public static int ring2 = 2131230863;

    public static int wischtext = 2131230930;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int anrufschirm = 2131427357;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;
  }

  public static final class raw {
    private raw() {}

    public static int klingelton = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;

    public static int custom_url_scheme = 2131623990;

    public static int gcm_defaultSenderId = 2131623992;

    public static int google_api_key = 2131623993;

    public static int google_app_id = 2131623994;

    public static int google_crash_reporting_api_key = 2131623995;

    public static int google_storage_bucket = 2131623996;

    public static int package_name = 2131623998;

    public static int project_id = 2131623999;

    public static int title_activity_main = 2131624002;
  }

  public static final class style {
    private style() {}

    public static int AnrufTheme = 2131689477;

    public static int AppTheme = 2131689478;

    public static int AppTheme_NoActionBar = 2131689479;

    public static int AppTheme_NoActionBarLaunch = 2131689480;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131820544;

    public static int file_paths = 2131820545;
  }
}
