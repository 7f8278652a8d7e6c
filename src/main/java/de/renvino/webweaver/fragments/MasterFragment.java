package de.renvino.webweaver.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.utility.Translator;

/**
 * Base of the app's framework fragments. Subclasses set mView in onCreateView and put their
 * texts into updateTranslations, which runs on resume and whenever the language changes.
 */
public class MasterFragment extends Fragment {

    View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLanguageChangeReceiver, new IntentFilter("language-changed"));
    }

    @Override
    public void onResume() {
        super.onResume();

        updateTranslations();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLanguageChangeReceiver);

        super.onDestroy();
    }

    /**
     * Subclasses override this and call super first.
     */
    public void updateTranslations() {
    }

    public void translateTextView(int id, String translationKey) {
        TextView viewToTranslate = mView.findViewById(id);

        if (viewToTranslate != null)
            viewToTranslate.setText(Translator.getTranslation(translationKey));
    }

    /**
     * Texts are only updated while the fragment has its view.
     */
    BroadcastReceiver mLanguageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() != null)
                updateTranslations();
        }
    };
}
