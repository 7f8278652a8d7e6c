/*
 * Tests the app's storage under Robolectric. A Message is saved through the ORM, then read back,
 * counted, maxed and deleted through DataSource. A version 1 database lacking columns and a table
 * is brought up to version 2 on init. LoginStore keeps the saved login encrypted in the
 * "WebWeaver_Data" preferences, finds it again in a new instance, and moves an entry written with
 * the old encryption scheme to the new one. Each test gets its Context from TestHost.start in
 * setUp, and TestHost.stop runs after it.
 */
package de.renvino.webweaver.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import de.renvino.webweaver.TestHost;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.StringCrypto;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ORM on the app's database and LoginStore's encrypted preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static final String ANNA = "anna@learners.portal.example";

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop();
    }

    /** A new LoginStore, as after a restart of the app. */
    private LoginStore newLoginStore() throws Exception {
        // Clears the private static singleton by reflection so that getInstance builds a fresh
        // LoginStore, which must read everything back from the preferences.
        Field field = LoginStore.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
        return LoginStore.getInstance(context);
    }

    @Test
    public void modelRoundTripsAndAnswersCountAndMax() throws Exception {
        // On an empty table getMax answers -1, not 0 or null.
        assertEquals(-1, DataSource.getMax("Message", "serverId", null));

        Message message = new Message();
        message.fillParams(new JSONObject("{\"id\": 41, \"from\": \"tina\", \"to\": \"anna\", \"text\": \"Hallo\", \"time\": 1700000000}"));
        message.setUnread(true);
        message.save();
        long id = message.getId();
        assertTrue(id > 0);
        message.setText("Hallo!");
        message.save();
        // A second, empty Message makes the total count 2 while only one row is unread, so the
        // count checks below can tell a filter from no filter.
        new Message().save();

        // The second save of the same object must update its row, not insert one; otherwise this
        // query for serverId 41 would find two rows.
        List<AbstractModelObject> rows = DataSource.readList("Message", "serverId = ?", "41");
        assertEquals(1, rows.size());
        Message back = (Message) rows.get(0);
        assertEquals(id, back.getId());
        assertEquals("Hallo!", back.getText());
        assertEquals("anna", back.getPartnerLogin());
        assertEquals(1700000000L, back.getTime());
        assertTrue(back.getUnread());
        assertFalse(back.getFromMe());
        assertNull(back.getFileName());

        assertEquals(2, DataSource.getCount("Message", null));
        assertEquals(1, DataSource.getCount("Message", "unread = ?", "1"));
        assertEquals(41, DataSource.getMax("Message", "serverId", null));
        // A filter that matches no row also gives -1, even though the table holds a serverId of
        // 41.
        assertEquals(-1, DataSource.getMax("Message", "serverId", "text = ?", "none"));
        back.delete();
        assertEquals(1, DataSource.getCount("Message", null));
    }

    @Test
    public void upgradeAddsMissingColumnsAndTables() {
        // Builds a version 1 file by hand whose MailFolder table has only id and user and which
        // has no Message table at all.
        SQLiteDatabase old = context.openOrCreateDatabase("old.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE \"MailFolder\" (id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT)");
        old.execSQL("INSERT INTO MailFolder (user) VALUES ('anna')");
        old.setVersion(1);
        old.close();

        // Asking for version 2 with both model classes makes the helper upgrade the file, as the
        // asserts below expect.
        DataBaseHelper.init("old.db", 2, new String[] {"de.renvino.webweaver.api.model"}, new String[] {"MailFolder", "Message"});
        DataSource.init(context);

        // The old row survives, and the new name and unread columns exist and are NULL for it.
        assertEquals(1, DataSource.readList("MailFolder", "user = 'anna' AND name IS NULL").size());
        assertEquals(1, DataSource.getCount("MailFolder", "name IS NULL AND unread IS NULL"));
        assertEquals(0, DataSource.getCount("Message", null));
    }

    @Test
    public void loginStoreKeepsSavedLoginEncryptedAcrossInstances() throws Exception {
        LoginStore store = newLoginStore();
        store.saveLogin(ANNA, "trust-token", true, true);
        store.setSessionId("s1");

        LoginStore again = newLoginStore();
        assertEquals(ANNA, again.getSavedLogin().username);
        assertEquals("trust-token", again.getSavedLogin().token);
        // After a restart the saved login also becomes the current login as the very same object.
        assertSame(again.getSavedLogin(), again.getCurrentLogin());
        assertEquals(1, again.getStoredLogins().size());
        assertEquals("s1", again.getSessionId());

        SharedPreferences prefs = context.getSharedPreferences("WebWeaver_Data", Context.MODE_PRIVATE);
        String raw = prefs.getAll().toString();
        // Neither the username, the token nor the plain key name may appear anywhere in the stored
        // preference map.
        assertFalse(raw.contains(ANNA) || raw.contains("trust-token") || raw.contains("KEY_SAVED_LOGIN"));
        // The key itself is stored encrypted, so it is looked up by encrypting "KEY_SAVED_LOGIN".
        String saved = StringCrypto.decrypt(prefs.getString(StringCrypto.encrypt("KEY_SAVED_LOGIN"), null));
        assertEquals(ANNA, new JSONObject(saved).getString("username"));
    }

    @Test
    public void loginStoreMigratesEntryOfOldScheme() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("WebWeaver_Data", Context.MODE_PRIVATE);
        // Writes both the key and the value with encryptOld, as the older scheme stored them.
        String oldKey = StringCrypto.encryptOld("KEY_SAVED_LOGIN");
        prefs.edit().putString(oldKey, StringCrypto.encryptOld("{\"username\": \"" + ANNA + "\", \"token\": \"t1\"}")).commit();

        LoginStore store = newLoginStore();

        assertEquals(ANNA, store.getSavedLogin().username);
        assertEquals("t1", store.getCurrentLogin().token);
        // Loading removes the old-scheme key and writes the entry under the new-scheme key.
        assertFalse(prefs.contains(oldKey));
        assertTrue(prefs.contains(StringCrypto.encrypt("KEY_SAVED_LOGIN")));
        // Yet another restart still finds the login, now read from the migrated entry.
        assertEquals(ANNA, newLoginStore().getSavedLogin().username);
    }
}
