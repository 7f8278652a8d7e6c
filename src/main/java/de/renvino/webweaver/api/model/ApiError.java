/*
 * Holds an error returned by the server as a numeric code plus text, classifies the code against
 * three fixed code lists, and turns it into a localized message. The fields are filled from a JSON
 * error object by readParams, either from the constructor or later. The object then travels inside
 * an Intent as a Parcelable. Code 0, the default when nothing was read, matches none of the lists
 * and makes getErrorString return a network or generic text.
 */
package de.renvino.webweaver.api.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enthält einen Server-Fehler und übersetzt diesen
 */

public class ApiError implements Parcelable {

    private static final int[] notLoggedInErrors = new int[]{
            100, 101, 104, 105, 106
    };

    private static final int[] accessDeniedErrors = new int[]{
            102, 103, 109, 112, 119, 121, 132, 133, 135, 140, 141, 145, 147, 147, 152, 153, 156, 159, 161, 164, 166, 169, 171, 174, 176, 179, 181, 183, 186, 189, 190, 192, 197, 200, 207, 210, 212, 215, 227, 228, 229
    };

    private static final int[] loginInvalidErrors = new int[]{
            107, 108
    };

    private int errorCode;
    private String errorText;

    public ApiError(JSONObject json) {
        readParams(json);
    }

    public ApiError() {
    }


    /**
     * Liest die JSON-Antwort des Servers aus.
     *
     * @param json - Server Response
     */
    public void readParams(JSONObject json) {
        // Both key pairs are accepted, and when both are present, code overrides errno and message
        // overrides error: {"errno":5,"code":7} leaves errorCode 7. A value of the wrong type
        // makes getInt or getString throw; the exception is only printed, and fields set before it
        // stay.
        try {
            if (json.has("errno")) {
                setErrorCode(json.getInt("errno"));
            }
            if (json.has("error")) {
                setErrorText(json.getString("error"));
            }
            if (json.has("code")) {
                setErrorCode(json.getInt("code"));
            }
            if (json.has("message")) {
                setErrorText(json.getString("message"));
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Muss übergeben werden, damit die strings aus der values/strings.xml gezogen werden können
     *
     * @return der Fehlertext
     */
    public String getErrorString(Context context) {
        String error = "";
        Resources res = context.getResources();
        if (errorCode == 0) {
            if (NetworkUtility.isConnected(context)) {
                error = WebWeaverApplication.getTranslation("SOAP_errno_not_found");
            } else {
                error = WebWeaverApplication.getTranslation("NETWORK_Error");
            }
        } else if (errorCode == 107) {
            // Code 107 uses a server-side translation when one exists, otherwise the bundled
            // string.
            error = Translator.getOptionalTranslation("login_error_not_found", context.getString(R.string.SOAP_errno107));
        } else {
            String resourceName = "SOAP_errno" + errorCode;
            String packageName = context.getPackageName();
            try{
                // getIdentifier yields 0 when no string of that name exists, and getString(0) then
                // throws NotFoundException, so an unknown code falls back to the generic text in
                // the catch.
                int resId = res.getIdentifier(resourceName, "string", packageName);
                error = context.getString(resId);
            }catch (Resources.NotFoundException ex){
                ex.printStackTrace();
                error = context.getString(R.string.SOAP_errno_notfound);
            }
        }
        return error;
    }

    public boolean isNotLoggedIn() {
        return contains(notLoggedInErrors, errorCode);
    }

    public boolean isAccessDenied() {
        return contains(accessDeniedErrors, errorCode);
    }

    public boolean isLoginInvalid() {
        return contains(loginInvalidErrors, errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    // Parcelable Methoden

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the fields in this same order; changing one side requires
        // changing the other.
        dest.writeInt(errorCode);
        dest.writeString(errorText);
    }

    public ApiError(Parcel parcel) {
        errorCode = parcel.readInt();
        errorText = parcel.readString();
    }

    public static final Parcelable.Creator<ApiError> CREATOR = new Parcelable.Creator<ApiError>() {

        @Override
        public ApiError createFromParcel(Parcel source) {
            return new ApiError(source);
        }

        @Override
        public ApiError[] newArray(int size) {
            return new ApiError[size];
        }
    };

    // Parcelable Methoden - ENDE

    public boolean contains (int[] arr, int value){
        // Linear scan over the list, shared by isNotLoggedIn, isAccessDenied and isLoginInvalid.
        for (int i: arr){
            if(i == value) return true;
        }
        return false;
    }
}
