package de.renvino.webweaver.utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the onboarding, read from assets/onboarding.json. Texts are translation keys; a
 * missing key reads as null.
 */
public class OnboardingPage {

    /**
     * An icon with its label: a drawable name and a translation key.
     */
    public static class Icon {
        private String icon;
        private String label;

        Icon(JSONObject json) {
            icon = optString(json, "icon");
            label = optString(json, "label");
        }

        public String getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }
    }

    private String action;
    private String title;
    private String description;
    private String labelYes;
    private String labelNo;
    private String bullets;
    private List<Icon> icons;

    OnboardingPage(JSONObject json) throws JSONException {
        action = optString(json, "action");
        title = optString(json, "title");
        description = optString(json, "description");
        labelYes = optString(json, "labelYes");
        labelNo = optString(json, "labelNo");
        bullets = optString(json, "bullets");
        JSONArray iconArray = json.optJSONArray("icons");
        if (iconArray != null) {
            icons = new ArrayList<>();
            for (int i = 0; i < iconArray.length(); i++) {
                icons.add(new Icon(iconArray.getJSONObject(i)));
            }
        }
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * @return the pages in a list that may be changed
     */
    public static List<OnboardingPage> pagesForJson(JSONArray json) {
        List<OnboardingPage> pages = new ArrayList<>();
        try {
            for (int i = 0; i < json.length(); i++) {
                pages.add(new OnboardingPage(json.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pages;
    }

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLabelYes() {
        return labelYes;
    }

    public String getLabelNo() {
        return labelNo;
    }

    /**
     * @return the key prefix of the bullet texts (key_1, key_1_1, ...)
     */
    public String getBullets() {
        return bullets;
    }

    /**
     * @return the icons, null if the page has none
     */
    public List<Icon> getIcons() {
        return icons;
    }
}
