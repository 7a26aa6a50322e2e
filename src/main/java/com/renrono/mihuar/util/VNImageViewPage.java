/*
 * ViewPager whose paging can be switched off. While noScroll is true, both touch hooks return
 * false, so the pager neither intercepts child touches nor responds to swipes.
 */
package com.renrono.mihuar.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VNImageViewPage extends ViewPager {
    /**
     * Read on every touch event, so a change takes effect at the next gesture.
     */
    public boolean noScroll = false;
    public VNImageViewPage(Context context) {
        super(context);
    }

    public VNImageViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !noScroll && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !noScroll && super.onTouchEvent(event);
    }

}
