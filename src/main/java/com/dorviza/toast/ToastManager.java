/*
 * Shows centered toasts, either once or kept on screen by a CountDownTimer that calls show on the
 * same toast every second. Only one toast and one timer are tracked, so each repeated toast
 * cancels the previous one first.
 */
package com.dorviza.toast;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.widget.Toast;

public enum ToastManager {

    INSTANCE;

    private Activity activity;
    private Toast toast;
    private CountDownTimer timer;

    /**
     * The alignment span covers the whole text, so every line is centered; empty text gives a
     * zero-length span.
     */
    private Spannable buildCenteredText(String text) {
        Spannable centeredText = new SpannableString(text);
        centeredText.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0,
                text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return centeredText;
    }

    public void cancel() {
        if (toast != null) {
            toast.cancel();
            // showToast creates a toast without a timer
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Posting to the main looper lets callers on any thread use this method, and it creates the
     * CountDownTimer on a thread that has a Looper.
     */
    public void postToast(final Context context, final String text) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                cancel();
                toast = Toast.makeText(context, buildCenteredText(text), Toast.LENGTH_SHORT);
                // Re-showing every second keeps the toast visible past LENGTH_SHORT.
                timer = new CountDownTimer(3000L, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }

                    @Override
                    public void onFinish() {
                        toast.show();
                    }
                }.start();
            }
        });
    }

    /**
     * Uses the activity from setActivity, which must be called first, and shows the toast once.
     */
    public void showToast(String message) {
        toast = Toast.makeText(activity, buildCenteredText(message), Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Runs on the calling thread, which needs a Looper for the CountDownTimer. The countdown is
     * the duration minus 2000 ms, with a floor of 1000 ms: showLong's 25000 gives 23000 ms of
     * ticks, and 2500 gives 1000.
     */
    public void showFor(String message, long duration) {
        cancel();
        toast = Toast.makeText(activity, buildCenteredText(message), Toast.LENGTH_SHORT);

        timer = new CountDownTimer(Math.max(duration - 2000L, 1000L), 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.show();
            }
        }.start();
    }

    public void showLong(String text) {
        showFor(text, 25000L);
    }


}
