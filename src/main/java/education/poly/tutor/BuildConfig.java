package education.poly.tutor;

/**
 * Compile-time configuration.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "cn.shandingxueju.tutor";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "china";
    public static final int VERSION_CODE = 1030003;
    public static final String VERSION_NAME = "1.3.0";

    public static final String TUTOR_REGION = System.getProperty("tutor.region", "china");

    public static final String DEV_SERVER_BASE = System.getProperty("tutor.dev_server_base", "");
}
