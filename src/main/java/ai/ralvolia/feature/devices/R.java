package ai.ralvolia.feature.devices;

public final class R {
    private R() {}

    public static final class string {
        public static int devices_add = 2131689522;
        public static int devices_bind_new_title = 2131689523;
        public static int devices_common_save = 2131689524;
        public static int devices_common_separator = 2131689525;
        public static int devices_default_name = 2131689526;
        public static int devices_detail_change_failed = 2131689527;

        public static int devices_detail_firmware = 2131689528; public static int devices_detail_information = 2131689529; public static int devices_detail_last_seen = 2131689530; public static int devices_detail_model = 2131689531; public static int devices_detail_name = 2131689532; public static int devices_detail_name_field = 2131689533; public static int devices_detail_unbind = 2131689534; public static int devices_details = 2131689535;
        public static int devices_empty_message = 2131689536;
        public static int devices_empty_title = 2131689537;
        public static int devices_gate_allow = 2131689538;
        public static int devices_gate_bluetooth_off_message = 2131689539;
        public static int devices_gate_bluetooth_off_title = 2131689540;
        public static int devices_gate_bluetooth_on = 2131689541;
        public static int devices_gate_location_denied_message = 2131689542;
        public static int devices_gate_location_denied_title = 2131689543;
        public static int devices_gate_location_message = 2131689544;
        public static int devices_gate_location_off_message = 2131689545;
        public static int devices_gate_location_off_title = 2131689546;
        public static int devices_gate_location_settings = 2131689547;
        public static int devices_gate_location_title = 2131689548;
        public static int devices_gate_nearby_denied_message = 2131689549;
        public static int devices_gate_nearby_denied_title = 2131689550;
        public static int devices_gate_nearby_message = 2131689551;
        public static int devices_gate_nearby_title = 2131689552;
        public static int devices_gate_open_settings = 2131689553;
        public static int devices_gate_unsupported_message = 2131689554;
        public static int devices_gate_unsupported_title = 2131689555;
        public static int devices_heading = 2131689556;
        public static int devices_hero_accessibility = 2131689557;
        public static int devices_load_error = 2131689558;
        public static int devices_loading = 2131689559;
        public static int devices_manage_device = 2131689560;
        public static int devices_manage_wifi = 2131689561;
        public static int devices_more_actions = 2131689562;
        public static int devices_nearby_required = 2131689563;
        public static int devices_provision_add_wifi_closed = 2131689564;
        public static int devices_provision_change_device = 2131689565;
        public static int devices_provision_confirm_countdown = 2131689566;
        public static int devices_provision_confirm_on_device = 2131689567;
        public static int devices_provision_device = 2131689568;
        public static int devices_provision_done = 2131689569;
        public static int devices_provision_instruction = 2131689570;
        public static int devices_provision_nearby = 2131689571;
        public static int devices_provision_none_message = 2131689572;
        public static int devices_provision_none_title = 2131689573;
        public static int devices_provision_not_accepted = 2131689574;
        public static int devices_provision_owner_required = 2131689575;
        public static int devices_provision_password = 2131689576;
        public static int devices_provision_password_hide = 2131689577;
        public static int devices_provision_password_saved = 2131689578;
        public static int devices_provision_password_show = 2131689579;
        public static int devices_provision_refused_binding_refused = 2131689580;
        public static int devices_provision_refused_device_busy = 2131689581;
        public static int devices_provision_refused_owner_not_confirmed = 2131689582;
        public static int devices_provision_refused_release_pending = 2131689583;
        public static int devices_provision_refused_server_unreachable = 2131689584;
        public static int devices_provision_refused_session_invalid = 2131689585;
        public static int devices_provision_refused_unavailable = 2131689586;
        public static int devices_provision_rescan = 2131689587;
        public static int devices_provision_scanning = 2131689588;
        public static int devices_provision_selected = 2131689589;
        public static int devices_provision_ssid = 2131689590;
        public static int devices_provision_start = 2131689591;
        public static int devices_provision_state_completed = 2131689592;
        public static int devices_provision_state_confirm = 2131689593;
        public static int devices_provision_state_failed = 2131689594;
        public static int devices_provision_state_idle = 2131689595;
        public static int devices_provision_state_reading_wifi = 2131689596;
        public static int devices_provision_state_ready = 2131689597;
        public static int devices_provision_state_scanning = 2131689598;
        public static int devices_provision_state_sending = 2131689599;
        public static int devices_provision_state_verifying = 2131689600;
        public static int devices_provision_state_wifi_added = 2131689601;
        public static int devices_provision_status = 2131689602;
        public static int devices_provision_success = 2131689603;
        public static int devices_provision_title = 2131689604;
        public static int devices_provision_wifi = 2131689605;
        public static int devices_provision_wifi_added = 2131689606;
        public static int devices_provision_working = 2131689607;
        public static int devices_release_binding_sync_required = 2131689608;
        public static int devices_release_cancel = 2131689609;
        public static int devices_release_checking = 2131689610;
        public static int devices_release_clear_confirm = 2131689611;
        public static int devices_release_clearing_detail = 2131689612;
        public static int devices_release_completed_detail = 2131689613;
        public static int devices_release_connection_error = 2131689614;
        public static int devices_release_failure_cleanup = 2131689615;
        public static int devices_release_failure_storage = 2131689616;
        public static int devices_release_failure_upload = 2131689617;
        public static int devices_release_may_leave = 2131689618;
        public static int devices_release_offline_acknowledge_first = 2131689619;
        public static int devices_release_offline_already_started = 2131689620;
        public static int devices_release_offline_done_cleaned = 2131689621;
        public static int devices_release_offline_done_kept = 2131689622;
        public static int devices_release_offline_done_pending = 2131689623;
        public static int devices_release_offline_done_title = 2131689624;
        public static int devices_release_offline_instead = 2131689625;
        public static int devices_release_offline_now_online = 2131689626;
        public static int devices_release_owner_required = 2131689627;
        public static int devices_release_state_changed = 2131689628;
        public static int devices_release_state_clearing = 2131689629;
        public static int devices_release_state_completed = 2131689630;
        public static int devices_release_state_failed = 2131689631;
        public static int devices_release_state_syncing = 2131689632;
        public static int devices_release_state_waiting = 2131689633;
        public static int devices_release_syncing_detail = 2131689634;
        public static int devices_release_title = 2131689635;
        public static int devices_release_unlink_action = 2131689636;
        public static int devices_release_unlink_confirm_action = 2131689637;
        public static int devices_release_unlink_confirm_message = 2131689638;
        public static int devices_release_unlink_confirm_title = 2131689639;
        public static int devices_release_unlink_detail = 2131689640;
        public static int devices_release_update_required = 2131689641;
        public static int devices_release_waiting_detail = 2131689642;
        public static int devices_release_waiting_firmware = 2131689643;
        public static int devices_release_wifi = 2131689644;
        public static int devices_release_wifi_guide = 2131689645;
        public static int devices_settings = 2131689646;
        public static int devices_signal_far = 2131689647;
        public static int devices_signal_medium = 2131689648;
        public static int devices_signal_near = 2131689649;
        public static int devices_status_bound = 2131689650;
        public static int devices_status_offline = 2131689651;
        public static int devices_status_online = 2131689652;
        public static int devices_storage = 2131689653;
        public static int devices_storage_unavailable = 2131689654;
        public static int devices_text_awaiting_owner_confirmation = 2131689655;
        public static int devices_text_binding_failed = 2131689656;
        public static int devices_text_bound = 2131689657;
        public static int devices_text_checking_device = 2131689658;
        public static int devices_text_choose_wifi = 2131689659;
        public static int devices_text_cloud_binding_incomplete = 2131689660;
        public static int devices_text_cloud_timeout = 2131689661;
        public static int devices_text_confirming_ownership = 2131689662;
        public static int devices_text_connecting_device = 2131689663;
        public static int devices_text_device_online_binding = 2131689664;
        public static int devices_text_device_rejected_binding = 2131689665;
        public static int devices_text_devices_found = 2131689666;
        public static int devices_text_joining_new_wifi = 2131689667;
        public static int devices_text_login_required = 2131689668;
        public static int devices_text_no_device = 2131689669;
        public static int devices_text_no_devices_found = 2131689670;
        public static int devices_text_no_networks_read = 2131689671;
        public static int devices_text_no_ssid = 2131689672;
        public static int devices_text_provisioning_incomplete = 2131689673;
        public static int devices_text_reading_wifi = 2131689674;
        public static int devices_text_reconnected = 2131689675;
        public static int devices_text_searching_devices = 2131689676;
        public static int devices_text_sending_account = 2131689677;
        public static int devices_text_sending_account_for_reconnect = 2131689678;
        public static int devices_text_sending_wifi_only = 2131689679;
        public static int devices_text_sent_waiting_for_binding = 2131689680;
        public static int devices_text_sent_waiting_for_reconnect = 2131689681;
        public static int devices_text_sent_waiting_for_verify = 2131689682;
        public static int devices_text_session_for_claim = 2131689683;
        public static int devices_text_session_for_reconnect = 2131689684;
        public static int devices_text_session_for_verify = 2131689685;
        public static int devices_text_status_account_checking = 2131689686;
        public static int devices_text_status_account_failed = 2131689687;
        public static int devices_text_status_account_received = 2131689688;
        public static int devices_text_status_config_received = 2131689689;
        public static int devices_text_status_phone_connected = 2131689690;
        public static int devices_text_status_processing = 2131689691;
        public static int devices_text_status_wifi_connected = 2131689692;
        public static int devices_text_status_wifi_connecting = 2131689693;
        public static int devices_text_status_wifi_locked = 2131689694;
        public static int devices_text_wifi_added = 2131689695;
        public static int devices_text_wifi_list_unavailable = 2131689696;
        public static int devices_text_wifi_timeout = 2131689697;
        public static int devices_wifi_add = 2131689698; public static int devices_wifi_add_subtitle = 2131689699; public static int devices_wifi_auto_off = 2131689700; public static int devices_wifi_auto_on = 2131689701; public static int devices_wifi_code = 2131689702; public static int devices_wifi_connect = 2131689703; public static int devices_wifi_connected = 2131689704; public static int devices_wifi_connected_auto = 2131689705; public static int devices_wifi_delete = 2131689706; public static int devices_wifi_delete_message = 2131689707; public static int devices_wifi_delete_title = 2131689708; public static int devices_wifi_full_message = 2131689709; public static int devices_wifi_full_title = 2131689710; public static int devices_wifi_join = 2131689711; public static int devices_wifi_joined = 2131689712; public static int devices_wifi_joining = 2131689713; public static int devices_wifi_locked_message = 2131689714; public static int devices_wifi_locked_title = 2131689715; public static int devices_wifi_nearby = 2131689716; public static int devices_wifi_networks = 2131689717; public static int devices_wifi_no_device = 2131689718; public static int devices_wifi_no_saved = 2131689719; public static int devices_wifi_other_device = 2131689720; public static int devices_wifi_password = 2131689721; public static int devices_wifi_saved = 2131689722; public static int devices_wifi_saved_auto = 2131689723; public static int devices_wifi_saved_manual = 2131689724; public static int devices_wifi_scan_again = 2131689725; public static int devices_wifi_scan_failed = 2131689726; public static int devices_wifi_scan_refresh = 2131689727; public static int devices_wifi_scan_scanning = 2131689728; public static int devices_wifi_scan_unsupported = 2131689729; public static int devices_wifi_scanning = 2131689730; public static int devices_wifi_searching = 2131689731; public static int devices_wifi_subtitle = 2131689732; public static int devices_wifi_title = 2131689733; public static int devices_wifi_unlock_failed_title = 2131689734; public static int devices_wifi_unlock_not_owner = 2131689735; public static int devices_wifi_unlock_offline = 2131689736; public static int devices_wifi_unlock_refused = 2131689737; public static int devices_wifi_unlock_unknown_device = 2131689738; public static int devices_wifi_unlock_unlinked = 2131689739; public static int devices_wifi_unlock_verifying = 2131689740; public static int devices_wifi_wake = 2131689741; public static int devices_wifi_yours = 2131689742;

        private string() {}
    }

    public static final class drawable {
        public static int devices_flow_startup_reference = 2131165271; public static int devices_ic_antenna = 2131165272; public static int devices_ic_bluetooth = 2131165273; public static int devices_ic_circle = 2131165274; public static int devices_ic_drive = 2131165275; public static int devices_ic_drive_add = 2131165276; public static int devices_ic_ellipsis_circle = 2131165277; public static int devices_ic_eye = 2131165278; public static int devices_ic_eye_slash = 2131165279; public static int devices_ic_refresh = 2131165280; public static int devices_ic_wifi = 2131165281; public static int devices_ic_wifi_exclamation = 2131165282; public static int devices_render_hardware = 2131165283;

        private drawable() {}
    }

    public static final class plurals {
        public static int devices_release_pending_count = 2131623936;

        private plurals() {}
    }
}
