package ph.gov.vallenor.memberapp.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ph.gov.vallenor.memberapp.BuildConfig;

/**
 * Build-time portal configuration, taken from {@code BuildConfig}.
 */
public final class AppConfig {

    /**
     * Created before the static fields below are initialised. The constructor must not read them,
     * or it would see null or false.
     */
    public static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {}

    /** The portal base URL. */
    private static final String BASE_URL = BuildConfig.BASE_URL;

    /** Lower-cased host of the portal, or empty if it cannot be parsed. */
    private static final String BASE_HOST = hostOf(BASE_URL);

    /** Trimmed, lower-cased, non-empty entries of the allowed-hosts list. */
    private static final List<String> ALLOWED_HOSTS = trimmedHosts(BuildConfig.ALLOWED_HOSTS);

    /** True when the portal is configured for members-only login. */
    private static final boolean MEMBER_LOGIN_ONLY = BuildConfig.MEMBER_LOGIN_ONLY;

    /** True when the portal exposes public registration. */
    private static final boolean ALLOW_REGISTRATION = BuildConfig.ALLOW_REGISTRATION;

    /** Versioned User-Agent suffix. */
    public String userAgentSuffix() {
        return "COAMemberApp/" + BuildConfig.VERSION_NAME;
    }

    // ---- Portal entry points -------------------------------------------------

    public String getBaseUrl()      { return BASE_URL; }
    public String getBaseHost()     { return BASE_HOST; }
    public List<String> getAllowedHosts() { return ALLOWED_HOSTS; }
    public boolean getMemberLoginOnly()   { return MEMBER_LOGIN_ONLY; }
    public boolean getAllowRegistration() { return ALLOW_REGISTRATION; }
    public boolean isDebug()        { return BuildConfig.DEBUG; }

    /** Resolve a portal-relative path (e.g. {@code "dashboard"}) to an absolute URL. */
    public String absolute(String path) {
        String rel = path.replaceFirst("^/+", "");
        return BASE_URL + rel;
    }

    public String getLoginUrl() {
        return absolute("login");
    }

    public String getDashboardUrl() {
        return absolute("dashboard");
    }

    public String getRegisterUrl() {
        return absolute("register");
    }

    private static List<String> trimmedHosts(String raw) {
        // Blank and whitespace-only entries are dropped, so an empty setting yields an empty list.
        // Example: " A.example, ,b " gives [a.example, b].
        String[] parts = raw.split(",");
        List<String> out = new ArrayList<>(parts.length);
        for (String p : parts) {
            // Locale.ROOT keeps lower-casing independent of the device language.
            String h = p.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    private static String hostOf(String url) {
        try {
            // A URL without a host, or one that fails to parse, yields "" instead of an exception.
            String h = new URI(url).getHost();
            return h == null ? "" : h.toLowerCase(Locale.ROOT);
        } catch (Throwable t) {
            return "";
        }
    }
}
