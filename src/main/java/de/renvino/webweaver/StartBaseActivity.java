package de.renvino.webweaver;

import android.app.Activity;

/**
 * Base class containing activities for the WebWeaver App.
 */
public class StartBaseActivity extends Activity {

    // Base app settings.

    /**
     * Set to true if this activity or the activity before should render the menu of available courselets.
     */
    public static final boolean START_WITH_COURSELETS = true;

    /**
     * Set to true if this activity or the activity before should render the courselets with language selection.
     */
    public static final boolean COURSELETS_HAS_LANGUAGE_SELECTION = false;

    /**
     * Set to true if this activity or the activity before should render the courselets with tutor.
     */
    public static final boolean COURSELETS_HAS_TUTOR = true;

    /**
     * Set to true if this activity or the activity before should render the courselets with phrasebook.
     */
    public static final boolean COURSELETS_HAS_PHRASEBOOK = false;

    /**
     * Set to true if this activity or the activity before should render the courselets with vocabulary.
     */
    public static final boolean COURSELETS_HAS_VOCABULARY = false;

    /**
     * Set to true if this activity or the activity before should render the courselet with rhytms sound table.
     */
    public static final boolean COURSELET_HAS_SOUND_TABLE = false;

    /**
     * Set to true if this activity or the activity before should render the learn levels screen.
     */
    public static final boolean COURSELET_HAS_LEARN_LEVELS = false;


    /**
     * Set to true if this activity or the activity before allows the user to select the language for eac courselet.
     */
    public static final boolean COURSELET_LANGUAGES_AVAILABLE = false;

    /**
     * Set to true if this activity or the activity before allows tts.
     */
    public static final boolean COURSELET_HAS_TEXT_TO_SPEECH = true;

    /**
     * Set to true if this activity or the activity before allows context help.
     */
    public static final boolean COURSELET_HAS_CONTEXT_HELP = false;


    /**
     * Special settings for a customer build.
     */
    public static final boolean SHOW_ONLY_BUSINESS_AT_SCHOOL_ICONS = false;
    /**
     * These static final flags are compile-time constants. The compiler inlines them into every
     * class that reads them, so changing one means recompiling those classes.
     */
    public static final boolean HAS_NEWS_ICON = false;
    public static final boolean HAS_TASKS_ICON = false;
    public static final boolean SHOW_MATERIALS_ICON = false;
    /**
     * Null means no level list is set, so readers must check for null before indexing.
     */
    public static final String[] COURSELET_LEVEL = null;

    /**
     * Ids of the courselets that the plain courselet list shows, in this order. Each needs a
     * courselet in the structure and a drawable named c<id>.
     */
    public static String[] COURSELETS_LIST = { "1", "2", "3" };

    /**
     * Unlike the constants above, these static fields can be changed at runtime. They are shared
     * by every activity in the process.
     */
    public static boolean isBoardAndMessagesDisabled = false;
    public static boolean isProVersion = true;
    public static boolean isOnlyForFreeEnabledVersion = false;
    /**
     * Whether the quota is shown.
     */
    public static boolean showQuota = true;

    /**
     * If not null this domain is added to usernames that have no domain.
     * This allows to give teacher or users a name without a domain extension.
     */
    public static String addDomainToUserIfMissing = "@learners.portal.example";
}
