package ai.ralvolia.feature.focus;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int focus_leaf_active = 2131165294;
        public static int focus_leaf_resting = 2131165295;

        private drawable() {
        }
    }

    public static final class string {
        public static int focus_title = 2131689964;
        public static int focus_today = 2131689965;
        public static int focus_minutes_selected = 2131689951;
        public static int focus_minutes_selected_hint = 2131689952;
        public static int focus_seed_hint = 2131689956;
        public static int focus_seed_minutes = 2131689957;
        public static int focus_status_tap_seed = 2131689963;
        public static int focus_status_remaining = 2131689961;
        public static int focus_status_paused = 2131689960;
        public static int focus_status_complete = 2131689958;
        public static int focus_status_custom_range = 2131689959;
        public static int focus_status_session_ended = 2131689962;
        public static int focus_action_start = 2131689931;
        public static int focus_action_pause = 2131689930;
        public static int focus_action_continue = 2131689926;
        public static int focus_action_new_focus = 2131689929;
        public static int focus_action_end_session = 2131689927;
        public static int focus_action_keep_focusing = 2131689928;
        public static int focus_minus_minute = 2131689950;
        public static int focus_plus_minute = 2131689953;
        public static int focus_custom_placeholder = 2131689939;
        public static int focus_custom_field = 2131689937;
        public static int focus_custom_min = 2131689938;
        public static int focus_custom_cancel = 2131689936;
        public static int focus_custom_set = 2131689940;
        public static int focus_error_already_running = 2131689943;
        public static int focus_error_state_changed = 2131689948;
        public static int focus_error_revision_conflict = 2131689947;
        public static int focus_error_unavailable = 2131689949;
        public static int focus_error_could_not_start = 2131689945;
        public static int focus_error_could_not_update = 2131689946;
        public static int focus_error_could_not_end = 2131689944;
        public static int focus_reward_minutes = 2131689955;
        public static int focus_completion_title = 2131689935;
        public static int focus_completion_minutes = 2131689933;
        public static int focus_completion_subtitle = 2131689934;
        public static int focus_end_preview_title = 2131689942;
        public static int focus_end_preview_note = 2131689941;
        public static int focus_remaining_accessibility = 2131689954;
        public static int focus_today_accessibility = 2131689966;
        public static int focus_complete_accessibility = 2131689932;
        public static int focus_today_min = 2131689967;

        private string() {
        }
    }
}
