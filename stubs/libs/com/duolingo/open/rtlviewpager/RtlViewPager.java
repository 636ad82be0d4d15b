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

import java.util.HashMap;
import java.util.Map;

/**
 * In a right-to-left layout the pages run from right to left: the adapter's item 0 is the
 * rightmost page and the next item lies to its left. Callers keep the adapter's positions:
 * getAdapter, the current item and the page-change and adapter-change listeners speak in them.
 */
public class RtlViewPager extends ViewPager {

    /** The wrappers handed to the ViewPager, by the caller's listener, so that they can be removed. */
    private final Map<OnPageChangeListener, OnPageChangeListener> mPageListeners = new HashMap<>();
    private final Map<OnAdapterChangeListener, OnAdapterChangeListener> mAdapterListeners = new HashMap<>();

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isRtl() {
        return ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    private static PagerAdapter delegateOf(PagerAdapter adapter) {
        return adapter == null ? null : ((ReversingAdapter) adapter).mDelegate;
    }

    /** The adapter's position for the pager's, and the pager's for the adapter's. */
    private int convert(int position) {
        ReversingAdapter adapter = (ReversingAdapter) super.getAdapter();
        return adapter == null ? position : adapter.convert(position);
    }

    /**
     * The direction resolves on the first measure, which may come after the adapter was set (an
     * answer that arrives before the first layout): the adapter is then set again, so the pages,
     * the tab titles and the opening page follow the resolved direction.
     */
    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        ReversingAdapter adapter = (ReversingAdapter) super.getAdapter();
        if (adapter != null && adapter.mRtl != isRtl()) {
            setAdapter(adapter.mDelegate);
        }
    }

    /**
     * The pager shows the adapter reversed, and opens on the adapter's first item, the rightmost.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter == null ? null : new ReversingAdapter(adapter));
        if (adapter != null && isRtl()) {
            super.setCurrentItem(adapter.getCount() - 1, false);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return delegateOf(super.getAdapter());
    }

    @Override
    public int getCurrentItem() {
        return convert(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(convert(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(convert(item), smoothScroll);
    }

    /**
     * Between two pages the pager reports the left one and how far the view has moved on to the
     * right one. Reversed, the right page has the lower position of the adapter, so the listener
     * gets that page and how far the view has moved on to the left one.
     */
    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener wrapper = new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (offset > 0 && convert(position + 1) < convert(position)) {
                    listener.onPageScrolled(convert(position + 1), 1 - offset, getWidth() + getPageMargin() - offsetPixels);
                } else {
                    listener.onPageScrolled(convert(position), offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(convert(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        mPageListeners.put(listener, wrapper);
        super.addOnPageChangeListener(wrapper);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        super.removeOnPageChangeListener(mPageListeners.remove(listener));
    }

    @Override
    public void addOnAdapterChangeListener(OnAdapterChangeListener listener) {
        OnAdapterChangeListener wrapper = (pager, oldAdapter, newAdapter) ->
                listener.onAdapterChanged(pager, delegateOf(oldAdapter), delegateOf(newAdapter));
        mAdapterListeners.put(listener, wrapper);
        super.addOnAdapterChangeListener(wrapper);
    }

    @Override
    public void removeOnAdapterChangeListener(OnAdapterChangeListener listener) {
        super.removeOnAdapterChangeListener(mAdapterListeners.remove(listener));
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
