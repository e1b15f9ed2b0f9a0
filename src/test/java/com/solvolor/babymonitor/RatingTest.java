/*
 * Checks when the rating dialog appears. One test opens the monitor one session before
 * RATINGS_COUNT_REQUEST and advances the main looper's clock to find the dialog at exactly 10 s,
 * then accepts it. The other drives Rating directly for 40 sessions, declines the first ask,
 * accepts the second and records which sessions asked.
 */
package com.solvolor.babymonitor;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.*;

// Job 9
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * The app's settings file: the tests seed RATINGS_COUNT in it and read SET_RATINGS back.
     */
    private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences(UserSettings.SETTINGS, 0);

    // the monitor asks 10 s after it opens, in session RATINGS_COUNT_REQUEST; yes opens the store page
    @Test
    public void monitorAsksAfterItsDelay() throws Exception {
        // One below the asking count, so opening the monitor makes this the session that asks.
        settings.edit().putInt(UserSettings.RATINGS_COUNT, MainActivity.RATINGS_COUNT_REQUEST - 1).commit();
        ServiceController<BackgroundService> service = FreeTimeTest.device();
        FreeTimeTest.monitor().setup();
        // idleFor advances the looper's clock: at 9.9 s nothing is shown, and 100 ms more brings
        // the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate the app", shadowOf(alert).getTitle());
        alert.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.solvolor.babymonitor",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Accepting stores SET_RATINGS, the flag that ends later asks.
        assertTrue(settings.getBoolean(UserSettings.SET_RATINGS, false));
        Start.stop(service);
    }

    // asked in session 10, declined, asked again 20 sessions later, rated: never again
    @Test
    public void asksByTheCounts() {
        Rating rating = new Rating(Robolectric.buildActivity(Activity.class).setup().get());
        List<Integer> asked = new ArrayList<>();
        for (int session = 1; session <= 40; session++) {
            // Each call counts as one session.
            rating.viewAsk(0);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null) {
                asked.add(session);
                // The first ask is declined and every later one is accepted.
                alert.getButton(asked.size() == 1 ? BUTTON_NEGATIVE : BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Clears the latest dialog so the next session sees only a new one.
                ShadowAlertDialog.reset();
            }
        }
        // Asked at 10, declined, asked again at 30 and accepted; nothing more up to session 40.
        assertEquals(Arrays.asList(10, 30), asked);
        assertTrue(settings.getBoolean(UserSettings.SET_RATINGS, false));
    }
}
