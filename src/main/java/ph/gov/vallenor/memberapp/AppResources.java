/*
 * Holds integer resource identifiers, grouped by resource kind into nested static holder classes
 * in the shape of Android's generated R class, so code can name a view, string, color or other
 * resource by a constant instead of a literal. Each holder is non-instantiable and serves only as
 * a namespace. Code passes a field's value to Android APIs; CoaApplication, for example, passes
 * two of the string ids to getString. The fields are static but not final, so callers read each
 * value from the field at run time rather than having it folded in as a compile-time constant.
 */
package ph.gov.vallenor.memberapp;

/**
 * Resource identifiers.
 */
public final class AppResources {
    /**
     * Private constructor keeps the outer class from being instantiated; it is only a container
     * for the nested holders.
     */
    private AppResources() {}

    /**
     * Identifiers of views and menu items, looked up by value, for example through findViewById or
     * when handling a selected menu item.
     */
    public static final class id {
        public static int root = 2131231061;
        public static int toolbar = 2131231163;
        public static int progress = 2131231048;
        public static int offlineBanner = 2131231015;
        public static int swipeRefresh = 2131231127;
        public static int webView = 2131231190;
        public static int stateCard = 2131231117;
        public static int stateIcon = 2131231118;
        public static int stateTitle = 2131231120;
        public static int stateMessage = 2131231119;
        public static int retryButton = 2131231055;
        public static int browserButton = 2131230815;
        /**
         * The same simple name can appear in more than one holder with a different value:
         * id.action_refresh is 2131230786 while string.action_refresh is 2131755047, so the holder
         * class decides which resource is meant.
         */
        public static int action_refresh = 2131230786;
        public static int action_share = 2131230788;
        public static int action_open_browser = 2131230785;
        public static int action_register = 2131230787;
        public static int action_about = 2131230768;
        public static int action_sign_out = 2131230789;
        public static int appBar = 2131230800;
        public static int splashStatus = 2131231101;
        public static int splashProgress = 2131231100;
        public static int splashVersion = 2131231102;

        /**
         * Private constructor, as in every nested holder here, so the class is reached only
         * through its static fields.
         */
        private id() {}
    }

    /**
     * Layout resource identifiers, one per screen layout name.
     */
    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;

