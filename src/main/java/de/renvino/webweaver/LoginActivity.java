/*
 * Runs the login screen. It builds translated labels, restores a saved login and hides
 * own-device-only controls on shared devices. On login it checks the notification permission and
 * the input, then starts one of three user requests: token login, create trust, or plain login.
 * Results come back as local broadcasts to mApiReceiver, which calls loginSucceeded or
 * loginFailed. loginProgressDialog is shared between checkLogin, which creates it, and the result
 * handlers, which dismiss it. enteredLoginString holds the full login with its domain, while the
 * text field may show it without the domain.
 */
package de.renvino.webweaver;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.json.CourseletJsonReader;
import de.renvino.webweaver.dialogs.SelectLoginDialog;
import de.renvino.webweaver.dialogs.SpinnerDialog;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.messenger.MessengerDataSource;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.SharedData;
import de.renvino.webweaver.utility.Translator;

/**
 * This is the activity that handles the login from the user.
 */

public class LoginActivity extends Activity {
    public static final String CALLED_FROM_LOGIN_SCREEN = "de.renvino.webweaver.calledFromLoginScreen";
    public static String soapWSDLURL = "";

    private TextInputLayout labelLogin;
    private TextInputLayout labelPassword;
    protected LinearLayout ll_bottom;
    protected LinearLayout ll_bottom_small_screen;
    /**
     * Recomputed on every layout pass; true when the scroll view's content is taller than the
     * scroll view itself.
     */
    private Boolean isSmallScreen = false;
    /**
     * Visibility given to controls meant only for own devices; it stays GONE unless the saved
     * "ownDevice" flag is true in onCreate.
     */
    private int individualDeviceVisible = View.GONE;
    private EditText enteredLogin;
    private EditText enteredPWord;
    /**
     * Full login including the domain part, as sent to the server; it can differ from the field
     * text, which may hide everything from the '@' onwards.
     */
    private String enteredLoginString;
    /**
     * Request code for the registration browser; onActivityResult matches on it to read back the
     * registered login.
     */
    private int REQUEST_REGISTER = 74;
    TextView loginButton;
    TextView chooseButton;
    TextView hintLabel;
    CheckBox checkKeepLogged;
    CheckBox checkSaveLogin;
    CheckBox checkAGB;
    TextView buttonRegister;
    TextView introText;
    TextView registerIntro;
    TextView loginWelcome;
    /**
     * Non-null only while a login request is running; both onAnyResult and loginFailed dismiss it
     * and set it to null, so whichever runs first closes it once.
     */
    private SpinnerDialog loginProgressDialog = null;

