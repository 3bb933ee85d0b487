package io.github.bravonia.correctip;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131099748;
        public static int ic_launcher_foreground = 2131099749;
        public static int ic_notification = 2131099750;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {}
    }

    public static final class string {
        public static int a_file_or_an_https_url = 2131492864;
        public static int a_prefix_or_an_address_as_10_0_0_0_8 = 2131492865;
        public static int a_tunnel_named_name_exists = 2131492866;
        public static int about_correctip = 2131492894;
        public static int action = 2131492895;
        public static int add_a_list_of_prefixes_one_a_line_to_the_rules = 2131492896;
        public static int add_a_rule = 2131492897;
        public static int add_a_tunnel = 2131492898;
        public static int address = 2131492899;
        public static int addresses = 2131492900;
        public static int allow_camera_access_in_settings_to_scan_qr_codes = 2131492901;
        public static int app_name = 2131492867;
        public static int cancel = 2131492912;
        public static int choose_file = 2131492913;
        public static int configuration = 2131492916;
        public static int connect = 2131492917;
        public static int connect_on_demand = 2131492918;
        public static int connected = 2131492919;
        public static int connected_transport = 2131492920;
        public static int connecting = 2131492921;
        public static int connecting_tunnel_disconnects_other = 2131492922;
        public static int delete = 2131492925;
        public static int delete_rule = 2131492926;
        public static int delete_tunnel = 2131492927;
        public static int details = 2131492928;
        public static int direct = 2131492929;
        public static int disconnect = 2131492930;
        public static int disconnected = 2131492931;
        public static int dns_offered = 2131492932;
        public static int done = 2131492933;
        public static int dropped = 2131492935;
        public static int edit_a_rule = 2131492936;
        public static int edit_tunnel = 2131492937;
        public static int enable_rules = 2131492938;
        public static int error = 2131492939;
        public static int everything_else_through_the_tunnel = 2131492940;
        public static int h_h_m_min = 2131492941;
        public static int import_a_file = 2131492942;
        public static int last_error = 2131492945;
        public static int load = 2131492946;
        public static int load_from_file_or_url = 2131492947;
        public static int log = 2131492948;
        public static int n_1_to_15_of_a_z_a_z_0_9 = 2131493015;
        public static int n_as_the_session_ended = 2131493016;
        public static int n_malformed = 2131493017;
        public static int n_min = 2131493018;
        public static int n_prefixes_added = 2131493019;
        public static int n_the_device_could_not_take = 2131493020;
        public static int n_while_disconnected = 2131493021;
        public static int n_with_a_source_not_the_tunnel_s = 2131493022;
        public static int name = 2131493023;
        public static int native_mode = 2131493024;
        public static int needs_android_13_or_later = 2131493026;
        public static int next_try = 2131493027;
        public static int no_qr_code_was_found = 2131493028;
        public static int no_rules_yet = 2131493029;
        public static int no_tunnels_yet = 2131493030;
        public static int off = 2131493032;
        public static int ok = 2131493033;
        public static int on_1_rule = 2131493034;
        public static int on_n_rules = 2131493035;
        public static int password = 2131493036;
        public static int paste_a_configuration = 2131493037;
        public static int prefix = 2131493038;
        public static int received_received_sent_sent = 2131493041;
        public static int reconnecting = 2131493042;
        public static int refused_by_the_server = 2131493043;
        public static int routes = 2131493044;
        public static int rules = 2131493045;
        public static int save = 2131493046;
        public static int scan_a_qr_code = 2131493047;
        public static int scan_from_a_photo = 2131493048;
        public static int server = 2131493051;
        public static int settings = 2131493052;
        public static int share_the_log = 2131493053;
        public static int since = 2131493054;
        public static int state = 2131493056;
        public static int status = 2131493060;
        public static int stopped = 2131493062;
        public static int stopped_on_an_error = 2131493063;
        public static int stored_leave_empty_to_keep_it = 2131493064;
        public static int the_client_s_password = 2131493068;
        public static int the_password_is_stored_and_not_shown = 2131493069;
        public static int the_system_routes_by_the_rules_direct_traffic = 2131493070;
        public static int the_tunnel_cannot_be_saved = 2131493071;
        public static int the_vpn_permission_was_not_given = 2131493072;
        public static int this_qr_code_is_not_a_correctip_configuration = 2131493073;
        public static int through_the_tunnel = 2131493074;
        public static int transfer = 2131493077;
        public static int try_again = 2131493078;
        public static int tunnel = 2131493079;
        public static int tunnel_moved = 2131493080;
        public static int tunnels = 2131493081;
        public static int version_version = 2131493082;

        private string() {}
    }
}