        private layout() {}
    }

    /**
     * Menu resource identifiers; the items inside the menu are the action_ entries in the id
     * holder.
     */
    public static final class menu {
        public static int menu_main = 2131558400;

        private menu() {}
    }

    /**
     * Launcher icon identifiers in the mipmap kind.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        /**
         * mipmap.ic_launcher_foreground (2131623937) and drawable.ic_launcher_foreground
         * (2131165336) share a name but are separate resources, so the qualifying holder must
         * match the resource kind wanted.
         */
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    /**
     * Drawable identifiers for icons and backgrounds.
     */
    public static final class drawable {
        public static int ic_info = 2131165333;
        public static int ic_lock = 2131165338;
        public static int ic_logo_shield = 2131165339;
        public static int bg_logo_ring = 2131165305;
        public static int bg_offline_banner = 2131165306;
        public static int bg_splash_gradient = 2131165307;
        public static int ic_error_outline = 2131165332;
        public static int ic_wifi_off = 2131165353;
        public static int ic_refresh = 2131165349;
        public static int ic_share = 2131165352;
        public static int ic_open_browser = 2131165348;
        public static int ic_register = 2131165350;
        public static int ic_logout = 2131165340;
        public static int ic_launcher_foreground = 2131165336;
        public static int ic_launcher_legacy = 2131165337;
        public static int ic_launcher_background = 2131165335;

        private drawable() {}
    }

    /**
     * Dimension identifiers; each value is a resource id, not a size, so it has to be resolved
     * through Resources, for example getDimensionPixelSize, to get pixels.
     */
    public static final class dimen {
        public static int screen_margin = 2131100444;
        public static int card_radius = 2131099730;
        public static int toolbar_height = 2131100452;

        private dimen() {}
    }

    /**
     * Color identifiers; like the dimensions these are ids, not ARGB values, and must be resolved
     * through Resources or ContextCompat before being used as a color.
     */
    public static final class color {
        public static int white = 2131034906;
        public static int black = 2131034145;
        public static int transparent = 2131034905;
        public static int coa_navy = 2131034171;
        public static int coa_navy_700 = 2131034173;
        public static int coa_navy_600 = 2131034172;
        public static int coa_gold = 2131034165;
        public static int coa_gold_600 = 2131034166;
        public static int coa_bg = 2131034160;
        public static int coa_surface = 2131034176;
        public static int coa_ink = 2131034167;
        public static int coa_muted = 2131034169;
        public static int coa_border = 2131034163;
        public static int coa_success = 2131034175;
        public static int coa_warning = 2131034178;
        public static int coa_danger = 2131034164;
        public static int coa_bg_dark = 2131034161;
        public static int coa_surface_dark = 2131034177;
        public static int coa_ink_dark = 2131034168;
        public static int coa_muted_dark = 2131034170;
        public static int coa_navy_dark = 2131034174;
        public static int coa_blue = 2131034162;

        private color() {}
    }

    /**
     * String identifiers; resolving one through getString yields the text for the current locale,
     * and CoaApplication reads download_channel_name and download_channel_description this way
     * when it builds the download channel.
     */
    public static final class string {
        public static int app_name = 2131755055;
        public static int app_full_name = 2131755054;
        public static int app_tagline = 2131755057;
        public static int app_portal_name = 2131755056;
        public static int app_version = 2131755058;
        public static int loading = 2131755105;
        public static int action_retry = 2131755049;
        public static int action_cancel = 2131755041;
        public static int action_open = 2131755045;
        public static int action_refresh = 2131755047;
        public static int action_share = 2131755051;
        public static int action_open_browser = 2131755046;
        public static int action_register = 2131755048;
        public static int action_about = 2131755040;
        public static int action_sign_out = 2131755052;
        public static int action_settings = 2131755050;
        public static int action_close = 2131755042;
        public static int action_go_to_portal = 2131755044;
        public static int action_go_back = 2131755043;
        public static int offline_title = 2131755214;
        public static int offline_message = 2131755213;
        public static int offline_banner = 2131755212;
        public static int error_title = 2131755091;
        public static int error_message = 2131755090;
        public static int error_http = 2131755088;
        public static int ssl_error_title = 2131755235;
        public static int ssl_error_message = 2131755234;
        public static int file_chooser_title = 2131755101;
        public static int camera_chooser_title = 2131755073;
        public static int location_permission_title = 2131755107;
        public static int location_permission_message = 2131755106;
        public static int camera_permission_title = 2131755075;
        public static int camera_permission_message = 2131755074;
        public static int permission_denied = 2131755220;
        public static int permission_settings_message = 2131755221;
        public static int download_started = 2131755086;
        public static int download_complete = 2131755082;
        public static int download_complete_message = 2131755083;
        public static int download_failed = 2131755084;
        public static int download_channel_name = 2131755081;
        public static int download_channel_description = 2131755080;
        public static int download_permission_denied = 2131755085;
        public static int external_link_title = 2131755098;
        public static int external_link_message = 2131755096;
        public static int external_link_open = 2131755097;
        public static int external_link_cancel = 2131755095;
        public static int exit_title = 2131755093;
        public static int exit_message = 2131755092;
        public static int members_only_title = 2131755147;
        public static int members_only_message = 2131755146;
        public static int registration_blocked_title = 2131755223;
        public static int registration_blocked_message = 2131755222;
        public static int sign_out_title = 2131755233;
        public static int sign_out_message = 2131755232;
        public static int sign_out_confirm = 2131755231;
        public static int about_title = 2131755038;
        public static int about_body = 2131755035;
        public static int about_version_label = 2131755039;
        public static int about_server_label = 2131755037;
        public static int about_privacy = 2131755036;
        public static int share_message = 2131755228;
        public static int no_app_for_link = 2131755211;
        public static int no_app_for_file = 2131755210;
        public static int upload_canceled = 2131755237;

        private string() {}
    }

    /**
     * Theme and style identifiers; following Android resource naming, the dots of a style name
     * become underscores, so Theme_COA_Splash stands for a style named Theme.COA.Splash.
     */
    public static final class style {
        public static int Theme_COA = 2131821098;
        public static int Theme_COA_Splash = 2131821099;
        public static int TextAppearance_COA_Toolbar_Title = 2131821003;
        public static int TextAppearance_COA_Toolbar_Subtitle = 2131821002;
        public static int Widget_COA_Button = 2131821374;
        public static int Widget_COA_Button_Outlined = 2131821375;
        public static int Widget_COA_Card = 2131821376;
        public static int Widget_COA_Toolbar = 2131821377;
        public static int ThemeOverlay_COA_Dialog = 2131821195;

        private style() {}
    }

    /**
     * Identifiers of XML resources, such as the network security config and the file-path list;
     * these are ids only, and the platform or library reads the XML content when handed the
     * resource.
     */
    public static final class xml {
        public static int network_security_config = 2131951619;
        public static int data_extraction_rules = 2131951617;
        public static int backup_rules = 2131951616;
        public static int file_paths = 2131951618;

        /**
         * Private constructor of the last holder, again keeping it static-only.
         */
        private xml() {}
    }
}
