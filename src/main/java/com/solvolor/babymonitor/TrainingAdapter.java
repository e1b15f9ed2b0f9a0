/*
 * Supplies the training pager with one fragment per slide, built from a fixed list of four icon,
 * header and text resource triples. The list is created once in the constructor. createFragment
 * makes a new TrainingFragment for a position and hands it the matching entry through setFiller.
 * getItemCount reports the list size, so the pager always has these four pages in this order.
 */
package com.solvolor.babymonitor;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class TrainingAdapter extends FragmentStateAdapter {
    private final List<TrainingFiller> filler;

    public TrainingAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        filler = initData();
    }


    private List<TrainingFiller> initData() {

        TrainingFiller filler1 = new TrainingFiller(R.drawable.icon_midle_circle_clear, R.string.training_header_slide_1, R.string.training_main_text_1);
        TrainingFiller filler2 = new TrainingFiller(R.drawable.tranning_connect_router, R.string.training_header_slide_2, R.string.training_main_text_2);
        TrainingFiller filler3 = new TrainingFiller(R.drawable.scan_qr_code, R.string.training_header_slide_3, R.string.training_main_text_3);
        TrainingFiller filler4 = new TrainingFiller(R.drawable.connect_finish, R.string.training_header_slide_4, R.string.training_main_text_4);

        List<TrainingFiller> list = new ArrayList<>();
        list.add(filler1);
        list.add(filler2);
        list.add(filler3);
        list.add(filler4);
        return list;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // position ranges from 0 to getItemCount() - 1, and each call creates a fresh fragment
        // rather than reusing an earlier one.
        TrainingFiller filler = this.filler.get(position);
        TrainingFragment trainingFragment = new TrainingFragment();
        trainingFragment.setFiller(filler);
        return trainingFragment;
    }

    @Override
    public int getItemCount() {
        return filler.size();
    }
}
