package de.renvino.webweaver;

import android.content.DialogInterface;

/**
 * Listener for the request to confirm that the device will be used personal.
 */
class DeclinePersonalDeviceListener implements DialogInterface.OnClickListener {

    final StartAppActivity activity;

    DeclinePersonalDeviceListener(StartAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the static savedData from StartAppActivity. Declining turns off both own-device use
        // and push before login opens.
        StartAppActivity.savedData.setBoolean("ownDevice", false);
        StartAppActivity.savedData.setBoolean("pushEnabled", false);
        activity.openLogin();
    }
}
