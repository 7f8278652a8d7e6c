/*
 * Holds the course structure as a single shared instance and keeps it current against a hash
 * reported by the server. start asks a CourseletConnector for the structure hash and loads the
 * stored definition. The hash callback compares the server hash with the hash in SharedPreferences
 * and, when they differ, fetches a new definition; the definition callback writes it to file,
 * reloads it and then checks the runtime courselet the same way through a
 * CourseletLoadingReceiver. The structure lists are filled through setters, and several getters
 * load the definition when their list is null. The progress methods combine the sections and
 * counting ids with stored result rows to set progress fractions.
 */
package de.renvino.webweaver.courselets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.Country;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.courselets.json.Badge;
import de.renvino.webweaver.courselets.json.CourseletJsonReader;
import de.renvino.webweaver.json.api.CourseletConnector;
import de.renvino.webweaver.json.interfaces.ApiCourseletHashInterface;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.FileUtility;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles the course structure data.
 * It loads the {@link Courselet} definitions from file or API,
 * keeps them in the application lifecycle
 * and allows refreshing them via API.
 */
public class StructureLoader implements ApiCourseletHashInterface {
    /**
     * Name of the private SharedPreferences file that holds both stored hashes; the two keys below
     * are read and written only inside that file.
     */
    private static final String KEY_SETTINGS = "WWC_SETTINGS";
    private static final String KEY_STRUCTURE_HASH = "KEY_STRUCTURE_HASH";
    private static final String KEY_RUNTIME_HASH = "KEY_RUNTIME_HASH";
    /**
     * Ident under which the runtime courselet is looked up in the courselets map and matched in
     * the loading receiver.
     */
    public static final String ID_KEY_RUNTIME = "runtime";
    public static final String DEFINITION_FILENAME = "courselet_structure.json";

    /**
     * The singleton instance.
     */
    private static StructureLoader mInstance;

    /**
     * Set after the first loadDefinition and never cleared here, so later calls only read the
     * definition again when reload is true.
     */
    private boolean isLoaded = false;

    /**
     * Only the getters for sections, pool, badges, languages and vhsLanguages call loadDefinition
     * when their value is null; every other getter returns whatever its setter stored, which may
     * be null. Because loadDefinition is guarded by isLoaded, a list that is still null after the
     * first load stays null.
     */
    private List<CourseletLearnLevel> levels;
    private List<CourseletLearnLevel> allLevels;
    private List<List<CourseletSection>> levelSections;
    private List<CourseletSection> sections;
    private List<CourseletSection> pool;
    private List<Courselet> soundTable;
    private List<Badge> badges;
    private List<String> testCourselets;
    private List<Language> languages;
    private Map<String, String> vhsLanguages;
    private Map<String, Courselet> courselets;
    private ArrayList<Country> countries;
    private List<Courselet> help;
    private Map<String, String> languageMap;

    /**
     * Hashkey of the currently loaded course structure definition.
     */
    private String actualHash = "";

    /**
     * Hashkey of the currently loaded runtime courselet.
     */
    private String actualRuntimeHash = "";

    /**
     * Helper boolean that informs when an update of the course structure definition is going on.
     */
    private boolean loadingUpdate = false;

    /**
     * Returns the singleton instance.
     *
     * @return instance of {@link StructureLoader}
     */
    public static StructureLoader getInstance() {
        // The lazy creation is not guarded by any lock, so the first call is expected on one
        // thread.
        if (mInstance == null)
            mInstance = new StructureLoader();

        return mInstance;
    }

    private StructureLoader() {
    }

