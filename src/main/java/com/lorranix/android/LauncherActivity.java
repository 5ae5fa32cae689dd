/*
 * Startup flow: set the base URL if it is unset, record the screen metrics, fetch the config reply
 * on a worker thread, then store its settings and open the home screen named there.
 */
package com.lorranix.android;

import android.app.Activity;
import android.os.Bundle;

import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.xml.Response;

/**
 * Start screen: takes the screen metrics, loads the config reply (theme, menu, settings), then opens
 * the home screen that the HOME_SCREEN setting names and finishes.
 */
public class LauncherActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A base URL set beforehand (tests, runs against the stand-in server) is kept.
    if (AppConfig.baseUrl == null) {
      AppConfig.init(this);
    }
    AppUtils.setScreenMetrics(this);
    new SearchTask(this, 1, getString(AppResources.StringRes.loading)) {
      Response config;

      @Override
      protected void runInBackground() {
        config = ApiClient.getInstance().getConfigResponse();
      }

      @Override
      protected void onFinished() {
        // On failure the request has left its error text in AppConfig; the screen shows it and
        // opens nothing.
        if (config == null) {
          AppUtils.showMessage(AppConfig.getErrorMessage(), LauncherActivity.this, false);
          return;
        }
        // The settings must be stored before openScreen, since HOME_SCREEN is read from them.
        AppUtils.settings = config.getSettings();
        AppUtils.openScreen(LauncherActivity.this, AppUtils.settings.getValue("HOME_SCREEN"), null, true);
      }
    }.start();
  }
}
