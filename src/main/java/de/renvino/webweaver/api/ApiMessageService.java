/*
 * Runs one messenger poll for each start command, unless MessengerDataLoader reports that the
 * service can shut down. It then stops only this start id and is not restarted if the system kills
 * it.
 */
package de.renvino.webweaver.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.renvino.webweaver.messenger.MessengerDataLoader;

/**
 * Older polling path, started by an alarm (ApiHandler.startClassicService): one poll per start.
 */
public class ApiMessageService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!MessengerDataLoader.canServiceShutDown()) {
            MessengerDataLoader.loadMessages(this);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
