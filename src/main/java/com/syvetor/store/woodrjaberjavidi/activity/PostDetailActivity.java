/*
 * Shows one blog post that newIntent passes whole in the intent as a Serializable extra. onCreate
 * reads it back and puts its title in both the toolbar and the page. It then loads the thumbnail
 * with Picasso or hides that view, and renders the content as HTML whose links respond to taps.
 */
package com.syvetor.store.woodrjaberjavidi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvetor.store.woodrjaberjavidi.R;
import com.syvetor.store.woodrjaberjavidi.model.BlogPost;

/**
 * One blog post: title, date, image (when it has one) and its HTML content with working links.
 */
public class PostDetailActivity extends CustomActivity {

    /**
     * Extra key used by both newIntent and onCreate.
     */
    private static final String EXTRA_POST = "com.syvetor.blog_post";

    public static Intent newIntent(Context context, BlogPost post) {
        Intent intent = new Intent(context, PostDetailActivity.class);
        intent.putExtra(EXTRA_POST, post);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();

        BlogPost post = (BlogPost) getIntent().getSerializableExtra(EXTRA_POST);
        setTitle(post.getTitle());
        ((TextView) findViewById(R.id.postTitleTextView)).setText(post.getTitle());
        ((TextView) findViewById(R.id.postDateTextView)).setText(post.getDate());

        ImageView thumbnail = findViewById(R.id.postThumbnail);
        // A null or empty thumbnail hides the image view, so no space is left for it.
        if (TextUtils.isEmpty(post.getThumbnail())) {
            thumbnail.setVisibility(View.GONE);
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            Picasso.with(this).load(post.getThumbnail()).into(thumbnail);
        }

        TextView content = findViewById(R.id.postContentTextView);
        // Null content becomes an empty page. No image getter is passed, so images inside the HTML
        // are not fetched.
        content.setText(Html.fromHtml(post.getContent() != null ? post.getContent() : ""));
        // Without LinkMovementMethod the links in the HTML would be shown but would not respond to
        // taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
