package app.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The service's address and the module's settings, read from settings.properties beside this
 * class; a system property of the same name overrides a setting.
 */
public class ApiConfig {
    private static final Properties settings = new Properties();

    static {
        try (InputStream in = ApiConfig.class.getResourceAsStream("settings.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String get(String name) {
        return System.getProperty(name, settings.getProperty(name));
    }

    public static boolean isEnabled(String name) {
        return Boolean.parseBoolean(get(name));
    }

    public static String getBaseUrl() {
        return get("base_url");
    }
}
