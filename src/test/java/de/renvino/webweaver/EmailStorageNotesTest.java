/*
 * Robolectric tests for the email, data storage and notes screens, and for files shared into the
 * app. Each test logs a user in against a host that is started before and stopped after every
 * test. It then builds the screen and drives it through taps and dialogs. Results arrive
 * asynchronously, so checks poll with TestHost.waitFor. Server state is then read back through
 * direct request calls to confirm what the screens sent.
 */
package de.renvino.webweaver;

import static de.renvino.webweaver.MessengerTest.ANNA;
import static de.renvino.webweaver.MessengerTest.TINA;
import static de.renvino.webweaver.MessengerTest.call;
import static de.renvino.webweaver.MessengerTest.items;
import static de.renvino.webweaver.MessengerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.renvino.webweaver.api.requests.DatastorageRequest;
import de.renvino.webweaver.api.requests.EmailRequest;
import de.renvino.webweaver.api.requests.NotesRequest;
import de.renvino.webweaver.api.response.ApiResponse;
import de.renvino.webweaver.courselets.CourseletTest;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.Translator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Email, data storage with shared files, and notes. */
@RunWith(RobolectricTestRunner.class)
public class EmailStorageNotesTest {

    /**
     * Application context from TestHost.start; used for logins, intents, files and preferences.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    /**
     * Polls because the toast appears only after an asynchronous request ends. Only the end is
     * compared, so whatever text precedes the file name or message is not fixed.
     */
    private static void toastEndsWith(String end) throws Exception {
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith(end));
    }

    /** Presses OK in the dialog that is showing, after typing the text into its field. */
    private static void confirm(String text) {
        // The latest dialog is the one the preceding click opened. With a null text its view is
        // not touched, so plain confirmation dialogs work too.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A file of another app, shared by its uri. */
    private Uri outsideFile(String name, String content) throws Exception {
        // The file lies outside the cache and files dirs. Uri.fromFile gives a file scheme uri, so
        // UploadHelper.getFileName takes the name from the last path segment instead of querying a
        // provider.
        File file = new File(context.getDir("outside", Context.MODE_PRIVATE), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    private static String entry(DataStorageActivity activity, String name, int size) {
        // Formats the size the way the list does, for the activity's locale, so the expected text
        // matches whatever unit and spacing the formatter produces.
        return name + " (" + Formatter.formatShortFileSize(activity, size) + ")";
    }

    @Test
    public void emailFoldersMessagesReadingAndAttachmentDownload() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class).setup().get();
        // Folder labels carry the unread count: the Inbox has one unread message.
        TestHost.waitFor(() -> items(activity, R.id.listEmail).equals(List.of("Inbox (1)", "Sent (0)")));

        tap(activity, R.id.listEmail, "Inbox");
        TestHost.waitFor(() -> items(activity, R.id.listEmail).equals(List.of("Welcome to the course\n" + TINA, "Worksheet\n" + TINA)));
        tap(activity, R.id.listEmail, "Worksheet");
        TestHost.waitFor(() -> activity.findViewById(R.id.layoutRead).getVisibility() == View.VISIBLE);
        assertEquals("Please fill in the attached worksheet.", ((TextView) activity.findViewById(R.id.textEmailBody)).getText().toString());
        // Opening the mail marks it read and stores its body, which the Email table shows.
        assertEquals(1, DataSource.getCount("Email", "subject = ? AND unread = 0 AND body IS NOT NULL", "Worksheet"));

        Button attachment = (Button) ((LinearLayout) activity.findViewById(R.id.layoutAttachments)).getChildAt(0);
        assertEquals("worksheet.txt", attachment.getText().toString());
        attachment.performClick();
        // After the download the toast ends with the file name, and the content sits under
        // files/email.
        toastEndsWith(" worksheet.txt");
        assertEquals("1. Ich ___ Anna.\n2. Du ___ Ben.\n", CourseletTest.read(new File(new File(context.getFilesDir(), "email"), "worksheet.txt")));

        // The first back press leaves the reading view for the message list, and the second
        // returns to the folder list.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutList).getVisibility());
        activity.onBackPressed();
        assertEquals(List.of("Inbox (1)", "Sent (0)"), items(activity, R.id.listEmail));
    }

    @Test
    public void composeToTheTutorSendsAndMailWithSessionFileCarriesIt() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        Intent intent = new Intent(context, EmailActivity.class).putExtra(EmailActivity.KEY_START_WITH_COMPOSE, true);
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
        // KEY_START_WITH_COMPOSE opens the form directly, with the tutor already in the recipient
        // field.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutCompose).getVisibility());
        assertEquals(TINA, ((EditText) activity.findViewById(R.id.editEmailTo)).getText().toString());

        ((EditText) activity.findViewById(R.id.editEmailSubject)).setText("Question");
        ((EditText) activity.findViewById(R.id.editEmailBody)).setText("Is there homework?");
        activity.findViewById(R.id.buttonSendEmail).performClick();
        // After sending, the screen confirms with a toast and goes back to the list.
        toastEndsWith(Translator.getTranslation("email_sent"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutList).getVisibility());

        // A file added to data storage answers with an id. That id is then sent as the attachment
        // of a second mail, which goes straight through the API.
        Intent added = call(context, DatastorageRequest.addFileRequest("plan.txt", "Tuesday"), "ACTION_DATASTORAGE_ADD_FILE");
        String sessionFile = ApiResponse.getResult(added, "add_file").getString("id");
        call(context, EmailRequest.sendEmailRequest(TINA, "Plan", "See the file.", List.of(sessionFile)), "ACTION_SEND_EMAIL");

        // Tina's inbox: the form's mail without, the other one with the attachment
        MessengerTest.login(context, TINA, "tutor123");
        // Each inbox mail is read one by one. Its subject, sender and attachment array are joined
        // into one string, so both mails can be checked by content.
        Intent inbox = call(context, EmailRequest.getEmailsRequest("INBOX"), "ACTION_GET_EMAILS");
        JSONArray mails = ApiResponse.getResult(inbox, "get_messages").getJSONArray("messages");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < mails.length(); i++) {
            JSONObject mail = mails.getJSONObject(i);
            Intent read = call(context, EmailRequest.readEmailRequest(0, "INBOX", mail.getString("id")), "ACTION_READ_EMAIL");
            JSONObject message = ApiResponse.getResult(read, "read_message").getJSONObject("message");
            found.add(message.getString("subject") + ":" + message.getString("from") + ":" + message.getJSONArray("attachments"));
        }
        assertTrue(found.toString(), found.contains("Question:" + ANNA + ":[]"));
        // The attachment keeps its name and size: "Tuesday" is 7 bytes.
        assertTrue(found.toString(), found.stream().anyMatch(f -> f.startsWith("Plan:" + ANNA + ":[{") && f.contains("\"name\":\"plan.txt\",\"size\":7")));
    }

    @Test
    public void mailWithoutRecipientShowsTheErrorAndIsNotStored() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        Intent intent = new Intent(context, EmailActivity.class).putExtra(EmailActivity.KEY_START_WITH_COMPOSE, true);
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editEmailTo)).setText("");
        ((EditText) activity.findViewById(R.id.editEmailSubject)).setText("Nobody");
        activity.findViewById(R.id.buttonSendEmail).performClick();
        // With an empty recipient the server answers with its not-found error. The Sent folder
        // still holds a single mail, so nothing was stored.
        toastEndsWith(context.getString(R.string.SOAP_errno_notfound));
        Intent sent = call(context, EmailRequest.getEmailsRequest("SENT"), "ACTION_GET_EMAILS");
        assertEquals(1, ApiResponse.getResult(sent, "get_messages").getJSONArray("messages").length());
    }

    @Test
    public void storageShowsQuotaDownloadsDeletesAndAddsAtTheRoot() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        DataStorageActivity activity = Robolectric.buildActivity(DataStorageActivity.class).setup().get();
        // Waits until both the entries and a non-empty quota text are shown. Folders end with "/"
        // and files carry their size.
        TestHost.waitFor(() -> items(activity, R.id.listEntries).equals(List.of("Homework/", entry(activity, "vocabulary.txt", 18)))
                && ((TextView) activity.findViewById(R.id.textQuota)).getText().length() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.textQuota)).getText().toString().startsWith(Translator.getTranslation("datastorage_quota")));

        tap(activity, R.id.listEntries, "vocabulary.txt");
        toastEndsWith(" vocabulary.txt");
        assertEquals("Haus, Baum, Tisch\n", CourseletTest.read(new File(new File(context.getFilesDir(), "datastorage"), "vocabulary.txt")));

        ListView list = activity.findViewById(R.id.listEntries);
        // Position 1 is vocabulary.txt. OK in the confirmation dialog deletes it, leaving only the
        // folder.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        confirm(null);
        TestHost.waitFor(() -> items(activity, R.id.listEntries).equals(List.of("Homework/")));

        activity.findViewById(R.id.buttonAddFolder).performClick();
        confirm("Exams");
        // A new folder appears after the existing entry.
        TestHost.waitFor(() -> items(activity, R.id.listEntries).equals(List.of("Homework/", "Exams/")));
    }

    @Test
    public void folderOpensAndTakesANewFolderThatTheRootDoesNotShow() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        DataStorageActivity activity = Robolectric.buildActivity(DataStorageActivity.class).setup().get();
        TestHost.waitFor(() -> items(activity, R.id.listEntries).size() == 2);

        // Inside Homework only its own file is listed. A folder created here must appear here but
        // not at the root.
        tap(activity, R.id.listEntries, "Homework/");
        TestHost.waitFor(() -> items(activity, R.id.listEntries).equals(List.of(entry(activity, "essay.txt", 43))));
        activity.findViewById(R.id.buttonAddFolder).performClick();
        confirm("Drafts");
        TestHost.waitFor(() -> items(activity, R.id.listEntries).equals(List.of(entry(activity, "essay.txt", 43), "Drafts/")));

        activity.onBackPressed();
        // Back returns to the root, which shows the original two entries without Drafts.
        TestHost.waitFor(() -> items(activity, R.id.listEntries).equals(List.of("Homework/", entry(activity, "vocabulary.txt", 18))));
        activity.onBackPressed();
        // A back press at the root closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalSharedFilesAreUploadedIntoTheStorage() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        // Two files of 5 and 9 bytes ("Hallo", "Guten Tag") are shared in one ACTION_SEND_MULTIPLE
        // intent.
        ArrayList<Uri> files = new ArrayList<>(List.of(outsideFile("a.txt", "Hallo"), outsideFile("b.txt", "Guten Tag")));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        Robolectric.buildActivity(StartAppActivity.class, share).setup();

        DataStorageActivity activity = Robolectric.buildActivity(DataStorageActivity.class, MessengerTest.started(DataStorageActivity.class)).setup().get();
        // Both shared files end up after the existing entries, with their byte sizes.
        TestHost.waitFor(() -> items(activity, R.id.listEntries).equals(List.of("Homework/", entry(activity, "vocabulary.txt", 18),
                entry(activity, "a.txt", 5), entry(activity, "b.txt", 9))));
    }

    @Test
    public void sharedFileIsUploadedAfterTheLoginItWaitedFor() throws Exception {
        // Marks onboarding as shown and grants the notification permission before sharing a file
        // while no one is logged in.
        KeyValueStorage.storeBooleanSetting(context, "KEY_ONBOARDING_SHOWN", true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, outsideFile("c.txt", "Tschuess"));
        Robolectric.buildActivity(StartAppActivity.class, share).setup();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, MessengerTest.started(LoginActivity.class)).setup().get();
        // The share arrived before this login. Once logged in, the storage screen lists the file:
        // "Tschuess" is 8 bytes.
        StartLoginTest.type(login, "anna", "anna123");

        DataStorageActivity activity = Robolectric.buildActivity(DataStorageActivity.class, MessengerTest.started(DataStorageActivity.class)).setup().get();
        TestHost.waitFor(() -> items(activity, R.id.listEntries).contains(entry(activity, "c.txt", 8)));
    }

    @Test
    public void notesListOpenEditAddThenSetAndDelete() throws Exception {
        MessengerTest.login(context, ANNA, "anna123");
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // The server starts with two notes, Words and Homework.
        TestHost.waitFor(() -> items(activity, R.id.listNotes).equals(List.of("Words", "Homework")));

        tap(activity, R.id.listNotes, "Homework");
        TestHost.waitFor(() -> activity.findViewById(R.id.activity_notes_detail_edit) != null);
        EditText text = activity.findViewById(R.id.activity_notes_detail_edit);
        assertEquals("Lesson 1, exercise 3", text.getText().toString());
        text.setText("Lesson 2");
        activity.findViewById(R.id.activity_notes_detail_button).performClick();
        // Saving sends the edited text to the server, which notes() reads back.
        TestHost.waitFor(() -> notes().contains("Homework:Lesson 2"));
        // Back on a device pops the note (Robolectric's Activity.onBackPressed only finishes)
        activity.getFragmentManager().popBackStackImmediate();
        // Popping the back stack removes the detail view again.
        TestHost.waitFor(() -> activity.findViewById(R.id.activity_notes_detail_edit) == null);

        // a new note is added once; saving it again changes it
        activity.findViewById(R.id.buttonNewNote).performClick();
        TestHost.waitFor(() -> activity.findViewById(R.id.activity_notes_title_edit) != null);
        ((EditText) activity.findViewById(R.id.activity_notes_title_edit)).setText("Shopping");
        ((EditText) activity.findViewById(R.id.activity_notes_detail_edit)).setText("Milk");
        activity.findViewById(R.id.activity_notes_detail_button).performClick();
        // The first save adds the new note, so the list grows to three.
        TestHost.waitFor(() -> items(activity, R.id.listNotes).size() == 3);
        ((EditText) activity.findViewById(R.id.activity_notes_detail_edit)).setText("Milk, bread");
        activity.findViewById(R.id.activity_notes_detail_button).performClick();
        // The second save must change the same note instead of adding another, hence still three
        // notes on the server.
        TestHost.waitFor(() -> notes().contains("Shopping:Milk, bread"));
        assertEquals(3, notes().size());

        ListView list = activity.findViewById(R.id.listNotes);
        // Position 0 is Words. Confirming deletes it both from the list and on the server.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirm(null);
        TestHost.waitFor(() -> items(activity, R.id.listNotes).equals(List.of("Homework", "Shopping")));
        assertFalse(notes().contains("Words:der Tisch - the table\ndie Tür - the door"));
    }

    /** The notes on the server, as title:text. */
    private List<String> notes() {
        try {
            // Fetches all entries in one call. Any failure becomes an AssertionError, so a broken
            // request fails the test instead of yielding a partial list.
            JSONArray entries = ApiResponse.getResult(call(context, NotesRequest.getEntriesRequest(), "ACTION_GET_NOTE_ENTRIES"), "get_entries").getJSONArray("entries");
            List<String> notes = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                notes.add(entries.getJSONObject(i).getString("title") + ":" + entries.getJSONObject(i).getString("text"));
            }
            return notes;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
