package de.renvino.webweaver.messenger;

import android.content.Context;

import de.renvino.webweaver.orm.DataSource;

/**
 * Access to the messenger tables (Message and the partners in User). They live in the app's
 * database, which DataSource keeps open, so open and close have nothing to do.
 */
public class MessengerDataSource {

    public MessengerDataSource(Context context) {
    }

    public void open() {
    }

    /**
     * Deletes all messages and partners of every login.
     */
    public void removeContent() {
        DataSource.exec("DELETE FROM Message");
        DataSource.exec("DELETE FROM User");
    }

    public void close() {
    }
}
