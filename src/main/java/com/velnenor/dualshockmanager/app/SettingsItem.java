/*
 * Base for the list rows: holds the layout id and the current row view. It calls onNewViewSet only
 * when a different view is set and runs onRefresh only while a view is attached, so subclasses may
 * assume mView is non-null there.
 */
package com.velnenor.dualshockmanager.app;

import android.view.View;

public abstract class SettingsItem implements ControllerItem {
    protected int mType;
    protected int mResourceId;
    protected View mView;

    public SettingsItem(int type, int resourceId) {
        mType = type;
        mResourceId = resourceId;
    }

    @Override
    public int getResourceId() {
        return mResourceId;
    }

    @Override
    public void setView(View view) {
        if (mView != view) {
            mView = view;
            onNewViewSet();
        }
    }

    protected void refresh() {
        if (mView != null)
            onRefresh();
    }

    protected abstract void onNewViewSet();

    protected abstract void onRefresh();
}
