/*
 * Contract for an indicator bound to a HackyViewPager that hears its page changes as a listener,
 * can jump to an item, takes a further listener and can be told the data changed.
 */
package com.galrovan.androidapp.ui.view.imageviewer.activity.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener{
    
    void setViewPager(HackyViewPager view);
    
    void setViewPager(HackyViewPager view, int initialPosition);
   
    void setCurrentItem(int item);
   
   
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    
    
    void notifyDataSetChanged();

    

}
