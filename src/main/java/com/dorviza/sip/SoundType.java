/*
 * Maps user-facing sound labels to RingtoneManager type constants, falling back to the ringtone
 * type for anything unrecognised.
 */
package com.dorviza.sip;

import android.media.RingtoneManager;

public enum SoundType {
    RINGTONE("dzwonek"),
    ALARM("alarm"),
    NOTIFICATION("powiadomienie");

    private String label;

    SoundType(String label) {
        this.label = label;
    }

    public static int ringtoneManagerType(SoundType soundType) {
        if(soundType == ALARM) {
            return RingtoneManager.TYPE_ALARM;
        } else if(soundType == NOTIFICATION) {
            return RingtoneManager.TYPE_NOTIFICATION;
        } else {
            // Reached for RINGTONE and for a null argument.
            return RingtoneManager.TYPE_RINGTONE;
        }
    }

    public static SoundType fromLabel(String label) {
        for (SoundType type : SoundType.values()) {
            // Matching ignores case; a null or unknown label falls through to RINGTONE, so callers
            // never receive null.
            if(type.label.equalsIgnoreCase(label)) {
                return type;
            }
        }

        return RINGTONE;
    }

    public String getLabel() {
        return label;
    }
}
