/*
 * Builds a flat list of pool courselets that have a not-completed CourseletResult for the current
 * user and the section's login. Three parallel lists hold the courselet, its section and its
 * unread count at the same position. Within each section, courselets with unread results come
 * first and the rest follow, each group in encounter order. Sticky headers group rows by the
 * section's index in the pool, and clicks are passed to the CourseletItemClickInterface by
 * position.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.interfaces.CourseletItemClickInterface;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The marked (assigned) courselets that are not completed yet, under a sticky header per pool
 * section, unread ones first. The data is read again on every notifyDataSetChanged.
 */
public class CourseletMarkedSectionAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    Context context;
    CourseletItemClickInterface itemClickInterface;

    /**
     * These three lists always have the same length, because load inserts into all three at the
     * same position.
     */
    List<Courselet> courses = new ArrayList<>();
    List<CourseletSection> sectionOfCourse = new ArrayList<>();
    List<Integer> unreadOfCourse = new ArrayList<>();

    public CourseletMarkedSectionAdapter(Context context) {
        this.context = context;
        // Loaded in the constructor, so getCount is valid before the list view first asks.
        load();
    }

    public void setItemClickInterface(CourseletItemClickInterface itemClickInterface) {
        this.itemClickInterface = itemClickInterface;
    }

    public List<Courselet> getCourses() {
        return courses;
    }

    private void load() {
        courses.clear();
        sectionOfCourse.clear();
        unreadOfCourse.clear();

        List<CourseletSection> pool = StructureLoader.getInstance().getPool();

        for (CourseletSection section : pool) {

            // Open results of this section's login, by courselet id
            Map<String, CourseletResult> results = new HashMap<>();
            // Completed results are dropped, so completed courselets are never listed. If two rows
            // share a courselet id, the last one read wins.
            for (AbstractModelObject row : DataSource.readList("CourseletResult", "user = ? AND login = ?",
                    LoginStore.getCurrentLoginString(), section.getLogin())) {
                CourseletResult result = (CourseletResult) row;
                if (!result.getCompleted())
                    results.put(result.getCourseletId(), result);
            }

            // Unread ones go before the read ones of the section
            int firstRead = courses.size();
            for (CourseletUnit unit : section.getUnits()) {
                for (Courselet courselet : unit.getCourselets()) {
                    CourseletResult result = results.get(courselet.getId());
                    // Courselets without an open result for this login are not shown.
                    if (result == null)
                        continue;

                    // Unread rows go to firstRead, which then moves past them; read rows are
                    // appended. Example, starting with an empty list: A (read) goes to 0, giving
                    // [A]; B (unread) goes to 0, giving [B, A]; C (unread) goes to 1, giving [B,
                    // C, A].
                    int position = result.getUnread() > 0 ? firstRead++ : courses.size();
                    courses.add(position, courselet);
                    sectionOfCourse.add(position, section);
                    unreadOfCourse.add(position, result.getUnread());
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads before the superclass call, so the list view redraws from fresh data.
        load();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change when load reorders rows.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_courselet, parent, false);

        ((TextView) convertView.findViewById(R.id.textCourseletTitle)).setText(Translator.getTranslation(courses.get(position).getTitle()));
        convertView.findViewById(R.id.viewUnread).setVisibility(unreadOfCourse.get(position) > 0 ? View.VISIBLE : View.GONE);

        // The listener is set again on each bind, so a recycled view reports its current position.
        // itemClickInterface must be set before the first click.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickInterface.onItemClick(position);
            }
        });

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_header_section, parent, false);

        ((TextView) convertView.findViewById(R.id.textSectionHeader)).setText(Translator.getTranslation(sectionOfCourse.get(position).getTitle()));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows of the same section get the same pool index, which makes them share one sticky
        // header. indexOf matches sections by equals.
        return StructureLoader.getInstance().getPool().indexOf(sectionOfCourse.get(position));
    }
}
