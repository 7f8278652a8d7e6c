package de.renvino.webweaver.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import de.renvino.webweaver.utility.Translator;

/**
 * A menu entry: an icon on a circular background, a badge with a count over the icon, and a label.
 * Icon and label come from android:icon and android:title (a translation key). As the action view
 * of a toolbar menu item it shows only the icon.
 */
public class CustomMenuItem extends LinearLayout {

    private final ImageView imageIcon;
    private final TextView textBadge;
    private final StyledTextView textView;

    public CustomMenuItem(Context context) {
        this(context, null);
    }

    public CustomMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // attribute ids must be in ascending order
        TypedArray array = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.icon, android.R.attr.title });
        Drawable icon = array.getDrawable(0);
        CharSequence title = array.getText(1);
        array.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(6), dp(4), dp(6), dp(4));

        FrameLayout iconHolder = new FrameLayout(context);

        imageIcon = new ImageView(context);
        imageIcon.setPadding(dp(6), dp(6), dp(6), dp(6));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x33FFFFFF);
        imageIcon.setBackground(circle);
        imageIcon.setImageDrawable(icon);
        iconHolder.addView(imageIcon, new FrameLayout.LayoutParams(dp(36), dp(36)));

        textBadge = new TextView(context);
        textBadge.setTextColor(Color.WHITE);
        textBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textBadge.setGravity(Gravity.CENTER);
        textBadge.setMinWidth(dp(16));
        textBadge.setPadding(dp(3), 0, dp(3), 0);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setCornerRadius(dp(8));
        badgeBackground.setColor(Color.RED);
        textBadge.setBackground(badgeBackground);
        textBadge.setVisibility(GONE);
        iconHolder.addView(textBadge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END));

        addView(iconHolder, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textView = new StyledTextView(context);
        if (title != null) {
            textView.setText(Translator.getTranslation(title.toString()));
            setContentDescription(textView.getText());
        } else {
            textView.setVisibility(GONE);
        }
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.setMarginStart(dp(12));
        addView(textView, textParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the toolbar (action view of a menu item) only the icon shows
        if (getParent() instanceof ActionMenuView) {
            textView.setVisibility(GONE);
        }
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public ImageView getImageIcon() {
        return imageIcon;
    }

    public StyledTextView getTextView() {
        return textView;
    }

    /**
     * Removes the circle behind the icon (popup menus).
     */
    public void hideCircularBackground() {
        imageIcon.setBackground(null);
    }

    /**
     * Shows a count on the icon; 0 hides the badge.
     */
    public void setBadge(int count) {
        if (count > 0) {
            textBadge.setText(String.valueOf(count));
            textBadge.setVisibility(VISIBLE);
        } else {
            textBadge.setVisibility(GONE);
        }
    }
}
