/*
 * Feeds an ExpandableListView with one header per FlattenedPerformanceList and one row per
 * performance in that list, each row colored by whether AppState reports it selected. Group
 * positions index performance_lists and child positions index each list's performances, so both
 * map straight onto list indexes. Each header render expands its own group, so the list shows all
 * rows. Selection lives in the AppState singleton rather than in the adapter or the rows, and the
 * row checkbox only mirrors it.
 */
package com.garvivex.android.checkinapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.checkinapp.model.FlattenedPerformance;
import com.garvivex.android.checkinapp.model.FlattenedPerformanceList;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.ui.TLTextView;

import java.util.ArrayList;

/**
 * An expandable list adapter that shows performances grouped into sections
 * (such as upcoming and past), marking the selected ones.
 * 
 */
public class PerformanceListAdapter extends BaseExpandableListAdapter {

    /**
     * Shared singleton read for each row to decide its selected look; this adapter only reads it.
     */
    private AppState app_state = AppState.getInstance();

    private Context context;

    /**
     * Replaced by the constructor argument; getGroupCount treats a null list as zero groups, while
     * the other lookups index it directly.
     */
    public ArrayList<FlattenedPerformanceList> performance_lists = new ArrayList<FlattenedPerformanceList>();

    public PerformanceListAdapter(Context context, ArrayList<FlattenedPerformanceList> performance_lists) {

        super();

        this.context = context;
        this.performance_lists = performance_lists;
    }

    @Override
    public FlattenedPerformance getChild(int groupPosition, int childPosition) {
        return this.performance_lists.get(groupPosition).performances.get(childPosition);
    }

    /**
     * Child ids are only positions within their group, so the same id repeats across groups;
     * hasStableIds returns false to match.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Each row stores its performance both as the row's tag and as the checkbox's tag, so click
     * handling can recover the performance from either view.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        FlattenedPerformance child = getChild(groupPosition, childPosition);
        TLTextView topTextView, // textview above the list item
                bottomTextView; // textview below the list item
        CompoundButton checkBox; // checkbox within the list item

        // Reuse the recycled row view when one is given.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.checkinapp_generic_list_item, null);
        }

        // Set data for this view
        convertView.setTag(child);
        topTextView = (TLTextView) convertView.findViewById(R.id.toptext);
        if (null != topTextView)
            topTextView.setText(child.event_name);

        bottomTextView = (TLTextView) convertView.findViewById(R.id.bottomtext);
        if (null != bottomTextView) {
            bottomTextView.setText(child.formattedStartLocal());
        }

        // Selected rows get a light green background with white text; others get a white
        // background with a black title and a dark grey start time.
        if (app_state.performanceIsSelected(child)) {
            convertView.setBackgroundResource(R.color.light_green);
            topTextView.setTextColor(context.getResources().getColor(R.color.white));
            bottomTextView.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            convertView.setBackgroundResource(R.color.white);
            topTextView.setTextColor(context.getResources().getColor(R.color.black));
            bottomTextView.setTextColor(context.getResources().getColor(R.color.dark_grey));
        }

        // The checked state is set on every bind, so a recycled row never keeps the previous
        // performance's tick.
        checkBox = (CompoundButton) convertView.findViewById(R.id.selectedCheckBox);
        if (null != checkBox) {
            checkBox.setTag(child);
            checkBox.setChecked(app_state.performanceIsSelected(child));
            checkBox.setVisibility(View.VISIBLE);

            // The checkbox only shows the selection state.
            checkBox.setClickable(false);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.performance_lists.get(groupPosition).performances.size();
    }

    @Override
    public FlattenedPerformanceList getGroup(int groupPosition) {
        return this.performance_lists.get(groupPosition);
    }

    /**
     * A null list yields zero groups, so the view shows nothing instead of indexing into it.
     */
    @Override
    public int getGroupCount() {
        return this.performance_lists != null ? this.performance_lists.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.checkinapp_events_section_header, null);

        }

        FlattenedPerformanceList list = getGroup(groupPosition);
        // Only the types "upcoming" and "past" set a background; any other type keeps whatever the
        // layout or a recycled header already had.
        LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.event_header);

        // set background
        if (list.type.equals("upcoming")) {
            ll.setBackgroundResource(R.color.light_magenta);
        } else if (list.type.equals("past")) {
            ll.setBackgroundResource(R.color.black);
        }

        // set text
        TLTextView tv = (TLTextView) convertView.findViewById(R.id.event_header_text);
        tv.setText(list.label);

        // Always expand group
        ExpandableListView expandableListView = (ExpandableListView) parent;
        // Expanding here reopens every group whenever its header is drawn, so a collapse by the
        // user is undone on the next redraw; the parent must be an ExpandableListView for this
        // cast.
        expandableListView.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
