/*
 * Decides where each app launch goes. onCreate runs one-time data migrations and records the
 * device language, and stores any notification action or share intent in SharedData. onResume,
 * after an optional debug consent dialog, calls start(). With a saved login, start() makes it
 * current and asks for a login token, or opens the next screen at once when offline. With no
 * session it shows the logo for LOGO_TIME seconds and then onboarding or login; an existing
 * session is verified. API broadcasts reach mApiReceiver: a successful token or verify result
 * opens the next screen, and any failure opens login. Every route ends by finishing this activity.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.DebugHelper;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.MyFirebaseMessagingService;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.SharedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.UploadHelper;

import java.util.Locale;

/**
 * App start activity called on every app start
 */
public class StartAppActivity extends StartBaseActivity {

    /**
     * Set for the lizzynet package to open the information page externally.
     */
    public static boolean OPEN_INFO_EXTERNALLY = false;
    /**
     * Multiplied by 1000 in ShowImageThread, so the logo stays for 2000 ms.
     */
    private final long LOGO_TIME = 2; //in s
    /**
     * Set in onCreate and read by AcceptPersonalDeviceListener and DeclinePersonalDeviceListener,
     * so those listeners rely on onCreate having run first.
     */
    static SavedData savedData;
    public static boolean hasShownUpdateInfo = false;
    /**
     * Registered only when no languages exist locally; when the broadcast arrives, start goes on
     * to onboarding or login.
     */
    BroadcastReceiver mLanguageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openLoginOrSelectLanguage();
        }
    };
    ApiReceiver mApiReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent intent) {
            // A broadcast without an action is ignored before the switch.
            if (intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "ACTION_LOGIN_TOKEN":
                case "ACTION_VERIFY_SESSION":
                    showLoginConfirmation();
                    break;
                // A successful ACTION_GET_RESPONSIBLE_HOST result falls here and does nothing.
                default:
                    break;
            }
        }

        @Override
        public void onFailed(Intent intent) {
            openLogin();
        }

        @Override
        public void onAnyResult(Intent intent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Reads 0 when no version was ever stored, which covers both fresh installs and data from
        // the old app.
        int oldDatabaseVersion = KeyValueStorage.getIntSetting(this, "KEY_MIGRATE_VERSION", 0);

        if (oldDatabaseVersion < 1) {
            SharedPreferences dataPreferences = getSharedPreferences("WebWeaver_Data", Context.MODE_PRIVATE);
            SharedPreferences courseletLoaderPreferences = getSharedPreferences("CourseletLoader", Context.MODE_PRIVATE);
            // Any of the old preference keys means old data exists, so MigrateDataActivity takes
            // over and this activity returns before its layout is set.
            if (dataPreferences.contains("globalSettings") || courseletLoaderPreferences.contains("last_sync")) {
                // The version was not stored but the user has used the old version --> start migration
                startActivity(new Intent(this, MigrateDataActivity.class));
                finish();
                return;
            }

            // A fresh install skips straight to version 2, but the local variable is still 0, so
            // the step below also runs once; a stored 1 runs only the step below.
            KeyValueStorage.storeIntSetting(this, "KEY_MIGRATE_VERSION", 2);
        }

        if (oldDatabaseVersion < 2) {
            // Marks the user's own messages that have no error text as delivered.
            DataSource.exec("UPDATE Message SET delivered = 1 WHERE fromMe = 1 AND (errorText = '' OR errorText IS NULL)");
            KeyValueStorage.storeIntSetting(this, "KEY_MIGRATE_VERSION", 2);
        }

        setContentView(R.layout.activity_start_app);

        // The flag is only ever set to true here and is never reset in this class.
        if (getPackageName().equals("de.renvino.webweaverlizzynet")) {
            OPEN_INFO_EXTERNALLY = true;
        }

        savedData = new SavedData(getApplicationContext());

        SharedPreferences settings = getSharedPreferences("WebWeaverApplication", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // Stores only the language code; for example, a de_DE device locale stores "de".
        editor.putString("deviceLocale", lang).apply();

        Intent intent = getIntent();
        if (intent.hasExtra("EXTRA_NOTIFICATION_ACTION")) {
            // Kept in SharedData until openNextScreen reads it and resets it to 0.
            SharedData.setNotificationAction(intent.getIntExtra("EXTRA_NOTIFICATION_ACTION", 0));
        }


        String action = intent.getAction();
        String type = intent.getType();

        // A share counts only when it has a MIME type; otherwise the flag is cleared, so an
        // earlier share is not handled again.
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) && type != null) {
            SharedData.setDataReceived(true);
            UploadHelper.handleSendIntent(intent, this);
            invalidateOptionsMenu();
        } else {
            SharedData.setDataReceived(false);
        }

        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mApiReceiver);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLanguageChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // API broadcasts reach mApiReceiver only between onStart and onStop, so the request that
        // onResume sends again after a pause is heard.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_LOGIN_TOKEN");
        filter.addAction("ACTION_GET_RESPONSIBLE_HOST");
        filter.addAction("ACTION_VERIFY_SESSION");
        LocalBroadcastManager.getInstance(this).registerReceiver(mApiReceiver, filter);
    }

    /**
     * The checks run in priority order: shared data first, then a positive notification action,
     * and the plain menu otherwise.
     */
    public void openNextScreen() {
        if (SharedData.isDataReceived()) {
            Log.i("openNextScreen", "datastorage");
            //start menu so that the back btn in DataStorage always leads to the menu
            startMenu(false);
            Intent datastorageIntent = new Intent(getApplicationContext(), DataStorageActivity.class);
            datastorageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //set the new task and clear flags
            datastorageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(datastorageIntent);
        } else if (SharedData.getNotificationAction() > 0) {
            //start menu so that the back btn always leads to the menu
            startMenu(false);
            //react on notification
            switch (SharedData.getNotificationAction()) {
                // Any other positive value opens the status board, which receives the value.
                case MyFirebaseMessagingService.NOTIFICATION_MESSENGER:
                    Log.i("openNextScreen", "messenger");
                    Intent messengerIntent = new Intent(getApplicationContext(), MessengerActivity.class);
                    messengerIntent.putExtra("from_login", true);
                    messengerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    //set the new task and clear flags
                    messengerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(messengerIntent);
                    break;
                case MyFirebaseMessagingService.NOTIFICATION_EMAIL:
                    Log.i("openNextScreen", "email");
                    startActivity(new Intent(this, EmailActivity.class));
                    break;
                default:
                    //any other action opens the status board
                    Log.i("openNextScreen", "status");
                    Intent boardIntent = new Intent(this, CourseletStatusActivity.class);
                    boardIntent.putExtra("EXTRA_NOTIFICATION_ACTION", SharedData.getNotificationAction());
                    startActivity(boardIntent);
                    break;
            }
            // Reset so that a later start does not follow the same notification again.
            SharedData.setNotificationAction(0);
        } else {
            Log.i("openNextScreen", "menu");
            //Default -> Open Menu
            startMenu(true);
        }

        // Reached on every branch, so this activity never stays behind the screen it opened.
        finish();
    }

    /**
     * Also marks onboarding as shown, so a later openLogin skips OnboardingActivity.
     */
    public void startMenu(boolean animation) {
        KeyValueStorage.storeBooleanSetting(this, "KEY_ONBOARDING_SHOWN", true);
        Intent actIntent = new Intent(getApplicationContext(), CourseletMenuActivity.class);
        actIntent.putExtra("from_login", true);
        if (!animation) {
            // setFlags replaces every flag already set, so it has to come before the addFlags
            // calls below, or it would erase them.
            actIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        //set the new task and clear flags
        actIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(actIntent);
    }

    public void openLogin() {
        // Onboarding is shown until KEY_ONBOARDING_SHOWN is stored as true, by startMenu or by
        // onboarding's login step.
        if (!KeyValueStorage.getBooleanSetting(this, "KEY_ONBOARDING_SHOWN", false)) {
            startActivity(new Intent(getApplicationContext(), OnboardingActivity.class));
        } else {
            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //set the new task and clear flags
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog cannot be cancelled, so only its buttons continue; both call start, and
        // Cancel first turns debug collection off. Because onResume runs after every pause, start
        // runs again each time the activity returns.
        if (DebugHelper.isActive) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Debug-Version")
                    .setMessage("This version collects all network traffic processed by the app to detect errors in the communication between server and app."
                            + " You can send us the collected data by email using the menu item \"Send data\"."
                            + " The data is not encrypted and contains personal information about your account an especially your learning results."
                            + " Your data will be analysed only for debugging purpose and after that it will be deleted.")
                    .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            start();
                        }
                    })
                    .setNegativeButton(Translator.getTranslation("alert_cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DebugHelper.isActive = false;
                            start();
                        }
                    })
                    .setCancelable(false);
            builder.create().show();
        } else {
            start();
        }
    }

    public void start() {
        // A saved login wins over any session: it becomes the current login and is refreshed
        // online, while offline it goes straight to the next screen without a check.
        if (LoginStore.getInstance(this).getSavedLogin() != null) {
            LoginStore.getInstance(this).setCurrentLogin(LoginStore.getInstance(this).getSavedLogin());
            if (NetworkUtility.isConnected(getApplicationContext())) {
                UserRequest.loginTokenRequest().start(this);
            } else {
                openNextScreen();
            }
        } else if ("".equals(LoginStore.getInstance(this).getSessionId()) || LoginStore.getInstance(this).getCurrentLogin() == null) {
            new ShowImageThread().start();
        } else {
            // Otherwise the session is checked, and mApiReceiver handles the answer.
            UserRequest.verifySessionRequest().start(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of a previous activity, and then finishes
        // this one.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);

        finish();
    }

    /**
     * Opens the login screen or language select screen.
     */
    public void openLoginOrSelectLanguage() {
        if (!KeyValueStorage.getBooleanSetting(this, "KEY_ONBOARDING_SHOWN", false)) {
            startActivity(new Intent(getApplicationContext(), OnboardingActivity.class));
            finish();
            return;
        }

        SavedData savedData = new SavedData(this);

        String language = savedData.getSelectedLanguage();
        // With no language saved, the device language is stored and applied in Translator before
        // login; for example, an English device stores "en".
        if (language == null || language.isEmpty()) {
            savedData.setSelectedLanguage(Locale.getDefault().getLanguage());
            Translator.selectedLanguage = Locale.getDefault().getLanguage();
            Translator.setCurrentLanguage(Translator.selectedLanguage);
            openLogin();
        } else {
            openLogin();
        }
    }

    /**
     * Waits off the UI thread so the logo stays visible, then moves back to the UI thread to
     * decide the next screen.
     */
    private class ShowImageThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(LOGO_TIME * 1000);
            } catch (Exception e) {
                Log.e(StartAppActivity.class.getName(), e.getMessage());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Back during the wait has finished the activity; the start goes no further.
                    if (isFinishing()) {
                        return;
                    }
                    // With no local languages, the next screen waits for the "language-changed"
                    // broadcast, which leads to openLoginOrSelectLanguage.
                    if (!StructureLoader.getInstance().hasLanguages()) {
                        // There are no languages available locally. Wait for the language-changed broadcast
                        LocalBroadcastManager.getInstance(StartAppActivity.this).registerReceiver(mLanguageChangeReceiver, new IntentFilter("language-changed"));
                    } else {
                        openLoginOrSelectLanguage();
                    }
                }
            });
        }
    }

    /**
     * Called after a successful login token or session check, and goes straight to openNextScreen.
     */
    public void showLoginConfirmation() {
        openNextScreen();
    }
}
