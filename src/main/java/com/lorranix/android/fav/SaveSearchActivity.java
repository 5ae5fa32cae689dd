/*
 * Lets the user name the current search and turn its notifications on or off, then saves it
 * through the favorites service in a background SearchTask. onCreate picks up a cached SavedSearch
 * when one is named, and initViews copies its name and notification state into the form.
 * saveProperty reads the form back, checks the name and starts the save. When the task ends, the
 * reply's message, or the shared error message, is shown.
 */
package com.lorranix.android.fav;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.data.AppConfig;
import com.lorranix.android.res.R;
import com.lorranix.android.resources.AppResources.Id;
import com.lorranix.android.resources.AppResources.StringRes;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.SavedSearch;

/**
 * "EditSaveSearch": saves the current search under a name, with notifications on or off. With a
 * cached SavedSearch (extra chacheParam) it renames and updates that saved search.
 */
public class SaveSearchActivity extends BaseSaveActivity {
    /**
     * Null when a new search is being saved; otherwise it is the search being edited, and its old
     * name is sent with the save.
     */
    private SavedSearch savedSearch;

    public SaveSearchActivity() {
        super(R.layout.save_search_screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a restart is needed the screen stops here, so initScreen never runs and savedSearch
        // stays null.
        if (AppUtils.needsRestart(this)) {
            return;
        }
        String key = getIntent().getStringExtra("chacheParam");
        // Without the extra nothing is looked up, and savedSearch stays null.
        savedSearch = key != null ? (SavedSearch) CacheManager.getInstance().get(key) : null;
        initScreen();
    }

    @Override
    protected void initViews() {
        if (savedSearch != null) {
            // A saved search without notification settings shows the toggle off.
            NotificationSettings notifications = savedSearch.getNotificationSettings();
            ((TextView) findViewById(Id.saveName)).setText(savedSearch.getName());
            ((ToggleButton) findViewById(Id.notification_on_off)).setChecked(notifications != null && notifications.isActive());
        }
    }

    /** Saves the search; a non-empty name is needed. The server's message closes the screen when confirmed. */
    @Override
    protected void saveProperty() {
        // Surrounding spaces are dropped, so a name made only of spaces counts as empty and is
        // refused below.
        final String name = ((TextView) findViewById(Id.saveName)).getText().toString().trim();
        final boolean notify = ((ToggleButton) findViewById(Id.notification_on_off)).isChecked();
        if (name.isEmpty()) {
            AppUtils.showMessage(getString(StringRes.no_savename_error), this, false);
            return;
        }
        new SearchTask(this, 1, getString(R.string.saving_search_str), false) {
            String message;

            @Override
            protected void runInBackground() {
                // Runs off the UI thread and keeps the returned message in the task for
                // onFinished; a null message means the save failed.
                message = favoritesService.saveSearch(name, notify, savedSearch != null ? savedSearch.getName() : null);
            }

            @Override
            protected void onFinished() {
                // A confirmed message finishes the screen from the dialog's button; a failed save
                // leaves the screen open so the user can try again.
                if (message != null) {
                    AppUtils.showConfirmDialog(message, SaveSearchActivity.this, (dialog, which) -> finish());
                } else {
                    AppUtils.showMessage(AppConfig.getErrorMessage(), SaveSearchActivity.this, false);
                }
            }
        }.start();
    }
}
