package util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings from configuration.properties on the class path; a JVM system property of the same
 * name wins over the file, and a missing key gives "".
 */
public class ConfigurationProperties {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationProperties.class);
    private static ConfigurationProperties configurationProperties = null;
    private final Properties properties = new Properties();

    private ConfigurationProperties() {
        try (InputStream inputStream = ConfigurationProperties.class.getResourceAsStream("/configuration.properties")) {
            properties.load(inputStream);
        } catch (Exception e) {
            logger.error("Error while loading configuration.properties:", e);
        }
    }

    public static synchronized ConfigurationProperties getInstance() {
        if (configurationProperties == null) {
            configurationProperties = new ConfigurationProperties();
        }
        return configurationProperties;
    }

    public String getValue(String key) {
        return System.getProperty(key, properties.getProperty(key, StringUtils.EMPTY)).trim();
    }
}
