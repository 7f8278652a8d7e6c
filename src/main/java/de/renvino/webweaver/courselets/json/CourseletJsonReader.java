/*
 * Loads the course structure from JSON and hands every parsed part to the StructureLoader
 * singleton, and the translations to Translator. A copy saved in app storage is read before the
 * bundled asset, and a saved copy that fails to parse is deleted and the asset is read instead. A
 * streaming JsonReader is passed down through one reader method per top-level key. After parsing,
 * sections are grouped by learn level, and a local "language-changed" broadcast is sent. Some
 * readers consult entries that earlier keys put into StructureLoader, so the key order inside the
 * document affects the result.
 */
package de.renvino.webweaver.courselets.json;

import android.content.Intent;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.StartAppActivity;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.Country;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLearnLevel;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.Translator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseletJsonReader {

    /**
     * Created on the first getInstance call and kept for the life of the process, so the load
     * flags below persist across calls.
     */
    private static CourseletJsonReader mInstance= null;

    /**
     * isLoading blocks a second call while a load is running. isLoaded blocks later calls after a
     * successful parse unless loadDefinition(true) is used.
     */
    private boolean isLoaded, isLoading;

    /**
     * Holds the ident of the unit read most recently. It keeps its value between units and between
     * loads, and readUnit passes it to readCourseletList.
     */
    private String lerneinheitIdent;

    private CourseletJsonReader(){
        isLoaded = false;
        isLoading = false;
        lerneinheitIdent = null;
    }

    public static CourseletJsonReader getInstance(){
        if(mInstance == null){
            mInstance = new CourseletJsonReader();
        }
        return mInstance;
    }

    /**
     * Passes false, so once a parse has succeeded, further calls return at once.
     */
    public void loadDefinition(){
        loadDefinition(false);
    }

    /**
     * Despite its name, deleteFile only lets a completed load run again. The stored file is
     * deleted only when parsing it throws.
     */
    public void loadDefinition(boolean deleteFile){
        // For example, with isLoaded true, a call with false returns here, while a call with true
        // reloads. Any call made while isLoading is true returns.
        if(isLoading || (isLoaded && !deleteFile)) return;
        isLoading = true;

        boolean loadFromAssets = true;
        // getFilesDir() and openFileInput resolve the same file name in app storage, so the
        // existence check matches the stream that is opened.
        File file = new File(WebWeaverApplication.getContext().getFilesDir(), "courselet_structure.json");
        InputStream inputStream = null;
        try {
            if(file.exists()){
                // If opening fails, loadFromAssets stays true and the bundled asset is used as a
                // fallback.
                inputStream = WebWeaverApplication.getContext().openFileInput("courselet_structure.json");
                loadFromAssets = false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if(loadFromAssets){
            try {
                // If the asset cannot be opened, inputStream stays null. Nothing is parsed,
                // isLoaded stays false, and the broadcast below is still sent.
                inputStream = WebWeaverApplication.getContext().getAssets().open("lernweg.json");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This is set only on the asset path, which includes the retry after a bad stored
            // file.
            StructureLoader.getInstance().setLoadingUpdate(true);
            Log.i("CourseletJsonReader", "from Assets");
        } else {
            Log.i("CourseletJsonReader", "from File");
        }
        if (inputStream != null) {
            try {
                InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
                parseDefinition(reader);
                // isLoaded is set only after a full parse without an exception, so a failed load
                // can be retried by a later call.
                isLoaded = true;
            } catch (IOException | RuntimeException e) {
                // A stored file that fails to parse (also with an unexpected token or a
                // non-numeric id) is deleted and the load restarted. isLoading must be cleared
                // first, or the guard at the top would return at once. The second call finds no
                // file and reads the asset.
                if(!loadFromAssets) {
                    Log.i("CourseletJsonReader", "deleting File");
                    file.delete();
                    isLoading = false;
                    // The finally block below still closes the stored file's stream before this
                    // return. The return skips the broadcast at the end, because the nested call
                    // sends its own.
                    loadDefinition(deleteFile);
                    return;
                } else {
                    e.printStackTrace();
                }
            } finally {
                // closes the stream that a failed parse left open
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is reached on success and on failure alike, so listeners are told to refresh even
        // when nothing new was loaded.
        isLoading = false;
        Log.i("CourseletJsonReader", "finished loading");
        // The action string must match what receivers registered with LocalBroadcastManager listen
        // for.
        Intent messageIntent = new Intent("language-changed");
        LocalBroadcastManager.getInstance(WebWeaverApplication.getContext()).sendBroadcast(messageIntent);
    }

    /**
     * Dispatches each top-level key to its reader and skips unknown keys. Each reader must consume
     * exactly its own value, or the next nextName call throws. A malformed document throws out to
     * loadDefinition.
     */
    private void parseDefinition(InputStreamReader reader) throws IOException{
        JsonReader jsonReader = new JsonReader(reader);

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals("lektionen")) {
                readLektionen(jsonReader);
            } else if(name.equals("lernstufen")){
                readLearnLevels(jsonReader);
            } else if(name.equals("pool")){
                readPool(jsonReader);
            } else if(name.equals("badges")){
                readBadges(jsonReader);
            } else if(name.equals("vokabeltrainer")){
                readVocabPhrase(jsonReader, true);
            } else if(name.equals("phrasentrainer")){
                readVocabPhrase(jsonReader, false);
            } else if(name.equals("courselets")){
                readCourselets(jsonReader);
            } else if(name.equals("courselets_counting_for_tests")){
                readTestCourselets(jsonReader);
            } else if(name.equals("courselets_counting_for_progress")){
                readProgressCourselets(jsonReader);
            } else if(name.equals("sprachen")){
                readSprachen(jsonReader);
            } else if(name.equals("translations")) {
                readTranslations(jsonReader);
            } else if(name.equals("misc")){
                readMisc(jsonReader);
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        jsonReader.close();

        // Builds one section list per active level, in the order of getLevels. For example, with
        // levels [A, B] and sections whose levels are B, A and C, the result is [[second],
        // [first]]. The first section gets setLevel(1), the second gets setLevel(0), and the C
        // section joins no group and keeps its previous level.
        List<List<CourseletSection>> levelSections = new ArrayList<>();
        List<String> levelIdents = new ArrayList<>();
        if(StructureLoader.getInstance().getLevels() != null  && StructureLoader.getInstance().getLevels().size() > 0) {
            for (int i = 0; i < StructureLoader.getInstance().getLevels().size(); i++) {
                levelSections.add(new ArrayList<CourseletSection>());
                levelIdents.add(StructureLoader.getInstance().getLevels().get(i).getIdent());
            }

            for (int i = 0; i < StructureLoader.getInstance().getSections().size(); i++){
                int index = levelIdents.indexOf(StructureLoader.getInstance().getSections().get(i).getLevelString());
                if(index >= 0){
                    levelSections.get(index).add(StructureLoader.getInstance().getSections().get(i));
                    StructureLoader.getInstance().getSections().get(i).setLevel(index);
                }
            }
        } else {
            levelSections.clear();
            levelSections.add(StructureLoader.getInstance().getSections());
        }

        StructureLoader.getInstance().setLevelSections(levelSections);

    }

    /**
     * allLevels keeps every entry. levels keeps only the entries whose ident appears in
     * StartAppActivity.COURSELET_LEVEL, or all of them when that array is null. For example, with
     * the filter {"A2"} and levels A1, A2 and B1, levels becomes [A2]. Sections of filtered-out
     * levels then join no group in parseDefinition.
     */
    private void readLearnLevels(JsonReader reader) throws IOException{
        List<CourseletLearnLevel> levels = new ArrayList<>();
        List<CourseletLearnLevel> allLevels = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            CourseletLearnLevel level = readLevel(reader);
            allLevels.add(level);
            if(StartAppActivity.COURSELET_LEVEL == null)
                levels.add(level);
            else
                for(int i = 0; i < StartAppActivity.COURSELET_LEVEL.length; i++){
                    if(StartAppActivity.COURSELET_LEVEL[i].equals(level.getIdent()))
                        levels.add(level);
                }
        }
        reader.endArray();
        StructureLoader.getInstance().setLevels(levels);
        StructureLoader.getInstance().setAllLevels(allLevels);
    }

    /**
     * Each section's position is its zero-based index in the "lektionen" array, and
     * readVocabPhrase relies on the same index.
     */
    private void readLektionen(JsonReader reader) throws IOException{
        List<CourseletSection> sections = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            sections.add(readSection(reader));
            sections.get(sections.size() - 1).setPosition(sections.size() - 1);
        }
        reader.endArray();
        StructureLoader.getInstance().setSections(sections);
    }

    /**
     * Pool sections get no position and are not grouped by level in parseDefinition.
     */
    private void readPool(JsonReader reader) throws IOException{
        List<CourseletSection> poolSections = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            poolSections.add(readSection(reader));
        }
        reader.endArray();
        StructureLoader.getInstance().setPool(poolSections);
    }

    /**
     * Each array element is consumed by the Badge constructor, which leaves the reader at the next
     * element.
     */
    private void readBadges(JsonReader reader) throws IOException{
        List<Badge> badges = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            badges.add(new Badge(reader));
        }
        reader.endArray();
        StructureLoader.getInstance().setBadges(badges);
    }

    /**
     * Expects lektionen, then sprachen entries holding a locale and a courselets list of numeric
     * ids. A value that is not an object is skipped as a whole.
     */
    private void readVocabPhrase(JsonReader reader, boolean getVocab) throws IOException{
        if(!reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
            reader.skipValue();
            return;
        }
        reader.beginObject();
        //getSection from 0 on
        List<CourseletSection> sections = StructureLoader.getInstance().getSections();
        // Entries go into the sections that StructureLoader holds when this key is reached. They
        // land on the newly read lessons only if "lektionen" came earlier in the document.
        while (reader.hasNext()) {
            if (reader.peek() != JsonToken.NULL ) {
                String name = reader.nextName();
                if (name.equals("lektionen")) {
                    reader.beginArray();
                    // sectionCount is incremented for every lesson object, including ones without
                    // "sprachen", so the n-th lesson here maps to the section at position n.
                    int sectionCount = 0;
                    while (reader.hasNext()) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            //read every sprache for lektionen
                            name = reader.nextName();
                            if (name.equals("sprachen")) {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    reader.beginObject();
                                    String locale = null;
                                    String courseletId = null;
                                    // courseletId is overwritten for each id, so the last one
                                    // wins. For example, locale "en" with ids 12 and 15 stores
                                    // "en" -> "15". An entry missing either the locale or an id
                                    // stores nothing.
                                    while (reader.hasNext()){
                                        name = reader.nextName();
                                        if(name.equals("locale")){
                                            locale = reader.nextString();
                                        } else if(name.equals("courselets")){
                                            reader.beginArray();
                                            while(reader.hasNext()){
                                                reader.beginObject();
                                                while(reader.hasNext()){
                                                    name = reader.nextName();
                                                    if(name.equals("id"))
                                                        courseletId = String.valueOf(reader.nextInt());
                                                    else
                                                        reader.skipValue();
                                                }
                                                reader.endObject();
                                            }
                                            reader.endArray();
                                        } else
                                            reader.skipValue();
                                    }
                                    reader.endObject();
                                    if(locale != null && courseletId != null){
                                        // Lessons beyond the number of loaded sections are read
                                        // and ignored.
                                        if(sections.size() > sectionCount) {
                                            if (getVocab)
                                                sections.get(sectionCount).getVocabulary().put(locale, courseletId);
                                            else
                                                sections.get(sectionCount).getPhrasebook().put(locale, courseletId);
                                        }
                                    }
                                }
                                reader.endArray();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        sectionCount++;
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Maps each key to a full Courselet. It keeps the unit ident of a courselet already registered
     * under that key, which readCourseletList registers by id, so a match needs the key to equal
     * that id. A duplicate key overwrites the earlier entry.
     */
    private void readCourselets(JsonReader reader) throws IOException{
        Map<String, Courselet> courselets = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String ident = reader.nextName();
            Courselet courselet = new Courselet(reader);
            Courselet existingCourselet = StructureLoader.getInstance().getCourselet(ident);
            if(existingCourselet != null)
                courselet.setLerneinheitIdent(existingCourselet.getLerneinheitIdent());
            // Only the "runtime" entry gets its id set from its key.
            if(ident.equals("runtime"))
                courselet.setId(ident);
            courselets.put(ident, courselet);
        }
        reader.endObject();
        StructureLoader.getInstance().setCourselets(courselets);
    }

    /**
     * Group names are discarded, and all strings are flattened into one list in document order.
     * For example, {"a":["1","2"],"b":["3"]} gives ["1","2","3"], and duplicates are kept.
     */
    private void readTestCourselets(JsonReader reader) throws IOException{
        List<String> testCourselets = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            reader.nextName();
            reader.beginArray();
            while(reader.hasNext())
                testCourselets.add(reader.nextString());
            reader.endArray();
        }
        reader.endObject();
        StructureLoader.getInstance().setTestCourselets(testCourselets);

    }

    /**
     * Maps each name to its list of ints. A non-numeric element makes nextInt throw, which fails
     * the whole load.
     */
    private void readProgressCourselets(JsonReader reader) throws IOException{
        Map<String, List<Integer>> courseletsCounting = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            List<Integer> counting = new ArrayList<>();
            reader.beginArray();
            while(reader.hasNext())
                counting.add(reader.nextInt());
            reader.endArray();
            courseletsCounting.put(name, counting);
        }
        reader.endObject();
        StructureLoader.getInstance().setCourseletCountingForIdent(courseletsCounting);
    }

    /**
     * Reads four sub-objects into separate collections. All four setters are called even when a
     * sub-object is missing, so a missing one replaces the earlier data with an empty collection.
     */
    private void readSprachen(JsonReader reader) throws IOException{
        Map<String, String> languages = new HashMap<>();
        Map<String, String> vhsSprachen = new HashMap<>();
        List<Language> nativeLanguages = new ArrayList<>();
        ArrayList<Country> laender = new ArrayList<>();
        String name;
        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals("name_de")) {
                reader.beginObject();
                while (reader.hasNext()){
                    languages.put(reader.nextName(), reader.nextString());
                }
                reader.endObject();
            } else if(name.equals("vhs_sprachen")){
                reader.beginObject();
                while (reader.hasNext()){
                    vhsSprachen.put(reader.nextName(), reader.nextString());
                }
                reader.endObject();
            } else if (name.equals("name_native")) {
                reader.beginObject();
                while (reader.hasNext()){
                    name = reader.nextName();
                    // The native-name list keeps document order. If a key is repeated, it is added
                    // twice, unlike the two maps above, where the later value wins.
                    Language nativeLang = new Language(name, reader.nextString());
                    nativeLanguages.add(nativeLang);
                }
                reader.endObject();
            } else if (name.equals("vhs_laender")) {
                reader.beginObject();
                while (reader.hasNext()){
                    name = reader.nextName();
                    Country country = new Country(name, reader.nextString());
                    laender.add(country);
                }
                reader.endObject();
            }
            else
                reader.skipValue();
        }
        reader.endObject();
        StructureLoader.getInstance().setLanguageMap(languages);
        StructureLoader.getInstance().setLanguages(nativeLanguages);
        StructureLoader.getInstance().setVhsLanguages(vhsSprachen);
        StructureLoader.getInstance().setCountries(laender);
    }

    /**
     * Maps each language to its key-to-text table. A language whose value is not an object is
     * still stored, with an empty table.
     */
    private void readTranslations(JsonReader jsonReader) throws IOException{
        jsonReader.beginObject();
        Map<String, Map<String,String>> translationLanguage = new HashMap<>();
        while(jsonReader.hasNext()) {
            String language = jsonReader.nextName();
            Map<String, String> translations = new HashMap<>();
            if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                jsonReader.beginObject();
                while (jsonReader.hasNext())
                    translations.put(jsonReader.nextName(), jsonReader.nextString());
                jsonReader.endObject();
            } else {
                jsonReader.skipValue();
            }
            translationLanguage.put(language, translations);
        }
        jsonReader.endObject();
        Translator.setTranslations(translationLanguage);
    }

    /**
     * Each element is parsed as a Badge, and its ident is matched by substring, checked in the
     * order shown, so only the first matching branch applies. Unmatched elements are dropped. A
     * later element that matches the same branch replaces the earlier courselets.
     */
    private void readMisc(JsonReader reader) throws IOException{
        reader.beginArray();
        while (reader.hasNext()) {
            Badge misc = new Badge(reader);
            if(misc.getIdent().contains("MHELP"))
                StructureLoader.getInstance().setHelp(misc.getCourselets());
            else if(misc.getIdent().contains("MINFOANDROID"))
                StructureLoader.getInstance().setInfo(misc.getCourselets());
            else if(misc.getIdent().contains("MLAUTTABELLE"))
                StructureLoader.getInstance().setSoundTable(misc.getCourselets());
            else if(misc.getIdent().contains("MCONTEXTHELP"))
                StructureLoader.getInstance().setContextHelp(misc.getCourselets());
        }
        reader.endArray();
    }

    /**
     * A missing field leaves the corresponding setter uncalled, so that field keeps its default in
     * CourseletLearnLevel.
     */
    private CourseletLearnLevel readLevel(JsonReader reader) throws IOException {
        CourseletLearnLevel level = new CourseletLearnLevel();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("title")) {
                level.setTitle(reader.nextString());
            } else if (name.equals("ident")) {
                level.setIdent(reader.nextString());
            } else if (name.equals("image")) {
                level.setImage(readImage(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return level;
    }

    /**
     * The "lernstufe" object is reduced to its ident, which parseDefinition matches against the
     * level idents. The units come from "einheiten".
     */
    private CourseletSection readSection(JsonReader reader) throws IOException {
        CourseletSection section = new CourseletSection();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("login")) {
                section.setLogin(reader.nextString());
            } else if (name.equals("title")) {
                section.setTitle(reader.nextString());
            } else if (name.equals("lernstufe")) {
                section.setLevelString(readSectionLevel(reader));
            } else if (name.equals("ident")) {
                section.setIdent(reader.nextString());
            } else if (name.equals("image")) {
                section.setImage(readImage(reader));
            } else if (name.equals("lernziele")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String nameL = reader.nextName();
                    if (nameL.equals("heading")) {
                        section.setTargetTitle(reader.nextString());
                    } else if (nameL.equals("list")) {
                        section.setTargetList(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (name.equals("einheiten")) {
                ArrayList<CourseletUnit> units = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    units.add(readUnit(reader));
                }
                reader.endArray();
                section.setUnits(units);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return section;
    }

    private CourseletUnit readUnit(JsonReader reader) throws IOException {
        CourseletUnit unit = new CourseletUnit();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("title")) {
                unit.setTitle(reader.nextString());
            } else if (name.equals("type")) {
                unit.setType(reader.nextString());
            } else if (name.equals("ident")) {
                // The ident goes into the shared field before the unit's courselets are read.
                // Courselets get this unit's ident only if "ident" comes before "courselets" in
                // the object; otherwise they get the previous unit's value.
                lerneinheitIdent = reader.nextString();
                unit.setIdent(lerneinheitIdent);
            } else if (name.equals("lernziele")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String nameL = reader.nextName();
                    if (nameL.equals("heading")) {
                        unit.setTargetTitle(reader.nextString());
                    } else if (nameL.equals("list")) {
                        unit.setTargetList(reader.nextString());
                    } else
                        reader.skipValue();
                }
                reader.endObject();
            } else if (name.equals("courselets")) {
                unit.setCourselets(readCourseletList(reader, lerneinheitIdent));
            } else
                reader.skipValue();

        }
        reader.endObject();
        return unit;
    }

    /**
     * Returns the "png" value, or null when the object has none. Other keys are skipped.
     */
    public static String readImage(JsonReader reader) throws IOException {
        String image = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("png")) {
                image = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return image;
    }

    /**
     * Returns the nested "ident", or null if it is absent. That null then matches no level in
     * parseDefinition.
     */
    public static String readSectionLevel(JsonReader reader) throws IOException {
        String ident = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("ident")) {
                ident = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return ident;
    }

    /**
     * Courselets read through this overload carry an empty unit ident.
     */
    public static List<Courselet> readCourseletList(JsonReader reader) throws IOException {
        return readCourseletList(reader, "");
    }

    /**
     * Each courselet is tagged and added to the returned list, and it is registered globally only
     * if its id is not yet known, so the first registration wins. For example, id 7 listed in unit
     * U1 and then in U2 stays registered with U1, while U2's list holds its own copy tagged U2.
     */
    public static List<Courselet> readCourseletList(JsonReader reader, String lerneinheitIdent) throws IOException {
        List<Courselet> courselets = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Courselet courselet = new Courselet(reader);
            courselet.setLerneinheitIdent(lerneinheitIdent);
            courselets.add(courselet);
            if(StructureLoader.getInstance().getCourselet(courselet.getId()) == null)
                StructureLoader.getInstance().addCourselet(courselet.getId(), courselet);
        }
        reader.endArray();
        return courselets;
    }
}
