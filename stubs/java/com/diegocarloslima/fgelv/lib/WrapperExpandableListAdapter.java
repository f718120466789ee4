// Stand-in for the floating-group expandable list's adapter wrapper
// (com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter), which no registry serves. It
// hands every call on to the wrapped adapter, data-set observers included, so the wrapped
// adapter's notifyDataSetChanged refreshes the list.
package com.diegocarloslima.fgelv.lib;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

public class WrapperExpandableListAdapter extends BaseExpandableListAdapter {
    private final BaseExpandableListAdapter wrapped;

    public WrapperExpandableListAdapter(BaseExpandableListAdapter adapter) {
        this.wrapped = adapter;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        wrapped.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        wrapped.notifyDataSetInvalidated();
    }

    @Override
    public int getGroupCount() {
        return wrapped.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return wrapped.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return wrapped.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return wrapped.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return wrapped.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return wrapped.getChildId(groupPosition, childPosition);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return wrapped.getCombinedGroupId(groupId);
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return wrapped.getCombinedChildId(groupId, childId);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return wrapped.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        return wrapped.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return wrapped.isChildSelectable(groupPosition, childPosition);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        wrapped.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        wrapped.onGroupCollapsed(groupPosition);
    }

    @Override
    public int getGroupType(int groupPosition) {
        return wrapped.getGroupType(groupPosition);
    }

    @Override
    public int getGroupTypeCount() {
        return wrapped.getGroupTypeCount();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return wrapped.getChildType(groupPosition, childPosition);
    }

    @Override
    public int getChildTypeCount() {
        return wrapped.getChildTypeCount();
    }
}
