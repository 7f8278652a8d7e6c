/*
 * Shows one note as an editable title and body that switch between a read-only look and an edit
 * look. The note is in read-only mode when the field backgrounds are cleared, the body is mirrored
 * in a plain text view and the save button is hidden. It switches to edit mode when a field gains
 * focus or the body text or edit icon is tapped. loadNote sets the note and keeps a copy of its
 * title and text, the text watchers write user edits straight into the note, and hasChanges
 * compares it with that copy. Saving is handed to the hosting NotesActivity, after which the view
 * returns to read-only.
 */
package de.renvino.webweaver.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renvino.webweaver.NotesActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.ApiDate;
import de.renvino.webweaver.api.model.Note;

import java.text.DateFormat;
import java.util.Date;

public class FragmentNotesDetail extends Fragment implements View.OnFocusChangeListener, View.OnClickListener {

    private Note note;
    private Note backupNote;
    private EditText editTitle;
    private EditText editNote;
    private TextView textDate;
    private TextView textDetail;
    private Button saveButton;
    private ImageView imageEdit;

    /**
     * The title field's own background, kept so activateEdit can restore it after resetBackground
     * has set it to null; the body uses a drawable resource instead.
     */
    private Drawable editBackground;
    private View rootView;

    /**
     * True only while loadNote fills the fields itself, so the text watchers do not write those
     * values back into the note.
     */
    private boolean updating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.activity_notes_detail, container, false);

        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Touch on underlaying fragments are discarded
                return true;
            }
        });

        setHasOptionsMenu(true);

        this.editTitle = rootView.findViewById(R.id.activity_notes_title_edit);
        this.editNote = rootView.findViewById(R.id.activity_notes_detail_edit);
        this.textDate = rootView.findViewById(R.id.activity_notes_date_text);
        this.saveButton = rootView.findViewById(R.id.activity_notes_detail_button);
        this.imageEdit = rootView.findViewById(R.id.image_edit);
        this.textDetail = rootView.findViewById(R.id.text_detail);

        saveButton.setVisibility(View.GONE);

        // Must be read before resetBackground below clears the background, or the original
        // drawable would be lost.
        this.editBackground = editTitle.getBackground();

        resetBackground();

        editNote.setOnFocusChangeListener(this);
        editTitle.setOnFocusChangeListener(this);
        editNote.addTextChangedListener(new EditTextWatcher(editNote));
        editTitle.addTextChangedListener(new EditTextWatcher(editTitle));
        saveButton.setOnClickListener(this);
        imageEdit.setOnClickListener(this);
        textDetail.setOnClickListener(this);

        // loadNote may have run before the view existed and then only stored the note; this fills
        // the now-found views with it.
        if (note != null) {
            loadNote(note);
        }

        return rootView;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            activateEdit();
        }
    }

    public void activateEdit() {
        this.editTitle.setBackground(editBackground);
        textDetail.setVisibility(View.GONE);
        this.editNote.setBackgroundResource(R.drawable.textarea_background);
        saveButton.setVisibility(View.VISIBLE);
    }

    public void resetBackground() {
        this.editTitle.setBackground(null);
        this.editNote.setBackground(null);
        textDetail.setVisibility(View.VISIBLE);
        // Refreshed from the body field each time, so edits made in edit mode appear in the
        // read-only text.
        textDetail.setText(editNote.getText().toString());
    }

    @Override
    public void onClick(View view) {
        // Saving assumes the host is a NotesActivity; focus then moves to the dummy layout so
        // neither edit field stays focused once the view is back in read-only mode.
        if (view.getId() == R.id.activity_notes_detail_button) {
            ((NotesActivity) getActivity()).saveEntry();
            LinearLayout dummy = rootView.findViewById(R.id.dummy);
            dummy.requestFocus();
            resetBackground();
            saveButton.setVisibility(View.GONE);
        } else {
            // Focus the note, move the cursor to the end and show the keyboard after a short delay
            this.editNote.requestFocus();
            this.editNote.setSelection(this.editNote.getText().toString().length());
            this.editNote.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(editNote, 0);
                    }
                }
            }, 200);

            activateEdit();
        }
    }

    /**
     * A null argument gives a fresh empty note. Only title and text are backed up, as those are
     * the two values hasChanges compares. Without views yet, the method stops after the backup and
     * onCreateView calls it again later.
     */
    public void loadNote(Note note) {

        if (note == null) {
            this.note = new Note();
        } else {
            this.note = note;
        }

        // Create a backup of the original note if needed later.
        backupNote = new Note();
        backupNote.setText(this.note.getText());
        backupNote.setTitle(this.note.getTitle());

        if (this.editTitle == null) {
            return;
        }

        updating = true;

        this.editTitle.setText(this.note.getTitle());
        this.editNote.setText(this.note.getText());
        updating = false;

        textDetail.setText(this.note.getText());

        // Every load starts read-only, except that a note with a null or empty title goes straight
        // to edit mode with the title focused.
        this.editTitle.clearFocus();
        this.editNote.clearFocus();

        saveButton.setVisibility(View.GONE);

        resetBackground();

        if (this.note.getTitle() == null || this.note.getTitle().isEmpty()) {
            this.editTitle.requestFocus();
            activateEdit();
        }

        // The modification date wins over the creation date; its value is taken as seconds, so
        // 1,000 becomes 1,000,000 ms. With neither date set, the date text keeps whatever it
        // showed before.
        ApiDate relevantDate = this.note.getModified();

        if (relevantDate == null) {
            relevantDate = this.note.getCreated();
        }

        if (relevantDate != null) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            this.textDate.setText(dateFormat.format(new Date(relevantDate.getDate() * 1000)));
        }

        this.editNote.setVisibility(View.VISIBLE);
        this.imageEdit.setVisibility(View.VISIBLE);
    }

    public Note getNote() {
        return note;
    }

    /**
     * One watcher per field; the field's id decides whether the title or the text of the current
     * note is updated.
     */
    private class EditTextWatcher implements TextWatcher {

        private View view;

        private EditTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (updating) {
                return;
            }

            String text = s.toString();

            switch (this.view.getId()) {
                case R.id.activity_notes_title_edit:
                    if (note != null) {
                        note.setTitle(text);
                    }
                    break;

                case R.id.activity_notes_detail_edit:

                    if (note != null) {
                        note.setText(text);
                    }
            }
        }
    }

    /**
     * Returns false when there is no note or no backup; otherwise true if either text or title
     * differs, e.g. text "x" edited to "xy" with the same title gives true.
     */
    public Boolean hasChanges() {
        if (this.note != null && this.backupNote != null) {
            if (this.note.getText().equals(this.backupNote.getText()) && this.note.getTitle().equals(this.backupNote.getTitle())) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Uses the title field's window token to hide the keyboard, which covers both fields since
     * they share a window.
     */
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.editTitle.getWindowToken(), 0);
        }
    }
}
