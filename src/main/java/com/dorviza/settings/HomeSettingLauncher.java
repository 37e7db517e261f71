/*
 * Holds one Activity so openHomeSettings can start the settings screen from it; setActivity must
 * be called first.
 */
package com.dorviza.settings;

import android.app.Activity;

public enum HomeSettingLauncher {

  INSTANCE;

  private Activity activity;

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  public void openHomeSettings() {
    HomeSettingActivity.start(activity);
  }

}
