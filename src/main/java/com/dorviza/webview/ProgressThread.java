/*
 * Background thread that advances a progress bar at a pace set by the last measured load time, and
 * saves the real elapsed time when it is stopped. The constructor starts it, and stopProgress
 * hides the bar and interrupts it.
 */
package com.dorviza.webview;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.dorviza.R;
import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;

import java.util.Random;

public class ProgressThread extends Thread {

    private int progress;
    private final ProgressBar progressBar;

    public ProgressThread(Activity activity) {
        this.progressBar = activity.findViewById(R.id.progressBar);
        this.progressBar.setMax(100);
        start();
    }

    private int randomDelay() {
        // Uniform in 500..2000 ms inclusive, because nextInt(1501) gives 0..1500.
        return new Random().nextInt(2000 - 500 + 1) + 500;
    }

    public void stopProgress() {
        this.progressBar.setVisibility(View.GONE);
        this.progressBar.setProgress(0);
        interrupt();
    }


    @Override
    public void run() {
        progress = 0;
        long t0 = System.currentTimeMillis();
        long t = Preferences.INSTANCE.getUrlLoadingTime();
        Log.i(LogTag.APK_DORVIZA_TAG.name(), String.format("AppWebViewProgressBar start countdown, %d", t));
        while (!Thread.currentThread().isInterrupted()) {

            try {
                int randomDelay = randomDelay();
                Thread.sleep(randomDelay);
                // The step is the sleep's share of the expected time. With t at 10000 and a 1000
                // ms sleep, 10000/1000 = 10, and 100/10 gives 10 points.
                int delta = (int)(100.0 / ((double) t / randomDelay));
                this.progress = Math.min(100, progress + delta);
                this.progressBar.setProgress(this.progress);
            } catch (InterruptedException e) {
                // The time since run began becomes the next load's expected time. The interrupt
                // flag is set again because catching the exception cleared it.
                long dt = System.currentTimeMillis() - t0;
                Preferences.INSTANCE.setUrlLoadingTime(dt);
                Thread.currentThread().interrupt();
                Log.i(LogTag.APK_DORVIZA_TAG.name(), String.format("AppWebViewProgressBar: Page loading time %d", dt));
                break;
            }
        }
    }
}
