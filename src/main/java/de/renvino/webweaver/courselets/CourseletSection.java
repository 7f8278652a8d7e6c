/*
 * Plain data holder for one section of the course structure: its texts, its units and values that
 * other code computes for it. The unit list and the two locale maps are handed out as the live
 * collections, so callers fill and change them in place. getCourseletCount walks the units to
 * total their courselets.
 */
package de.renvino.webweaver.courselets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A section ("lektion") of the course structure with its units. Title, target title and target
 * list are translation keys, image a drawable file name.
 */
public class CourseletSection {

    private String login;
    private String title;
    private String levelString;
    private String ident;
    private String image;
    private String targetTitle;
    private String targetList;
    /**
     * Starts empty, so getCourseletCount and loops over getUnits work before setUnits is called;
     * setUnits replaces the list object itself.
     */
    private ArrayList<CourseletUnit> units = new ArrayList<>();
    private int position;
    /**
     * Index into StructureLoader.getLevels(); -1 while the section has no configured level.
     */
    private int level = -1;
    /**
     * 0..1, set by StructureLoader.updateSectionProgress.
     */
    private float progress;
    /**
     * Locale -> courselet id of the vocabulary and phrasebook trainers.
     */
    private final Map<String, String> vocabulary = new HashMap<>();
    private final Map<String, String> phrasebook = new HashMap<>();

    /**
     * Number of courselets in all units.
     */
    public int getCourseletCount() {
        // Sums the list size of each unit, e.g. units with 3 and 5 courselets give 8; with no
        // units the result is 0.
        int count = 0;
        for (CourseletUnit unit : units) {
            count += unit.getCourselets().size();
        }
        return count;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLevelString() {
        return levelString;
    }

    public void setLevelString(String levelString) {
        this.levelString = levelString;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTargetTitle(String targetTitle) {
        this.targetTitle = targetTitle;
    }

    public void setTargetList(String targetList) {
        this.targetList = targetList;
    }

    public List<CourseletUnit> getUnits() {
        // The section's own list, not a copy, so adding to it changes this section.
        return units;
    }

    public void setUnits(ArrayList<CourseletUnit> units) {
        this.units = units;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public Map<String, String> getVocabulary() {
        // Both maps are final and returned as they are, so they are filled through these getters;
        // a locale with no entry gives null from get.
        return vocabulary;
    }

    public Map<String, String> getPhrasebook() {
        return phrasebook;
    }
}
