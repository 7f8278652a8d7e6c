/*
 * Lists the user's notes as fetched from the server and opens one at a time in a
 * FragmentNotesDetail. The fragment is added over frameContent under TAG_NOTE and pushed on the
 * back stack. The list is refilled only from the get-entries answer; adding, updating and deleting
 * each end by requesting the entries again. The add/set answer reloads the stored entry into the
 * open fragment. A spinner is shown before each request and hidden when the entries arrive or any
 * request fails.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.renvino.webweaver.api.model.Note;
import de.renvino.webweaver.api.requests.NotesRequest;
import de.renvino.webweaver.api.response.ApiResponse;
import de.renvino.webweaver.fragments.FragmentNotesDetail;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's notes: a list from the server, a new note, and one note opened in FragmentNotesDetail,
 * which saves through saveEntry(). A long press deletes a note.
 */
public class NotesActivity extends MasterActivity {

    /**
     * Tag under which openNote adds the fragment, so getDetailFragment can find it again.
     */
    private static final String TAG_NOTE = "Note";

    /**
     * Parallel to the adapter's titles. showNotes fills both in one loop, so a list position
     * indexes this list directly.
     */
    ArrayList<Note> notes = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notes);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());

        ListView listNotes = findViewById(R.id.listNotes);
        listNotes.setAdapter(adapter);
        listNotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNote(notes.get(position));
            }
        });
        listNotes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(notes.get(position));
                // Returning true consumes the long press, so no ordinary click, and no note
                // opening, follows it.
                return true;
            }
        });

        findViewById(R.id.buttonNewNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty, not null, title and text, so hasChanges() can compare them.
                Note note = new Note();
                // The new note gets no server id here, so saveEntry will add it rather than update
                // it.
                note.setTitle("");
                note.setText("");
                openNote(note);
            }
        });

        updateBackActivity();

        // The spinner is hidden by the entries answer in onApiSuccess, or by onApiFailed.
        showSpinner();
        NotesRequest.getEntriesRequest().start(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        setToolbarTitleKey("MENU_NOTES");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        translateTextView(R.id.buttonNewNote, "notes_new");
    }

    private FragmentNotesDetail getDetailFragment() {
        // Null while no note is open; saveEntry and the add/set answer both check for that.
        return (FragmentNotesDetail) getFragmentManager().findFragmentByTag(TAG_NOTE);
    }

    public void openNote(Note note) {
        FragmentManager fragmentManager = getFragmentManager();

        // A new fragment is made for each open. Back pops it and shows the list again.
        FragmentNotesDetail fragment = new FragmentNotesDetail();
        fragment.loadNote(note);

        fragmentManager
                .beginTransaction()
                .add(R.id.frameContent, fragment, TAG_NOTE)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Called by the fragment's save button: a note without a server id is added, any other one is
     * updated. Nothing is sent without a change.
     */
    public void saveEntry() {
        FragmentNotesDetail fragment = getDetailFragment();

        // With no open note, or no change, nothing is sent and no spinner is shown.
        if (fragment == null || !fragment.hasChanges())
            return;

        Note note = fragment.getNote();

        showSpinner();

        // A null or empty server id means the server has not stored the note yet.
        if (note.getServerId() == null || note.getServerId().isEmpty())
            NotesRequest.addEntryRequest(note).start(this);
        else
            NotesRequest.setEntryRequest(note).start(this);
    }

    private void confirmDelete(final Note note) {
        // Only the OK button sends the delete; cancel has no listener and just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(Translator.getTranslation("confirm_delete"))
                .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSpinner();
                        NotesRequest.deleteEntryRequest(note).start(NotesActivity.this);
                    }
                })
                .setNegativeButton(Translator.getTranslation("alert_cancel"), null)
                .create()
                .show();
    }

    /**
     * Both lists are cleared first. A response without "entries" throws after clearing and leaves
     * the list empty.
     */
    private void showNotes(JSONObject result) throws JSONException {
        notes.clear();
        adapter.clear();

        JSONArray entries = result.getJSONArray("entries");

        for (int i = 0; i < entries.length(); i++) {
            Note note = new Note(entries.getJSONObject(i));
            notes.add(note);
            adapter.add(note.getTitle());
        }

        adapter.notifyDataSetChanged();
    }

    /* api process */

    @Override
    protected IntentFilter getApiIntentFilter() {
        IntentFilter filter = super.getApiIntentFilter();

        filter.addAction("ACTION_GET_NOTE_ENTRIES");
        filter.addAction("ACTION_ADD_NOTE_ENTRY");
        filter.addAction("ACTION_SET_NOTE_ENTRY");
        filter.addAction("ACTION_DELETE_NOTE_ENTRY");

        return filter;
    }

    @Override
    public void onApiSuccess(Intent intent) {
        String action = intent.getAction();

        try {
            if ("ACTION_GET_NOTE_ENTRIES".equals(action)) {
                hideSpinner();
                showNotes(ApiResponse.getResult(intent, "get_entries"));
            } else if ("ACTION_ADD_NOTE_ENTRY".equals(action) || "ACTION_SET_NOTE_ENTRY".equals(action)) {
                // The result key is chosen by action: "add_entry" for an add, "set_entry" for an
                // update.
                String method = "ACTION_ADD_NOTE_ENTRY".equals(action) ? "add_entry" : "set_entry";
                JSONObject entry = ApiResponse.getResult(intent, method).getJSONObject("entry");

                // The open note takes the stored state, so a second save updates it.
                FragmentNotesDetail fragment = getDetailFragment();
                if (fragment != null)
                    fragment.loadNote(new Note(entry));

                // The spinner from saveEntry stays up until this entries answer arrives.
                NotesRequest.getEntriesRequest().start(this);
            } else if ("ACTION_DELETE_NOTE_ENTRY".equals(action)) {
                NotesRequest.getEntriesRequest().start(this);
            }
        } catch (JSONException e) {
            // A JSON error is printed and skipped, and the superclass is still informed below.
            e.printStackTrace();
        }

        super.onApiSuccess(intent);
    }

    @Override
    public void onApiFailed(Intent intent) {
        hideSpinner();

        super.onApiFailed(intent);
    }
}
