/*
 * Holds the data behind a two-level list: an ordered list of header strings and a map from each
 * header to its rows, and answers the expandable list's queries from them. A group position
 * indexes the header list and a child position indexes that header's row list, so subclasses need
 * only supply the views.
 */
package com.sytetix.android.ui.directory.adapter;

import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An expandable list of rows grouped under headers: the headers in order, and each header's rows.
 */
public abstract class GroupedListAdapter<T> extends BaseExpandableListAdapter {

    protected List<String> listHeaders;
    protected Map<String, List<T>> headerToItemsMap;

    protected GroupedListAdapter(List<String> listHeaders, Map<String, List<T>> headerToItemsMap) {
        // The header list is copied, so later changes to the caller's list don't show until
        // setListHeaders is called again; the map is kept as given.
        this.listHeaders = new ArrayList<String>(listHeaders);
        this.headerToItemsMap = headerToItemsMap;
    }

    public void setListHeaders(List<String> listHeaders) {
        this.listHeaders = new ArrayList<String>(listHeaders);
    }

    public void setHeaderToItemsMap(Map<String, List<T>> headerToItemsMap) {
        // A null map becomes an empty one, so every group then reports no rows.
        this.headerToItemsMap = headerToItemsMap != null ? headerToItemsMap : new HashMap<String, List<T>>();
    }

    protected List<T> getGroupList(int groupPosition) {
        // A header with no entry in the map, or one mapped to null, gives a fresh empty list, so
        // getChildrenCount returns 0 for it.
        List<T> list = headerToItemsMap.get(listHeaders.get(groupPosition));
        return list != null ? list : new ArrayList<T>();
    }

    @Override
    public int getGroupCount() {
        return listHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroupList(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return listHeaders.get(groupPosition);
    }

    /** The row's item, or null for a position out of the list. */
    @Override
    public T getChild(int groupPosition, int childPosition) {
        if (groupPosition < 0 || groupPosition >= listHeaders.size()) {
            return null;
        }
        List<T> list = getGroupList(groupPosition);
        return childPosition >= 0 && childPosition < list.size() ? list.get(childPosition) : null;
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
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
