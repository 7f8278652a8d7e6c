/*
 * Holds one courselet of the course structure, filled from a JSON object read by an Android
 * JsonReader. The constructor consumes exactly one object and takes id, title, login, badge and
 * version_hash as strings. lerneinheitIdent is not read from JSON and stays null until it is set.
 * clone gives a shallow copy, which shares nothing mutable because every field is an immutable
 * String.
 */
package de.renvino.webweaver.courselets;

import android.util.JsonReader;

import java.io.IOException;

/**
 * One courselet of the course structure. The title is a translation key, the badge a badge code
 * such as "L1.1".
 */
public class Courselet implements Cloneable {

    private String id;
    private String title;
    private String login;
    private String badge;
    private String versionHash;
    private String lerneinheitIdent;

    /**
     * Reads one courselet object. Numeric ids are kept as strings; unknown keys are skipped.
     */
    public Courselet(JsonReader reader) throws IOException {
        // The reader must stand at the start of an object; afterwards it stands behind it, so a
        // caller can go on with the next array element.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A key seen twice keeps its last value; a JSON null for any of these keys makes
            // nextString throw.
            if (name.equals("id")) {
                id = reader.nextString();
            } else if (name.equals("title")) {
                title = reader.nextString();
            } else if (name.equals("login")) {
                login = reader.nextString();
            } else if (name.equals("badge")) {
                badge = reader.nextString();
            } else if (name.equals("version_hash")) {
                versionHash = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLogin() {
        return login;
    }

    public String getBadge() {
        return badge;
    }

    public String getVersionHash() {
        return versionHash;
    }

    public String getLerneinheitIdent() {
        return lerneinheitIdent;
    }

    public void setLerneinheitIdent(String lerneinheitIdent) {
        this.lerneinheitIdent = lerneinheitIdent;
    }
}
