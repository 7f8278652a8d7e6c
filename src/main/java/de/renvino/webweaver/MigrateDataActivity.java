package de.renvino.webweaver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.renvino.webweaver.utility.KeyValueStorage;

/**
 * Takes over the data of the old app. LoginStore reads the old login itself, so this only marks
 * the migration as done and hands back to StartAppActivity, which then runs its remaining steps.
 */
public class MigrateDataActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KeyValueStorage.storeIntSetting(this, "KEY_MIGRATE_VERSION", 1);

        startActivity(new Intent(this, StartAppActivity.class));
        finish();
    }
}
