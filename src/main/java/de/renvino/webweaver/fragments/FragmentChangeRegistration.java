/*
 * Edits the user's own profile. onCreateView binds the form, fills the gender spinner with a blank
 * entry plus two translated options, fills the first-language spinner from StructureLoader's
 * language map, and then starts the profile request. setProfile copies a loaded User into the
 * form, and sendChanges reads the form back into JSON for the save request; both requests show the
 * activity's spinner first. Spinner positions are the values exchanged, so the order of both
 * option lists must stay the same across load, display and save.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Country;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChangeRegistration extends MasterFragment implements View.OnClickListener {
	
	TextInputLayout labelDisplayname, labelFirstname, labelLastname, labelLanguages, labelAbout;
	EditText editDisplayname, editFirstname, editLastname, editLanguages, editAbout;
	
	ArrayList<String> genders;
	ArrayAdapter<String> genderAdapter;
	Spinner spinnerGender;
	
	ArrayList<Country> countries;
	ArrayList<Language> vhsLanguages;
	ArrayAdapter<Language> languageAdapter;
	Spinner spinnerFirstLanguage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_change_registration, container, false);
		
		labelDisplayname = (TextInputLayout) mView.findViewById(R.id.editDisplaynameWrapper);
		labelFirstname = (TextInputLayout) mView.findViewById(R.id.editFirstnameWrapper);
		labelLastname = (TextInputLayout) mView.findViewById(R.id.editLastnameWrapper);
		labelLanguages = (TextInputLayout) mView.findViewById(R.id.editLanguagesWrapper);
		labelAbout = (TextInputLayout) mView.findViewById(R.id.editAboutWrapper);
		
		editDisplayname = (EditText) mView.findViewById(R.id.editDisplayname);
		editFirstname = (EditText) mView.findViewById(R.id.editFirstname);
		editLastname = (EditText) mView.findViewById(R.id.editLastname);
		editLanguages = (EditText) mView.findViewById(R.id.editLanguages);
		editAbout = (EditText) mView.findViewById(R.id.editAbout);
		
		// Position is the gender code: 0 blank, 1 male, 2 female. sendChanges sends this position
		// and setProfile selects it.
		genders = new ArrayList<String>();
		genders.add("");
		genders.add(Translator.getTranslation("gender_male"));		
		genders.add(Translator.getTranslation("gender_female"));
		spinnerGender = (Spinner) mView.findViewById(R.id.spinnerGender);
		genderAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genders);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGender.setAdapter(genderAdapter);
		
				
		countries = StructureLoader.getInstance().getCountries();
		spinnerFirstLanguage = (Spinner) mView.findViewById(R.id.spinnerFirstLanguage);
		vhsLanguages = new ArrayList<Language>();
		// The language adapter is built on this same list, so spinner positions are direct indices
		// into vhsLanguages for sendChanges and setProfile.
		for (Map.Entry<String, String> entry : StructureLoader.getInstance().getVhsLanguages().entrySet()) {
			vhsLanguages.add(new Language(entry.getKey().toString(), entry.getValue().toString()));
		}
		languageAdapter = new ArrayAdapter<Language>(getActivity(), android.R.layout.simple_spinner_item, vhsLanguages);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFirstLanguage.setAdapter(languageAdapter);
		
		mView.findViewById(R.id.buttonSave).setOnClickListener(this);

		// This call only starts the request; the fields are filled by setProfile, not here.
		loadProfile();
		
		return mView;
	}
	
	public void loadProfile() {
		// Load data from profile
		((MasterActivity) getActivity()).showSpinner();
		UserRequest.getMyProfileRequest().start(getActivity());
	}
	
	@Override
	public void updateTranslations() {
		super.updateTranslations();
		
		this.translateTextView(R.id.textPersonTitle, "settings_person_data");		
		this.translateTextView(R.id.textAboutHeader, "tutor_about");		
		this.translateTextView(R.id.labelGender, "tutor_gender");
		this.translateTextView(R.id.labelFirstLanguage, "tutor_firstlanguage");
		this.translateTextView(R.id.buttonSave, "button_save");
		
		labelDisplayname.setHint(Translator.getTranslation("tutor_display_name"));
		labelFirstname.setHint(Translator.getTranslation("tutor_firstname"));
		labelLastname.setHint(Translator.getTranslation("tutor_lastname"));
		labelLanguages.setHint(Translator.getTranslation("tutor_languages"));
		labelAbout.setHint(Translator.getTranslation("tutor_about_2"));
		
		// Translated labels need a new adapter, and the old position is restored so a language
		// change keeps the chosen gender, e.g. position 2 stays female.
		int selected = spinnerGender.getSelectedItemPosition();
		genders = new ArrayList<String>();
		genders.add("");
		genders.add(Translator.getTranslation("gender_male"));		
		genders.add(Translator.getTranslation("gender_female"));
		genderAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genders);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGender.setAdapter(genderAdapter);
		spinnerGender.setSelection(selected);
	}
	
	@Override
	public void onClick(View v) {
		sendChanges();
	}
	
	public void sendChanges() {		
		JSONObject params = new JSONObject();
		
		try {
			params.put("fullname", editDisplayname.getText().toString());
			params.put("firstname", editFirstname.getText().toString());
			params.put("lastname", editLastname.getText().toString());
			params.put("gender", spinnerGender.getSelectedItemPosition());
			// What is sent is the locale of the chosen Language, not its display text.
			params.put("firstlanguage", vhsLanguages.get(spinnerFirstLanguage.getSelectedItemPosition()).getLocale());
			params.put("languagesother", editLanguages.getText().toString());
			params.put("notes", editAbout.getText().toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		((MasterActivity) getActivity()).showSpinner();	
		UserRequest.setMyProfileRequest(params).start(getActivity());
	}
	
	public void setProfile(User profile) {
		// A null profile leaves the form unchanged.
		if (profile != null) {
			editDisplayname.setText(profile.getFullname());
			editFirstname.setText(profile.getFirstname());
			editLastname.setText(profile.getLastname());
			editLanguages.setText(profile.getLanguages());
			editAbout.setText(profile.getNotes());
			
			String firstLanguage = profile.getFirstLanguage();
			// The loop does not stop at a match, so the last matching locale wins; with no match,
			// the spinner keeps its current selection.
			for (int i = 0; i < vhsLanguages.size(); i++) {
				if (vhsLanguages.get(i).getLocale().equals(firstLanguage)) {
					spinnerFirstLanguage.setSelection(i);
				}
			}
			
			// If getGenderInt throws NumberFormatException, the error is printed and the gender
			// spinner keeps its current selection.
			try {
				spinnerGender.setSelection(profile.getGenderInt());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
		}
	}
}
