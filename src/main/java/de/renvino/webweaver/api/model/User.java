/*
 * Describes a user or group in three forms: server JSON read by the JSON constructor, the JSON
 * toJson writes back, and a Parcel for passing between components. The user field names the login
 * that owns a stored row. It is neither read from nor written to JSON, and is set only through
 * setUser or a Parcel. type and isGroup are null only in an object from the empty constructor; the
 * getters read null as 0 and false, and toJson and writeToParcel write through those getters.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.utility.Translator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user or group as the server describes it. The current user is kept as JSON in LoginStore;
 * messenger partners are stored as rows of the current login (user).
 */
public class User extends AbstractModelObject implements Parcelable {

    /**
     * Stays null for objects built from JSON until setUser is called, as storeUsers does before
     * saving.
     */
    private String user;
    private String login;
    private Integer type;
    private String fullname;
    private String firstname;
    private String lastname;
    private String gender;
    private String company;
    private String notes;
    private String firstLanguage;
    private String languagesOther;
    private String imageUrl;
    private Boolean isGroup;

    public User() {
        super();
    }

    /**
     * Reads the server's user object; missing keys stay null.
     */
    public User(JSONObject json) {
        super();
        login = getString(json, "login");
        // These fall back to 0 and false instead of null, so after this constructor they are never
        // null.
        type = json.optInt("type", 0);
        fullname = getString(json, "fullname");
        firstname = getString(json, "firstname");
        lastname = getString(json, "lastname");
        gender = getString(json, "gender");
        company = getString(json, "company");
        notes = getString(json, "notes");
        firstLanguage = getString(json, "firstlanguage");
        languagesOther = getString(json, "languagesother");
        imageUrl = getString(json, "image_url");
        isGroup = json.optBoolean("is_group", false);
    }

    private static String getString(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // gives null here instead of optString's fallback.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * The same keys the constructor reads, so both round-trip.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null fields are left out and
            // read back as null through getString.
            json.put("login", login);
            json.put("type", getType());
            json.put("fullname", fullname);
            json.put("firstname", firstname);
            json.put("lastname", lastname);
            json.put("gender", gender);
            json.put("company", company);
            json.put("notes", notes);
            json.put("firstlanguage", firstLanguage);
            json.put("languagesother", languagesOther);
            json.put("image_url", imageUrl);
            json.put("is_group", isGroup());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * 1 is a student.
     */
    public int getType() {
        return type == null ? 0 : type;
    }

    public boolean isGroup() {
        return isGroup != null && isGroup;
    }

    public String getFullname() {
        return fullname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    /**
     * The translated label of the gender code that getGenderInt reads (1 male, 2 female), or "" for none.
     */
    public String getGender() {
        // Comparing through "1".equals means a null gender gives "" without an exception; any
        // other code, for example "3", also gives "".
        return "1".equals(gender) ? Translator.getTranslation("gender_male") : "2".equals(gender) ? Translator.getTranslation("gender_female") : "";
    }

    /**
     * Throws NumberFormatException when the gender is no number.
     */
    public int getGenderInt() {
        // A null gender throws NumberFormatException too.
        return Integer.parseInt(gender);
    }

    public String getCompany() {
        return company;
    }

    public String getNotes() {
        return notes;
    }

    public String getFirstLanguage() {
        return firstLanguage;
    }

    public String getLanguages() {
        return languagesOther;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    // Parcelable

    protected User(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; a new field must go in
        // at the same position in both methods.
        user = in.readString();
        login = in.readString();
        // writeToParcel writes getType(), so a parceled user always comes back with a non-null
        // type, 0 when it was unknown.
        type = in.readInt();
        fullname = in.readString();
        firstname = in.readString();
        lastname = in.readString();
        gender = in.readString();
        company = in.readString();
        notes = in.readString();
        firstLanguage = in.readString();
        languagesOther = in.readString();
        imageUrl = in.readString();
        // Only 1 reads as true, and writeToParcel writes nothing but 1 or 0.
        isGroup = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeString(user);
        dest.writeString(login);
        dest.writeInt(getType());
        dest.writeString(fullname);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(gender);
        dest.writeString(company);
        dest.writeString(notes);
        dest.writeString(firstLanguage);
        dest.writeString(languagesOther);
        dest.writeString(imageUrl);
        dest.writeInt(isGroup() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    /**
     * Android needs this public static CREATOR field to rebuild a User from a Parcel, for example
     * when a User sent as an intent extra is read back.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
