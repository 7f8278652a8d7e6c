/*
 * Turns the two local broadcasts about a courselet download into calls of two abstract callbacks.
 * registerReceiver subscribes a subclass to both actions on the app-local LocalBroadcastManager,
 * and unregisterReceiver has to remove it again. onReceive then reads the ident extra and picks
 * the callback by action.
 */
package de.renvino.webweaver.courselets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the local broadcasts that {@link CourseletLoader} sends when a courselet download has
 * finished or failed.
 */
public abstract class CourseletLoadingReceiver extends BroadcastReceiver {

    public static final String ACTION_COURSELET_LOADED = "courselet-loaded";
    public static final String ACTION_COURSELET_ERROR = "courselet-error";
    /**
     * Extra that carries the courselet ident; when a broadcast lacks it, onReceive passes null on
     * to the callback.
     */
    public static final String EXTRA_COURSELET_IDENT = "courselet_ident";

    public static void registerReceiver(Context context, CourseletLoadingReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_COURSELET_LOADED);
        filter.addAction(ACTION_COURSELET_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, CourseletLoadingReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String ident = intent.getStringExtra(EXTRA_COURSELET_IDENT);
        if (ACTION_COURSELET_LOADED.equals(intent.getAction())) {
            onCourseletLoaded(ident);
        } else {
            onCourseletError(ident);
        }
    }

    protected abstract void onCourseletLoaded(String courseletIdent);

    protected abstract void onCourseletError(String courseletIdent);
}
