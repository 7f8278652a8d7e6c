/*
 * Lets the user see their assigned tutor, message them, switch to another tutor by entering a
 * course code, or leave the course. onCreate wires five buttons to onClick and then calls
 * updateVisibility, which shows either the tutor panels or the no-tutor panels depending on
 * CourseletUtils.hasTutor. Joining sends a join-group request. Its ACTION_JOIN_GROUP success
 * starts a reload request, and the ACTION_RELOAD success then reports the change, refreshes the
 * shown tutor name and re-runs updateVisibility. A profile request answered with
 * ACTION_GET_PROFILE pushes a detail fragment onto the back stack, and every failed request goes
 * through onApiFailed.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.MessengerRequest;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.fragments.FragmentTutorDetail;
import de.renvino.webweaver.utility.CourseletUtils;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;

public class TutorActivity extends CourseletMasterActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutor);

        textTutorName = (TextView) findViewById(R.id.textTutor);

        // The name is read from the stored KEY_MODERATOR_NAME setting, not fetched; it is read
        // again after each ACTION_RELOAD success.
        textTutorName.setText(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_NAME"));

        findViewById(R.id.buttonViewTutor).setOnClickListener(this);
        findViewById(R.id.buttonEmail).setOnClickListener(this);
        findViewById(R.id.buttonLeaveTutor).setOnClickListener(this);
        findViewById(R.id.buttonNoChangeTutor).setOnClickListener(this);

        layoutNoTutor = (LinearLayout) findViewById(R.id.layoutNoTutor);
        layoutTutor = (LinearLayout) findViewById(R.id.layoutTutor);
        layoutJoinTutor = (LinearLayout) findViewById(R.id.layoutJoinTutor);
        layoutLeaveTutor = (LinearLayout) findViewById(R.id.layoutLeaveTutor);

        findViewById(R.id.buttonChangeTutor).setOnClickListener(this);

        editTutorCode = (EditText) findViewById(R.id.editTutorCode);
        editNoTutorCode = (EditText) findViewById(R.id.editNoTutorCode);

        // updateVisibility dereferences the four layout fields, so it has to run after they are
        // looked up above.
        updateBackActivity();
        updateVisibility();
    }

    /**
     * Four mutually exclusive panels: updateVisibility leaves exactly two of them visible, either
     * tutor plus leave, or no-tutor plus join.
     */
    LinearLayout layoutNoTutor;
    LinearLayout layoutTutor;
    LinearLayout layoutJoinTutor;
    LinearLayout layoutLeaveTutor;

    /**
     * editTutorCode belongs to the change panel (buttonChangeTutor) and editNoTutorCode to the
     * no-tutor panel (buttonNoChangeTutor); both are read by joinTutor(EditText).
     */
    EditText editTutorCode;
    EditText editNoTutorCode;

    public void updateVisibility() {

        // the email button is shown with or without a tutor
        findViewById(R.id.buttonEmail).setVisibility(View.VISIBLE);
        findViewById(R.id.labelChangeExplanation2).setVisibility(View.VISIBLE);

        // Every panel is reset to GONE first, so calling this again after the tutor state changes
        // does not leave the previous pair visible.
        layoutNoTutor.setVisibility(View.GONE);
        layoutTutor.setVisibility(View.GONE);
        layoutJoinTutor.setVisibility(View.GONE);
        layoutLeaveTutor.setVisibility(View.GONE);

        if (CourseletUtils.hasTutor()) {
            layoutTutor.setVisibility(View.VISIBLE);
            layoutLeaveTutor.setVisibility(View.VISIBLE);
        } else {
            layoutNoTutor.setVisibility(View.VISIBLE);
            layoutJoinTutor.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        setToolbarTitleKey("tutor_title");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        // Both code fields share the same translated hint.
        TextInputLayout editTutorCodeWrapper = (TextInputLayout) findViewById(R.id.editTutorCodeWrapper);
        editTutorCodeWrapper.setHint(Translator.getTranslation("tutor_course_code"));

        TextInputLayout editNoTutorCodeWrapper = (TextInputLayout) findViewById(R.id.editNoTutorCodeWrapper);
        editNoTutorCodeWrapper.setHint(Translator.getTranslation("tutor_course_code"));


        translateTextView(R.id.buttonViewTutor, "tutor_view_profile");
        translateTextView(R.id.labelTutorExplanation, "tutor_explanation");
        translateTextView(R.id.buttonEmail, "tutor_start_message");

        translateTextView(R.id.labelChangeExplanation, "tutor_change_explanation");
        translateTextView(R.id.buttonChangeTutor, "tutor_change_label");

        // These labels hold HTML translations, so they are rendered through Html.fromHtml; the
        // null check skips a label that the current layout does not contain.
        TextView labelChangeExplanation2 = (TextView) findViewById(R.id.labelChangeExplanation2);
        if (labelChangeExplanation2 != null) {
            labelChangeExplanation2.setText(Html.fromHtml(Translator.getTranslation("tutor_change_explanation1"), Html.FROM_HTML_MODE_COMPACT));
        }

        translateTextView(R.id.titleTutorChange, "tutor_change_label");

        translateTextView(R.id.titleNoTutorHeader, "course_heading");
        translateTextView(R.id.labelNoTutorExplanation, "course_explanation");
        translateTextView(R.id.labelNoTutorExplanation2, "course_explanation2");

        String courseHelp3Text = Translator.getTranslation("course_explanation3");

        TextView labelNoTutorExplanation3 = (TextView) findViewById(R.id.labelNoTutorExplanation3);
        if (labelNoTutorExplanation3 != null) {
            labelNoTutorExplanation3.setText(Html.fromHtml(courseHelp3Text, Html.FROM_HTML_MODE_COMPACT));
        }

        translateTextView(R.id.buttonNoChangeTutor, "course_enter_label");

        translateTextView(R.id.titleTutorHeader, "tutor_heading");
        translateTextView(R.id.titleTutorLeave, "leave_course_heading");
        translateTextView(R.id.labelLeaveExplanation, "tutor_change_explanation3");
        translateTextView(R.id.buttonLeaveTutor, "leave_course_label");

    }

    TextView textTutorName;

    /**
     * The spinner stays up until the ACTION_GET_PROFILE answer or a failure hides it; the profile
     * is looked up by the stored KEY_MODERATOR_LOGIN.
     */
    public void showTutor() {
        showSpinner();
        MessengerRequest.getProfileRequest(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_LOGIN")).start(this);
    }

    public void startEmail() {
        Intent intent = new Intent(this, EmailActivity.class);
        // Asks EmailActivity to open straight into composing a message.
        intent.putExtra(EmailActivity.KEY_START_WITH_COMPOSE, true);
        startActivity(intent);
    }

    public void joinTutor(EditText editText) {
        showSpinner();

        // The keyboard is hidden before the request is sent; if the input service is unavailable,
        // this step is skipped.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        // Surrounding whitespace is removed, so "  ab12 " is sent as "ab12".
        String tutorCode = editText.getText().toString().trim();
        joinTutor(tutorCode);
    }

    public void joinTutor(String tutorCode) {

        // Builds the group address from the code, "@groups." and the domain setting without its
        // first character. For example, code "ab12" gives "ab12@groups." followed by that
        // shortened domain.
        UserRequest.joinGroupRequest(String.format("%s@groups." + StartBaseActivity.addDomainToUserIfMissing.substring(1), tutorCode)).start(this);

    }

    /**
     * The request is sent only from the positive button; the cancel button has no listener and
     * just dismisses the dialog.
     */
    public void leaveTutor() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(Translator.getTranslation("leave_course_alert_title"))
                .setMessage(Translator.getTranslation("leave_course_alert_text"))
                .setPositiveButton(Translator.getTranslation("leave_course_alert_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Leaving reuses the join path with the fixed code "0000". Its success
                        // runs the same ACTION_JOIN_GROUP then ACTION_RELOAD chain, where hasTutor
                        // is then false and the leave message is chosen.
                        joinTutor("0000");
                    }
                })
                .setNegativeButton(Translator.getTranslation("alert_cancel"), null)
                .create()
                .show();

    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view id fall through and are ignored.
        switch (view.getId()) {
            case R.id.buttonViewTutor:
                showTutor();
                break;
            case R.id.buttonEmail:
                startEmail();
                break;
            case R.id.buttonChangeTutor:
                joinTutor(editTutorCode);
                break;
            case R.id.buttonNoChangeTutor:
                joinTutor(editNoTutorCode);
                break;
            case R.id.buttonLeaveTutor:
                leaveTutor();
                break;
        }
    }

    /* api process */

    @Override
    protected IntentFilter getApiIntentFilter() {
        // Adds the three actions this screen handles to the inherited filter, so their results
        // reach onApiSuccess and onApiFailed.
        IntentFilter filter = super.getApiIntentFilter();

        filter.addAction("ACTION_RELOAD");
        filter.addAction("ACTION_JOIN_GROUP");
        filter.addAction("ACTION_GET_PROFILE");

        return filter;
    }

    @Override
    public void onApiSuccess(Intent intent) {

        if ("ACTION_RELOAD".equals(intent.getAction())) {

            hideSpinner();

            String titleKey = "tutor_assignment_changed";
            String messageKey = "tutor_assignment_changed_message";

            // The message is chosen after the reload. If a tutor is still assigned, the "changed"
            // keys are used; if none is, the course-leave keys are used.
            if (!CourseletUtils.hasTutor()) {
                titleKey = "course_leave";
                messageKey = "course_leave_message";
            }

            showMessage(Translator.getTranslation(titleKey), Translator.getTranslation(messageKey));

            textTutorName.setText(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_NAME"));


            updateVisibility();

        } else if ("ACTION_JOIN_GROUP".equals(intent.getAction())) {

            // No UI change happens yet: the spinner stays up until the reload answer arrives.
            UserRequest.reloadRequest().start(this);

        } else if ("ACTION_GET_PROFILE".equals(intent.getAction())) {

            hideSpinner();

            User moderator = intent.getParcelableExtra("EXTRA_RESPONSE_PARCEL");

            FragmentTutorDetail newFragment = new FragmentTutorDetail();
            newFragment.setModerator(moderator);

            FragmentManager fragmentManager = getFragmentManager();
            // The detail fragment is added over frameContent rather than replacing it, and it is
            // pushed onto the back stack, so Back removes it and returns to this screen.
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                    .add(R.id.frameContent, newFragment, "Units")
                    .addToBackStack(null)
                    .commit();
        }

        // The superclass handler runs for every action, after the local handling.
        super.onApiSuccess(intent);
    }

    @Override
    public void onApiFailed(Intent intent) {

        // Any failed request ends the spinner, whichever request started it.
        hideSpinner();

        super.onApiFailed(intent);

        if (intent.hasExtra("EXTRA_ERROR")) {
            ApiError error = intent.getParcelableExtra("EXTRA_ERROR");
            // 110: no group found for the entered code
            if (error.getErrorCode() == 110) {
                showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("error_tutor_not_found"));
                // The early return shows only the not-found message and skips the generic message
                // and updateVisibility.
                return;
            }
        }

        // The generic refresh_failed message appears only while a network connection exists. When
        // offline, nothing is shown here, and the panels are then recomputed from the current
        // tutor state.
        if (NetworkUtility.isConnected(this)) {
            showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("refresh_failed"));
        }
        updateVisibility();

    }

}
