/*
 * Shows a tutor's profile from the User passed to setModerator, which must be set before the view
 * is built since onCreateView reads it without a null check. Notes are rendered as HTML, the
 * picture is loaded with Picasso, and the label and value views for empty notes, company, first
 * name and last name are hidden. updateTranslations fills the labels through the MasterFragment
 * helpers.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.Map;

public class FragmentTutorDetail extends MasterFragment {

    User moderator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_tutordetail, container, false);

        ((TextView) mView.findViewById(R.id.textFullname)).setText(moderator.getFullname());
        ((TextView) mView.findViewById(R.id.textFirstname)).setText(moderator.getFirstname());
        ((TextView) mView.findViewById(R.id.textLastname)).setText(moderator.getLastname());
        ((TextView) mView.findViewById(R.id.textGender)).setText(moderator.getGender());
        ((TextView) mView.findViewById(R.id.textCompany)).setText(moderator.getCompany());

        String language = moderator.getFirstLanguage();

        Map<String, String> languages = StructureLoader.getInstance().getVhsLanguages();

        if (languages.containsKey(language)) {
            language = languages.get(language);
        }

        if (moderator.getNotes() != null) {
            ((TextView) mView.findViewById(R.id.textAbout)).setText(Html.fromHtml(moderator.getNotes()));
        }

        ImageView imageTutor = mView.findViewById(R.id.imageTutor);

        Picasso.get().load(moderator.getImageUrl()).into(imageTutor);

        // A null or empty value hides the value view together with its label and section header,
        // so no empty section remains.
        if (moderator.getNotes() == null || moderator.getNotes().isEmpty() == true ) {
            mView.findViewById(R.id.textAbout).setVisibility(View.GONE);
            mView.findViewById(R.id.textTutorAbout).setVisibility(View.GONE);
            mView.findViewById(R.id.textAboutHeader).setVisibility(View.GONE);
        }

        if (moderator.getCompany() == null || moderator.getCompany().isEmpty() == true) {
            mView.findViewById(R.id.textCompany).setVisibility(View.GONE);
            mView.findViewById(R.id.textTutorOrganisation).setVisibility(View.GONE);
            mView.findViewById(R.id.textOrgaHeader).setVisibility(View.GONE);
        }

        if (moderator.getFirstname() == null || moderator.getFirstname().isEmpty() == true) {
            mView.findViewById(R.id.textTutorFirstname).setVisibility(View.GONE);
            mView.findViewById(R.id.textFirstname).setVisibility(View.GONE);
        }

        if (moderator.getLastname() == null || moderator.getLastname().isEmpty() == true) {
            mView.findViewById(R.id.textTutorLastname).setVisibility(View.GONE);
            mView.findViewById(R.id.textLastname).setVisibility(View.GONE);
        }

        return mView;
    }

    @Override
    public void updateTranslations() {
        // The parent's translations run first, then this page's labels are set from their
        // translation keys.
        super.updateTranslations();

        ((TextView) mView.findViewById(R.id.textGender)).setText(moderator.getGender());

        translateTextView(R.id.labelFullname, "tutor_display_name");
        translateTextView(R.id.textTutorFirstname, "tutor_firstname");
        translateTextView(R.id.textTutorLastname, "tutor_lastname");
        translateTextView(R.id.textTutorOrganisation, "tutor_organisation");
        translateTextView(R.id.textTutorGender, "tutor_gender");
        translateTextView(R.id.textTutorAbout, "tutor_about_2");
        translateTextView(R.id.textPersonTitle, "settings_person_data");
        translateTextView(R.id.textAboutHeader, "tutor_about");
        translateTextView(R.id.textOrgaHeader, "tutor_orga_header");
    }

    public void setModerator(User moderator) {
        this.moderator = moderator;
    }
}
