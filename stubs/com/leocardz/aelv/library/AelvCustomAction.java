package com.leocardz.aelv.library;

/**
 * Stand-in for the aelv library (animated expanding ListView), which no registry here serves:
 * told when a row has finished growing or shrinking.
 */
public interface AelvCustomAction {
    void onEndAnimation(int position);
}
