/*
 * Base for the wizard pages, holding the parent activity reference and the close button they
 * share. On resume, a missing parent is fetched again through DS4WizardActivity.getInstance(), so
 * subclasses can use mParent from onResume onward.
 */
package com.velnenor.dualshockmanager.wizard;

import android.app.Fragment;
import android.util.Log;
import android.widget.Button;

abstract public class WizardFragment extends Fragment {
    // Debug
    protected static Boolean DBG = false;

    // Variable Definition
    protected DS4WizardActivity mParent;

    // Component
    protected Button mFinishButton;

    @Override
     public void onResume(){
        super.onResume();
        if (DBG) Log.d("ds4Wizard","WizardFragment.onResume()");
        if (mParent == null){
            if (DBG) Log.d("ds4Wizard","                         : mParent is null ...");
            mParent = DS4WizardActivity.getInstance();
        }
    }
}
