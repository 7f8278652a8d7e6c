/*
 * Sets up process-wide state when the app starts: the database helper and data source, a static
 * application context, the courselet structure definition, and a shared text-to-speech engine. The
 * engine starts asynchronously. Once its init callback reports success, updateSpeechLanguage sets
 * the engine to Translator's current language, and if that language is missing or unsupported it
 * sends INSTALL_TTS_BROADCAST locally. speak and updateSpeechLanguage both depend on the static
 * engine and the stored on/off flag.
 */
package de.renvino.webweaver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.orm.DataBaseHelper;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.Translator;

import java.util.Locale;

public class WebWeaverApplication extends Application {

    public static String INSTALL_TTS_BROADCAST = "install-tts";

    static TextToSpeech textToSpeech;
    static boolean textToSpeechOn = true;

    @Override
    public void onCreate() {
        super.onCreate();

        // Passes the database file name, schema version 26, the model package and the names of the
        // model classes it stores.
        DataBaseHelper.init("webweaver2.db", 26,
                new String[] { "de.renvino.webweaver.api.model" },
                new String[] { "CourseletResult", "CourseletDetailResult", "CourseletSuspendData", "MailFolder", "Email", "User", "Message" });

        DataSource.init(this);

        // The static context is set before the speech engine starts, because updateSpeechLanguage
        // sends its broadcast through getContext.
        mContext = this;

        StructureLoader.getInstance().loadDefinition();

        initTextToSpeech();

    }

    private void initTextToSpeech() {

        // The flag defaults to on when no setting is stored.
        textToSpeechOn = KeyValueStorage.getBooleanSetting(this, "KEY_TEXT_TO_SPEECH", true);

        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS){

                    updateSpeechLanguage(true);

                }else{
                    Log.e("error", "Initilization Failed!");
                }

            }
        });
    }

    public static void updateSpeechLanguage(boolean requestInstallIfMissing) {
        if (textToSpeechOn && textToSpeech != null && Translator.getCurrentLanguage() != null) {
            // The engine's locale is built from Translator's current language code; if the flag is
            // off, the engine is missing or no language is set, nothing changes.
            Locale currentLocale = new Locale(Translator.getCurrentLanguage());

            int result = textToSpeech.setLanguage(currentLocale);
            if ((result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) && requestInstallIfMissing) {
                LocalBroadcastManager.getInstance(WebWeaverApplication.getContext()).sendBroadcast(new Intent(INSTALL_TTS_BROADCAST));
            }
        }
    }

    public static void speak(String text) {
        if (textToSpeech != null) {
            // Current speech is stopped even when the flag is off, so turning speech off silences
            // it at the next call.
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }
            if (textToSpeechOn) {
                // QUEUE_FLUSH drops anything still queued, so only the newest text is spoken.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }


    @Override
    public void onTerminate() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onTerminate();
    }

    static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    public static String getTranslation(String key) {
        // Keys are lowercased before lookup, so "MENU_VOCAB" is looked up as "menu_vocab"; a null
        // key throws a NullPointerException here.
        key = key.toLowerCase();
        return Translator.getTranslation(key);
    }

}
