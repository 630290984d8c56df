/*
 * Feeds an expandable side menu in which each group entry can hold a list of child entries, found
 * by using the group object as a key in a map. Group and child rows show the Spanish label when
 * the device language is Spanish and the English label otherwise. Each row shows either a local
 * drawable or a remote image fetched by Glide with disk caching. Colors mark the selected entry: a
 * group is highlighted when it is selected with child index -1, and a child when both its group
 * and child positions match. Unlike the other adapters, rows reuse convertView when the list
 * passes one back.
 */
package com.pellavo.paythunderexpress.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SubmenuAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<AdminURL> groups;
    /**
     * A group with no entry in the map counts as having no children.
     */
    private HashMap<AdminURL, List<AdminURL>> childrenByGroup;
    ExpandableListView listView;
    /**
     * -1 means nothing selected; for the child index, -1 with a matching group means the group row
     * itself is selected.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;

    public SubmenuAdapter(Context context, List<AdminURL> groups, HashMap<AdminURL, List<AdminURL>> childrenByGroup, ExpandableListView listView, int groupPosition, int childPosition) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.listView = listView;
        this.selectedGroup = groupPosition;
        this.selectedChild = childPosition;
    }

    @Override
    public int getGroupCount() {
        // Logs on every call, and the list calls this often during layout.
        AppUtils.logMessage("GROUPCOUNT", String.valueOf(groups.size()));
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A missing child list gives 0 rather than failing, so such groups expand to nothing.
        return (childrenByGroup.get(groups.get(groupPosition)) == null) ? 0 : childrenByGroup.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this has no guard, so it needs a child list to exist for the
        // group.
        AppUtils.logMessage("CHILD", childrenByGroup.get(groups.get(groupPosition)).get(childPosition).toString());
        return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which change when the lists change, so they are reported as not
        // stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        AdminURL group = (AdminURL) getGroup(groupPosition);

        // A recycled view is kept and every field below is set again, so values from a previous
        // group do not carry over.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listheader2, null);
        }

        TextView submenuName = (TextView) convertView.findViewById(R.id.submenu);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iconimage2);
        submenuName.setTypeface(null, Typeface.BOLD);

        // Compares only the language code, so any Spanish locale, whatever its country, gets the
        // Spanish label.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ES")) {
            submenuName.setText(group.getMenu());
        } else {
            submenuName.setText(group.getMenu_en());
        }

        // A drawable id of -1 means load the image URL through Glide, caching all versions on
        // disk; any other value is used as a resource id.
        if (group.getDrawable_id() == -1) {
            Glide.with(context)
                .load(group.getImg())
                .placeholder(R.drawable.abc_btn_radio_material)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(icon);
        } else {
            icon.setImageDrawable(context.getResources().getDrawable(group.getDrawable_id()));
        }

        ImageView down = (ImageView) convertView.findViewById(R.id.arrow_indicator);

        try {
            // The arrow shows whenever a child list exists, even an empty one, but it is given an
            // up or down image only when there is at least one child.
            if (childrenByGroup.get(groups.get(groupPosition)) != null) {
                down.setVisibility(View.VISIBLE);
                if (getChildrenCount(groupPosition) > 0) {
                    if (isExpanded) {
                        down.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_up));
                    } else {
                        down.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_down));
                    }
                }
            } else {
                // INVISIBLE rather than GONE keeps the arrow's space, so labels line up across
                // groups.
                down.setVisibility(View.INVISIBLE);
                AppUtils.logMessage("### Error", " -NULL-");
            }
        } catch (Throwable t) {
            AppUtils.logMessage("### Error", t.getMessage());
        }


        // A group is highlighted only while no child is selected, so selecting a child highlights
        // the child row instead of its group.
        if (selectedGroup == groupPosition && selectedChild == -1) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.primary_alpha));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.primary_header));
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final AdminURL child = (AdminURL) getChild(groupPosition, childPosition);

        // A recycled child row is refilled completely below, so only the layout is inflated once.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_submenu, null);


        }
        TextView txtListChild = (TextView) convertView.findViewById(R.id.submenu);

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ES")) {
            txtListChild.setText(child.getMenu());
        } else {
            txtListChild.setText(child.getMenu_en());
        }

        ImageView icono = (ImageView) convertView.findViewById(R.id.iconimage2);
        if (child.getDrawable_id() == -1) {
            Glide.with(context)
                .load(child.getImg())
                .placeholder(R.drawable.abc_btn_radio_material)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(icono);
        } else {
            icono.setImageDrawable(context.getResources().getDrawable(child.getDrawable_id()));
        }

        AppUtils.logMessage("+++ GROUP_POSITION", " " + selectedGroup);
        AppUtils.logMessage("+++ CHILD_POSITION", " " + selectedChild);
        AppUtils.logMessage("+++ groupPosition", " " + groupPosition);
        AppUtils.logMessage("+++ childPosition", " " + childPosition);

        // Both indexes must match, since child positions repeat from 0 in every group.
        if (selectedGroup == groupPosition && selectedChild == childPosition) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.primary_alpha));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.primary_header));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be selected, so taps reach the list's child click handling.
        return true;
    }

}
