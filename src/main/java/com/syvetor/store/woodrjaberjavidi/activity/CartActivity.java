package com.syvetor.store.woodrjaberjavidi.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.syvetor.store.woodrjaberjavidi.R;

/**
 * The cart screen: the SlideUpCartFragment of the layout loads and shows the server's cart.
 */
public class CartActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.cart_screen_title);
        setupActionBar();
    }
}
