package com.synolio.smsgateway;

public final class R {
  private R() {}
  public static final class color {
    public static int ic_launcher_background = 2130903044;
    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_foreground = 2131034118;
    public static int ic_notification = 2131034119;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 2131296256;
    public static int ic_launcher_round = 2131296257;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name = 2131427329;
    public static int battery_body = 2131427331;
    public static int battery_label = 2131427332;
    public static int battery_open = 2131427333;
    public static int battery_title = 2131427334;
    public static int cancel = 2131427342;
    public static int code_hint = 2131427345;
    public static int code_label = 2131427346;
    public static int code_title = 2131427347;
    public static int dashboard_title = 2131427348;
    public static int device_label = 2131427352;
    public static int failed_label = 2131427354;
    public static int hero_eyebrow = 2131427355;
    public static int hero_sub = 2131427356;
    public static int hero_title = 2131427357;
    public static int last_seen_label = 2131427360;
    public static int log_ack_failed = 2131427370;
    public static int log_ack_sent = 2131427371;
    public static int log_app_update = 2131427372;
    public static int log_connected = 2131427373;
    public static int log_connection_error = 2131427374;
    public static int log_queue_error = 2131427375;
    public static int log_service_started = 2131427376;
    public static int log_sms_failed = 2131427377;
    public static int log_sms_received = 2131427378;
    public static int log_sms_sent = 2131427379;
    public static int log_sms_uncertain = 2131427380;
    public static int log_unexpected = 2131427381;
    public static int logs_title = 2131427382;
    public static int never = 2131427440;
    public static int no_logs = 2131427441;
    public static int notification_channel_description = 2131427443;
    public static int notification_channel_name = 2131427444;
    public static int notification_connected = 2131427445;
    public static int notification_connecting = 2131427446;
    public static int notification_error = 2131427447;
    public static int notification_title = 2131427448;
    public static int notification_waiting = 2131427449;
    public static int pair_button = 2131427452;
    public static int pair_code_tab = 2131427453;
    public static int pair_qr_tab = 2131427454;
    public static int pairing_approved = 2131427455;
    public static int pairing_expired = 2131427456;
    public static int pairing_failed = 2131427457;
    public static int pairing_rejected = 2131427458;
    public static int pairing_tenant = 2131427459;
    public static int pairing_wait = 2131427460;
    public static int permission_body = 2131427461;
    public static int permission_grant = 2131427462;
    public static int permission_title = 2131427463;
    public static int qr_hint = 2131427464;
    public static int qr_scan = 2131427465;
    public static int qr_title = 2131427466;
    public static int queue_label = 2131427467;
    public static int queue_sending = 2131427468;
    public static int queue_waiting = 2131427469;
    public static int refresh = 2131427472;
    public static int remove = 2131427473;
    public static int sent_label = 2131427475;
    public static int server_label = 2131427476;
    public static int sim_auto = 2131427477;
    public static int sim_label = 2131427478;
    public static int sim_permission = 2131427479;
    public static int sim_select = 2131427480;
    public static int sim_slot = 2131427481;
    public static int sim_title = 2131427482;
    public static int sms_only_note = 2131427483;
    public static int status_connected = 2131427485;
    public static int status_connected_sub = 2131427486;
    public static int status_connecting = 2131427487;
    public static int status_offline = 2131427488;
    public static int status_waiting = 2131427489;
    public static int telephony_missing = 2131427492;
    public static int tenant_label = 2131427494;
    public static int theme_toggle = 2131427495;
    public static int unpair = 2131427498;
    public static int unpair_confirm = 2131427499;
    public static int update_required = 2131427500;
    public static int version_label = 2131427501;
    private string() {}
  }
  public static final class style {
    public static int Theme_Personel360Sms = 2131492872;
    private style() {}
  }
}
