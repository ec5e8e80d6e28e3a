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

    /**
     * Where the photo of a message's sender is served: an operator's when isAgent, else a bot's.
     */
    public static String getAvatarUrl(String senderKey, boolean isAgent) {
        return getBaseUrl() + String.format("/visitor/v2/%1$s/%2$s/%3$s/photo", get("screen_name"), isAgent ? "operators" : "bots", senderKey);
    }

    /**
     * Where an image the service stores (an article author's picture, for one) is served, at
     * full size or as a thumbnail.
     */
    public static String getImageUrl(String imageId, boolean thumbnail) {
        return getBaseUrl() + String.format("/visitor/v2/%1$s/images/%2$s", get("screen_name"), imageId) + (thumbnail ? "?size=thumbnail" : "");
    }
}
