package de.renvino.webweaver.utility;

/**
 * Debug builds set isActive; the start screen then tells the user that network traffic is recorded.
 */
public class DebugHelper {

    public static boolean isActive = false;
}
