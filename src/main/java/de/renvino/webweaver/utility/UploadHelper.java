package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the files shared to the app (ACTION_SEND, ACTION_SEND_MULTIPLE), so the data storage screen
 * can upload them later.
 */
public class UploadHelper {

    /**
     * Copies the shared streams into cacheDir/upload and stores their paths in SharedData.
     */
    public static void handleSendIntent(Intent intent, Context context) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        } else {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                uris.add(stream);
            }
        }

        File folder = new File(context.getCacheDir(), "upload");
        folder.mkdirs();

        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            File file = new File(folder, getFileName(context, uri));
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                FileUtility.copy(in, out);
                paths.add(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        SharedData.setReceivedFiles(paths);
        SharedData.setDataReceived(true);
    }

    /**
     * The display name of a shared file, else the last segment of its uri.
     */
    private static String getFileName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // no path parts in the cache file name
        return new File(name == null ? "upload" : name).getName();
    }
}
