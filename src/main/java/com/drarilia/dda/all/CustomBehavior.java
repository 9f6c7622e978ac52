/*
 * Hides a floating action button when nested scrolling content moves down and shows it again when
 * it moves back up, but only while Pref.hideFabOnScroll is set and MainActivity.selected is a
 * non-null, empty list. CoordinatorLayout calls onStartNestedScroll first, and it always accepts,
 * so onNestedScroll then receives every scroll step.
 */
package com.drarilia.dda.all;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import com.drarilia.dda.MainActivity;
import com.drarilia.dda.Pref;

public class CustomBehavior extends FloatingActionButton.Behavior
{
    public CustomBehavior() { }

    /**
     * CoordinatorLayout needs this two-argument signature to create the behavior when a layout
     * names it.
     */
    @SuppressWarnings("UnusedDeclaration")
    public CustomBehavior(Context context, AttributeSet attrs) { }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes)
    {
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
    {
        FloatingActionButton m = child;
        super.onNestedScroll(coordinatorLayout, m, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        if (Pref.hideFabOnScroll && MainActivity.selected != null && MainActivity.selected.size() == 0)
        {
            if (dyConsumed > 0 && m.getVisibility() == View.VISIBLE) m.hide();
            else if (dyConsumed < 0 && m.getVisibility() != View.VISIBLE) m.show();
        }
    }
}
