package de.renvino.webweaver.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local broadcasts of API results. The action is the request's action.
 */
public abstract class ApiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ApiHandler.RETURN_RESULT_ERROR.equals(intent.getStringExtra("EXTRA_RESULT"))) {
            onFailed(intent);
        }
        else {
            onSuccess(intent);
        }
        // Runs after either branch.
        onAnyResult(intent);
    }

    public abstract void onSuccess(Intent intent);

    /**
     * The intent may carry "EXTRA_ERROR" (ApiError).
     */
    public abstract void onFailed(Intent intent);

    public abstract void onAnyResult(Intent intent);
}
