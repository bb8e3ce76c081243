package com.garverio.app;

public final class R {
  private R() {}

  public static final class array {
    public static int car_hosts = 0x7f010000;
    private array() {}
  }

  public static final class drawable {
    public static int ic_gridline = 0x7f050000;
    public static int ic_zoom_in = 0x7f050001;
    public static int ic_zoom_out = 0x7f050002;
    private drawable() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 0x7f0d0000;
    public static int data_extraction_rules = 0x7f0d0001;
    private xml() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0b0000;
    private style() {}
  }
}
