/*
 * Feeds the settings items to the ListView, inflating each item's own layout.
 */
package com.velnenor.dualshockmanager.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ListAdapter extends ArrayAdapter<ControllerItem> {

    private LayoutInflater mInflater;

    public ListAdapter(Context c, List<ControllerItem> list) {
        // Resource 0 is never inflated because getView is overridden.
        super(c, 0, list);
        mInflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ControllerItem ci = getItem(position);
        // A new view is inflated on every call rather than reusing convertView. setView then
        // triggers the item's onNewViewSet and refresh.
        View v = mInflater.inflate(ci.getResourceId(), parent, false);
        ci.setView(v);
        return v;
    }
}