    /**
     * Set to true only when the notification permission is found granted on Android 13 or later.
     */
    private boolean messagingPermitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Registered for the whole activity lifetime and removed in onDestroy, so labels also
        // update while the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLanguageChangeReceiver,
                new IntentFilter("language-changed"));

        // prepare the course definition
        CourseletJsonReader.getInstance().loadDefinition();

        findViewById(R.id.activityLogin_buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLogin(v);
            }
        });

        findViewById(R.id.activityLogin_buttonSelectLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLogin(v);
            }
        });

        checkAGB = findViewById(R.id.checkboxAGB);

        // The terms link, and so the terms checkbox label, exists only in some layouts; checkLogin
        // likewise tests checkAGB for null.
        TextView agbLinkButton = findViewById(R.id.agbLinkButton);
        if (agbLinkButton != null) {
            agbLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the terms page in an external app; when no app can handle the view
                        // intent, a toast tells the user instead of crashing.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/agb"));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(LoginActivity.this, getString(R.string.info_no_activity), Toast.LENGTH_LONG).show();
                    }
                }
            });

            checkAGB.setText(Translator.getTranslation("login_checkbox_text"));
            agbLinkButton.setText(Translator.getTranslation("login_checkbox_button"));
        }

        buttonRegister = findViewById(R.id.buttonRegister);
        if (buttonRegister != null) {
            buttonRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRegistration();
                }
            });
        }

        Translator.translateTextView(buttonRegister, "login_button_register");

        registerIntro = findViewById(R.id.registerIntro);
        Translator.translateTextView(registerIntro, "login_register_intro");

        introText = findViewById(R.id.introText);
        // Uses the flavour-specific text here, while updateTranslations later uses the plain
        // translation for the same key.
        String intro = Translator.getTranslationForFlavour("login_intro");
        introText.setText(intro);

        loginWelcome = findViewById(R.id.textHeadline);
        Translator.translateTextView(loginWelcome, "login_welcome");

        loginButton = findViewById(R.id.activityLogin_buttonLogin);
        Translator.translateTextView(loginButton, "login_login_button");
        chooseButton = findViewById(R.id.activityLogin_buttonSelectLogin);
        Translator.translateTextView(chooseButton, "login_choose_login_button");
        hintLabel = findViewById(R.id.textLoginHint);
        Translator.translateTextView(hintLabel, "login_login_hint");
        checkKeepLogged = findViewById(R.id.activityLogin_checkBoxKeepLoggedIn);
        Translator.translateTextView(checkKeepLogged, "login_check_keep_logged");
        checkSaveLogin = findViewById(R.id.activityLogin_checkBoxSaveLogin);
        Translator.translateTextView(checkSaveLogin, "login_save_login");

        Log.d("LoginActivity", "onCreate");
        SavedData savedData = new SavedData(this);
        // The "ownDevice" flag decides whether the choose-login button and the bottom bars can be
        // shown at all.
        if (savedData.getBoolean("ownDevice")) {
            individualDeviceVisible = View.VISIBLE;
        }
        chooseButton.setVisibility(individualDeviceVisible);

        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        checkKeepLogged.setVisibility(individualDeviceVisible);
        // This overrides the line above, so the keep-logged box is always hidden; its checked
        // state still controls which request checkLogin starts.
        checkKeepLogged.setVisibility(View.GONE);
        ll_bottom = findViewById(R.id.layoutBottomLogin);
        ll_bottom_small_screen = findViewById(R.id.layoutBottomLoginSmallScreen);
        // check the network status
        NetworkUtility.checkNetwork(LoginActivity.this);
        enteredLogin = findViewById(R.id.activityLogin_textLogin);
        enteredPWord = findViewById(R.id.activityLogin_textPassword);

        labelLogin = findViewById(R.id.editLoginWrapper);
        labelPassword = findViewById(R.id.editPasswordWrapper);

        // Hints fall back to the built-in string resources when no translation exists.
        labelLogin.setHint(Translator.getOptionalTranslation("login_text_login", getString(R.string.LOGINVIEW_LOGINLABEL)));
        labelPassword.setHint(Translator.getOptionalTranslation("login_text_password", getString(R.string.LOGINVIEW_PASSWORDLABEL)));

        //listen for keyboard to show, to hide the bottom buttons
        final View activityRootView = findViewById(R.id.activity_login_rootview);
        final ScrollView scrollView = findViewById(R.id.scrollViewLogin);
        // Detects the soft keyboard from the height lost by the visible window frame. Example:
        // root height 1920 and a visible frame of 1100 give heightDiff 820, above 150, so the
        // normal bottom bar hides and the small-screen bar takes the own-device visibility. The
        // same swap happens when the content overflows the scroll view.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();

                        activityRootView.getWindowVisibleDisplayFrame(r);
                        int childHeight = scrollView.getChildAt(0).getHeight();
                        int parentHeight = scrollView.getHeight();

                        isSmallScreen = childHeight > parentHeight;

                        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                        if (heightDiff > 150 || isSmallScreen) {
                            ll_bottom.setVisibility(View.GONE);
                            ll_bottom_small_screen.setVisibility(individualDeviceVisible);
                        } else {
                            ll_bottom.setVisibility(individualDeviceVisible);
                            ll_bottom_small_screen.setVisibility(View.GONE);
                        }
                    }
                });
        // restore a saved login
        LoginStore loginStore = LoginStore.getInstance(this);

        // A restored login puts the stored token into the password field; checkLogin later
        // compares that field against the current token to pick token login.
        if (loginStore.getSavedLogin() != null) {
            setLoginString(loginStore.getSavedLogin().username);
            enteredPWord.setText(loginStore.getSavedLogin().token);
            checkKeepLogged.setChecked(true);
        }

        // The save-login box is always hidden, but on own devices both boxes start checked, so
        // checkLogin keeps the username and uses the trust request.
        checkSaveLogin.setVisibility(View.GONE);
        if (savedData.getBoolean("ownDevice")) {
            checkKeepLogged.setChecked(true);
            checkSaveLogin.setChecked(true);
        }

        // Runs on every creation of this screen, so shared devices lose old results and messages
        // before each new login.
        deleteOldData();

        TextView lostPasswordButton = findViewById(R.id.buttonLostPassword);
        if (lostPasswordButton != null) {
            lostPasswordButton.setText(Translator.getTranslation("lost_password_title"));
            lostPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLostPassword();
                }
            });

        }

        // A login passed by the caller overrides a restored one and moves focus to the password
        // field.
        if (getIntent().hasExtra("PARAM_LOGIN")) {
            setLoginString(getIntent().getStringExtra("PARAM_LOGIN"));
            enteredPWord.requestFocus();
        }
    }


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLanguageChangeReceiver);
        super.onDestroy();
    }

    /**
     * Returns false only on Android 13 or later, when the permission is missing and has never been
     * asked for. The flag is stored before the request, so every later call returns true even if
     * the user denied it; login is blocked at most once. On older versions it returns true without
     * touching messagingPermitted.
     */
    public boolean checkMessagingPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                messagingPermitted = true;
                return true;
            } else {
                if (!KeyValueStorage.getBooleanSetting(LoginActivity.this, "checkNotificationPermission", false)) {
                    KeyValueStorage.storeBooleanSetting(LoginActivity.this, "checkNotificationPermission", true);

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, MasterActivity.REQUEST_NOTIFICATION_PERMISSION);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reapplies all labels after a language change; unlike onCreate it has no fallback strings,
     * and only loginWelcome is null-checked.
     */
    public void updateTranslations() {
        buttonRegister.setText(Translator.getTranslation("login_button_register"));
        registerIntro.setText(Translator.getTranslation("login_register_intro"));
        introText.setText(Translator.getTranslation("login_intro"));
        if (loginWelcome != null) {
            loginWelcome.setText(Translator.getTranslation("login_welcome"));
        }

        loginButton.setText(Translator.getTranslation("login_login_button"));
        chooseButton.setText(Translator.getTranslation("login_choose_login_button"));
        hintLabel.setText(Translator.getTranslation("login_login_hint"));
        checkKeepLogged.setText(Translator.getTranslation("login_check_keep_logged"));
        checkSaveLogin.setText(Translator.getTranslation("login_save_login"));

        labelLogin.setHint(Translator.getTranslation("login_text_login"));
        labelPassword.setHint(Translator.getTranslation("login_text_password"));
    }

    /**
     * If no domain is configured, the field shows the login unchanged. Otherwise the full value is
     * kept and the field shows only the part before the first '@', e.g. "user@domain" shows
     * "user". A login starting with '@' has index 0 and is shown whole.
     */
    public void setLoginString(String login) {
        if (StartBaseActivity.addDomainToUserIfMissing == null || StartBaseActivity.addDomainToUserIfMissing.length() <= 0) {
            // use as it is, addDomainToUserIfMissing is not set
            enteredLoginString = login;
            enteredLogin.setText(enteredLoginString);
        } else {
            // keep the full login, but show it without the domain
            enteredLoginString = login;
            if (enteredLoginString.indexOf("@") > 0) {
                enteredLogin.setText(enteredLoginString.substring(0, enteredLoginString.indexOf("@")));
            } else {
                enteredLogin.setText(enteredLoginString);
            }
        }
    }

    /**
     * Returns the full login last set, or null if setLoginString has not run yet.
     */
    public String getLoginString() {
        return enteredLoginString;
    }

    /**
     * Opens the translated lost-password address externally; any failure, such as no matching app
     * or a bad address, is only printed.
     */
    public void showLostPassword() {
        try {
            String passwordUrl = Translator.getTranslation("password_url");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(passwordUrl));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the registration page in the in-app browser; the title is passed as a translation key,
     * and the result arrives in onActivityResult under REQUEST_REGISTER.
     */
    public void showRegistration() {
        String registrationUrl = Translator.getTranslation("registration_url");
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra("PARAM_START_URL", registrationUrl);
        intent.putExtra("PARAM_TITLE", "registration_title");
        startActivityForResult(intent, REQUEST_REGISTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful registration that returns a login prefills the field and moves focus
        // to the password.
        if (requestCode == REQUEST_REGISTER) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("PARAM_LOGIN")) {
                    setLoginString(data.getStringExtra("PARAM_LOGIN"));
                    enteredPWord.requestFocus();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code matches the one used in checkMessagingPermission. Login is retried
        // whatever the user chose, and the retry is not blocked again because the
        // "checkNotificationPermission" flag is already set.
        if(requestCode == MasterActivity.REQUEST_NOTIFICATION_PERMISSION) {
            checkLogin(null);
        }
    }

    /**
     * Removes stored course results and messages on shared devices and resets the courselet sync time
     */
    public void deleteOldData() {
        SavedData savedData = new SavedData(this);
        if (!savedData.getBoolean("ownDevice")) {
            DataSource.exec("DELETE FROM CourseletResult");
            DataSource.exec("DELETE FROM CourseletSuspendData");

            MessengerDataSource ds = new MessengerDataSource(this);
            // The messenger source is opened just for the delete and closed right after.
            ds.open();
            ds.removeContent();
            ds.close();
        }

        getSharedPreferences("CourseletLoader", Context.MODE_PRIVATE).edit()
                .putLong("last_sync", 0L)
                .apply();
    }

    @Override
    protected void onPause() {
        // Registered in onResume, so login results that arrive while the screen is paused are not
        // received here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mApiReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The four login-related request actions whose results this screen handles.
        IntentFilter mIntentFilter = new IntentFilter("ACTION_LOGIN_PASSWORD");
        mIntentFilter.addAction("ACTION_CREATE_TRUST");
        mIntentFilter.addAction("ACTION_GET_RESPONSIBLE_HOST");
        mIntentFilter.addAction("ACTION_LOGIN_TOKEN");

        LocalBroadcastManager.getInstance(this).registerReceiver(mApiReceiver, mIntentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // use a custom action bar title
        if (getActionBar() != null) {
            getActionBar().setIcon(android.R.color.transparent);
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.actionbar_title);
        }
        return true;
    }

    /**
     * Runs the login steps in order: permission check, empty-field check, terms check, adding the
     * domain, hiding the keyboard, network check, then choosing and starting a request. A null
     * view is passed when it is retried from onRequestPermissionsResult.
     */
    public void checkLogin(View view) {
        if (!checkMessagingPermission()) {
            return;
        }

        Log.d("LoginActivity", "checkLogin");

        // first check for empty fields
        if (enteredLogin.getText().toString().length() == 0 || enteredPWord.getText().toString().length() == 0) {
            Toast.makeText(this, Translator.getOptionalTranslation("login_empty_fields",
                    getString(R.string.activity_login_missing_login)), Toast.LENGTH_LONG).show();
            return;
        }

        if (checkAGB != null && !checkAGB.isChecked()) {
            Toast.makeText(this, Translator.getOptionalTranslation("login_error_terms_not_accepted", getString(R.string.login_error_agb_check)), Toast.LENGTH_LONG).show();
            return;
        }

        //store login with domain
        if (!enteredLogin.getText().toString().contains("@")) {
            setLoginString(enteredLogin.getText().toString().concat(StartBaseActivity.addDomainToUserIfMissing));
        } else {
            setLoginString(enteredLogin.getText().toString());
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(enteredLogin.getWindowToken(), 0);
        }

        // check whether network can be reached
        if (NetworkUtility.checkNetwork(this)) {
            // if everything is filled in
            loginProgressDialog = new SpinnerDialog(this, Translator.getOptionalTranslation("login_checking",
                    getString(R.string.activityLogin_ProgressDialog_Title)), "");
            loginProgressDialog.showDialog();

            // reset the requested host
            LoginStore.getInstance(this).setUrlHostRequest(null);

            // with host, login and password do login
            Log.i("LoginActivity", "login");

            // If the same username is entered and the password field still holds the stored token,
            // the token login is used and the method returns early. A different login only updates
            // the kept username. With no current login, the entered login and password become the
            // current one.
            LoginStore.UserLogin currentLogin = LoginStore.getInstance(this).getCurrentLogin();
            if (currentLogin != null) {
                if (currentLogin.username != null && currentLogin.token != null &&
                        currentLogin.username.equals(getLoginString()) && currentLogin.token.equals(enteredPWord.getText().toString())) {
                    if (checkKeepLogged.isChecked()) {
                        LoginStore.getInstance(this).setSavedLogin(currentLogin);
                    }

                    UserRequest.loginTokenRequest().start(this);
                    return;
                } else {
                    LoginStore.getInstance(this).keepUsername(getLoginString(), checkSaveLogin.isChecked(), checkKeepLogged.isChecked());
                }
            } else {
                LoginStore.getInstance(this).setCurrentLogin(getLoginString(), enteredPWord.getText().toString());
            }


            // With keep-logged checked, a trust request is created from the password; otherwise a
            // plain password login is sent.
            if (checkKeepLogged.isChecked()) {
                LoginStore.getInstance(this).keepUsername(getLoginString(), checkSaveLogin.isChecked(), checkKeepLogged.isChecked());
                UserRequest.createTrustRequest(getLoginString(), enteredPWord.getText().toString()).start(this);
            } else {
                UserRequest.loginRequest(getLoginString(), enteredPWord.getText().toString()).start(this);
            }
        } else {
            Toast.makeText(this, getString(R.string.NETWORK_Error), Toast.LENGTH_LONG).show();
        }
    }

    public void selectLogin(View view) {
        // Lets the user pick a login; the dialog is shown through the platform fragment manager.
        SelectLoginDialog dialog = new SelectLoginDialog();
        dialog.show(getFragmentManager(), "SelectLoginDialog");
    }

    /**
     * BroadcastReceiver that receives the results of the login API requests
     */
    ApiReceiver mApiReceiver = new ApiReceiver() {

        @Override
        public void onSuccess(Intent intent) {
            LoginActivity.this.loginSucceeded();
        }

        @Override
        public void onFailed(Intent intent) {
            LoginActivity.this.loginFailed(intent);
        }

        @Override
        public void onAnyResult(Intent intent) {
            if (loginProgressDialog != null) {
                loginProgressDialog.dismissDialog();
                loginProgressDialog = null;
            }
        }

    };

    @Override
    public void onBackPressed() {
        // Plays the fade transition and closes the screen.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        this.finish();
    }

    public void loginSucceeded() {
        // Sets the messenger update interval as soon as any login succeeds, before the user type
        // is checked.
        MessengerDataLoader.updateInterval = 10;
        // only students may use the app
        if (LoginStore.getInstance(this).getCurrentUser().getType() != 1) {
            new AlertDialog.Builder(LoginActivity.this).setMessage(Translator.getTranslation("alert_only_students_access"))
                    .setCancelable(true)
                    .create().show();

            LoginStore.getInstance(this).removeLogin(LoginStore.getInstance(this).getCurrentUser().getLogin());
            LoginStore.getInstance(this).removeAllLoginInformation();
        } else {
            this.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            // When shared data has been received, storage handling comes first and clears the
            // activities above it; otherwise the courselet menu opens with a reset sync time and
            // the "from_login" marker.
            if (SharedData.isDataReceived()) {
                final Intent intentStore = new Intent(getApplicationContext(), DataStorageActivity.class);
                intentStore.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentStore);
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("from_login", true);
                intent.setClass(LoginActivity.this, CourseletMenuActivity.class);
                CourseletLoader.getInstance(getApplicationContext()).resetLastSync();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                finish();
            }
        }
    }

    /**
     * Clears the current login, so the next attempt takes the path that stores fresh credentials.
     * A missing error extra falls back to a default ApiError. The dialog is dismissed only while
     * the activity still exists.
     */
    public void loginFailed(Intent intent) {
        LoginStore.getInstance(this).setCurrentLogin(null);

        ApiError error = null;
        if (intent.hasExtra("EXTRA_ERROR")) {
            error = intent.getParcelableExtra("EXTRA_ERROR");
        }

        if (error == null) {
            error = new ApiError();
        }

        if (loginProgressDialog != null && !isDestroyed()) {
            loginProgressDialog.dismissDialog();
            loginProgressDialog = null;
        }

        Toast.makeText(this, error.getErrorString(this), Toast.LENGTH_LONG).show();
    }

    /**
     * Reacts to the "language-changed" local broadcast registered in onCreate by relabelling every
     * view.
     */
    BroadcastReceiver mLanguageChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateTranslations();
        }
    };


}
