package de.renvino.webweaver.api.model;

/**
 * A language code with its label. Adapters show the label.
 */
public class Language {

    private String locale;
    private String label;

    public Language(String locale, String label) {
        this.locale = locale;
        this.label = label;
    }

    public String getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return label;
    }
}
