/*
 * Builds the settings screen as three swipeable tabs (home server, home app and intercom), each
 * backed by its own fragment. A tab header layout is inflated into the tab container. A
 * SmartTabLayout is linked to the ViewPager so that the tab titles come from the pager items.
 */
package com.dorviza.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dorviza.R;
import com.dorviza.settings.fragments.HomeAppSettingFragment;
import com.dorviza.settings.fragments.HomeServerSettingFragment;
import com.dorviza.settings.fragments.IntercomSettingFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class HomeSettingActivity extends AppCompatActivity {


  /**
   * Starts the screen from whatever context is passed.
   */
  public static void start(Context context) {
    Intent starter = new Intent(context, HomeSettingActivity.class);
    context.startActivity(starter);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.home_setting_activity_layout);
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.home_settings_title);
    ViewGroup viewGroupContainer = findViewById(R.id.tab);
    // Inflated without attaching, so the layout params come from the container; it is then added
    // explicitly.
    View viewHeader = LayoutInflater.from(this).inflate(R.layout.home_setting_tabs, viewGroupContainer, false);
    viewGroupContainer.addView(viewHeader);
    ViewPager viewPager = findViewById(R.id.viewpager);
    SmartTabLayout viewPagerTab = findViewById(R.id.viewpagertab);

    // The order of these adds fixes the tab order: server, app, intercom.
    FragmentPagerItems pages = new FragmentPagerItems(this);
    pages.add(FragmentPagerItem.of(getString(R.string.home_server_tab), HomeServerSettingFragment.class));
    pages.add(FragmentPagerItem.of(getString(R.string.home_app_tab), HomeAppSettingFragment.class));
    pages.add(FragmentPagerItem.of(getString(R.string.intercom_tab), IntercomSettingFragment.class));

    FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
    viewPager.setAdapter(adapter);
    // Called after setAdapter, so the tab strip is built from the adapter's page titles.
    viewPagerTab.setViewPager(viewPager);
  }

}
