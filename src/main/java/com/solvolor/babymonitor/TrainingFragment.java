/*
 * Displays one training slide: an icon, a header and a main text taken from a TrainingFiller. The
 * adapter sets the filler before the view exists. onCreateView looks up the three views, and
 * onViewCreated then shows the filler in them. The filler is also written to the saved state under
 * the key "filler", so a fragment rebuilt by the system without setFiller can read it back.
 */
package com.solvolor.babymonitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class TrainingFragment extends Fragment {

    private static final String LOG_TAG = "TrainingFragment";
    private TextView textViewHeader;
    private TextView textViewMainText;
    private ImageView icon;
    private TrainingFiller trainingFiller;

    public TrainingFragment() {
    }

    /**
     * Must be called before the view is created, because onViewCreated reads the filler to fill
     * the views.
     */
    public void setFiller(TrainingFiller filler) {
        this.trainingFiller = filler;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_training_slide, container, false);

        textViewHeader = rootView.findViewById(R.id.training_header);
        textViewMainText = rootView.findViewById(R.id.training_main_text);
        icon = rootView.findViewById(R.id.training_icon);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // putSerializable requires TrainingFiller to be Serializable; bundleToTraining reads the
        // same "filler" key back.
        outState.putAll(trainingToBundle(trainingFiller));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // a fragment recreated by the system has no filler set, take the saved one
        if (trainingFiller == null && savedInstanceState != null) {
            trainingFiller = bundleToTraining(savedInstanceState);
        }
        showInGUI(trainingFiller);
    }

    private void showInGUI(TrainingFiller filler) {
        // Needs a non-null filler and the three views found in onCreateView, so it can only run
        // after the view has been inflated.
        icon.setImageResource(filler.getIcon());
        textViewHeader.setText(filler.getHeader());
        textViewMainText.setText(filler.getMainText());
    }

    private Bundle trainingToBundle(TrainingFiller filler) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("filler", filler);
        return bundle;
    }

    private TrainingFiller bundleToTraining(Bundle bundle) {
        return (TrainingFiller) bundle.getSerializable("filler");
    }
}
