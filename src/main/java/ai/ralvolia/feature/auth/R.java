package ai.ralvolia.feature.auth;

public final class R {
  private R() {}

  public static final class string {
    public static int account_sign_in = 0x7f0f001b;
    public static int login_action_sign_in = 0x7f0f01f2;
    public static int login_code_change_email = 0x7f0f01f3;
    public static int login_code_expired = 0x7f0f01f4;
    public static int login_code_field = 0x7f0f01f5;
    public static int login_code_resend = 0x7f0f01f6;
    public static int login_code_resend_in = 0x7f0f01f7;
    public static int login_code_resent = 0x7f0f01f8;
    public static int login_code_send_new = 0x7f0f01f9;
    public static int login_code_sent_to = 0x7f0f01fa;
    public static int login_code_spam_hint = 0x7f0f01fb;
    public static int login_code_title = 0x7f0f01fc;
    public static int login_code_use_password = 0x7f0f01fd;
    public static int login_code_verifying = 0x7f0f01fe;
    public static int login_continue = 0x7f0f01ff;
    public static int login_display_name = 0x7f0f0200;
    public static int login_email = 0x7f0f0201;
    public static int login_email_locale = 0x7f0f0202;
    public static int login_entry_email_code = 0x7f0f0203;
    public static int login_entry_use_password = 0x7f0f0204;
    public static int login_failed_generic = 0x7f0f0205;
    public static int login_failed_network = 0x7f0f0206;
    public static int login_forgot_password = 0x7f0f0207;
    public static int login_forgot_subtitle = 0x7f0f0208;
    public static int login_forgot_title = 0x7f0f0209;
    public static int login_hide_password = 0x7f0f020a;
    public static int login_legal_continue = 0x7f0f020b;
    public static int login_new_account_subtitle = 0x7f0f020c;
    public static int login_new_account_title = 0x7f0f020d;
    public static int login_new_password = 0x7f0f020e;
    public static int login_new_password_confirm = 0x7f0f020f;
    public static int login_new_password_save = 0x7f0f0210;
    public static int login_new_password_subtitle = 0x7f0f0211;
    public static int login_new_password_title = 0x7f0f0212;
    public static int login_offline = 0x7f0f0213;
    public static int login_password = 0x7f0f0214;
    public static int login_password_confirm = 0x7f0f0215;
    public static int login_password_minimum = 0x7f0f0216;
    public static int login_password_mismatch = 0x7f0f0217;
    public static int login_password_optional = 0x7f0f0218;
    public static int login_password_subtitle = 0x7f0f0219;
    public static int login_password_title = 0x7f0f021a;
    public static int login_save = 0x7f0f021b;
    public static int login_send_code = 0x7f0f021c;
    public static int login_show_password = 0x7f0f021d;
    public static int login_skip = 0x7f0f021e;
    public static int login_unified_subtitle = 0x7f0f021f;
    public static int login_unified_title = 0x7f0f0220;

    private string() {}
  }
}
