// Stand-in for com.duolingo.open:rtl-viewpager (no registry serves it): a ViewPager that mirrors page order in right-to-left layouts.
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * In a right-to-left layout the pages run from right to left: the adapter's item 0 is the last
 * page of the pager, and the pager's positions count the reversed order.
 */
public class RtlViewPager extends ViewPager {

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isRtl() {
        return ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The direction resolves on the first measure, which may come after the adapter was set (an
     * answer that arrives before the first layout): the adapter is then set again, so the pages,
     * the tab titles and the opening page follow the resolved direction.
     */
    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        if (getAdapter() != null && ((ReversingAdapter) getAdapter()).mRtl != isRtl()) {
            setAdapter(((ReversingAdapter) getAdapter()).mDelegate);
        }
    }

    /**
     * The pager shows the adapter reversed, and opens on the adapter's first item, the rightmost.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter == null ? null : new ReversingAdapter(adapter));
        if (adapter != null && isRtl()) {
            setCurrentItem(adapter.getCount() - 1, false);
        }
    }

    private class ReversingAdapter extends PagerAdapter {
        final PagerAdapter mDelegate;
        /** The direction this adapter was set in; its page order follows it. */
        final boolean mRtl = isRtl();

        ReversingAdapter(PagerAdapter delegate) {
            mDelegate = delegate;
            delegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        private int convert(int position) {
            return mRtl ? mDelegate.getCount() - 1 - position : position;
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mDelegate.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mDelegate.instantiateItem(container, convert(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mDelegate.destroyItem(container, convert(position), object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mDelegate.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mDelegate.finishUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mDelegate.setPrimaryItem(container, convert(position), object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mDelegate.getPageTitle(convert(position));
        }

        @Override
        public float getPageWidth(int position) {
            return mDelegate.getPageWidth(convert(position));
        }

        @Override
        public int getItemPosition(Object object) {
            int position = mDelegate.getItemPosition(object);
            return position < 0 ? position : convert(position);
        }
    }
}
