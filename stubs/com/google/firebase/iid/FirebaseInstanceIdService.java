// Stand-in: FirebaseInstanceIdService, which no served firebase-iid version holds any more. A plain
// Service that DorvizaInstanceIDService can extend; the token itself comes from FirebaseInstanceId.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null and never calls onTokenRefresh, which the library's class invoked when the
        // token changed.
        return null;
    }
}
