package com.dorviza.settings2;

public class SettingsChecker {

    public static boolean isDorvizaConfigured() {
        // True only when none of the four stored values fails the check.
        return !c.a.b.a.d_2.a(Preferences.INSTANCE.getDorvizaId())
                && !c.a.b.a.d_2.a(Preferences.INSTANCE.getPassword())
                && !c.a.b.a.d_2.a(Preferences.INSTANCE.getLocalUrl())
                && !c.a.b.a.d_2.a(Preferences.INSTANCE.getRemoteUrl());
    }

    /**
     * Same rule as isDorvizaConfigured, applied to the four SIP values.
     */
    public static boolean isSipConfigured() {
        return !c.a.b.a.d_2.a(Preferences.INSTANCE.getSipURL())
            && !c.a.b.a.d_2.a(Preferences.INSTANCE.getSipIntercomUser())
            && !c.a.b.a.d_2.a(Preferences.INSTANCE.getSipUser())
            && !c.a.b.a.d_2.a(Preferences.INSTANCE.getSipPassword());
    }
}
