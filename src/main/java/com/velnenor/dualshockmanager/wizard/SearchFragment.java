/*
 * Wizard page shown while searching for a controller. It has an underlined help text that opens a
 * help dialog and a close button that goes back. On resume, if the parent still reports a help
 * dialog, that dialog is suspended and launched again from this page's new help view. onConnecting
 * hides the close button once a connection is under way.
 */
package com.velnenor.dualshockmanager.wizard;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.dualshockmanager.R;

public class SearchFragment extends WizardFragment implements View.OnClickListener {
    // Component
    private TextView mHelpTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DBG) Log.d("ds4Wizard","SearchFragment.onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DBG) Log.d("ds4Wizard","SearchFragment.onCreateView()");
        View v = inflater.inflate(R.layout.ds4wizard_item, container, false);

        if (v == null) {
            v = getView();
        }

        // Underline the light bar help text
        mHelpTextView = (TextView) v.findViewById(R.id.lightbar_txt);
        mHelpTextView.setClickable(true);
        mHelpTextView.setOnClickListener(this);
        SpannableString s = new SpannableString(mHelpTextView.getText());
        // Spanning from 0 to the full length underlines the whole help string, so it reads as a
        // link.
        s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
        mHelpTextView.setText(s);

        mFinishButton    = (Button) v.findViewById(R.id.close_button);
        mFinishButton.setText(R.string.ps4_controller_strings_close_txt);
        mFinishButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume(){
        // super.onResume must run first because it restores mParent, which the lines below use.
        super.onResume();

        if (DBG) Log.d("ds4Wizard","SearchFragment.onResume()");

        if (mParent.isExistHelpDialog() == true){
            if (DBG) Log.d("ds4Wizard","replace help dialog");
            if (DBG) Log.d("ds4Wizard","mHelpTextView is " + (mHelpTextView == null ? "null" : "not null"));
            // The old dialog is suspended before a new one is launched from the freshly created
            // help view.
            mParent.suspendHelpDialog();
            mParent.launchHelpDialog(mHelpTextView);
        }else{
            if (DBG) Log.d("ds4Wizard","no need help dialog");
        }
    }

    @Override
    public void onClick (View v) {
        if (DBG) Log.d("ds4Wizard","SearchFragment.onClick()");

        if(v.getId() == R.id.close_button){
            mParent.doBack();
        }else
        if(v.getId() == R.id.lightbar_txt){
            // The tapped help text view is passed on to launchHelpDialog.
            mParent.launchHelpDialog(v);
        }
    }

    public void onConnecting () {
        if (DBG) Log.d("ds4Wizard","SearchFragment.onConnecting()");
        // Assumes onCreateView has already run, since that is where mFinishButton is assigned.
        mFinishButton.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (DBG) Log.d("ds4Wizard","SearchFragment.onDestory()");
        mParent = null;

    }
}
