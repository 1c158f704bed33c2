package com.leocardz.aelv.library;

import android.view.View;

/**
 * Stand-in for the aelv library (animated expanding ListView), which no registry here serves:
 * holds the view whose height a row's toggle animates.
 */
public class AelvListViewHolder {
    private View viewWrap;

    public View getViewWrap() {
        return viewWrap;
    }

    public void setViewWrap(View viewWrap) {
        this.viewWrap = viewWrap;
    }
}
