package com.dorviza.settings2;

public class HostUtils {

    /**
     * Removes a port from the url. Extracts the string before the first ':'
     */
    public static String removePort(String url) {
        return url.replaceAll(":.*", "");
    }
}
