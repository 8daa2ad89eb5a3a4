/*
 * Sets the wizard row's enabled, clickable and focusable flags from a connection state. Connected
 * leaves the row disabled but clickable, so it takes the tap itself. Disconnected enables the row
 * and leaves taps to the list, which launches the wizard.
 */
package com.velnenor.dualshockmanager.app;

public class WizardItem extends SettingsItem {
    private boolean mConnectionState = false;

    public WizardItem(int type, int resourceId) {
        super(type, resourceId);
    }

    @Override
    protected void onNewViewSet() {
        refresh();
    }

    @Override
    protected void onRefresh() {
        if (mConnectionState) {
            mView.setEnabled(false);
            mView.setClickable(true);
            mView.setFocusable(true);
        } else {
            mView.setEnabled(true);
            mView.setClickable(false);
            mView.setFocusable(false);
        }
    }

    public void setConnectionState(boolean state) {
        if (mConnectionState != state) {
            mConnectionState = state;
            refresh();
        }
    }
}
