package cn.brisaren.call;

/** Application-local resource IDs dynamically available by name. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int mifan_icon_background = 0x7f040040;
  }

  public static final class drawable {
    private drawable() {}

    public static int home_icon_back = 0x7f06005e;
    public static int home_icon_call = 0x7f06005f;
    public static int home_icon_callback = 0x7f060060;
    public static int home_icon_chevron_down = 0x7f060061;
    public static int home_icon_computer = 0x7f060062;
    public static int home_icon_details = 0x7f060063;
    public static int home_icon_edit = 0x7f060064;
    public static int home_icon_group = 0x7f060065;
    public static int home_icon_history = 0x7f060066;
    public static int home_icon_home = 0x7f060067;
    public static int home_icon_phone = 0x7f060068;
    public static int home_icon_search = 0x7f060069;
    public static int home_icon_settings = 0x7f06006a;
    public static int home_icon_sms = 0x7f06006b;
    public static int mifan_launcher_foreground = 0x7f060072;
    public static int mifan_logo = 0x7f060073;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_round = 0x7f0b0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_BrisarenCall = 0x7f0d010e;
  }
}
