/*
 * Static help row: its layout needs no updates, so onRefresh does nothing.
 */
package com.velnenor.dualshockmanager.app;

public class HelpItem extends SettingsItem {

    public HelpItem(int type, int resourceId) {
        super(type, resourceId);
    }

    @Override
    protected void onNewViewSet() {
        refresh();
    }

    @Override
    protected void onRefresh() {
    }
}
