/*
 * Full-screen gallery of a product's images, one ViewPager page per image. The intent carries the
 * title, the image list wrapped with Parceler and the start position under plain string keys. A
 * missing list becomes empty, so the pager simply has no pages. Each page is a new ImageView
 * filled by Picasso from the image's large URL and removed again when the pager drops it.
 */
package com.syvetor.store.woodrjaberjavidi.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.syvetor.store.woodrjaberjavidi.R;
import com.syvetor.store.woodrjaberjavidi.model.ProductImage;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * A product's images at full size, one page each, opened at the image tapped on the product
 * screen.
 */
public class ProductImagesGalleryActivity extends CustomActivity {

    /**
     * Never null after onCreate; the adapter reads it for its page count and URLs.
     */
    private List<ProductImage> mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_images_gallery);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra("PRODUCT_TITLE"));
        setupActionBar();

        mImages = Parcels.unwrap(getIntent().getParcelableExtra("PRODUCT_IMAGES"));
        if (mImages == null) mImages = new ArrayList<>();
        ViewPager pager = findViewById(R.id.galleryPager);
        pager.setAdapter(new GalleryPagerAdapter());
        // Opens at the first image when the extra is absent.
        pager.setCurrentItem(getIntent().getIntExtra("CURRENT_IMAGE_POSITION", 0));
    }

    private class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the ImageView itself, which instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(mActivity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // An image without a large URL still gets an empty page, so page positions stay
            // aligned with the list.
            String url = mImages.get(position).getLargeUrl();
            // Encoded as on the product screen, so non-ASCII file names load too.
            if (!TextUtils.isEmpty(url)) {
                // Uri.encode leaves ASCII letters, digits and the listed punctuation, including %,
                // as they are and percent-encodes everything else, so a space becomes %20 and
                // existing escapes aren't encoded twice.
                Picasso.with(mActivity).load(Uri.encode(url, "@#&=*+-_.,:!?()/~'%")).into(imageView);
            }
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView made in instantiateItem for this page.
            container.removeView((View) object);
        }
    }
}
