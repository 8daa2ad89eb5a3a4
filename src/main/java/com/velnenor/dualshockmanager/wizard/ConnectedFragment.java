/*
 * Final wizard page, shown once the controller is connected; its close button asks the parent
 * wizard activity to go back. The parent reference is filled in by WizardFragment.onResume and
 * dropped in onDestroy.
 */
package com.velnenor.dualshockmanager.wizard;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.dualshockmanager.R;

public class ConnectedFragment extends WizardFragment implements View.OnClickListener {
    // Component
    private ImageView mFinishImage;
    private TextView mTextTitle;
    private TextView mTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DBG) Log.d("ds4Wizard", "Connedted.onCreateView()");
        View v = inflater.inflate(R.layout.ds4wizard_connected, container, false);

        mFinishImage = (ImageView) v.findViewById(R.id.connected_image);
        mTextTitle = (TextView) v.findViewById(R.id.connected_title);
        mTextView =  (TextView) v.findViewById(R.id.connected_desc);

        // mFinishButton is declared in WizardFragment and shared with the other wizard pages.
        mFinishButton = (Button) v.findViewById(R.id.close_button);
        mFinishButton.setText(R.string.ps4_controller_strings_close_txt);
        mFinishButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick (View v) {
        if (DBG) Log.d("ds4Wizard","ConnectedFragment.onClick()");

        if(v.getId() == R.id.close_button){
            if (DBG) Log.d("ds4Wizard","                        :skip tap!!!");
            // mParent is set in WizardFragment.onResume, so this relies on the fragment having
            // resumed before the tap.
            mParent.doBack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (DBG) Log.d("ds4Wizard","ConnectedFragment.onDestory()");
        // Cleared so the destroyed fragment stops referring to the activity; a new page instance
        // looks it up again on resume.
        mParent = null;

    }
}
