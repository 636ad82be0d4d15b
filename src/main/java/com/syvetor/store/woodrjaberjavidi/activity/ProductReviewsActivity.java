/*
 * Lists one product's reviews, fetched from the server when the screen opens. newIntent puts the
 * product id and title in the intent. onCreate sets the title and calls loadReviews, which runs
 * getReviews on an IO thread and handles the Result on the main thread. Outcome.fromResult turns
 * the Result into an Outcome: on success showReviews inflates one row per review, otherwise a
 * short toast appears. The progress bar is hidden either way.
 */
package com.syvetor.store.woodrjaberjavidi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.store.woodrjaberjavidi.R;
import com.syvetor.store.woodrjaberjavidi.apiModels.ReviewsResponse;
import com.syvetor.store.woodrjaberjavidi.apiModels.ReviewsResponse.Review;
import com.syvetor.store.woodrjaberjavidi.utils.Saied.Outcome;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import retrofit2.adapter.rxjava2.Result;

/**
 * A product's reviews as the server lists them: reviewer, rating, text and date.
 */
public class ProductReviewsActivity extends CustomActivity {

    private static final String EXTRA_PRODUCT_ID = "com.syvetor.product_id";
    private static final String EXTRA_TITLE = "com.syvetor.product_title";

    public static Intent newIntent(Context context, int productId, String title) {
        Intent intent = new Intent(context, ProductReviewsActivity.class);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_reviews);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        setupActionBar();
        // A missing id falls back to 0, which is still sent to the server.
        loadReviews(getIntent().getIntExtra(EXTRA_PRODUCT_ID, 0));
    }

    private void loadReviews(int productId) {
        // Only a success consumer is given: because the stream carries Result, HTTP and network
        // errors arrive as values in accept rather than as stream errors.
        mAppContainer.getProductApi().getReviews(productId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Result<ReviewsResponse>>() {
                    @Override
                    public void accept(Result<ReviewsResponse> result) {
                        // Hidden before the outcome is checked, so it also goes away on failure.
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        Outcome<ReviewsResponse> outcome = Outcome.Companion.fromResult(result);
                        if (outcome instanceof Outcome.Success) {
                            // The first getData() is the Success payload, the ReviewsResponse; the
                            // second is the review list inside that response.
                            showReviews(((Outcome.Success<ReviewsResponse>) outcome).getData().getData());
                        } else {
                            // Every non-Success outcome gets the same toast, and the list area
                            // stays as the layout left it.
                            Toast.makeText(mActivity, "خطای شبکه", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void showReviews(List<Review> reviews) {
        LinearLayout container = findViewById(R.id.reviewsContainer);
        // Clearing first means a second call leaves one set of rows, not two.
        container.removeAllViews();
        // Null and an empty list are treated alike: the empty-state text shows and no rows are
        // added.
        boolean empty = reviews == null || reviews.isEmpty();
        findViewById(R.id.noReviewsTextView).setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) return;
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Review review : reviews) {
            // Inflated with the container as parent so it gets the right layout params, but
            // attached by hand through addView below.
            View row = inflater.inflate(R.layout.item_review, container, false);
            ((TextView) row.findViewById(R.id.reviewerTextView)).setText(review.getReviewer());
            ((RatingBar) row.findViewById(R.id.reviewRatingBar)).setRating(review.getRating());
            ((TextView) row.findViewById(R.id.reviewTextView)).setText(review.getReview());
            ((TextView) row.findViewById(R.id.reviewDateTextView)).setText(review.getDate());
            container.addView(row);
        }
    }
}
