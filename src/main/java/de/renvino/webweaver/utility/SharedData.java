package de.renvino.webweaver.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared between screens while the process lives: the action of a tapped notification and
 * the files shared to the app.
 */
public class SharedData {

    private static int notificationAction = 0;
    private static boolean dataReceived = false;
    private static List<String> receivedFiles = new ArrayList<>();

    public static void setNotificationAction(int action) {
        notificationAction = action;
    }

    public static int getNotificationAction() {
        return notificationAction;
    }

    public static void setDataReceived(boolean received) {
        dataReceived = received;
    }

    public static boolean isDataReceived() {
        return dataReceived;
    }

    /**
     * @param paths absolute paths of the shared files copied into the cache
     */
    public static void setReceivedFiles(List<String> paths) {
        receivedFiles = paths;
    }

    public static List<String> getReceivedFiles() {
        return receivedFiles;
    }
}
