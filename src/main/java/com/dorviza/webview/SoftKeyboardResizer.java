/*
 * Keeps the activity's root view sized to the part of the window the soft keyboard leaves visible.
 * install registers a global layout listener, which resizes the root view and requests a new
 * layout whenever the visible height changes.
 */
package com.dorviza.webview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardResizer {

    private View contentView;
    private int previousHeight;
    private FrameLayout.LayoutParams layoutParams;


    private SoftKeyboardResizer(Activity activity) {
        // Must run after setContentView, because the first child of the content frame is the
        // layout it set, and that child's params are cast to FrameLayout's.
        FrameLayout content = activity.findViewById(android.R.id.content);
        this.contentView = content.getChildAt(0);

        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                adjustLayout();
            }
        });
        this.layoutParams = (FrameLayout.LayoutParams)this.contentView.getLayoutParams();
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        this.contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    public static void install(Activity activity) {
        new SoftKeyboardResizer(activity);
    }

    private void adjustLayout() {
        int visibleHeight = getVisibleHeight();

        // previousHeight starts at 0, so the first layout always adjusts. Updating it stops the
        // next pass from repeating the resize.
        if(visibleHeight != this.previousHeight) {
            int screenHeight = this.contentView.getRootView().getHeight();
            int keyboardHeight = screenHeight - visibleHeight;

            // Example: a screen of 2000 with 1200 visible gives a keyboard of 800, which is above
            // 500, so the height becomes 2000 - 800 = 1200. With 1950 visible the keyboard is 50
            // and the height becomes 1950.
            if (keyboardHeight > screenHeight / 4) {
                // keyboard probably just became visible
                this.layoutParams.height = screenHeight - keyboardHeight;
            } else {
                // keyboard probably just became hidden
                this.layoutParams.height = visibleHeight;
            }

            this.contentView.requestLayout();
            this.previousHeight = visibleHeight;

        }
    }
}
