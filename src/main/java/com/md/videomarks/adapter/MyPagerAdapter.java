/*
 * Serves an ordered set of views as ViewPager pages, with each view also serving as its page key.
 * addPage and delPage edit the vector; instantiateItem attaches the stored view and destroyItem
 * detaches it. getItemPosition returns the page's current index, or POSITION_NONE once it is
 * removed, so notifyDataSetChanged drops removed pages.
 */
package com.md.videomarks.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

public class MyPagerAdapter extends PagerAdapter {

    private Vector<View> pages;

    public MyPagerAdapter() {
        super();
        this.pages = new Vector<View>();
    }

    public int getItemPosition(Object object) {
        int index = pages.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    public void addPage(View page) {
        pages.add(page);
    }

    public void delPage(int index) {
        pages.remove(index);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = pages.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
