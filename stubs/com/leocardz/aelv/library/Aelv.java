/*
 * Animates one row's wrap view height frame by frame and stores each value in the item. It then
 * calls the custom action with the row's position when the animation ends. Rows closed by
 * accordion snap shut without animating, and the listView argument is never stored.
 */
package com.leocardz.aelv.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Stand-in for the aelv library (animated expanding ListView), which no registry here serves.
 * toggle opens a closed row or closes an open one by animating its height between the heights
 * given to AelvListItem.setUp; with accordion set, an open row is closed first.
 */
public class Aelv {
    private final boolean accordion;
    private final int duration;
    private final BaseAdapter adapter;
    private final AelvCustomAction action;
    private List<? extends AelvListItem> listItems;

    public Aelv(boolean accordion, int duration, List<? extends AelvListItem> listItems, ListView listView,
                BaseAdapter adapter, AelvCustomAction action) {
        this.accordion = accordion;
        this.duration = duration;
        this.listItems = listItems;
        this.adapter = adapter;
        this.action = action;
    }

    public void setListItems(List<? extends AelvListItem> listItems) {
        this.listItems = listItems;
    }

    public void toggle(View view, final int position) {
        final AelvListItem item = listItems.get(position);
        if (accordion) {
            for (AelvListItem other : listItems) {
                if (other != item && other.isOpen) {
                    other.isOpen = false;
                    other.currentHeight = other.collapsedHeight;
                    adapter.notifyDataSetChanged();
                }
            }
        }
        item.isOpen = !item.isOpen;
        final View wrap = item.holder.getViewWrap();
        ValueAnimator animator = ValueAnimator.ofInt(item.currentHeight,
                item.isOpen ? item.expandedHeight : item.collapsedHeight);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                item.currentHeight = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = wrap.getLayoutParams();
                params.height = item.currentHeight;
                wrap.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                action.onEndAnimation(position);
            }
        });
        animator.start();
    }
}
