/*
 * Login screen: onLogin reads the typed name and password and runs the login request on a worker
 * thread. Back on the UI thread it stores the session, or shows the error if the login failed.
 */
package com.lorranix.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.AppConfig;
import com.lorranix.android.res.R;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.AppUtils;

/**
 * "ProAuthenticate": logs in with a user name and password. On success the session and the
 * account type are kept, the session also as the "tgt" preference (the ticket that notification
 * requests carry), and the screen closes; a refusal shows the server's message.
 */
public class LoginActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_screen);
  }

  /** The log in button. */
  public void onLogin(View v) {
    // The user name is trimmed but the password is sent as typed, so " bob " logs in as "bob"
    // while spaces in a password are kept.
    final String user = ((TextView) findViewById(R.id.userName)).getText().toString().trim();
    final String password = ((TextView) findViewById(R.id.password)).getText().toString();
    new SearchTask(this, 1, getString(R.string.logging_in_str)) {
      boolean loggedIn;

      @Override
      protected void runInBackground() {
        loggedIn = ApiClient.getInstance().login(user, password);
      }

      @Override
      protected void onFinished() {
        if (loggedIn) {
          // login set AppConfig.sessionId just before, so this session and the stored "tgt"
          // preference hold the same value.
          AppUtils.setSession(ApiClient.getInstance().getSession());
          AppUtils.setPreference(LoginActivity.this, "tgt", AppConfig.sessionId);
          finish();
        } else {
          // A failed request leaves its error in AppConfig, and the screen stays open for another
          // try.
          AppUtils.showMessage(AppConfig.getErrorMessage(), LoginActivity.this, false);
        }
      }
    }.start();
  }
}
