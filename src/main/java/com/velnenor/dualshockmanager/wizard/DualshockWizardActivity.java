/*
 * Start screen with two controller images. The DualShock 4 image opens the settings activity in
 * this package, and the DualShock 3 image launches a settings activity in another package by
 * explicit class name. Both images shrink slightly while pressed or focused, as button feedback.
 * Touch and focus listeners drive that scaling through ImageButtonSizeChange, while clicks still
 * reach onClick because onTouch never consumes events.
 */
package com.velnenor.dualshockmanager.wizard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.dualshockmanager.R;
import com.velnenor.dualshockmanager.app.DualshockSettingsActivity;

public class DualshockWizardActivity extends Activity
                        implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener {
    // Debug
    private static Boolean DBG = false;

    // Component
    private ImageView mDualshock4Image;
    private ImageView mDualshock3Image;

    // Control data
    private MotionEvent mLastMotion = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDualshock4Image = (ImageView)findViewById(R.id.ds4_image);
        mDualshock3Image = (ImageView)findViewById(R.id.ds3_image);

        // Being focusable lets D-pad or keyboard focus reach the images, and onFocusChange turns
        // that focus into the pressed look.
        mDualshock4Image.setClickable(true);
        mDualshock4Image.setFocusable(true);
        mDualshock4Image.setOnClickListener(this);
        mDualshock4Image.setOnTouchListener(this);
        mDualshock4Image.setOnFocusChangeListener(this);

        mDualshock3Image.setClickable(true);
        mDualshock3Image.setFocusable(true);
        mDualshock3Image.setOnClickListener(this);
        mDualshock3Image.setOnTouchListener(this);
        mDualshock3Image.setOnFocusChangeListener(this);
    }

    @Override
    public boolean onNavigateUp() {
        if (DBG) Log.d("ds4Wizard","onNavigateUp()");

        // Up navigation simply closes this screen and reports the event as handled.
        finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ds4_image) {
            Intent intent = new Intent(getApplicationContext(), DualshockSettingsActivity.class);
            // Started for a result with request code 0.
            startActivityForResult(intent, 0);
        } else if (view.getId() == R.id.ds3_image) {
            Intent intent = new Intent();
            // The DualShock 3 screen belongs to another package. When that package is absent,
            // the tap does nothing.
            intent.setClassName("com.sony.nfx.service.WirelessControllerManagerService",
                    "com.velnenor.dualshock.manager.app.SettingsActivity");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * pressed true scales the image down to 0.97 for a pressed look, and false restores 1.0. Views
     * other than the two images are ignored.
     */
    public void ImageButtonSizeChange(View view, Boolean pressed ) {
        ImageView targetImage = null;

        if(view.getId() == R.id.ds4_image){
            if (DBG) Log.d("ds4Wizard","Dualshock 4 button change");
            targetImage = mDualshock4Image;
        }else
        if(view.getId() == R.id.ds3_image){
            if (DBG) Log.d("ds4Wizard","Dualshock 3 button change");
            targetImage = mDualshock3Image;
        }

        if(targetImage != null){
            if(pressed){
                targetImage.setScaleX(0.97f);
                targetImage.setScaleY(0.97f);
            }else{
                targetImage.setScaleX(1.0f);
                targetImage.setScaleY(1.0f);
            }
        }
    }

    public void onFocusChange(View view, boolean focus) {
        if (DBG) Log.d("ds4Wizard","onFocusChange(View view, boolean focus<" + focus + ">");
        // A focused image takes the same 0.97 scale as a pressed one, and losing focus restores
        // full size.
        ImageButtonSizeChange(view,focus);
    }

    public boolean onTouch(View view, MotionEvent motion){
        // Only a change of action is handled, so a run of ACTION_MOVE events triggers a single
        // pass. For example, the sequence DOWN, MOVE, MOVE, UP runs the switch three times.
        if (mLastMotion == null || motion.getAction() != mLastMotion.getAction()) {
            if (DBG) Log.d("ds4Wizard","onTouch() : motion is " + motion.getAction());
            switch(motion.getAction()){
                case MotionEvent.ACTION_DOWN:
                    ImageButtonSizeChange(view,true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    ImageButtonSizeChange(view,false);
                    break;
                default:
                    break;
            }

            // A copy is kept because the framework may recycle the passed event after this call
            // returns.
            mLastMotion = motion.copy();
        }
        // Returning false leaves the event unconsumed, so the view still detects the click and
        // calls onClick.
        return false;
    }
}
