/*
 * Binds a caller-supplied list of CourseletSection to rows showing the translated title, an image
 * resource looked up from the section's image file name, and progress. Row clicks are forwarded to
 * an optional OnItemClickListener, passing the position as both position and id.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;

import java.util.List;

/**
 * One row per section, in list order: image, title and progress.
 */
public class CourseletSelectSectionAdapter extends BaseAdapter {

    Context context;
    /**
     * The caller's list is used as it stands; changes to it appear after notifyDataSetChanged.
     */
    List<CourseletSection> sections;
    AdapterView.OnItemClickListener onItemClickListener;

    public CourseletSelectSectionAdapter(Context context, List<CourseletSection> sections) {
        this.context = context;
        this.sections = sections;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_section, parent, false);

        CourseletSection section = sections.get(position);

        ((TextView) convertView.findViewById(R.id.textSectionTitle)).setText(Translator.getTranslation(section.getTitle()));
        ((ImageView) convertView.findViewById(R.id.imageSection)).setImageResource(Utility.getResourceFromFileName(section.getImage()));
        ((ProgressBar) convertView.findViewById(R.id.progressSection)).setProgress((int) (section.getProgress() * 100));

        // Only rows bound while a listener is set get a click handler. Setting the listener later
        // affects only rows bound after that.
        if (onItemClickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is passed as the id too, matching getItemId.
                    onItemClickListener.onItemClick((AdapterView<?>) parent, v, position, position);
                }
            });
        }

        return convertView;
    }
}
