package ai.tallavik.guest;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ai.tallavik.guest";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "18";
    public static final String PORTAL_ORIGIN = System.getProperty("tallavik.portal.origin", "https://ticket.guestportal.example");
}
