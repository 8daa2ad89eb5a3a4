/*
 * Shows the help layout in a fragment whose close button finishes the hosting activity.
 */
package com.velnenor.dualshockmanager.app;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.dualshockmanager.R;

public class HelpFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = HelpFragment.class.getSimpleName();
    private static Boolean DBG = false;

    private Button mExitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        if (DBG) Log.d(TAG, "HelpFragment.onCreateView()");
        View v = inflater.inflate(R.layout.app_help, container, false);

        mExitButton = (Button)v.findViewById(R.id.close_button);
        mExitButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Only the close button registers this listener, so any click here ends the help screen.
        getActivity().finish();
    }
}