    /**
     * initialises the structure loading
     */
    public void start() {

        // --- return if context isn't set
        if (WebWeaverApplication.getContext() == null) {
            // Without a context neither the connector nor SavedData can be created, so nothing is
            // started and isLoaded stays false.
            return;
        }

        // The hash request is issued before the local file is loaded; its result arrives later
        // through courseletHashReturned, while loadDefinition runs at once so the structure is
        // usable before any server reply.
        CourseletConnector connector = new CourseletConnector(WebWeaverApplication.getContext());
        // --- set interface to check hash
        connector.setCourseletHashInterface(this);
        // --- ask for hash --- //
        connector.checkCourseletHash();
        // --- preload courselet structure from file
        loadDefinition();

        // update lerneinheit ident in existing courselet detail results for old versions
        new Handler().post(new Runnable() {
            // A Handler created with no arguments posts to the current thread's looper, so
            // updateLerneinheiten runs after start has returned and after loadDefinition has
            // filled the courselets.
            @Override
            public void run() {
                updateLerneinheiten();
            }
        });
    }

    /**
     * Fills a missing lerneinheitIdent in the current user's detail results from the matching
     * courselet in the structure. A result whose courselet is unknown or has no ident gets "x",
     * but only when the courselets map is non-empty; "x" no longer matches the query, so such rows
     * are not picked up again, while rows skipped on an empty map are retried on a later call.
     */
    public void updateLerneinheiten() {
        // update lerneinheit ident in existing courselet detail results for old versions
        ArrayList<AbstractModelObject> results = DataSource.readList("CourseletDetailResult", "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND (lerneinheitIdent = '' OR lerneinheitIdent IS NULL)");
        for (int i = 0; i < results.size(); i++) {
            // getCourselet may trigger loadDefinition, so calling this before the structure is
            // loaded still finds the courselets.
            Courselet courselet = StructureLoader.getInstance().getCourselet(((CourseletDetailResult) results.get(i)).getCourseletId());
            if(courselet != null && courselet.getLerneinheitIdent() !=null && !courselet.getLerneinheitIdent().isEmpty()) {
                ((CourseletDetailResult) results.get(i)).setLerneinheitIdent(courselet.getLerneinheitIdent());
                ((CourseletDetailResult) results.get(i)).save();
            }
            else {
                if(StructureLoader.getInstance().courselets != null && StructureLoader.getInstance().courselets.size()>0) {
                    ((CourseletDetailResult) results.get(i)).setLerneinheitIdent("x");
                    ((CourseletDetailResult) results.get(i)).save();
                }
            }
        }
    }

