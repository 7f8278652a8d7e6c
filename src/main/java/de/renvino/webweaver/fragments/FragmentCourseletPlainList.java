/*
 * Shows each courselet id from StartAppActivity.COURSELETS_LIST as a tappable row with a
 * translated title, a drawable looked up by name and a two-part progress bar. onCreateView
 * inflates the layout, wires the continue button to the host CourseletMasterActivity and builds
 * the rows. updateTranslations relabels that button and rebuilds the rows so titles follow the
 * current language. Each row keeps its courselet id as its view tag, which onClick reads back to
 * have the host CourseletListActivity open it, so the host activity must be castable to both
 * types.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.renvino.webweaver.CourseletListActivity;
import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.StartAppActivity;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.Arrays;
import java.util.List;

public class FragmentCourseletPlainList extends MasterFragment implements View.OnClickListener {

    TextView continueButton;
    LinearLayout layoutCourselets;

    SavedData savedData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_courseletplain, container, false);
        // Returning true consumes touches that reach the root view, so they are not passed on to
        // views behind this fragment.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        continueButton = (TextView)mView.findViewById(R.id.textContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CourseletMasterActivity)getActivity()).continueLearning();
            }
        });
        layoutCourselets = (LinearLayout)mView.findViewById(R.id.layoutCourselets);
        // savedData must be set here, before updateTranslations reads the last courselet id from
        // it.
        savedData = new SavedData(getActivity());
        addCourselets();
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MasterActivity.applyScrollableViewPadding(this, mView.findViewById(R.id.scrollView));
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();
        // An empty last courselet id is treated as nothing opened yet, so the button reads as
        // start rather than continue.
        if ("".equals(savedData.getLastCourseletId())) {
            continueButton.setText(Translator.getTranslation("activity_courseletsection_start"));
        }
        else {
            continueButton.setText(Translator.getTranslation("activity_courseletsection_continue"));
        }
        // Rebuilding the rows fetches their titles again in the current language.
        addCourselets();
    }

    private void addCourselets() {
        // Clearing first keeps repeated calls, from onCreateView and each translation update, from
        // stacking duplicate rows.
        layoutCourselets.removeAllViews();
        List<String> courselets = Arrays.asList(StartAppActivity.COURSELETS_LIST);
        for (int i=0; i<courselets.size(); i++) {
            Courselet courselet = StructureLoader.getInstance().getCourselet(courselets.get(i));
            View item = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_courselet_plain, layoutCourselets, false);
            TextView textTitle = (TextView)item.findViewById(R.id.textTitle);
            ImageView image = (ImageView)item.findViewById(R.id.image);
            textTitle.setText(Translator.getTranslation(courselet.getTitle()));
            // The image is found by resource name, "c" followed by the courselet id, so each
            // listed id needs a matching drawable name.
            int imageId = WebWeaverApplication.getContext().getResources().getIdentifier(
                "c" + courselets.get(i), "drawable", WebWeaverApplication.getContext().getPackageName());
            image.setImageResource(imageId);
            LinearLayout layoutProgress= (LinearLayout)item.findViewById(R.id.layoutProgress);
            layoutProgress.removeAllViews();
            // The stored percentage is rounded to the nearest whole number; Math.toIntExact throws
            // if the rounded value falls outside the int range.
            int percent = Math.toIntExact(Math.round(CourseletDetailResult.getPercent(courselet.getLogin(), courselet.getId())));
            // With a weight sum of 100 each segment's weight is its share of the bar width: 37
            // percent gives a done weight of 37 and an inactive weight of 63.
            layoutProgress.setWeightSum(100);
            // At zero percent no done segment is added and the inactive one alone takes the full
            // weight of 100.
            if (percent>0) {
                View done = new View(getActivity());
                LinearLayout.LayoutParams layoutParamsDone = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParamsDone.weight = percent;
                done.setLayoutParams(layoutParamsDone);
                done.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ProgressStatusDone));
                layoutProgress.addView(done);
            }
            View inactive = new View(getActivity());
            LinearLayout.LayoutParams layoutParamsInactive = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParamsInactive.weight = 100 - percent;
            inactive.setLayoutParams(layoutParamsInactive);
            inactive.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ProgressStatusInactive));
            layoutProgress.addView(inactive);
            // The id stored as the tag is what onClick turns back into the courselet to open.
            item.setTag(courselets.get(i));
            item.setOnClickListener(this);
            layoutCourselets.addView(item);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the rows register this fragment as their click listener, so every view arriving
        // here carries a courselet id tag.
        String courseletId = v.getTag().toString();
        ((CourseletListActivity)getActivity()).openCourselet(courseletId, null);
    }

}
