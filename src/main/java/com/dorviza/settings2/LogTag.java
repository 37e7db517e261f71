/*
 * Fixed set of tags whose names label the app's log lines.
 */
package com.dorviza.settings2;

public enum LogTag {
    APK_DORVIZA_TAG, APK_DORVIZA_SIP, APK_WIFI_TAG, APK_FIREBASE, HOME_APP_TAB
}
