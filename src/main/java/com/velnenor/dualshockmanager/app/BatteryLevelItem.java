/*
 * Shows the controller's battery row. The level arrives as a status bar icon resource id, and
 * onRefresh maps it to the row's text and list icon. Any other id, including the initial -1, shows
 * the not-available text, hides the icon and disables the row. setBatteryLevel stores the id and
 * redraws only when a view is attached. Otherwise the refresh in onNewViewSet applies the stored
 * id once the adapter hands over a row.
 */
package com.velnenor.dualshockmanager.app;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.dualshockmanager.R;

public class BatteryLevelItem extends SettingsItem {

    private static Boolean DBG = false;
    /**
     * -1 matches no icon id, so before the first update the row reads as not available.
     */
    private int mBatteryLevelIcon = -1;

    public BatteryLevelItem(int type, int resourceId) {
        super(type, resourceId);
    }

    @Override
    protected void onNewViewSet() {
        refresh();
    }

    public void setBatteryLevel(int res) {
        if (mBatteryLevelIcon != res) {
            mBatteryLevelIcon = res;
        }
        // With no view yet, the stored id waits until onNewViewSet refreshes the row.
        if (mView != null) {
            refresh();
        }
    }

    @Override
    protected void onRefresh() {
        if (DBG)
            Log.d("ds4WizardSetting", "BatteryLevelItem.onRefresh()");
        TextView tv = (TextView)mView.findViewById(R.id.battery_desc_text);
        ImageView iv = (ImageView)mView.findViewById(R.id.battery_image_icon);
        boolean enabled;
        // Visibility and enabled are reset on each pass because the default branch hides the icon
        // and disables the row. Without this reset, a later valid level would stay hidden.
        iv.setVisibility(View.VISIBLE);
        enabled = true;

        // The level is identified by the status bar icon resource id
        switch (mBatteryLevelIcon) {
        case R.drawable.ps4_controller_battery_empty_status_bar_icn:
            if (DBG)
                Log.d("ds4WizardSetting", "battery empty status");
            tv.setText(R.string.ps4_controller_strings_battery_empty_txt);
            iv.setImageResource(R.drawable.ps4_controller_battery_empty_list_icn);
            break;
        case R.drawable.ps4_controller_battery_low_status_bar_icn:
            if (DBG)
                Log.d("ds4WizardSetting", "battery low status");
            tv.setText(R.string.ps4_controller_strings_battery_low_txt);
            iv.setImageResource(R.drawable.ps4_controller_battery_low_list_icn);
            break;
        case R.drawable.ps4_controller_battery_medium_status_bar_icn:
            if (DBG)
                Log.d("ds4WizardSetting", "battery medium status");
            tv.setText(R.string.ps4_controller_strings_battery_medium_txt);
            iv.setImageResource(R.drawable.ps4_controller_battery_medium_list_icn);
            break;
        case R.drawable.ps4_controller_battery_high_status_bar_icn:
            if (DBG)
                Log.d("ds4WizardSetting", "battery high status");
            tv.setText(R.string.ps4_controller_strings_battery_high_txt);
            iv.setImageResource(R.drawable.ps4_controller_battery_high_list_icn);
            break;
        case R.drawable.ps4_controller_battery_charging_status_bar_icn:
            if (DBG)
                Log.d("ds4WizardSetting", "battery charging");
            tv.setText(R.string.ps4_controller_strings_battery_charging_txt);
            iv.setImageResource(R.drawable.ps4_controller_battery_charging_list_icn);
            break;

        // Reached for -1 and for any id not listed above; for example, a disconnect passes -1 and
        // lands here.
        default:
            if (DBG)
                Log.d("ds4WizardSetting", "battery item disable");
            tv.setText(R.string.ps4_controller_strings_battery_na_txt);
            iv.setImageDrawable(null);
            iv.setVisibility(View.INVISIBLE);
            enabled = false;
            break;
        }

        // False only in the default case, so only a row with no known level is greyed out.
        mView.setEnabled(enabled);
    }
}
