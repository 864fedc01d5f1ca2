package pt.sapo.mobile.android.sapokit.backoffice;

public final class R {
    public static final class string {
	    public static final int sapokit_dev_update_url = 2131099860;
	    public static final int sapokit_update_title = 2131099874;
	    public static final int sapokit_update_description = 2131099873;
	    public static final int sapokit_update_url = 2131099875;
	    public static final int sapokit_bo_tracker_error_catching = 2131099859;
	    public static final int bo_dev_messaging_url = 2131099812;
	    public static final int bo_messaging_url = 2131099813;
	    public static final int pt_sapo_mobile_android_sapokit_common_Log_level = 2131099855;
	    public static final int sapokit_no_network_connection = 2131099779;
	    public static final int sapokit_no_server_connection = 2131099780;
	    public static final int sapokit_notification_ticker_text = 2131099871;
	    public static final int sapokit_unknown_error = 2131099781;
	}
	
	public static final class drawable {
		public static final int icon = 2130837797;
	}
	
	public static final class bool {
		public static final int pt_sapo_mobile_android_sapokit_backoffice_error_notification = 2131296263;
		public static final int sapokit_config_use_errors = 2131296267;
		public static final int sapokit_config_use_analytics = 2131296266;
		public static final int sapokit_config_use_notification = 2131296268;
		public static final int sapokit_config_use_update = 2131296269;
	}
}
