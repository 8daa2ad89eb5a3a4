/*
 * Starts the launcher activity from the package's launch intent and checks its two images. Each
 * image shrinks to 0.97 scale while pressed or focused and returns to 1 otherwise. Tapping the DS4
 * image starts the settings screen for a result, and the DS3 image starts an activity in another
 * package.
 */
package com.velnenor.dualshockmanager.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.dualshockmanager.AppHost;
import com.velnenor.dualshockmanager.R;
import com.velnenor.dualshockmanager.app.DualshockSettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ChooserTest extends AppHost {
    @Test
    public void imagesShrinkWhilePressedAndOpenTheirScreens() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DualshockWizardActivity chooser = start(DualshockWizardActivity.class, launch, null).get();
        View ds4 = chooser.findViewById(R.id.ds4_image);
        View ds3 = chooser.findViewById(R.id.ds3_image);
        assertEquals(View.VISIBLE, ds4.getVisibility());
        assertEquals(View.VISIBLE, ds3.getVisibility());

        long t = SystemClock.uptimeMillis();
        // Press and release at (5, 5), inside the view; the scale is read between the two events
        // and after them.
        ds4.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(0.97f, ds4.getScaleX(), 0f);
        ds4.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(1f, ds4.getScaleY(), 0f);
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(DualshockSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

        // Moving focus moves the shrink from one image to the other.
        ds3.requestFocus();
        assertEquals(0.97f, ds3.getScaleX(), 0f);
        ds4.requestFocus();
        assertEquals(1f, ds3.getScaleX(), 0f);
        assertEquals(0.97f, ds4.getScaleX(), 0f);

        ds3.performClick();
        Intent other = shadowOf(app).getNextStartedActivity();
        assertNotEquals(app.getPackageName(), other.getComponent().getPackageName());
        // From here on, startActivity throws for intents that resolve to nothing, so the second
        // click passes only if the chooser handles that failure itself.
        shadowOf(app).checkActivities(true);
        ds3.performClick();
    }
}
