package de.renvino.webweaver.courselets.json;

import android.util.JsonReader;

import de.renvino.webweaver.courselets.Courselet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of "badges" (a badge earned with one courselet) or of "misc" (a named list of
 * courselets such as the help). The title is a translation key, the images drawable file names.
 */
public class Badge {

    private String ident;
    private String title;
    private String login;
    private String courseletId;
    private String imageCompleted;
    private String imageDisabled;
    private List<Courselet> courselets = new ArrayList<>();

    /**
     * Reads one badge object. The images are objects like {"png": "badge_l1.png"}; unknown keys
     * are skipped.
     */
    public Badge(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("ident")) {
                ident = reader.nextString();
            } else if (name.equals("title")) {
                title = reader.nextString();
            } else if (name.equals("login")) {
                login = reader.nextString();
            } else if (name.equals("courselet_id")) {
                courseletId = reader.nextString();
            } else if (name.equals("image_completed")) {
                imageCompleted = CourseletJsonReader.readImage(reader);
            } else if (name.equals("image_disabled")) {
                imageDisabled = CourseletJsonReader.readImage(reader);
            } else if (name.equals("courselets")) {
                courselets = CourseletJsonReader.readCourseletList(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public String getIdent() {
        return ident;
    }

    public String getTitle() {
        return title;
    }

    public String getLogin() {
        return login;
    }

    public String getCourseletId() {
        return courseletId;
    }

    public String getImageCompleted() {
        return imageCompleted;
    }

    public String getImageDisabled() {
        return imageDisabled;
    }

    public List<Courselet> getCourselets() {
        return courselets;
    }
}
