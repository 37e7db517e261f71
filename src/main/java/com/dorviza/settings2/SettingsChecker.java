/*
 * Answers whether the stored account settings and SIP settings are complete enough to use, reading
 * them from Preferences.
 */
package com.dorviza.settings2;

import com.google.common.base.Strings;

public class SettingsChecker {

    public static boolean isDorvizaConfigured() {
        // All four values must be non-empty; an unset key reads as an empty string and so counts
        // as missing.
        return !Strings.isNullOrEmpty(Preferences.INSTANCE.getDorvizaId())
                && !Strings.isNullOrEmpty(Preferences.INSTANCE.getPassword())
                && !Strings.isNullOrEmpty(Preferences.INSTANCE.getLocalUrl())
                && !Strings.isNullOrEmpty(Preferences.INSTANCE.getRemoteUrl());
    }

    /**
     * Same rule as isDorvizaConfigured, applied to the four SIP values.
     */
    public static boolean isSipConfigured() {
        // Port and transport are not checked here; their getters fall back to defaults.
        return !Strings.isNullOrEmpty(Preferences.INSTANCE.getSipUrl())
            && !Strings.isNullOrEmpty(Preferences.INSTANCE.getSipIntercomUser())
            && !Strings.isNullOrEmpty(Preferences.INSTANCE.getSipUser())
            && !Strings.isNullOrEmpty(Preferences.INSTANCE.getSipPassword());
    }
}
