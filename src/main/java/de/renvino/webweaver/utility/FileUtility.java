package de.renvino.webweaver.utility;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileUtility {

    /**
     * Writes a text into the app's files directory, replacing an older file of that name.
     */
    public static void writeToFile(String content, Context context, String fileName) {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
