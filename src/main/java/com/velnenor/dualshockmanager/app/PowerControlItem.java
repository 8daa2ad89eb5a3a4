/*
 * Keeps the connection row's title, description, clickability and enabled state in step with a
 * connection flag pushed in by the settings activity. The two TextViews are looked up from each
 * new row view, and the row is redrawn whenever the view or the flag changes.
 */
package com.velnenor.dualshockmanager.app;

import android.content.Context;
import android.widget.TextView;

import com.velnenor.dualshockmanager.R;

/**
 * Connection row. Connected shows connected text and takes the list's tap; disconnected shows
 * not-connected text and is disabled, and clickable so that it swallows the tap.
 */
public class PowerControlItem extends SettingsItem {
    /**
     * Cached from the current row and fetched again in onNewViewSet, so they point into the view
     * most recently set.
     */
    private TextView mTitleText;
    private TextView mDescText;

    private boolean mCurrentState = false;

    public PowerControlItem(int type, int resourceId, Context c) {
        super(type, resourceId);
    }

    @Override
    protected void onNewViewSet() {
        mTitleText = (TextView)mView.findViewById(R.id.item_connection_info_title);
        mDescText = (TextView)mView.findViewById(R.id.connection_info_desc);
        refresh();
    }

    public void setConnectionState(boolean state) {
        // Redraws only on a change. Because the flag starts false, an early false call draws
        // nothing until a view is set.
        if (mCurrentState != state) {
            mCurrentState = state;
            refresh();
        }
    }

    @Override
    protected void onRefresh() {
        if (mView != null) {
            if (mTitleText == null)
                mTitleText = (TextView)mView.findViewById(R.id.item_connection_info_title);
            if (mDescText == null)
                mDescText = (TextView)mView.findViewById(R.id.connection_info_desc);

            if (mCurrentState == true) {
                mTitleText.setText(R.string.ps4_controller_strings_connected_title_txt);
                mDescText.setText(R.string.ps4_controller_strings_connected_desc_txt);
                mView.setClickable(false);
            } else {
                mTitleText.setText(R.string.ps4_controller_strings_not_connected_title_txt);
                mDescText.setText(R.string.ps4_controller_strings_not_connected_desc_txt);
                mView.setClickable(true);
            }

            mView.setEnabled(mCurrentState);
        }
    }
}
