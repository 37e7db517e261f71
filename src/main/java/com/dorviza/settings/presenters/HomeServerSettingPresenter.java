package com.dorviza.settings.presenters;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.common.base.Strings;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dorviza.R;
import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;

/**
 * Maps the server id, password and URL fields to Preferences and keeps the messaging topic
 * subscription in step with the id.
 */
public class HomeServerSettingPresenter {
    private final View view;

    public HomeServerSettingPresenter(View view) {
        this.view = view;
        loadSettings();
    }

    public void save() {
        EditText dorvizaID = view.findViewById(R.id.dorvizaID);
        EditText dorvizaPassword = view.findViewById(R.id.dorvizaPassword);
        EditText dorvizaLocalURL = view.findViewById(R.id.dorvizaLocalURL);
        EditText dorvizaRemoteURL = view.findViewById(R.id.dorvizaRemoteURL);
        String id = dorvizaID.getText().toString().trim();

        // The topic only changes when the entered id is non-empty and differs from the stored one.
        // An empty field leaves the old subscription in place. The comparison uses the trimmed
        // text, which is also the stored id.
        if (!Preferences.INSTANCE.getDorvizaId().equals(id) && !Strings.isNullOrEmpty(id)) {
            // unsubscribe from old id topic
            if(!Strings.isNullOrEmpty(Preferences.INSTANCE.getDorvizaId())) {
                // Skipped when no id was stored before, so there is no old topic to leave.
                Log.i(LogTag.APK_FIREBASE.name(), "Unsubscribing from topic " + Preferences.INSTANCE.getDorvizaId());
                FirebaseMessaging.getInstance().unsubscribeFromTopic(Preferences.INSTANCE.getDorvizaId());
            }

            // subscribe to new id topic
            Log.i(LogTag.APK_FIREBASE.name(), "Subscribing to new topic " + id);
            FirebaseMessaging.getInstance().subscribeToTopic(id);
        }

        // All four values are saved trimmed on every save, even when the id did not change.
        Preferences.INSTANCE.setDorvizaId(id);
        Preferences.INSTANCE.setPassword(dorvizaPassword.getText().toString().trim());
        Preferences.INSTANCE.setLocalUrl(dorvizaLocalURL.getText().toString().trim());
        Preferences.INSTANCE.setRemoteUrl(dorvizaRemoteURL.getText().toString().trim());
    }

    public void loadSettings() {
        EditText dorvizaID = view.findViewById(R.id.dorvizaID);
        dorvizaID.setText(Preferences.INSTANCE.getDorvizaId());

        EditText dorvizaPassword = view.findViewById(R.id.dorvizaPassword);
        dorvizaPassword.setText(Preferences.INSTANCE.getPassword());

        EditText dorvizaLocalURL = view.findViewById(R.id.dorvizaLocalURL);
        dorvizaLocalURL.setText(Preferences.INSTANCE.getLocalUrl());

        EditText dorvizaRemoteURL = view.findViewById(R.id.dorvizaRemoteURL);
        dorvizaRemoteURL.setText(Preferences.INSTANCE.getRemoteUrl());
    }
}
