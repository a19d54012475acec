/*
 * Drives MainActivity under Robolectric and checks its two visible results: the state text read
 * from the locker_states array, and what tapping the button writes under the external themes
 * folder. Each test builds a fresh activity with setup(), which runs its lifecycle through
 * onCreate, then changes the shadow package manager or sends package broadcasts and reads the
 * screen back.
 */
package com.dallelor.traintheme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Package the tests add to and remove from the shadow package manager to switch the activity
     * between states.
     */
    static final String LOCKER = "com.dallelor.rocketlocker";

    static void installLocker() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addPackage(LOCKER);
    }

    static String stateText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.state_text)).getText().toString();
    }

    /**
     * Maps a state number to its text the same way the activity does: state 3 reads index 2 of
     * locker_states.
     */
    static String state(MainActivity activity, int state) {
        return activity.getResources().getStringArray(R.array.locker_states)[state - 1];
    }

    private static File themes() {
        return new File(Environment.getExternalStorageDirectory(), "rocket-locker/themes");
    }

    private static MainActivity startAndTap() {
        // Runs AsyncTask work at once on the calling thread, so the tap's background step is
        // finished when performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setAsLockerButton.performClick();
        // Callbacks posted to the paused main looper only run once it is idled, so the button and
        // state checks below need this step.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void buttonCopiesThemeAndNamesItInConfig() throws Exception {
        // Only this test sets the storage state to mounted; the next test leaves it as the
        // environment gives it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = startAndTap();

        assertTrue(new File(themes(), ".nomedia").exists());
        assertArrayEquals(activity.getAssets().open("traintheme.json").readAllBytes(),
                Files.readAllBytes(new File(themes(), "traintheme/traintheme.json").toPath()));
        assertArrayEquals(activity.getResources().openRawResource(R.drawable.traintheme).readAllBytes(),
                Files.readAllBytes(new File(themes(), "traintheme/traintheme.jpg").toPath()));
        // The config must hold exactly this JSON, with no spaces or trailing newline.
        assertEquals("{\"external-active\":\"traintheme\"}",
                Files.readString(new File(themes(), "config.json").toPath()));
        assertEquals(activity.getString(R.string.set_as_screen_locker_success), activity.setAsLockerButton.getText());
        assertEquals(activity.getResources().getColor(R.color.background_button_selected),
                ((ColorDrawable) activity.setAsLockerButton.getBackground()).getColor());
        assertTrue(activity.lockerSet);
        assertEquals(state(activity, 3), stateText(activity));
    }

    @Test
    public void unmountedStorageGetsTheFilesButNoConfig() {
        MainActivity activity = startAndTap();

        assertTrue(new File(themes(), "traintheme/traintheme.json").exists());
        assertTrue(new File(themes(), "traintheme/traintheme.jpg").exists());
        assertFalse(new File(themes(), "config.json").exists());
        assertFalse(activity.lockerSet);
        assertEquals(activity.getString(R.string.set_as_screen_locker), activity.setAsLockerButton.getText());
    }

    @Test
    public void startStateTellsWhetherTheLockerIsInstalled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(state(activity, 1), stateText(activity));

        // Installing alone sends no broadcast, so a second activity is built to read the new state
        // in onCreate.
        installLocker();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(state(activity, 2), stateText(activity));
    }

    private static void broadcast(String action, String packageName) {
        // The package: scheme is what lets the intent match the receiver's filter, which has a
        // data scheme added.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stateFollowsTheLockersInstallAndRemoval() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(state(activity, 1), stateText(activity));

        installLocker();
        broadcast(Intent.ACTION_PACKAGE_ADDED, LOCKER);
        assertEquals(state(activity, 2), stateText(activity));

        // Removing the package without a broadcast for it leaves the text at state 2, and the
        // broadcast for another package must not trigger a recheck either.
        shadowOf(activity.getPackageManager()).removePackage(LOCKER);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.dallelor.other");
        assertEquals(state(activity, 2), stateText(activity));

        // Only this broadcast for the locker makes the activity read the package list again and
        // drop back to state 1.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, LOCKER);
        assertEquals(state(activity, 1), stateText(activity));
    }
}
