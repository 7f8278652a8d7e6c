package de.renvino.webweaver.json.interfaces;

/**
 * Answers of {@link de.renvino.webweaver.json.api.CourseletConnector}, delivered on the main
 * thread. Each argument is null when the request failed.
 */
public interface ApiCourseletHashInterface {

    void courseletHashReturned(String hash);

    void courseletDefinitionReturned(String definition);
}
