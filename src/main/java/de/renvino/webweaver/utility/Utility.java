package de.renvino.webweaver.utility;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import de.renvino.webweaver.WebWeaverApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

public class Utility {

    /**
     * Reads a JSON array from an asset file, null if it cannot be read.
     */
    public static JSONArray jsonArrayFromAsset(String assetName, Context context) {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtility.copy(in, out);
            return new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float dpFromPx(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * @return the screen width in pixels
     */
    public static float getScreenWidth(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * The drawable for an image file name of the course structure, e.g. "badge_l1.png" gives
     * R.drawable.badge_l1; 0 when there is none.
     */
    public static int getResourceFromFileName(String fileName) {
        if (fileName == null) {
            return 0;
        }
        String name = fileName;
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        Context context = WebWeaverApplication.getContext();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The login up to the "@", e.g. "anna@example.org" gives "anna".
     */
    public static String getLoginWithoutDomain(String login) {
        int at = login.indexOf('@');
        return at < 0 ? login : login.substring(0, at);
    }
}