    /**
     * When hash is null neither branch runs, since equals(null) is false, and nothing further
     * happens. A new hash is kept in actualHash and only persisted after the definition has been
     * written, so an interrupted download leaves the old stored hash and the next start asks
     * again.
     */
    @Override
    public void courseletHashReturned(String hash) {
        SharedPreferences prefs = WebWeaverApplication.getContext().getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);
        String storedHash = prefs.getString(KEY_STRUCTURE_HASH, "");
        // --- update definition if new hash key ---
        if (hash != null && !storedHash.equals(hash) && WebWeaverApplication.getContext() != null) {
            actualHash = hash;
            loadingUpdate = true;
            CourseletConnector connector = new CourseletConnector(WebWeaverApplication.getContext());
            // --- set interface to check hash
            connector.setCourseletHashInterface(this);
            connector.getCourseletStructure();
        } else {
            // An unchanged hash skips the download but still checks whether the runtime courselet
            // needs loading.
            if (storedHash.equals(hash) && WebWeaverApplication.getContext() != null) {
                checkRuntimeVersion();
            }
        }
    }

    public void loadDefinition() {
        loadDefinition(false);
    }

    /**
     * With reload false this only does work once per process; the language setup below runs only
     * when Translator.selectedLanguage has not been set yet.
     */
    public void loadDefinition(boolean reload) {
        if (!isLoaded || reload == true) {
            SavedData savedData = new SavedData(WebWeaverApplication.getContext());
            CourseletJsonReader reader = CourseletJsonReader.getInstance();
            reader.loadDefinition();

            // if currentLanguage isn't set, then take from savedData!
            if(Translator.selectedLanguage==null) {
                // The saved Deutsch flag wins over the saved language: the current language
                // becomes "de" while selectedLanguage still keeps the saved value.
                Translator.selectedLanguage = savedData.getSelectedLanguage();
                if(savedData.getSelectedDeutsch()) {
                    Translator.setCurrentLanguage("de");
                }
                else {
                    Translator.setCurrentLanguage(Translator.selectedLanguage);
                }
            }
            isLoaded = true;
        }
    }

    /**
     * For each section the progress is the share of its counting courselet ids that have a
     * completed CourseletResult for the section's login. Example: 4 counting ids and completed
     * results for 3 of them give 0.75. A section with no courselets is set to 1; a section without
     * a counting list, or with an empty one, keeps 0. Nothing runs when no login is set.
     */
    public void updateSectionProgress() {
        if(!LoginStore.getCurrentLoginString().equals("")) {
            getSections();
            for (int i = 0; i < this.sections.size(); i++) {
                float progress = 0.0f;
                if (this.sections.get(i).getCourseletCount() > 0) {

                    if (StructureLoader.getInstance().getCourseletCountingForIdent() != null && StructureLoader.getInstance().getCourseletCountingForIdent().get(this.sections.get(i).getIdent()) != null) {
                        List<Integer> countingIds = StructureLoader.getInstance().getCourseletCountingForIdent().get(this.sections.get(i).getIdent());
                        int lerneinheitCount = countingIds.size();
                        if (lerneinheitCount > 0) {
                            ArrayList<AbstractModelObject> results = DataSource.readList("CourseletResult", "user = '" + LoginStore.getCurrentLoginEscaped() +
                                    "' AND login = '" + escapeSqlLiteral(this.sections.get(i).getLogin()) + "' AND completed = 1");
                            int completedCourselets = 0;
                            for (int j = 0; j < results.size(); j++) {
                                // Stored courselet ids are parsed as integers to match the Integer
                                // counting list, so a non-numeric id throws NumberFormatException
                                // here.
                                int courseletId = Integer.parseInt(((CourseletResult) results.get(j)).getCourseletId());
                                if (countingIds.contains(courseletId)) completedCourselets++;
                            }
                            progress = ((float) completedCourselets) / lerneinheitCount;
                        }
                    }


                    this.sections.get(i).setProgress(progress);
                } else {
                     this.sections.get(i).setProgress(1);
                }
            }
        }
    }

    /**
     * Sets each unit's progress to the average of score over scoreMax across the unit's courselets
     * that are in the section's counting list. Example: two counting courselets, one with detail
     * rows scoring 6 of 10 and 4 of 10 (sum 10 of 20, ratio 0.5) and one with no rows (ratio 0),
     * give 0.25. Units without courselets get 1; nothing changes when the section has no counting
     * list.
     */
    public void updateUnitProgress(CourseletSection section) {

        if (StructureLoader.getInstance().getCourseletCountingForIdent() != null && StructureLoader.getInstance().getCourseletCountingForIdent().get(section.getIdent()) != null) {
            List<Integer> countingIds = StructureLoader.getInstance().getCourseletCountingForIdent().get(section.getIdent());

            for (int j = 0; j < section.getUnits().size(); j++) {

                CourseletUnit unit = section.getUnits().get(j);



                if (unit.getCourselets().isEmpty()) {
                    unit.setProgress(1);
                }
                else {

                    List<String> progressIds = new ArrayList<>();
                    for (int i = 0; i < unit.getCourselets().size(); i++) {
                        String courseletId = unit.getCourselets().get(i).getId();
                        // Courselet ids must be numeric strings here because they are compared
                        // against the Integer counting list.
                        if(countingIds.contains(Integer.parseInt(courseletId))) {
                            progressIds.add(courseletId);
                        }
                    }

                    ArrayList<AbstractModelObject> results = DataSource.readList("CourseletDetailResult", "existing = 1 AND user = '" + LoginStore.getCurrentLoginEscaped() +
                            "' AND (lerneinheitIdent = '" + escapeSqlLiteral(unit.getIdent()) + "')");


                    // Scores and maximums are summed separately per courselet, so several attempts
                    // yield one ratio of totals rather than an average of per-attempt ratios.
                    Map<String, Integer> scoresSum = new HashMap<>();
                    Map<String, Integer> scoresMaxSum = new HashMap<>();

                    for (int i = 0; i < results.size(); i++) {
                        String courseletId = ((CourseletDetailResult) results.get(i)).getCourseletId();
                        if (progressIds.contains(courseletId)) {
                            if (scoresSum.containsKey(courseletId)) {
                                scoresSum.put(courseletId, scoresSum.get(courseletId) + ((CourseletDetailResult) results.get(i)).getScore());
                            } else {
                                scoresSum.put(courseletId, ((CourseletDetailResult) results.get(i)).getScore());
                            }
                            if (scoresMaxSum.containsKey(courseletId)) {
                                scoresMaxSum.put(courseletId, scoresMaxSum.get(courseletId) + ((CourseletDetailResult) results.get(i)).getScoreMax());
                            } else {
                                scoresMaxSum.put(courseletId, ((CourseletDetailResult) results.get(i)).getScoreMax());
                            }
                        }
                    }
                    float progressSum = 0;
                    for (int i = 0; i < progressIds.size(); i++) {
                        Integer score = scoresSum.getOrDefault(progressIds.get(i), 0);
                        Integer scoreMax = scoresMaxSum.getOrDefault(progressIds.get(i), 0);
                        // A courselet whose summed score or maximum is 0 adds nothing to the sum
                        // but still counts in the divisor.
                        if (score != null && scoreMax != null && score > 0 && scoreMax > 0) {
                            progressSum += (float) score / (float) scoreMax;
                        }
                    }
                    // A unit none of whose courselets count keeps progress 0, like a section
                    // with an empty counting list.
                    unit.setProgress(progressIds.isEmpty() ? 0 : progressSum / (float) progressIds.size());
                }


            }
        }

    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, for example
     * O'Neil becomes O''Neil; null becomes the text "null".
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * The "structure-loaded" broadcast and the cleared loadingUpdate flag happen before the null
     * check, so listeners are notified even when no definition came back, and before the new file
     * has been read.
     */
    @Override
    public void courseletDefinitionReturned(String definition) {
        Log.i("StructureLoader", "definition returned");
        loadingUpdate = false;
        if (WebWeaverApplication.getContext() != null) {
            Intent intent = new Intent("structure-loaded");
            LocalBroadcastManager.getInstance(WebWeaverApplication.getContext()).sendBroadcast(intent);
        }


        if (definition == null) return;
        // --- write to file ---
        FileUtility.writeToFile(definition, WebWeaverApplication.getContext(), DEFINITION_FILENAME);
        // --- loadDefinition new definition and mark as loaded
        CourseletJsonReader reader = CourseletJsonReader.getInstance();
        // The reader is reloaded with the new file first; only after that is the new hash
        // persisted, followed by the runtime check.
        reader.loadDefinition(true);

        SharedPreferences prefs = WebWeaverApplication.getContext().getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_STRUCTURE_HASH, actualHash).apply();

        checkRuntimeVersion();
    }

    /**
     * Loads the runtime courselet when it is missing from the structure or its version hash
     * differs from the stored one. The new hash is only written by the receiver after a successful
     * load, so a failed load leaves the old hash and the next check retries. The receiver is
     * registered even when the courselet is null.
     */
    public void checkRuntimeVersion() {
        Courselet c = getCourselet(ID_KEY_RUNTIME);
        SharedPreferences prefs = WebWeaverApplication.getContext().getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);
        String storedRuntimeHash = prefs.getString(KEY_RUNTIME_HASH, "");
        if (c == null || !storedRuntimeHash.equals(c.getVersionHash())) {
            if (c != null) {
                actualRuntimeHash = c.getVersionHash();
                CourseletLoader cl = CourseletLoader.getInstance(WebWeaverApplication.getContext());
                cl.addCourselet(c);
            }
            CourseletLoadingReceiver.registerReceiver(WebWeaverApplication.getContext(), mRuntimeLoadingReceiver);
        }
    }


    /**
     * Returns null when the ident is unknown or no definition could be loaded; the lazy load is
     * only attempted while the map is null.
     */
    public Courselet getCourselet(String ident) {
        if (courselets == null) {
            loadDefinition();
        }
        if (courselets != null) {
            return courselets.get(ident);
        } else {
            return null;
        }
    }


    /**
     * Liefert eine Kopie eines Courselets in einem eigenen Objekt, sodass diese nicht
     * von den Daten des StructureLoader beeinflusst wird.
     *
     * @param ident Ident des Courselets
     * @return Kopie des Courselets oder null, wenn es nicht existiert
     */
    public Courselet getCourseletCopy(String ident){
        // The clone keeps callers' changes away from the shared courselet held in the structure
        // map.
        Courselet temp = getCourselet(ident);

        Courselet copy = null;
        if(temp != null) copy = (Courselet)temp.clone();
        return copy;
    }

    public List<CourseletLearnLevel> getLevels() {
        return levels;
    }

    public void setLevels(List<CourseletLearnLevel> levels) {
        this.levels = levels;
    }

    public List<CourseletLearnLevel> getAllLevels() {
        return allLevels;
    }

    public void setAllLevels(List<CourseletLearnLevel> levels) {
        this.allLevels = levels;
    }

    public List<List<CourseletSection>> getLevelSections() {
        return levelSections;
    }

    public void setLevelSections(List<List<CourseletSection>> lvlsecs) {
        this.levelSections = lvlsecs;
    }

    /**
     * returns the list of sections of the given level.
     * if {@link #sections} is null, definition will be loaded.
     *
     * @return list of sections
     */
    public List<CourseletSection> getSections(int level) {
        if (sections == null) {
            loadDefinition();
        }

        return levelSections.get(level);
    }

    /**
     * searches the actual section in level in 'sections'
     * and return the position in 'sections' (level 'all')
     *
     * @return position in sections
     */
    public int findPosition(int level, int position) {

        int absPosition = position;

        List<CourseletSection> lvlSecs = getSections(level);
        if(absPosition >= lvlSecs.size()){
           absPosition -= getSections(0).size();
        }

        CourseletSection section = lvlSecs.get(absPosition);

        String ident = section.getIdent();
        for(int i=0; i < sections.size(); i++){
            CourseletSection sec = sections.get(i);
            if(sec.getIdent().equals(ident)){
                return i;
            }
        }

        return absPosition;
    }

    /**
     * returns the list of sections of definition.
     * if {@link #sections} is null, definition will be loaded.
     *
     * @return list of sections
     */
    public List<CourseletSection> getSections() {
        if (sections == null) {
            loadDefinition();
        }
        return sections;
    }

    /**
     * returns the list of {@link CourseletSection}s which are defined in section "pool".
     * if {@link #pool} is null, definition will be loaded.
     *
     * @return list of pool sections
     */
    public List<CourseletSection> getPool() {
        if (pool == null) {
            loadDefinition();
        }
        return pool;
    }

    /**
     * returns the list of badges of definition.
     * if {@link #badges} is null, definition will be loaded.
     *
     * @return list of badges
     */
    public List<Badge> getBadges() {
        if (badges == null) {
            loadDefinition();
        }
        return badges;
    }

    /**
     * Unlike getLanguages this does not trigger loading, so it reports false before the definition
     * has set the languages.
     */
    public boolean hasLanguages() {
        return (languages != null);
    }

    /**
     * returns the list of languages of definition.
     * if {@link #languages} is null, definition will be loaded.
     *
     * @return list of Languages
     */
    public List<Language> getLanguages() {
        if (languages == null) {
            loadDefinition();
        }
        return languages;
    }

    public Map<String, String> getVhsLanguages() {
        if (vhsLanguages == null) {
            loadDefinition();
        }
        return vhsLanguages;
    }

    /**
     * Falls back to the ident itself when no label map is set or the ident has no entry.
     */
    public String getLanguageLabel(String ident) {
        if (languageMap != null && languageMap.containsKey(ident)) {
            return languageMap.get(ident);
        }
        return ident;
    }

    public void setCourselets(Map<String, Courselet> courselets) {
        this.courselets = courselets;
    }

    /**
     * Creates the map on first use; adding an existing id replaces the previous courselet.
     */
    public void addCourselet(String id, Courselet courselet) {
        if (this.courselets == null) {
            this.courselets = new HashMap<>();
        }
        this.courselets.put(id, courselet);
    }

    /**
     * sets the list of sections.
     *
     * @param sections {@link List} of {@link CourseletSection}
     */
    public void setSections(List<CourseletSection> sections) {
        this.sections = sections;
    }

    /**
     * sets the list of pool sections.
     *
     * @param sections {@link List} of {@link CourseletSection}
     */
    public void setPool(List<CourseletSection> sections) {
        this.pool = sections;
    }

    /**
     * sets the list of languages.
     *
     * @param languages {@link List} of {@link Language}
     */
    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    public void setLanguageMap(Map<String, String> languageMap) {
        this.languageMap = languageMap;
    }

    public void setVhsLanguages(Map<String, String> languages) {
        this.vhsLanguages = languages;
    }

    /**
     * sets the list of badges.
     *
     * @param badges {@link List} of {@link Badge}
     */
    public void setBadges(List<Badge> badges) {
        this.badges = badges;
    }

    public void setHelp(List<Courselet> help) {
        this.help = help;
    }

    public List<Courselet> getHelp() {
        return this.help;
    }

    public List<Courselet> getSoundTable() {
        return soundTable;
    }

    public void setSoundTable(List<Courselet> soundTable) {
        this.soundTable = soundTable;
    }

    private List<Courselet> contextHelp;

    public List<Courselet> getContextHelp() {
        return this.contextHelp;
    }

    public void setContextHelp(List<Courselet> contextHelp) {
        this.contextHelp = contextHelp;
    }

    public List<Courselet> getInfo() {
        return info;
    }

    public void setInfo(List<Courselet> info) {
        this.info = info;
    }

    private List<Courselet> info;

    public ArrayList<Country> getCountries() {
        return countries;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
    }

    public List<String> getTestCourselets(){
        return testCourselets;
    }

    public void setTestCourselets(List<String> testCourselets){
        this.testCourselets = testCourselets;
    }

    public boolean isLoadingUpdate() {
        return loadingUpdate;
    }

    public void setLoadingUpdate(boolean loadingUpdate) {
        this.loadingUpdate = loadingUpdate;
    }

    /**
     * Maps a section ident to the ids of the courselets that count towards its progress; both
     * progress methods treat a missing map or missing entry as nothing to count.
     */
    private Map<String, List<Integer>> courseletCountingForIdent;

    public Map<String, List<Integer>> getCourseletCountingForIdent() {
        return courseletCountingForIdent;
    }

    public void setCourseletCountingForIdent(Map<String, List<Integer>> mapping) {
        this.courseletCountingForIdent = mapping;
    }


    //CourseletLoadingReceiver
    private CourseletLoadingReceiver mRuntimeLoadingReceiver = new CourseletLoadingReceiver() {

        // Only the runtime courselet finishing persists actualRuntimeHash, which was set in
        // checkRuntimeVersion before loading started; other idents are ignored and the receiver
        // stays registered.
        @Override
        protected void onCourseletLoaded(String courseletIdent) {
            if (courseletIdent.equals(ID_KEY_RUNTIME)) {

                SharedPreferences prefs = WebWeaverApplication.getContext().getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);
                prefs.edit().putString(KEY_RUNTIME_HASH, actualRuntimeHash).apply();

                unregisterReceiver(WebWeaverApplication.getContext(), this);
            }
        }

        // On a runtime error the receiver is removed without storing the hash, so the stored value
        // still differs and a later check loads it again.
        @Override
        protected void onCourseletError(String courseletIdent) {
            if (courseletIdent.equals(ID_KEY_RUNTIME)) {

                unregisterReceiver(WebWeaverApplication.getContext(), this);
            }
        }
    };
}
