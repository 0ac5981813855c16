package ph.gov.vallenor.memberapp.util;

/**
 * Why a portal URL is not opened in the app.
 */
public enum BlockReason {
    /** The portal's admin console, in a members-only build. */
    ADMIN_CONSOLE,
    /** The registration page, when registration is not allowed. */
    REGISTRATION
}
