/*
 * Lists course sections and, when one is tapped, opens its vocabulary courselet in the currently
 * selected language. onItemClick finds the section by position and takes the courselet id for that
 * language from the map returned by getLanguageMap. It then retitles that courselet and opens it.
 * If no language is selected, or the map has no entry for it, a SelectLanguageDialog is built from
 * the same map and title key instead. Overriding getLanguageMap and titleKey changes which map and
 * which title this same flow uses.
 */
package de.renvino.webweaver;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.renvino.webweaver.adapter.CourseletSelectSectionAdapter;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.dialogs.SelectLanguageDialog;
import de.renvino.webweaver.utility.Translator;

import java.util.Map;

public class VocabularyActivity extends CourseletMasterActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideBookmarkItem = true;

        setContentView(R.layout.activity_vocabulary);

        // The click listener is set on both the adapter and the ListView, and both route to
        // onItemClick.
        sectionAdapter = new CourseletSelectSectionAdapter(this, sectionArray);
        sectionAdapter.setOnItemClickListener(this);

        ListView listSections = (ListView) findViewById(R.id.listSections);
        listSections.setOnItemClickListener(this);
        listSections.setAdapter(sectionAdapter);

        updateBackActivity();

    }

    CourseletSelectSectionAdapter sectionAdapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        setToolbarTitleKey(titleKey());

        return super.onCreateOptionsMenu(menu);
    }

    protected Map<String, String> getLanguageMap(CourseletSection section) {
        return section.getVocabulary();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        CourseletSection section = sectionArray.get(position);

        String currentLanguage = Translator.selectedLanguage;
        if (currentLanguage != null) {

            Map<String, String> vocabulary = getLanguageMap(section);

            // For example, with selectedLanguage "en" and a map {en: id1, fr: id2}, id1 is opened.
            // With "es", the lookup fails and the dialog below is shown.
            if (vocabulary.containsKey(currentLanguage)) {
                String courseletId = vocabulary.get(currentLanguage);

                // The courselet object kept by StructureLoader gets the translated title of this
                // screen before it is opened.
                StructureLoader.getInstance().getCourselet(courseletId).setTitle(Translator.getTranslation(titleKey()));

                delaySync = true;

                openCourselet(courseletId, null);

                return;
            }
        }

        SelectLanguageDialog dlg = SelectLanguageDialog.getInstance(getLanguageMap(section), titleKey());
        dlg.show(getFragmentManager(), "SelectLanguageDialog");
    }

    /**
     * This key is used both for the toolbar title and for the opened courselet's title.
     */
    protected String titleKey() {
        return "MENU_VOCAB";
    }
}
