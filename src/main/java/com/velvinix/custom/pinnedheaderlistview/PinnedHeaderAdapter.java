/*
 * Flattens a subclass's groups into the single row sequence BaseAdapter expects. getCount,
 * getItem, getItemId, getItemViewType and getView turn each list position into a group index and a
 * child index with getGroupPosition and getChildPosition, then call the group or child methods.
 * Each group method and its section counterpart call each other. A subclass must therefore
 * override at least one method of every pair that gets used, or the two calls recurse until the
 * stack overflows. Every position lookup walks the groups from the start.
 */
package com.velvinix.custom.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Lays groups out as one list: each group is a header row followed by its child rows. The same
 * adapter is spoken of as groups and children or as sections and items; a subclass fills in one
 * of the two families, and each method of the other family answers through it.
 */
public abstract class PinnedHeaderAdapter extends BaseAdapter {

    public int getGroupCount() {
        return getSectionCount();
    }

    public int getSectionCount() {
        return getGroupCount();
    }

    public int getChildrenCount(int groupPosition) {
        return getCountForSection(groupPosition);
    }

    public int getCountForSection(int section) {
        return getChildrenCount(section);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return getItem(groupPosition, childPosition);
    }

    public Object getItem(int section, int position) {
        return getChild(section, position);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return getItemId(groupPosition, childPosition);
    }

    public long getItemId(int section, int position) {
        return getChildId(section, position);
    }

    public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
        return getSectionHeaderView(groupPosition, convertView, parent);
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return getGroupView(section, convertView, parent);
    }

    public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        return getItemView(groupPosition, childPosition, convertView, parent);
    }

    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        return getChildView(section, position, convertView, parent);
    }

    /**
     * Header view types run from 0 to getGroupTypeCount() - 1; child view types are numbered
     * after them in the list.
     */
    public int getGroupViewType(int groupPosition) {
        return 0;
    }

    public int getChildViewType(int groupPosition, int childPosition) {
        return 0;
    }

    public int getGroupTypeCount() {
        return 1;
    }

    public int getChildTypeCount() {
        return 1;
    }

    /**
     * The group that the list row at position belongs to, whether the row is its header or one
     * of its children.
     */
    public int getGroupPosition(int position) {
        // Group g takes up getChildrenCount(g) + 1 rows, its header followed by its children.
        int groupPosition = 0;
        // Example: with groups of 2 and 3 children, position 4 is greater than 2, so 3 rows are
        // subtracted, leaving 1 in group 1. Since 1 is not greater than 3, the result is group 1.
        while (position > getChildrenCount(groupPosition)) {
            position -= getChildrenCount(groupPosition) + 1;
            groupPosition++;
        }
        return groupPosition;
    }

    /**
     * The index of the list row at position among its group's children, or -1 for a header row.
     */
    public int getChildPosition(int position) {
        int groupPosition = getGroupPosition(position);
        for (int i = 0; i < groupPosition; i++) {
            position -= getChildrenCount(i) + 1;
        }
        // After the earlier groups are subtracted, position is the offset within the group, where
        // 0 is the header. Example: with groups of 2 and 3 children, position 4 becomes 1, so the
        // result is child 0; position 3 gives -1, a header.
        return position - 1;
    }

    public boolean isGroupHeader(int position) {
        return getChildPosition(position) == -1;
    }

    public int getSectionForPosition(int position) {
        return getGroupPosition(position);
    }

    public int getPositionInSection(int position) {
        return getChildPosition(position);
    }

    public boolean isSectionHeader(int position) {
        return isGroupHeader(position);
    }

    /**
     * Whether the list row at position shows one of its section's items. Every child row does,
     * unless a subclass adds rows of its own.
     */
    public boolean isTaskItem(int position) {
        return !isGroupHeader(position);
    }

    @Override
    public int getCount() {
        int count = 0;
        // Groups of 2 and 3 children give 3 + 4 = 7 rows.
        for (int i = 0; i < getGroupCount(); i++) {
            count += getChildrenCount(i) + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        if (isGroupHeader(position)) {
            // Header rows carry no child item, so this returns null here and getItemId returns 0.
            return null;
        }
        return getChild(getGroupPosition(position), getChildPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (isGroupHeader(position)) {
            return 0;
        }
        return getChildId(getGroupPosition(position), getChildPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // Headers and children share one numbering of view types. With the defaults, headers are
        // type 0 and children are type 1.
        return getGroupTypeCount() + getChildTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isGroupHeader(position)) {
            return getGroupViewType(getGroupPosition(position));
        }
        return getGroupTypeCount() + getChildViewType(getGroupPosition(position), getChildPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isGroupHeader(position)) {
            return getGroupView(getGroupPosition(position), convertView, parent);
        }
        return getChildView(getGroupPosition(position), getChildPosition(position), convertView, parent);
    }
}
