package de.renvino.webweaver.api.model;

/**
 * A country code with its name.
 */
public class Country {

    private String code;
    private String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
