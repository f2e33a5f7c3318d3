package ai.ralvolia.feature.feedback;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int feedback_ic_report = 2131165290;
        public static int feedback_ic_compose = 2131165287;
        public static int feedback_ic_screenshot = 2131165291;
        public static int feedback_ic_seal_check = 2131165292;
        public static int feedback_ic_clock_arrow = 2131165286;
        public static int feedback_ic_check_circle = 2131165285;
        public static int feedback_ic_exclamation = 2131165288;
        public static int feedback_ic_tray = 2131165293;
        public static int feedback_ic_camera = 2131165284;
        public static int feedback_ic_photo = 2131165289;

        private drawable() {
        }
    }

    public static final class string {
    public static int feedback_your_thoughts = 0x7f0f05e8;
    public static int feedback_what_happened = 0x7f0f05e7;
    public static int feedback_github_issue_label = 0x7f0f05e6;
    public static int feedback_empty_suggestion = 0x7f0f05e5;
    public static int feedback_empty_issue = 0x7f0f05e4;
        public static int feedback_account_id = 2131689825;
        public static int feedback_account_shown = 2131689826;
        public static int feedback_back = 2131689827;
        public static int feedback_back_to_app = 2131689828;
        public static int feedback_back_to_report = 2131689829;
        public static int feedback_choose_screenshot = 2131689830;
        public static int feedback_description_count = 2131689831;
        public static int feedback_description_placeholder = 2131689832;
        public static int feedback_description_too_long = 2131689833;
        public static int feedback_detail_failed = 2131689834;
        public static int feedback_diagnostics_excluded = 2131689835;
        public static int feedback_diagnostics_explanation = 2131689836;
        public static int feedback_diagnostics_view = 2131689837;
        public static int feedback_display_name = 2131689838;
        public static int feedback_done = 2131689839;
        public static int feedback_email = 2131689840;
        public static int feedback_empty_body = 2131689841;
        public static int feedback_empty_title = 2131689842;
        public static int feedback_error_image_20mb = 2131689843;
        public static int feedback_error_image_load = 2131689844;
        public static int feedback_error_image_too_large = 2131689845;
        public static int feedback_error_save = 2131689846;
        public static int feedback_error_share_prepare = 2131689847;
        public static int feedback_fix_version = 2131689848;
        public static int feedback_help_intro = 2131689849;
        public static int feedback_help_title = 2131689850;
        public static int feedback_include_diagnostics = 2131689851;
        public static int feedback_issue_intro = 2131689852;
        public static int feedback_load_more = 2131689853;
        public static int feedback_loading_reports = 2131689854;
        public static int feedback_my_feedback = 2131689855;
        public static int feedback_no = 2131689856;
        public static int feedback_not_set = 2131689857;
        public static int feedback_pending_error_rejected = 2131689858;
        public static int feedback_pending_error_retry = 2131689859;
        public static int feedback_pending_error_sign_in = 2131689860;
        public static int feedback_pending_explanation = 2131689861;
        public static int feedback_pending_failed = 2131689862;
        public static int feedback_pending_sending = 2131689863;
        public static int feedback_pending_waiting = 2131689864;
        public static int feedback_privacy_account = 2131689865;
        public static int feedback_privacy_collection = 2131689866;
        public static int feedback_privacy_retention = 2131689867;
        public static int feedback_prompt_dismiss = 2131689868;
        public static int feedback_prompt_report = 2131689869;
        public static int feedback_prompt_share = 2131689870;
        public static int feedback_prompt_title = 2131689871;
        public static int feedback_queued_body = 2131689872;
        public static int feedback_quick_body = 2131689873;
        public static int feedback_quick_title = 2131689874;
        public static int feedback_received_body = 2131689875;
        public static int feedback_received_title = 2131689876;
        public static int feedback_refresh_failed = 2131689877;
        public static int feedback_remove = 2131689878;
        public static int feedback_report_issue = 2131689879;
        public static int feedback_retry = 2131689880;
        public static int feedback_retry_now = 2131689881;
        public static int feedback_review = 2131689882;
        public static int feedback_review_intro = 2131689883;
        public static int feedback_review_title = 2131689884;
        public static int feedback_saved_title = 2131689885;
        public static int feedback_screenshot_app_preview = 2131689886;
        public static int feedback_screenshot_attached = 2131689887;
        public static int feedback_screenshot_choose_hint = 2131689888;
        public static int feedback_screenshot_failed = 2131689889;
        public static int feedback_screenshot_loading = 2131689890;
        public static int feedback_screenshot_none_sent = 2131689891;
        public static int feedback_screenshot_optional = 2131689892;
        public static int feedback_screenshot_preview = 2131689893;
        public static int feedback_screenshot_will_send = 2131689894;
        public static int feedback_section_details = 2131689895;
        public static int feedback_section_on_phone = 2131689896;
        public static int feedback_section_received = 2131689897;
        public static int feedback_section_screenshot = 2131689898;
        public static int feedback_section_what_happened = 2131689899;
        public static int feedback_share_account = 2131689900;
        public static int feedback_share_choose_first = 2131689901;
        public static int feedback_share_footer = 2131689902;
        public static int feedback_share_intro = 2131689903;
        public static int feedback_share_message = 2131689904;
        public static int feedback_share_title = 2131689905;
        public static int feedback_share_with = 2131689906;
        public static int feedback_sign_in_before_submit = 2131689907;
        public static int feedback_sign_in_to_view = 2131689908;
        public static int feedback_status_awaiting_verification = 2131689909;
        public static int feedback_status_explain_awaiting_verification = 2131689910;
        public static int feedback_status_explain_in_progress = 2131689911;
        public static int feedback_status_explain_new = 2131689912;
        public static int feedback_status_explain_resolved = 2131689913;
        public static int feedback_status_explain_unknown = 2131689914;
        public static int feedback_status_in_progress = 2131689915;
        public static int feedback_status_new = 2131689916;
        public static int feedback_status_resolved = 2131689917;
        public static int feedback_status_unknown = 2131689918;
        public static int feedback_submit = 2131689919;
        public static int feedback_submitted = 2131689920;
        public static int feedback_submitted_screenshot = 2131689921;
        public static int feedback_submitting = 2131689922;
        public static int feedback_updated = 2131689923;
        public static int feedback_wordmark = 2131689924;
        public static int feedback_yes = 2131689925;

        private string() {
        }
    }

    public static final class xml {
        public static int feedback_file_paths = 2131886080;

        private xml() {
        }
    }
}
