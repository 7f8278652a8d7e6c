/*
 * Gives a TextView the app's font by loading a file from assets/fonts through
 * Typeface.createFromAsset. Loaded typefaces go into one static map keyed by the attribute value.
 * Each font file is read at most once per process and shared by all instances. playSound passes
 * the current text to the application's speech output.
 */
package de.renvino.webweaver.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView in the app's font: the fontPath attribute of the view, else that of the DefaultFont
 * style, names a font file under assets/fonts/.
 */
public class StyledTextView extends TextView {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public StyledTextView(Context context) {
        this(context, null);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // R.style.DefaultFont is the default style resource, so its fontPath applies when neither
        // the view's attributes nor the theme set one.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[] { R.attr.fontPath }, 0, R.style.DefaultFont);
        String fontPath = array.getString(0);
        array.recycle();

        // With no fontPath anywhere, the view keeps the typeface that TextView set up.
        if (fontPath != null) {
            setTypeface(getTypeface(context, fontPath));
        }
    }

    private static Typeface getTypeface(Context context, String fontPath) {
        // Lookup and insert happen under one lock, so two constructions cannot interleave on the
        // HashMap.
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(fontPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontPath);
                // The key is the path as written in the attribute, without the "fonts/" prefix.
                typefaces.put(fontPath, typeface);
            }
            return typeface;
        }
    }

    /**
     * Speaks the text (text to speech).
     */
    public void playSound() {
        WebWeaverApplication.speak(getText().toString());
    }
}
