/*
 * Checks where SearchTask runs each step, by recording for every override whether it ran on the
 * main looper. With type 1, the worker step runs off the main thread and the finish step on it,
 * under a progress dialog that closes at the end, and the same task can start again. With type 2,
 * no dialog shows, and an exception thrown in the worker step leads to onSearchError on the main
 * thread.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.lorranix.android.LoginActivity;
import com.lorranix.android.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SearchTask: its worker step, then its UI step, with or without a progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own host activity and
     * its own step list.
     */
    private final Activity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
    private final List<String> steps = new ArrayList<>();

    private void step(String name) {
        // A worker thread without a looper gets null from myLooper(), which also counts as worker.
        steps.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : "@worker"));
    }

    private SearchTask task(int type, boolean fail) {
        return new SearchTask(host, type, "Searching") {
            @Override
            protected void runInBackground() {
                step("background");
                if (fail) throw new IllegalStateException("down");
            }

            @Override
            protected void onFinished() {
                step("finished");
            }

            @Override
            protected void onSearchError() {
                step("error");
            }
        };
    }

    @Test
    public void type1RunsWorkerThenUiStepUnderADialogAndRunsAgain() {
        SearchTask task = task(1, false);
        for (int run = 1; run <= 2; run++) {
            task.start();
            // Right after start(), both the instance state and the static SearchTask.isRunning
            // read true.
            assertTrue(task.isRunning() && SearchTask.isRunning);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            StandIn.await(() -> !task.isRunning());
            assertFalse(progress.isShowing());
        }
        // The same task instance ran twice, and each run was worker step, then UI step.
        assertEquals(Arrays.asList("background@worker", "finished@ui", "background@worker", "finished@ui"), steps);
    }

    @Test
    public void type2ShowsNoDialogAndAThrowingWorkerStepEndsInOnSearchError() {
        SearchTask task = task(2, true);
        task.start();
        StandIn.await(() -> !task.isRunning());
        assertEquals(Arrays.asList("background@worker", "error@ui"), steps);
        // getShownDialogs() being empty means no dialog was shown at any point, not just none at
        // the end.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
