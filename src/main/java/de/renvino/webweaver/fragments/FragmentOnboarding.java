/*
 * Renders one onboarding page: title, description, optional yes/no checkboxes, a language spinner
 * and a list of text bullets and icons built from translation keys. setPage stores the page and
 * fillContent draws it, but fillContent returns early until both the page and the views exist, so
 * setPage works before or after onCreateView. Picking a language in the spinner saves it, switches
 * the Translator and redraws the page in that language. The two checkboxes act as an exclusive
 * pair, and the next button passes the yes state to OnboardingActivity.goNext.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.renvino.webweaver.OnboardingActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.utility.OnboardingPage;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;
import de.renvino.webweaver.view.StyledTextView;

import java.util.List;

public class FragmentOnboarding extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    TextView textTitle;
    TextView textDescription;
    CheckBox checkYes;
    CheckBox checkNo;
    TextView buttonNext;
    OnboardingPage page;
    LinearLayout layoutBullets;
    Spinner spinnerLanguage;
    ArrayAdapter<Language> languageAdapter;
    List<Language> languages;
    /**
     * Set to false right before the code itself selects a spinner item, so the selection callback
     * that follows is ignored once; every callback sets it back to true.
     */
    boolean userInteraction = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);

        textTitle = rootView.findViewById(R.id.textTitle);
        textDescription = rootView.findViewById(R.id.textDescription);
        checkYes = rootView.findViewById(R.id.checkYes);
        checkYes.setOnCheckedChangeListener(this);
        checkNo = rootView.findViewById(R.id.checkNo);
        checkNo.setOnCheckedChangeListener(this);
        layoutBullets = rootView.findViewById(R.id.layoutBullets);
        buttonNext = rootView.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(this);

        final SavedData savedData = new SavedData(getActivity());

        languages = Translator.getAppLanguages();

        spinnerLanguage = rootView.findViewById(R.id.spinnerLanguage);
        languageAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_selected_item, languages);
        languageAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerLanguage.setAdapter(languageAdapter);

        // Preselects the entry whose locale is "en", if the list holds one.
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).getLocale().equals("en") == true) {
                userInteraction = false;
                spinnerLanguage.setSelection(i);

                break;
            }
        }

        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a user's choice is saved and applied; the page is then refilled with texts
                // in the new language.
                if (userInteraction) {
                    savedData.setSelectedLanguage(languages.get(position).getLocale());
                    Translator.selectedLanguage = languages.get(position).getLocale();
                    Translator.setCurrentLanguage(Translator.selectedLanguage);

                    fillContent();
                }

                userInteraction = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        fillContent();

        return rootView;
    }

    public void setPage(OnboardingPage page) {
        this.page = page;
        fillContent();
    }

    /**
     * Needs both a page and inflated views. Views for page fields that are null are hidden, and a
     * page with a yes label hides the next button until a checkbox is ticked.
     */
    private void fillContent() {
        if (this.page == null) {
            return;
        }

        if (textTitle == null) {
            return;
        }

        if (this.page.getAction() != null) {
            // Only a page whose action is "select-language" shows the spinner.
            if (this.page.getAction().equals("select-language")) {
                spinnerLanguage.setVisibility(View.VISIBLE);
            }
        }

        if (this.page.getTitle() != null) {
            textTitle.setText(Translator.getTranslationForFlavour(this.page.getTitle()));
        }

        if (this.page.getDescription() != null) {
            textDescription.setText(Translator.getTranslationForFlavour(this.page.getDescription()));
        } else {
            textDescription.setVisibility(View.GONE);
        }

        if (this.page.getLabelYes() != null) {
            checkYes.setText(Translator.getTranslationForFlavour(this.page.getLabelYes()));
            buttonNext.setVisibility(View.GONE);
        } else {
            checkYes.setVisibility(View.GONE);
        }

        if (this.page.getLabelNo() != null) {
            checkNo.setText(Translator.getTranslationForFlavour(this.page.getLabelNo()));
        } else {
            checkNo.setVisibility(View.GONE);
        }

        // The next button's caption comes from the "label_next" translation key.
        buttonNext.setText(Translator.getTranslationForFlavour("label_next"));

        // A refill (a new language) replaces the bullets and icons added before.
        layoutBullets.removeAllViews();
        if (this.page.getBullets() != null) {
            addEntriesForKey(this.page.getBullets(), 0);
        }

        // Add icons
        if (this.page.getIcons() != null) {
            for (int i = 0; i < this.page.getIcons().size(); i++) {
                addIconEntry(this.page.getIcons().get(i).getIcon(),
                        this.page.getIcons().get(i).getLabel());
            }
        }
    }

    /**
     * Skipped when the fragment has no activity or the label has no translation. The icon name is
     * looked up as a drawable of this app by name, and it is tinted in the primary color.
     */
    private void addIconEntry(String icon, String label) {
        if (getActivity() == null) {
            return;
        }

        if (Translator.hasTranslation(label) == false) {
            return;
        }

        // Add icon + label
        int spacing = (int) Utility.pxFromDp(getActivity(), 6);
        LinearLayout newEntry = new LinearLayout(getActivity());
        newEntry.setOrientation(LinearLayout.HORIZONTAL);
        newEntry.setPadding(0, spacing, 0, spacing);

        ImageView imageIcon = new ImageView(getActivity());
        imageIcon.setImageResource(this.getResources().getIdentifier(icon, "drawable", getActivity().getPackageName()));
        imageIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        newEntry.addView(imageIcon);

        StyledTextView textLabel = new StyledTextView(new ContextThemeWrapper(getActivity(), R.style.DefaultFont));
        int labelSpacing = (int) (spacing * 0.7);
        textLabel.setPadding(spacing * 2, labelSpacing, 0, spacing);
        textLabel.setText(Translator.getTranslationForFlavour(label));
        newEntry.addView(textLabel);

        layoutBullets.addView(newEntry);
    }

    /**
     * Walks numbered translation keys key_1, key_2, … until one has no translation, and after each
     * entry recurses into its children key_i_1, key_i_2 at the next level. For "intro" with
     * intro_1, intro_1_1, intro_1_2 and intro_2 this gives two plain headings with two dotted
     * items under the first. Level 0 entries are plain text with double vertical padding. Deeper
     * entries get a dot and a left indent of (level − 1) × 20 dp, so level 1 sits flush and level
     * 2 is indented 20 dp.
     */
    private void addEntriesForKey(String key, int level) {
        if (getActivity() == null) {
            return;
        }

        // Add label + substeps
        int leftIndent = (int) Utility.pxFromDp(getActivity(), ((level - 1) * 20));
        int dotSize = (int) Utility.pxFromDp(getActivity(), 7);
        int spacing = (int) Utility.pxFromDp(getActivity(), 6);

        int i = 1;

        String translationKey = key + "_" + i;

        while (Translator.hasTranslationWithOptionalFlavour(translationKey)) {
            StyledTextView newEntry = new StyledTextView(new ContextThemeWrapper(getActivity(), R.style.DefaultFont));

            newEntry.setText(Translator.getTranslationForFlavour(translationKey));

            if (level == 0) {
                newEntry.setPadding(0, spacing * 2, 0, spacing * 2);
                layoutBullets.addView(newEntry);
            } else {
                View bullet = new View(getActivity());
                bullet.setBackgroundResource(R.drawable.dot_onboarding);
                LinearLayout.LayoutParams bulletLayoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
                // The dot sits 1.6 × spacing below the row top and keeps the same gap to the text
                // on its right.
                bulletLayoutParams.setMargins(0, (int) (spacing * 1.6), (int) (spacing * 1.6), spacing);
                bullet.setLayoutParams(bulletLayoutParams);
                LinearLayout entryLayout = new LinearLayout(getActivity());
                entryLayout.setOrientation(LinearLayout.HORIZONTAL);
                entryLayout.setGravity(Gravity.TOP);
                entryLayout.addView(bullet);
                entryLayout.addView(newEntry);

                entryLayout.setPadding(leftIndent, spacing, 0, spacing);

                layoutBullets.addView(entryLayout);
            }

            addEntriesForKey(translationKey, level + 1);
            i++;

            translationKey = key + "_" + i;
        }
    }

    /**
     * Ticking one box unticks the other, which calls this method again with isChecked false. The
     * next button then shows only while at least one box is ticked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked == true) {
            if (buttonView == checkNo) {
                checkYes.setChecked(false);
            } else {
                checkNo.setChecked(false);
            }
        }

        if (checkNo.isChecked() == false && checkYes.isChecked() == false) {
            buttonNext.setVisibility(View.GONE);
        } else {
            buttonNext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without an attached activity the click is ignored; otherwise only the yes box's state is
     * passed on, so an unticked or hidden yes box counts as false.
     */
    @Override
    public void onClick(View view) {
        if (getActivity() == null) {
            return;
        }

        ((OnboardingActivity) getActivity()).goNext(checkYes.isChecked());
    }
}
