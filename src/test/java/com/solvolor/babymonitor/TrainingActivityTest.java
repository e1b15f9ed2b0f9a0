/*
 * Checks TrainingActivity's four help slides in three fresh activities: paging through them,
 * recreating on a middle slide, and destroying while the last slide is shown. Each slide is found
 * as the fragment that the ViewPager2 adapter tags "f" plus its position, and it is compared with
 * its row of SLIDES. Both exit controls must open MainActivity and finish the training screen.
 * After each page change the main looper is idled, so fragment transactions have run before any
 * view is read.
 */
package com.solvolor.babymonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Job 2: help slides
@RunWith(RobolectricTestRunner.class)
public class TrainingActivityTest {
    /**
     * The row index is the page. The columns are the icon drawable, the header string and the main
     * text string.
     */
    private static final int[][] SLIDES = {
            { R.drawable.icon_midle_circle_clear, R.string.training_header_slide_1, R.string.training_main_text_1 },
            { R.drawable.tranning_connect_router, R.string.training_header_slide_2, R.string.training_main_text_2 },
            { R.drawable.scan_qr_code, R.string.training_header_slide_3, R.string.training_main_text_3 },
            { R.drawable.connect_finish, R.string.training_header_slide_4, R.string.training_main_text_4 } };

    private static void assertSlide(TrainingActivity a, int page) {
        // requireView throws if the fragment has no view yet, which is why callers idle the main
        // looper first.
        View slide = a.getSupportFragmentManager().findFragmentByTag("f" + page).requireView();
        assertEquals(a.getString(SLIDES[page][1]), ((TextView) slide.findViewById(R.id.training_header)).getText().toString());
        assertEquals(a.getString(SLIDES[page][2]), ((TextView) slide.findViewById(R.id.training_main_text)).getText().toString());
        ImageView icon = slide.findViewById(R.id.training_icon);
        assertEquals(SLIDES[page][0], shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static void assertOpensMain(TrainingActivity a, int id) {
        a.findViewById(id).performClick();
        // A click that started nothing gives null here, and the test then fails with an exception.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void slides() throws Exception {
        ActivityController<TrainingActivity> controller = Robolectric.buildActivity(TrainingActivity.class).setup();
        TrainingActivity a = controller.get();
        ViewPager2 pager = a.findViewById(R.id.viewPagerTraining);
        assertEquals(4, pager.getAdapter().getItemCount());
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertSlide(a, page);
            // Only page 3, the last, shows the mark, and only pages 0 to 2 show skip. On page 3
            // the checks therefore expect the mark to be shown and skip to be hidden.
            assertEquals(page == 3, a.findViewById(R.id.trainingMark).getVisibility() == View.VISIBLE);
            assertEquals(page < 3, a.findViewById(R.id.rlTextSkip).getVisibility() == View.VISIBLE);
        }
        assertOpensMain(a, R.id.trainingMark);

        // the system recreates the slide (no filler set): it shows the one it saved
        controller = Robolectric.buildActivity(TrainingActivity.class).setup();
        controller.get().<ViewPager2>findViewById(R.id.viewPagerTraining).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() passes the saved state to a new activity, so its pager comes back on page 2
        // and fragment "f2" holds the restored slide.
        a = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSlide(a, 2);
        assertOpensMain(a, R.id.rlTextSkip);

        // left on the last slide: the mark stops blinking
        controller = Robolectric.buildActivity(TrainingActivity.class).setup();
        controller.get().<ViewPager2>findViewById(R.id.viewPagerTraining).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView mark = controller.get().findViewById(R.id.trainingMark);
        controller.pause().stop().destroy();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // The alpha is read twice with a wait in between. Equal values mean nothing changes the
        // mark after destroy.
        int alpha = mark.getImageAlpha();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(alpha, mark.getImageAlpha());
    }
}
