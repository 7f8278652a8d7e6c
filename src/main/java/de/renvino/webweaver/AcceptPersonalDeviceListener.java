package de.renvino.webweaver;

import android.content.DialogInterface;

/**
 * Listener for the request to confirm that the device will be used personal.
 */
class AcceptPersonalDeviceListener implements DialogInterface.OnClickListener {

    final StartAppActivity activity;

    AcceptPersonalDeviceListener(StartAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the static savedData from StartAppActivity. Accepting turns on both own-device use
        // and push before login opens.
        StartAppActivity.savedData.setBoolean("ownDevice", true);
        StartAppActivity.savedData.setBoolean("pushEnabled", true);
        activity.openLogin();
    }
}
