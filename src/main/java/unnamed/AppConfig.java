/*
 * Holds the app-wide endpoint addresses and the database version. A static initializer fills them
 * once, from the environment constant, when the class first loads. Because environment is final
 * and set to PROD, only the PROD branch runs; the other branches hold the values each other
 * environment would use. The URL fields and dbVersion are plain mutable statics, so any code may
 * overwrite them after loading.
 */
package unnamed;

import android.os.Build;

public class AppConfig {
    public static final Environment environment = Environment.PROD;
    /**
     * Read once at class load; it is the running device's API level.
     */
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Set by its declaration and not by the switch, so it is the same in every environment.
     */
    public static String searchUrl = "https://search.service.example";
    public static int dbVersion;
    public static String apiUrl;
    public static String realtimeUrl;
    public static String realtimeMessageUrl;
    public static String notifyUrl;
    public static String assetsUrl;

    public static enum Environment {
        DEV,
        QA,
        STAGING,
        PROD,
        TEST
    }

    static {
        // Runs the first time AppConfig is touched. Changing environment to another constant
        // changes every URL at once, and for TEST, DEV and PROD also the database version.
        switch (environment) {
            case TEST:
                dbVersion = 8;
                apiUrl = "https://test-api.service.example/v1/";
                realtimeUrl = "https://test-rt.service.example";
                realtimeMessageUrl = "";
                notifyUrl = "https://test-notify.service.example";
                assetsUrl = "https://test-assets.service.example";
                break;
            case DEV:
                dbVersion = 9;
                apiUrl = "https://dev-api.service.example/v1/";
                realtimeUrl = "https://dev-rt.service.example/message";
                realtimeMessageUrl = "";
                notifyUrl = "https://dev-notify.service.example/v1/";
                assetsUrl = "https://dev-assets.service.example";
                break;
            case QA:
                apiUrl = "https://qa-api.service.example/v1/";
                realtimeUrl = "https://qa-rt.service.example";
                realtimeMessageUrl = "https://qa-rt.service.example/message";
                notifyUrl = "https://qa-notify.service.example/v1/";
                assetsUrl = "https://qa-assets.service.example";
                break;
            case STAGING:
                apiUrl = "https://stage-api.service.example";
                realtimeUrl = "https://stage-rt.service.example";
                realtimeMessageUrl = "";
                notifyUrl = "https://stage-notify.service.example";
                assetsUrl = "https://stage-assets.service.example";
                break;
            case PROD:
                dbVersion = 10;
                apiUrl = "https://api.service.example/v1/";
                realtimeUrl = "https://api.service.example:8080/realtime/message/";
                realtimeMessageUrl = "";
                notifyUrl = "https://api.service.example/v1/";
                assetsUrl = "https://assets.service.example";
                break;
        }
    }
}
