/*
 * Decides, after a delay, whether to show the rating dialog and stores the answer. viewAsk
 * schedules ask on the main looper. ask counts one more session in the stored settings and shows
 * an Alert, with this object as its callback, only once the count reaches the stored threshold.
 * onDialogResult then either marks rating as done, which makes every later ask return at once, or
 * moves the threshold further on. The static fields on UserSettings are refreshed from the stored
 * values each time.
 */
package com.solvolor.babymonitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Rating implements Alert.Callback {

    private final Context context;
    private final UserSettings userSettings;
    /**
     * Bound to the main looper, so ask always runs on the UI thread whichever thread calls
     * viewAsk.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Rating(Context context) {
        this.context = context;
        userSettings = new UserSettings(context);
    }

    public void viewAsk(int delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ask();
            }
        }, delayMs);
    }

    //---------------------------------------------
    private void ask() {
        // the monitor screen is already closing: no session, no question
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        // Once the user has accepted, ask returns here, so no more sessions are counted.
        UserSettings.set_ratings = userSettings.get(UserSettings.SET_RATINGS, false);
        if (UserSettings.set_ratings) {
            return;
        }

        // one more session
        UserSettings.ratings_count = userSettings.get(UserSettings.RATINGS_COUNT, 0) + 1;
        userSettings.set(UserSettings.RATINGS_COUNT, UserSettings.ratings_count);

        // The threshold is MainActivity.RATINGS_COUNT_REQUEST until a refusal stores a later one.
        UserSettings.ratings_count_view = userSettings.get(UserSettings.RATINGS_COUNT_VIEW, MainActivity.RATINGS_COUNT_REQUEST);
        // Example: with a threshold of 5, sessions 1 to 4 return here and session 5 shows the
        // dialog.
        if (UserSettings.ratings_count < UserSettings.ratings_count_view) {
            return;
        }

        Alert alert = new Alert(context, context.getString(R.string.rating_head),
                context.getString(R.string.rating_text),
                context.getString(R.string.rating_yes),
                context.getString(R.string.rating_no));
        alert.OnSetCallback(this);
        alert.show();
    }

    @Override
    public void onDialogResult(int result) {
        // Only a result of 1 counts as acceptance; any other value is handled as a refusal.
        if (result == 1) {
            UserSettings.set_ratings = true;
            userSettings.set(UserSettings.SET_RATINGS, true);
            MainActivity.goToAppPage(context);
        } else {
            // ask again after RATINGS_COUNT_REQUEST_REPEAT more sessions
            UserSettings.ratings_count_view = UserSettings.ratings_count + MainActivity.RATINGS_COUNT_REQUEST_REPEAT;
            // Example: if the repeat is 10, a refusal at count 5 stores 15, so sessions 6 to 14
            // stay silent and session 15 asks again.
            userSettings.set(UserSettings.RATINGS_COUNT_VIEW, UserSettings.ratings_count_view);
        }
    }
}
