/*
 * Adapts a list of Parent groups, each holding TestNames children, for an ExpandableListView.
 * Group rows use the platform two-line expandable item and show the group's title in the first
 * line. Child rows use the platform two-line list item and show the test name above the report
 * status. Counts and items are read from the list handed to the constructor on every call, since
 * the adapter holds that list itself.
 */
package com.prisavan.NL;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyCustomAdapter extends BaseExpandableListAdapter {
    /**
     * Must not be null, because getGroupCount calls size() on it directly.
     */
    private ArrayList<Parent> mParent;

    public MyCustomAdapter(Context context, ArrayList<Parent> parent) {
        mParent = parent;
    }

    @Override
    public int getGroupCount() {
        return mParent.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each Parent's children list must have been set, because a Parent starts with it null and
        // this call would then fail.
        return mParent.get(groupPosition).getArrayChildren().size();
    }

    @Override
    public Parent getGroup(int groupPosition) {
        return mParent.get(groupPosition);
    }

    @Override
    public TestNames getChild(int groupPosition, int childPosition) {
        return mParent.get(groupPosition).getArrayChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are bare positions, so the first test of every visit has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled row is reused as it is, and only its text is replaced.
            view = View.inflate(viewGroup.getContext(), android.R.layout.simple_expandable_list_item_2, null);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(viewGroup.getContext(), android.R.layout.simple_list_item_2, null);
        }
        TestNames testname = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(android.R.id.text1)).setText(testname.getTestname());
        ((TextView) view.findViewById(android.R.id.text2)).setText(testname.getRptstatus());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
