package de.renvino.webweaver.api;

import android.content.Intent;

/**
 * Receives the response intent of a finished task.
 */
public interface RequestInterface {

    /**
     * @param responseIntent the request intent with EXTRA_RESULT, EXTRA_RESPONSE and on error
     *                       EXTRA_ERROR added
     */
    public void requestFinished(Intent responseIntent);
}
