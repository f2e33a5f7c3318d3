package ai.ralvolia.appcore;

public final class R {
  private R() {}

  public static final class plurals {
    public static int error_auth_rate_limited_minutes = 0x7f0e0001;
    public static int error_auth_rate_limited_seconds = 0x7f0e0002;

    private plurals() {}
  }

  public static final class string {
    public static int error_auth_account_disabled = 0x7f0f0110;
    public static int error_auth_code_expired = 0x7f0f0111;
    public static int error_auth_email_in_use = 0x7f0f0112;
    public static int error_auth_invalid_code = 0x7f0f0113;
    public static int error_auth_invalid_credentials = 0x7f0f0114;
    public static int error_auth_invalid_request = 0x7f0f0115;
    public static int error_auth_password_required = 0x7f0f0116;
    public static int error_auth_rate_limited = 0x7f0f0117;
    public static int error_auth_token_revoked = 0x7f0f0118;
    public static int error_auth_too_many_attempts = 0x7f0f0119;
    public static int error_ble_characteristic_missing = 0x7f0f011a;
    public static int error_ble_connect_failed = 0x7f0f011b;
    public static int error_ble_device_unavailable = 0x7f0f011c;
    public static int error_ble_disconnected = 0x7f0f011d;
    public static int error_ble_gatt_status = 0x7f0f011e;
    public static int error_ble_invalid_wifi_response = 0x7f0f011f;
    public static int error_ble_location_off = 0x7f0f0120;
    public static int error_ble_mtu_too_small = 0x7f0f0121;
    public static int error_ble_name_account_credential = 0x7f0f0122;
    public static int error_ble_name_complete = 0x7f0f0123;
    public static int error_ble_name_manage_command = 0x7f0f0124;
    public static int error_ble_name_password = 0x7f0f0125;
    public static int error_ble_name_ssid = 0x7f0f0126;
    public static int error_ble_name_wifi_manage = 0x7f0f0127;
    public static int error_ble_name_wifi_manage_result = 0x7f0f0128;
    public static int error_ble_name_wifi_name = 0x7f0f0129;
    public static int error_ble_name_wifi_password = 0x7f0f012a;
    public static int error_ble_name_wifi_rescan = 0x7f0f012b;
    public static int error_ble_name_wifi_scan = 0x7f0f012c;
    public static int error_ble_operation_bluetooth_init = 0x7f0f012d;
    public static int error_ble_operation_connect = 0x7f0f012e;
    public static int error_ble_operation_discover = 0x7f0f012f;
    public static int error_ble_operation_join_wifi = 0x7f0f0130;
    public static int error_ble_operation_manage_wifi = 0x7f0f0131;
    public static int error_ble_operation_read = 0x7f0f0132;
    public static int error_ble_operation_subscribe = 0x7f0f0133;
    public static int error_ble_operation_wifi_scan = 0x7f0f0134;
    public static int error_ble_operation_write = 0x7f0f0135;
    public static int error_ble_powered_off = 0x7f0f0136;
    public static int error_ble_request_not_accepted = 0x7f0f0137;
    public static int error_ble_rescan_unsupported = 0x7f0f0138;
    public static int error_ble_scan_failed = 0x7f0f0139;
    public static int error_ble_service_missing = 0x7f0f013a;
    public static int error_ble_status_subscription_refused = 0x7f0f013b;
    public static int error_ble_timed_out = 0x7f0f013c;
    public static int error_ble_unauthorized = 0x7f0f013d;
    public static int error_ble_unavailable = 0x7f0f013e;
    public static int error_ble_value_too_long = 0x7f0f013f;
    public static int error_ble_wifi_locked = 0x7f0f0140;
    public static int error_ble_wifi_scan_failed = 0x7f0f0141;
    public static int error_decoding = 0x7f0f0142;
    public static int error_direct_upload_failed = 0x7f0f0143;
    public static int error_invalid_response = 0x7f0f0144;
    public static int error_invalid_url = 0x7f0f0145;
    public static int error_request_failed = 0x7f0f0146;
    public static int error_schedule_read_only = 0x7f0f0147;
    public static int error_timed_out = 0x7f0f0148;
    public static int error_unauthorized = 0x7f0f0149;
    public static int error_wifi_join_failed = 0x7f0f014a;
    public static int error_wifi_join_network_not_found = 0x7f0f014b;
    public static int error_wifi_join_no_ip_address = 0x7f0f014c;
    public static int error_wifi_join_timed_out = 0x7f0f014d;
    public static int error_wifi_join_wrong_password = 0x7f0f014e;
    public static int error_wifi_manage_full_or_invalid = 0x7f0f014f;
    public static int error_wifi_manage_invalid_input = 0x7f0f0150;
    public static int error_wifi_manage_invalid_response = 0x7f0f0151;
    public static int error_wifi_manage_not_found = 0x7f0f0152;
    public static int error_wifi_manage_storage_failed = 0x7f0f0153;
    public static int error_wifi_manage_unavailable = 0x7f0f0154;
    public static int error_wifi_saved_full = 0x7f0f0155;
    public static int error_wifi_unlock_invalid_proof = 0x7f0f0156;
    public static int error_wifi_unlock_refused = 0x7f0f0157;

    private string() {}
  }
}
