package com.syvetor.store.woodrjaberjavidi.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the given space (px) above the first row and below every row of a vertical list.
 */
public class VerticalLayoutManagerItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public VerticalLayoutManagerItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = mSpace;
        }
        outRect.bottom = mSpace;
    }
}
