package com.dorviza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.dorviza.settings.HomeSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splashToMainToSettings() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(main).getNextStartedActivity();
        System.out.println("next: " + settings);
        main.onOptionsItemSelected(new RoboMenuItem(1));
        settings = shadowOf(main).getNextStartedActivity();
        HomeSettingActivity hs = Robolectric.buildActivity(HomeSettingActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager vp = hs.findViewById(R.id.viewpager);
        assertEquals(3, vp.getAdapter().getCount());
        System.out.println("tabs: " + vp.getAdapter().getPageTitle(0) + vp.getAdapter().getPageTitle(1) + vp.getAdapter().getPageTitle(2));
        System.out.println("dorvizaID view: " + hs.findViewById(R.id.dorvizaID));
    }
}
