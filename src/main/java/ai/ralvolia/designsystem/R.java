package ai.ralvolia.designsystem;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_action_add = 0x7f070070;
    public static int ic_action_arrow_up = 0x7f070071;
    public static int ic_action_check = 0x7f070072;
    public static int ic_action_chevron_down = 0x7f070073;
    public static int ic_action_chevron_left = 0x7f070074;
    public static int ic_action_chevron_right = 0x7f070075;
    public static int ic_action_clock = 0x7f070076;
    public static int ic_action_close = 0x7f070077;
    public static int ic_action_duration = 0x7f070078;
    public static int ic_action_filter = 0x7f070079;
    public static int ic_action_group = 0x7f07007a;
    public static int ic_action_pause = 0x7f07007b;
    public static int ic_action_play = 0x7f07007c;
    public static int ic_action_waveform = 0x7f07007d;
    public static int ic_category_design = 0x7f070084;
    public static int ic_category_home = 0x7f070085;
    public static int ic_category_idea = 0x7f070086;
    public static int ic_category_learning = 0x7f070087;
    public static int ic_category_personal = 0x7f070088;
    public static int ic_category_wellbeing = 0x7f070089;
    public static int ic_category_work = 0x7f07008a;
    public static int ic_nav_calendar = 0x7f07008d;
    public static int ic_nav_device = 0x7f07008e;
    public static int ic_nav_files = 0x7f07008f;
    public static int ic_nav_focus = 0x7f070090;
    public static int ic_nav_me = 0x7f070091;
    public static int ic_nav_spark = 0x7f070092;
    public static int ic_nav_stats = 0x7f070093;
    public static int ic_nav_todo = 0x7f070094;
    public static int ic_priority_high = 0x7f070095;
    public static int ic_priority_low = 0x7f070096;
    public static int ic_priority_medium = 0x7f070097;
    public static int ic_priority_unset = 0x7f070098;
    public static int ic_record_fab = 0x7f070099;
    public static int ic_state_complete = 0x7f07009a;
    public static int ic_state_incomplete = 0x7f07009b;
    public static int ic_talk_microphone = 0x7f07009c;
    public static int ic_utility_search = 0x7f07009d;
    public static int ic_utility_settings = 0x7f07009e;
    public static int ic_utility_tag = 0x7f07009f;
    public static int ralvolia_leaf = 0x7f0700a0;
    public static int ralvolia_wordmark = 0x7f0700a1;

    private drawable() {}
  }

  public static final class font {
    public static int fraunces = 0x7f080000;

    private font() {}
  }

  public static final class string {
    public static int brand_wordmark_accessibility = 0x7f0f0020;
    public static int common_back = 0x7f0f002a;
    public static int common_cancel = 0x7f0f002b;
    public static int common_close = 0x7f0f002c;
    public static int common_done = 0x7f0f002d;
    public static int common_ok = 0x7f0f002e;
    public static int common_retry = 0x7f0f002f;

    private string() {}
  }
}
