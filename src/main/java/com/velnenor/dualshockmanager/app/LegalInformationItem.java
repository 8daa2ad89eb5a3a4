/*
 * Static legal information row: the layout is shown as inflated, and a refresh changes nothing.
 */
package com.velnenor.dualshockmanager.app;

public class LegalInformationItem extends SettingsItem {

    public LegalInformationItem(int type, int resourceId) {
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
