package ai.ralvolia;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050035;
    public static int window_background = 0x7f05005c;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f07008b;
    public static int ic_launcher_monochrome = 0x7f07008c;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001f;
    public static int recordings_login_message = 0x7f0f0413;
    public static int recordings_login_title = 0x7f0f0414;
    public static int shell_device = 0x7f0f04d1;
    public static int shell_device_offline = 0x7f0f04d2;
    public static int shell_device_online = 0x7f0f04d3;
    public static int shell_me = 0x7f0f04d4;
    public static int shell_statistics = 0x7f0f04d5;
    public static int spark_login_message = 0x7f0f04e4;
    public static int spark_login_title = 0x7f0f04e5;
    public static int tab_focus = 0x7f0f0519;
    public static int tab_recordings = 0x7f0f051a;
    public static int tab_schedule = 0x7f0f051b;
    public static int tab_spark = 0x7f0f051c;
    public static int tab_todo = 0x7f0f051d;
    public static int talk_dock_accessibility = 0x7f0f0532;
    public static int talk_dock_hint = 0x7f0f0533;
    public static int talk_dock_prompt = 0x7f0f0534;
    public static int todo_login_message = 0x7f0f0582;
    public static int todo_login_title = 0x7f0f0583;

    private string() {}
  }

  public static final class style {
    public static int Theme_Ralvolia = 0x7f10010e;

    private style() {}
  }
}
