package com.dalledex.dj;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2131034137;

    public static int bg_card = 2131034146;

    public static int bg_dark = 2131034147;

    public static int border = 2131034148;

    public static int primary = 2131034183;

    public static int primary_dark = 2131034184;

    public static int text_primary = 2131034205;

    public static int text_secondary = 2131034206;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165277;

    public static int ic_launcher_foreground = 2131165278;
  }

  public static final class id {
    private id() {}

    public static int errorText = 2131230802;

    public static int errorView = 2131230803;

    public static int loadingIndicator = 2131230822;

    public static int retryButton = 2131230838;

    public static int webview = 2131230901;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558428;

    public static int bootstrap_config_urls = 2131558429;

    public static int central_server_url = 2131558437;
  }

  public static final class style {
    private style() {}

    public static int Theme_DalledexDJ = 2131624202;
  }
}
