/*
 * Classifies URLs for the WebView, reading AppConfig.INSTANCE on every call. isInternal accepts
 * only http or https URLs whose host matches the base or allowed hosts. isExternalScheme spots
 * non-web schemes from the text alone. blockReason maps a path under the admin or registration
 * section to a BlockReason by AppConfig's flags. Null or unparseable input is never internal,
 * external or blocked.
 */
package ph.gov.vallenor.memberapp.util;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.annotation.Nullable;

import ph.gov.vallenor.memberapp.config.AppConfig;

/**
 * Decides which URLs belong to the portal and which of its pages the app keeps closed.
 */
public final class UrlPolicy {

    /** A URI scheme (RFC 3986) followed by its colon, at the start of the input. */
    private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*):");

    private UrlPolicy() {}

    /**
     * True for an http or https URL whose host is the portal's base host or one of the allowed
     * hosts, compared exactly and case-insensitively; false for anything else.
     */
    public static boolean isInternal(@Nullable String url) {
        URI uri = parse(url);
        // Opaque URIs such as mailto: carry no host, so they count as outside.
        if (uri == null || !isWebScheme(uri.getScheme()) || uri.getHost() == null) {
            return false;
        }
        // Lowercasing lets Demo.Example match; a subdomain still needs its own entry, since the
        // match is exact.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        AppConfig config = AppConfig.INSTANCE;
        return host.equals(config.getBaseHost()) || config.getAllowedHosts().contains(host);
    }

    /** True when the URL names a scheme other than http and https (tel:, mailto:, intent: ...). */
    public static boolean isExternalScheme(@Nullable String url) {
        if (url == null) {
            return false;
        }
        // Only the start is tested, so a relative path such as /bills has no scheme and answers
        // false.
        Matcher m = SCHEME.matcher(url.trim());
        return m.find() && !isWebScheme(m.group(1));
    }

    /** The reason a portal URL stays closed in this build, or null when it may load. */
    @Nullable
    public static BlockReason blockReason(@Nullable String url) {
        URI uri = parse(url);
        if (uri == null) {
            return null;
        }
        // The host is not looked at here, and an opaque URI's null path becomes empty and matches
        // no section.
        String path = uri.getPath() == null ? "" : uri.getPath();
        AppConfig config = AppConfig.INSTANCE;
        if (config.getMemberLoginOnly() && isUnder(path, config.absolute("admin"))) {
            return BlockReason.ADMIN_CONSOLE;
        }
        if (!config.getAllowRegistration() && isUnder(path, config.getRegisterUrl())) {
            return BlockReason.REGISTRATION;
        }
        return null;
    }

    /** True when path is the path of sectionUrl or lies below it. */
    private static boolean isUnder(String path, String sectionUrl) {
        String section = URI.create(sectionUrl).getPath();
        // The slash check keeps /admin and /admin/users inside the section but leaves
        // /administrator out.
        return path.equals(section) || path.startsWith(section + "/");
    }

    private static boolean isWebScheme(@Nullable String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Nullable
    private static URI parse(@Nullable String url) {
        if (url == null) {
            return null;
        }
        try {
            // A URISyntaxException, for example from an unescaped space, yields null.
            return new URI(url.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
