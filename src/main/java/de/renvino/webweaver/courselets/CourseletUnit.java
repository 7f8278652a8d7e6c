/*
 * Plain data holder for one unit of a section: title, type, ident and its ordered courselets, plus
 * a progress value that other code sets.
 */
package de.renvino.webweaver.courselets;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit ("einheit") of a section: its courselets and, for tests, the type "TEST" or
 * "ABSCHLUSSTEST".
 */
public class CourseletUnit {

    private String title;
    private String type;
    private String ident;
    private String targetTitle;
    private String targetList;
    /**
     * Starts as an empty list, so a fresh unit reports zero courselets; setCourselets replaces the
     * list object, and getCourselets hands out that same object rather than a copy.
     */
    private List<Courselet> courselets = new ArrayList<>();
    /**
     * 0..1, set by StructureLoader.updateUnitProgress.
     */
    private float progress;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public void setTargetTitle(String targetTitle) {
        this.targetTitle = targetTitle;
    }

    public void setTargetList(String targetList) {
        this.targetList = targetList;
    }

    public List<Courselet> getCourselets() {
        return courselets;
    }

    public void setCourselets(List<Courselet> courselets) {
        this.courselets = courselets;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
