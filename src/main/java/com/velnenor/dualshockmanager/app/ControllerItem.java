/*
 * List row contract: the layout id to inflate and the view inflated from it.
 */
package com.velnenor.dualshockmanager.app;

import android.view.View;

public interface ControllerItem {

    public void setView(View view);

    public int getResourceId();
}
