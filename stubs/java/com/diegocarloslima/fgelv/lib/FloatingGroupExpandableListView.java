// Stand-in for the floating-group expandable list
// (com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView), which no registry serves.
// It is a plain ExpandableListView (the floating copy of the open group's header is not drawn);
// like the library it takes its data through a WrapperExpandableListAdapter.
package com.diegocarloslima.fgelv.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Takes any adapter; the library throws IllegalArgumentException unless it is a
 * WrapperExpandableListAdapter.
 */
public class FloatingGroupExpandableListView extends ExpandableListView {
    public FloatingGroupExpandableListView(Context context) {
        super(context);
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
