package ph.gov.vallenor.memberapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ph.gov.vallenor.memberapp";
    public static final String BUILD_TYPE = "release";
    public static final String BASE_URL = "https://demo.example/";
    public static final boolean MEMBER_LOGIN_ONLY = true;
    public static final boolean ALLOW_REGISTRATION = true;
    public static final String ALLOWED_HOSTS = "portal.members.example,members.example";
    public static final boolean VERBOSE_LOGGING = false;
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1.0";
}
