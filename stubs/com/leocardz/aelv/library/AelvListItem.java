package com.leocardz.aelv.library;

/**
 * Stand-in for the aelv library (animated expanding ListView), which no registry here serves: a
 * row's collapsed and expanded heights in pixels, whether it is open, and its current height.
 */
public class AelvListItem {
    int collapsedHeight;
    int expandedHeight;
    int currentHeight;
    boolean isOpen;
    AelvListViewHolder holder;

    public void setUp(int collapsedHeight, int expandedHeight, boolean isOpen) {
        this.collapsedHeight = collapsedHeight;
        this.expandedHeight = expandedHeight;
        this.isOpen = isOpen;
        currentHeight = isOpen ? expandedHeight : collapsedHeight;
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    public void setHolder(AelvListViewHolder holder) {
        this.holder = holder;
    }
}
