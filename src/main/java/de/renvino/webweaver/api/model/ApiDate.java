package de.renvino.webweaver.api.model;

/**
 * A server time in seconds since 1970.
 */
public class ApiDate {

    private long date;

    public ApiDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }
}
