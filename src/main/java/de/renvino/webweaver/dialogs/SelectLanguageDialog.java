/*
 * Offers the language versions of a course as a list and opens the courselet picked. getInstance
 * fills the options and also stores the map and title in the fragment arguments. When the fields
 * are empty, as after the system recreates the fragment, onCreateDialog rebuilds the options from
 * those arguments. A tapped row is resolved through the label-to-id map to the courselet that the
 * hosting CourseletMasterActivity opens.
 */
package de.renvino.webweaver.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectLanguageDialog extends DialogFragment {

	/**
	 * Untranslated title key; it goes through Translator both for the dialog title and for the
	 * title set on the opened courselet.
	 */
	String title;
	List<String> labels;
	Map<String, String> courselets;
	
	public static SelectLanguageDialog getInstance(Map<String, String> courses, String title) {
		SelectLanguageDialog dialog = new SelectLanguageDialog();
		dialog.setOptions(courses);
		dialog.title = title;
		// kept in the arguments, so a dialog recreated after a rotation has them again
		Bundle arguments = new Bundle();
		arguments.putSerializable("courses", new HashMap<String, String>(courses));
		arguments.putString("title", title);
		dialog.setArguments(arguments);
		return dialog;		
	}
	
	/**
	 * Each source key becomes a display label via StructureLoader, and that label maps to the
	 * source value, which onClick later uses as the courselet id.
	 */
	public void setOptions(Map<String, String> source) {
		labels = new ArrayList<String>();
		courselets = new HashMap<String, String>();
		
		for (Map.Entry<String, String> entry : source.entrySet()) {
			String label = StructureLoader.getInstance().getLanguageLabel(entry.getKey());
			labels.add(label);
			courselets.put(label, entry.getValue());
		}

		// Sorting keeps the shown rows and the list that onClick indexes in the same order, so
		// which = 0 is the alphabetically first label.
		Collections.sort(labels);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Build the dialog with a language list and a cancel button
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (labels == null && getArguments() != null) {
			setOptions((Map<String, String>) getArguments().getSerializable("courses"));
			title = getArguments().getString("title");
		}
		// With no options the builder gets no title, list or button, and an empty dialog is
		// returned.
		if (labels != null && labels.size() > 0) {
			
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels);
			builder.setTitle(Translator.getTranslation(title))
					.setNegativeButton(Translator.getOptionalTranslation("alert_cancel", getString(R.string.ALERT_VIEW_CANCEL)), null)
					.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String id = courselets.get(labels.get(which));
							StructureLoader.getInstance().getCourselet(id).setTitle(Translator.getTranslation(title));
							((CourseletMasterActivity) getActivity()).openCourselet(id, null);
						}
					});
		}
		
		return builder.create();
	}
	
}
