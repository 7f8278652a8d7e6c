/*
 * Lists, by translated title, the current user's completed courselets whose result login matches
 * the pool patterns, and opens the tapped one through CourseletMasterActivity. onCreateView sets
 * up an empty adapter. updateTranslations runs on resume and on language change and refills the
 * adapter from the CourseletResult rows. onItemClick maps the row position back to a courselet id.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * The completed marked (pool) courselets; a tap opens one again.
 */
public class FragmentCourseletFinished extends MasterFragment implements AdapterView.OnItemClickListener {

    /**
     * Parallel to the adapter: entry i holds the id of the title in row i, so the two are filled
     * and cleared together.
     */
    List<String> courseletIds = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_courselet_finished, container, false);

        // Rows use list_item_courselet, and the adapter writes each title into its
        // textCourseletTitle view.
        adapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_courselet, R.id.textCourseletTitle);

        ListView listFinished = mView.findViewById(R.id.listFinished);
        listFinished.setAdapter(adapter);
        listFinished.setOnItemClickListener(this);

        return mView;
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        // Both lists are cleared first; without this, each resume or language change would append
        // the same rows again.
        courseletIds.clear();
        adapter.clear();

        // Same selection as the finished link of FragmentCourseletMarkedList
        for (AbstractModelObject row : DataSource.readList("CourseletResult",
                "user = ? AND (login LIKE 'pool%' OR login LIKE 'p%.%@%') AND completed = 1", LoginStore.getCurrentLoginString())) {
            Courselet courselet = StructureLoader.getInstance().getCourselet(((CourseletResult) row).getCourseletId());
            // Results whose courselet the structure does not know are left out of both lists,
            // which keeps them aligned; rows arrive in ascending id order from readList.
            if (courselet != null) {
                courseletIds.add(courselet.getId());
                adapter.add(Translator.getTranslation(courselet.getTitle()));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((CourseletMasterActivity) getActivity()).openCourselet(courseletIds.get(position), null);
    }

    /**
     * The list set its own toolbar title; leaving it restores the screen's title.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ((MasterActivity) getActivity()).updateTranslations();
    }
}
