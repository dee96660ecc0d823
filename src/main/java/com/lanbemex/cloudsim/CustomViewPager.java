/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false, touch handling,
 * interception and the nested scroll check all return false without reaching the pager's own
 * logic, so a swipe neither changes the page nor is taken from child views. Paging starts enabled.
 */
package com.lanbemex.cloudsim;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("CustomViewPager","onTouchEvent");
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Log.e("CustomViewPager","onInterceptTouchEvent");
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }


    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        Log.e("CustomViewPager","canScroll");
        if (this.pagingEnabled) {
            return super.canScroll(v, checkV, dx, x, y);
        }
        return false;
    }

    /**
     * Takes effect from the next touch event; the page currently shown stays where it is.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }


}
