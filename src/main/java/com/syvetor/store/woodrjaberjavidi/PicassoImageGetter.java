/*
 * Gives Html.fromHtml placeholder drawables for image tags and fills each one in when Picasso
 * delivers its bitmap. getDrawable returns an empty, zero-size drawable at once, keeps it in
 * mTargets and starts the load. onBitmapLoaded then sizes it to the bitmap and sets the TextView's
 * text again so it is laid out with the image. A failed load leaves the placeholder empty.
 */
package com.syvetor.store.woodrjaberjavidi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the images of HTML text with Picasso; each shows in the text once it arrives.
 */
public class PicassoImageGetter implements Html.ImageGetter {

    private final TextView mTextView;
    private final Resources mResources;
    private final Picasso mPicasso;
    // Picasso holds its targets weakly, so they are kept here while they load.
    private final List<Target> mTargets = new ArrayList<>();

    public PicassoImageGetter(TextView textView, Resources resources, Picasso picasso) {
        mTextView = textView;
        mResources = resources;
        mPicasso = picasso;
    }

    @Override
    public Drawable getDrawable(String source) {
        ImageDrawable drawable = new ImageDrawable();
        mTargets.add(drawable);
        mPicasso.load(source).into(drawable);
        return drawable;
    }

    private class ImageDrawable extends BitmapDrawable implements Target {
        private Drawable mDrawable;

        @Override
        public void draw(Canvas canvas) {
            // Draws nothing until the bitmap has arrived.
            if (mDrawable != null) mDrawable.draw(canvas);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mDrawable = new BitmapDrawable(mResources, bitmap);
            mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Both the inner drawable and this wrapper take the bitmap's size, so a 300 by 200
            // image reserves 300 by 200 pixels in the text.
            setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Setting the same text again makes the TextView lay itself out anew with the
            // drawable's new bounds.
            mTextView.setText(mTextView.getText());
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
