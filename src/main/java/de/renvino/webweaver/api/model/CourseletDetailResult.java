/*
 * Stores one user's result for a courselet page (score, maximum, time, attempts, existence flag)
 * as a persisted model object, and loads and aggregates such rows. Each read builds a where-clause
 * from the current login plus the given login and courselet ID, with quotes doubled by escape, and
 * passes it to DataSource.readList. fillParams takes values from a server JSON object,
 * getJsonObject writes them back out, and update stamps the row and saves it. Each new instance
 * takes its user from the current login at construction.
 */
package de.renvino.webweaver.api.model;

import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseletDetailResult extends AbstractModelObject {

    private String user;
    private String login;
    private String lerneinheitIdent;
    private String courseletId;
    private String pageId;
    private Integer score;
    private Integer scoreMax;
    private Boolean existing;
    private Integer time;
    private Long date;
    private Integer attempts;
    private Integer transferState;
    private String title;
    private Long updated;
    private Boolean scoreSet;

    public CourseletDetailResult() {
        super();
        init();
    }

    // escapes single quotes for use in a where-query
    private static String escape(String value) {
        // For example it's becomes it''s; null stays null and is then concatenated into the query
        // as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Läd die Ergebnisse eines Nutzers zu einem bestimmten Courselet
     * @param login: Nutzername
     * @param courseletId: Courselet-ID
     * @return die gespeicherten Ergebnisse
     */
    @SuppressWarnings("unchecked")
    public static List<CourseletDetailResult> getResultDetails(String login, String courseletId) {
        // init where-query
        String where = "user = '" + LoginStore.getCurrentLoginEscaped() + "'" +
                " AND login = '" + escape(login) + "'" +
                " AND courseletId = '" + escape(courseletId) + "'";
        // The double cast through a raw List is needed because a List of AbstractModelObject
        // cannot be cast directly; the elements are only checked when they are read as
        // CourseletDetailResult.
        return (List<CourseletDetailResult>) (List) DataSource.readList("CourseletDetailResult", where);
    }

    /**
     * Progress of a courselet in percent (0..100): the scores of its stored results summed up over
     * their summed maxima. 0 without a maximum.
     */
    public static double getPercent(String login, String courseletId) {
        // Null scores count as 0 through the getters. Example: rows 3/5 and 2/5 sum to 5 of 10,
        // giving 50.0; no rows, or all maxima 0, give 0. Unlike the instance getPercent, the
        // result is scaled to 100.
        int score = 0;
        int scoreMax = 0;
        for (CourseletDetailResult result : getResultDetails(login, courseletId)) {
            score += result.getScore();
            scoreMax += result.getScoreMax();
        }
        return scoreMax > 0 ? score * 100.0 / scoreMax : 0;
    }

    public static CourseletDetailResult findByCourseletIdLoginAndPage(String login, String courseletId, String pageId) {

        // init where-query
        String where = "user = '" + LoginStore.getCurrentLoginEscaped() + "'" +
                " AND login = '" + escape(login) + "'" +
                " AND courseletId = '" + escape(courseletId) + "'";

        // wenn pageId null ist, soll sie einfach ignoriert werden
        if (pageId != null) {
            where += " AND (pageId = '" + escape(pageId) + "' OR pageId IS NULL OR pageId = '')";
        }
        
        // With a pageId, rows that have no page (null or empty) match as well as the exact page.
        CourseletDetailResult result;

        ArrayList<AbstractModelObject> res = DataSource.readList("CourseletDetailResult", where);

        // A single match is returned with its pageId set to the requested one, so a row with an
        // empty pageId takes on the page; the change is kept only if the caller saves.
        if (res.size() == 1) {
            result = (CourseletDetailResult)res.get(0);
            if (pageId != null) {
                result.setPageId(pageId);
            }
        }
        else if (res.size() == 0) {
            // No match: a fresh object is built but not saved here. Its user comes from init,
            // lerneinheitIdent is set only if StructureLoader knows the courselet, and a null
            // pageId becomes an empty string so a later lookup matches it through the pageId = ''
            // branch.
            result = new CourseletDetailResult();
            Courselet courselet = StructureLoader.getInstance().getCourselet(courseletId);
            if (courselet != null) {
                result.setLerneinheitIdent(courselet.getLerneinheitIdent());
            }
            result.setCourseletId(courseletId);
            result.setLogin(login);
            if (pageId == null) {
                result.setPageId("");
            }
            else {
                result.setPageId(pageId);
            }
        }
        else { // mehrere Treffer: Eintrag mit passender Page-ID bevorzugen
            if (pageId != null) {
                for (int i = 0; i < res.size(); i++) {
                    if (pageId.equals(((CourseletDetailResult) res.get(i)).getPageId())) {
                        return (CourseletDetailResult) res.get(i);
                    }
                }

            }
            // Without a pageId, or when no row matches it exactly, the first row in readList order
            // is used.
            result = (CourseletDetailResult) res.get(0);
        }

        return result;
    }

    private void init() {
        this.user = LoginStore.getCurrentLoginString();
    }

    public void update() {
        // updated is in seconds since the epoch, and transferState is set to 1 before save()
        // persists the row.
        this.updated = System.currentTimeMillis() / 1000;
        this.transferState = 1;
        save();
    }

    public void fillParams(JSONObject detail) throws JSONException {
        // Only keys present in the JSON overwrite fields, so absent ones keep their prior values.
        // A value of the wrong type throws after earlier fields are already set.
        if (detail.has("score")) {
            this.score = detail.getInt("score");
        }
        if (detail.has("score_max")) {
            this.scoreMax = detail.getInt("score_max");
        }
        if (detail.has("time")) {
            this.time = detail.getInt("time");
        }
        if (detail.has("exists")) {
            this.existing = detail.getBoolean("exists");
        }
        if (detail.has("attempts")) {
            this.attempts = detail.getInt("attempts");
        }
        // scoreSet is reset on every call, even when none of the keys were present.
        this.scoreSet = false;
    }

    public JSONObject getJsonObject() {
        // JSONObject.put with a null value removes the key, so unset fields are left out; the date
        // key is filled from updated, not from the date field.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("score", this.score);
            jsonObject.put("score_max", this.scoreMax);
            jsonObject.put("page_id", this.pageId);
            jsonObject.put("time", this.time);
            jsonObject.put("exists", this.existing);
            jsonObject.put("date", this.updated);
            jsonObject.put("attempts", this.attempts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    // GETTER & SETTER

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getLerneinheitIdent() {
        return lerneinheitIdent;
    }

    public void setLerneinheitIdent(String lerneinheitIdent) {
        this.lerneinheitIdent = lerneinheitIdent;
    }

    public String getCourseletId() {
        return courseletId;
    }

    public void setCourseletId(String courseletId) {
        this.courseletId = courseletId;
    }

    public Integer getScore() {
        // A null score reads as 0, which both percent calculations rely on.
        return (score == null) ? 0 : score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public Integer getScoreMax() {
        return (scoreMax == null) ? 0 : scoreMax;
    }

    public double getPercent() {
        double percent = 0;
        if (getScoreMax() > 0) {
            // Fraction from 0 to 1: 3 of 4 gives 0.75, and a maximum of 0 gives 0.
            percent = (double)getScore() / (double)getScoreMax();
        }
        return percent;
    }

    public void setScoreMax(Integer scoreMax) {
        this.scoreMax = scoreMax;
    }

    public Boolean getExisting() {
        return existing == null ? false : existing;
    }

    public void setExisting(Boolean existing) {
        this.existing = existing;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Integer getAttempts() {
        return attempts;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Integer getTransferState() {
        return transferState;
    }

    public void setTransferState(Integer transferState) {
        this.transferState = transferState;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getUpdated() {
        return updated;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }

    public Boolean getScoreSet() {
        return scoreSet == null ? false : scoreSet;
    }

    public void setScoreSet(Boolean scoreSet) {
        this.scoreSet = scoreSet;
    }

}
