/*
 * Builds an alert dialog that lists the stored logins and writes the picked username back into the
 * hosting LoginActivity. The list is read once when the dialog is created. The same list backs
 * both the adapter and the click handler, so the clicked position indexes the row the user saw.
 */
package de.renvino.webweaver.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import de.renvino.webweaver.LoginActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.List;

/**
 * Lists the stored logins; a pick fills the login field of LoginActivity.
 */
public class SelectLoginDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<LoginStore.UserLogin> logins = LoginStore.getInstance(getActivity()).getStoredLogins();

        // UserLogin.toString() is the username, so the adapter shows the usernames.
        ArrayAdapter<LoginStore.UserLogin> adapter = new ArrayAdapter<LoginStore.UserLogin>(getActivity(), android.R.layout.simple_list_item_1, logins);

        // The cancel button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(Translator.getTranslation("login_choose_login_button"))
                .setNegativeButton(Translator.getOptionalTranslation("alert_cancel", getString(R.string.ALERT_VIEW_CANCEL)), null)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((LoginActivity) getActivity()).setLoginString(logins.get(which).username);
                    }
                })
                .create();
    }
}
