package de.renvino.webweaver.utility;

import android.widget.TextView;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static lookup over a map from word to language code to text.
 */
public class Translator {
    public static Map<String, Map<String, String>> translations = null;
    public static String selectedLanguage = null;

    private static String currentLanguage = null;

    /**
     * Get a translation of a specified word. Fall back to the word itself if translation not found
     *
     * @param word The word to translate
     * @return The translated word
     */
    public static String getTranslation(String word) {
        if (word == null) {
            return null;
        }
        // Until translations are set, words come back unchanged and no language is initialised.
        if (translations == null) {
            return word;
        }

        if (selectedLanguage == null || selectedLanguage.isEmpty()) {
            selectedLanguage = Locale.getDefault().getLanguage();
        }

        // currentLanguage is taken from selectedLanguage only once. After that only
        // setCurrentLanguage changes it.
        if (currentLanguage == null || currentLanguage.isEmpty()) {
            currentLanguage = selectedLanguage;
            // Update speech language in WebWeaverApplication
            WebWeaverApplication.updateSpeechLanguage(true);
        }

        return getTranslation(word, currentLanguage);
    }

    /**
     * Get a possible flavour translation of word
     * @param word The word to translate
     * @return The translated word or fallback to word
     */
    public static String getTranslationForFlavour(String word) {
        if (word == null) {
            return null;
        }

        // For example, "login" is looked up as "login_b2b" first.
        String flavourWord = word + "_b2b";
        if (hasTranslation(flavourWord)) {
            return getTranslation(flavourWord);
        } else {
            return getTranslation(word);
        }
    }

    /**
     * Check if translator has translation for word
     * @param word The word to search for
     * @return True if translation exists, false otherwise
     */
    public static boolean hasTranslation(String word) {
        return translations != null && translations.containsKey(word);
    }

    /**
     * Check if translator has translation for word or for its flavour variant
     * @param word The word to search for
     * @return True if translation exists, false otherwise
     */
    public static boolean hasTranslationWithOptionalFlavour(String word) {
        return translations != null && word != null && (translations.containsKey(word) || translations.containsKey(word + "_b2b"));
    }

    /**
     * Translate the specified TextView. Don't alter anything if no translation.
     *
     * @param tv The textview to translate
     * @param word The word to translate
     */
    public static void translateTextView(TextView tv, String word) {
        String translation = getTranslation(word);

        // word must not be null. A translation that equals the word leaves the view untouched.
        if (!word.equals(translation) && tv != null ) {
            tv.setText(translation);
        }
    }

    /**
     * Get optional translation, return alternative if translation not found
     *
     * @param word           Word to translate
     * @param alternativeStr Alternative to return
     * @return Translation or alternative
     */
    public static String getOptionalTranslation(String word, String alternativeStr) {
        String translation = getTranslation(word);

        // A translation identical to the word is treated as missing.
        if (word.equals(translation)) {
            translation = alternativeStr;
        }

        return translation;
    }

    /**
     * Get a word for a specified language. Fall back to German, then to the word itself if translation not found
     *
     * @param word     The word to translate
     * @param language Language to translate to
     * @return The translated word
     */
    public static String getTranslation(String word, String language) {
        // The fallback order is the requested language, then "de", then the word itself.
        if (translations != null && translations.containsKey(word)) {
            if (translations.get(word).containsKey(language)) {
                return translations.get(word).get(language);
            }
            if (translations.get(word).containsKey("de")) {
                return translations.get(word).get("de");
            }
        }
        return word;
    }

    /**
     * Set currently selected translator language
     *
     * @param language Language to set
     */
    public static void setCurrentLanguage(String language) {

        currentLanguage = language;
        // Update speech language in WebWeaverApplication
        WebWeaverApplication.updateSpeechLanguage(true);
    }

    /**
     * Set the translations
     *
     * @param trans The translations
     */
    public static void setTranslations(Map<String, Map<String, String>> trans) {
        translations = trans;
    }

    /**
     * Get the list of available app languages
     *
     * @return Available languages for the app
     */
    public static List<Language> getAppLanguages() {
        String languages = getTranslation("app_languages");
        List<Language> languageList = new ArrayList<>();
        // Getting the key itself back means no configuration. Otherwise an entry like "de, en" is
        // split and trimmed, and only codes known to StructureLoader are kept.
        if (languages.equals("app_languages")) {
            languageList.add(new Language("de", "Error in Configuration"));
        } else {
            String[] langArray = languages.split(",");
            for (int i = 0; i < langArray.length; i++) {
                String langKey = langArray[i].trim();

                if (StructureLoader.getInstance().getVhsLanguages().containsKey(langKey)) {
                    languageList.add(new Language(langKey, StructureLoader.getInstance().getLanguageLabel(langKey)));
                }
            }
        }
        return languageList;
    }

    /**
     * Get the selected translator language
     *
     * @return The selected language
     */
    public static String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Convert list tags of an HTML string into bullet points and line breaks
     *
     * @param htmlString the HTML string to parse
     * @return parsed HTML string
     */
    public static String parseHtml(String htmlString) {
        StringBuilder parsedString = new StringBuilder();
        boolean listTag = false;
        boolean listItem = false;
        // The five-space padding lets the five-character lookahead run up to the last real
        // character without going out of range.
        String safetyString = htmlString + "     ";
        for (int i = 0; i < htmlString.length(); ) {
            // After "<ul" or "<li", characters up to the next '>' are dropped. So
            // "<ul><li>A</li></ul>" becomes "&#8226; A<br />".
            if (safetyString.substring(i, i + 3).equalsIgnoreCase("<ul")) {
                listTag = true;
                i += 3;
            } else if (safetyString.substring(i, i + 3).equalsIgnoreCase("<li")) {
                listTag = true;
                listItem = true;
                i += 3;
            } else if (listTag && safetyString.substring(i, i + 1).equals(">")) {
                listTag = false;
                if (listItem) {
                    parsedString.append("&#8226; ");
                }
                i++;
            } else if (safetyString.substring(i, i + 5).equalsIgnoreCase("</ul>")) {
                i += 5;
            } else if (safetyString.substring(i, i + 5).equalsIgnoreCase("</li>")) {
                listItem = false;
                parsedString.append("<br />");
                i += 5;
            } else if (listTag) {
                i++;
            } else {
                parsedString.append(htmlString.substring(i, i + 1));
                i++;
            }
        }
        return parsedString.toString();
    }

}
