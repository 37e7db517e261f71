/*
 * Shows the door-log snapshots fetched from the server as a column of timestamp labels, each
 * followed by its decoded image. The fetch runs synchronously in onCreate. Any non-200 response
 * gives an empty map, so the list stays empty. Tapping the root view toggles a 2x zoom of the
 * whole screen.
 */
package com.dorviza.intercom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.dorviza.R;
import com.dorviza.server.ServerProbe;
import com.dorviza.server.ServerUrl;
import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;

import java.util.HashMap;
import java.util.Map;

import ui.widget.image.SnapshotImageView;

public class IntercomSnapshotActivity extends AppCompatActivity {

    /**
     * Probes "/intercom/door-log" over HTTPS. On status 200 it parses the body as a JSON object
     * whose keys are timestamps and whose values are base64 image strings; any other status gives
     * a new empty map.
     */
    private Map<String, String> callHistorySnapshots() {
        final Map<String, String> callHistorySnapshots;
        final String serverPath = String.format("%s%s", Preferences.INSTANCE.getRemoteUrl(), "/intercom/door-log");
        final ServerUrl url = new ServerUrl(ServerUrl.Protocol.HTTPS, serverPath);
        final ServerProbe serverProbe = new ServerProbe(url);
        final int status = serverProbe.probe();
        if (status == 200) {
            final Gson gson = new Gson();
            callHistorySnapshots = gson.fromJson(serverProbe.getBody(), Map.class);
        } else {
            callHistorySnapshots = new HashMap<>();
        }
        return callHistorySnapshots;
    }

    private SnapshotImageView createSnapshotView(String base64Image) {
        SnapshotImageView snapshotView = new SnapshotImageView(this);
        // decodeByteArray returns null for undecodable bytes, which leaves the view without an
        // image.
        byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        snapshotView.setImageBitmap(bitmap);
        return snapshotView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.intercom_snapshot_layout);
        // A fresh copy of the layout is inflated and set as content so that view refers to the
        // displayed root and can take the click listener.
        View view = getLayoutInflater().inflate(R.layout.intercom_snapshot_layout, null);

        setContentView(view);
        view.setOnClickListener(new View.OnClickListener() {
            // Listener state alternates between scale 1 and imageSizeFactor, so taps go 1x, 2x, 1x
            // and so on.
            boolean selectedStatus = false;
            float imageSizeFactor = 2.0f;

            @Override
            public void onClick(View v) {
                if (selectedStatus) {
                    v.setScaleX(1);
                    v.setScaleY(1);
                    selectedStatus = false;
                } else {
                    v.setScaleX(imageSizeFactor);
                    v.setScaleY(imageSizeFactor);
                    selectedStatus = true;
                }
            }
        });
        Preferences.INSTANCE.initialize(this);
        Map<String, String> callHistorySnapshots = callHistorySnapshots();


        // Counts the entries added; it is passed as the BELOW anchor for each image.
        int index = 0;
        for (String timestamp : callHistorySnapshots.keySet()) {
            Log.i(LogTag.APK_DORVIZA_TAG.name(), timestamp);
            LinearLayout scrollViewLayout = findViewById(R.id.snapshotsLayout);
            TextView textView = new TextView(this);
            textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            // The key is shown as it arrives from the server, with no date formatting.
            textView.setText(timestamp);
            textView.setTextColor(Color.WHITE);
            scrollViewLayout.addView(textView);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.BELOW, index);
            // Each image is added right after its timestamp label, so the container alternates
            // label, image, label, image.
            scrollViewLayout.addView(createSnapshotView(callHistorySnapshots.get(timestamp)), lp);
            index++;
        }
    }
}
