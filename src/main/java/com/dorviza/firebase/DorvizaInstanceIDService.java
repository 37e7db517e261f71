/*
 * Logs, when the service is created, whether Firebase currently holds an instance-ID token; only
 * its presence is logged, never the token value.
 */
package com.dorviza.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dorviza.settings2.LogTag;

public class DorvizaInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onCreate() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(LogTag.APK_FIREBASE.name(), "DEV TOKEN " + (refreshedToken != null ? "received" : "missing"));
    }
}
