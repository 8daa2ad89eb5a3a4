package com.velnenor.dualshockmanager.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

/**
 * Hosts HelpFragment as the whole content view.
 */
public class HelpActivity extends Activity {
    private static final String TAG = HelpActivity.class.getSimpleName();
    private static Boolean DBG = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DBG) Log.d(TAG, "HelpActivity.onCreate()");
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation, the fragment manager restores the fragment,
        // and adding another would stack two.
        if (savedInstanceState == null) {

            // Create the Fragment to be placed in the content view of this Activity.
            Fragment startFragment = new HelpFragment();

            // Add the Fragment to this Activity's content view.
            getFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, startFragment)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Up navigation just finishes, returning to whatever started this activity.
     */
    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
}
