package de.renvino.webweaver.utility;

import de.renvino.webweaver.WebWeaverApplication;

public class CourseletUtils {

    /**
     * True when a tutor (moderator) is assigned. The login and reload answers store it.
     */
    public static boolean hasTutor() {
        String moderator = KeyValueStorage.getStringSetting(WebWeaverApplication.getContext(), "KEY_MODERATOR_LOGIN");
        return moderator != null && !moderator.isEmpty();
    }
}
