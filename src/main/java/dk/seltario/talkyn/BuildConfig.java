package dk.seltario.talkyn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dk.seltario.talkyn.beta";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "beta";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "1.3.1";

    public static final String WEB_APP_URL = "https://updates.example/app/";
    public static final String VERSION_JSON_URL = "https://updates.example/app/beta-version.json";
    public static final String APK_DOWNLOAD_URL = "https://updates.example/app/beta-latest.apk";
}
