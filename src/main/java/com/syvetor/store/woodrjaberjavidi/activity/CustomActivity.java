/*
 * Gives every screen that extends it the shared app state, copied from the AppContainer in
 * onCreate, so subclasses must call super.onCreate before using the protected fields. Subclasses
 * call the other helpers when they need them: setupActionBar after setSupportActionBar,
 * setupPinnedMessage after setContentView, and updateToolbarCartIcon once they have stored their
 * menu in mMenu. Up navigation in onOptionsItemSelected simply finishes the screen.
 */
package com.syvetor.store.woodrjaberjavidi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvetor.store.woodrjaberjavidi.AppContainer;
import com.syvetor.store.woodrjaberjavidi.R;
import com.syvetor.store.woodrjaberjavidi.model.CartLineItem;
import com.syvetor.store.woodrjaberjavidi.model.ShopOptionsV2;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Base of the app's screens: the shared app state and the helpers for the action bar, the cart
 * badge, the pinned message and the forced sign-in.
 */
public class CustomActivity extends AppCompatActivity {

    protected AppContainer mAppContainer;
    protected ObjectMapper mObjectMapper;
    protected String mDefaultLang;
    protected ShopOptionsV2 mShopOptionsV2;
    protected Activity mActivity;
    /**
     * Not set here; it stays null until a subclass stores its options menu, and
     * updateToolbarCartIcon does nothing until then.
     */
    protected Menu mMenu;
    /**
     * Formats whole numbers in the shop's default language; with the fraction digits capped at 0,
     * a value of 2.6 would print as 3.
     */
    protected NumberFormat mNumberFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mAppContainer = (AppContainer) getApplication();
        mObjectMapper = mAppContainer.getObjectMapper();
        mDefaultLang = mAppContainer.getDefaultLang();
        mShopOptionsV2 = mAppContainer.getShopOptions();
        mNumberFormat = NumberFormat.getNumberInstance(new Locale(mDefaultLang));
        mNumberFormat.setMaximumFractionDigits(0);
    }

    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Writes the number of items in the cart on the cart icon of the menu, once the menu exists.
     */
    protected void updateToolbarCartIcon() {
        if (mMenu == null || mMenu.findItem(R.id.shopping_cart) == null) return;
        final MenuItem item = mMenu.findItem(R.id.shopping_cart);
        // The badge shows the total quantity across line items, not the number of lines: two lines
        // with quantities 2 and 3 show 5, and a null line-item list counts as 0.
        int count = 0;
        if (mAppContainer.getShoppingCart().getLineItems() != null) {
            for (CartLineItem lineItem : mAppContainer.getShoppingCart().getLineItems()) {
                count += lineItem.getQuantity();
            }
        }
        TextView countTextView = item.getActionView().findViewById(R.id.cartCountTextView);
        countTextView.setText(mNumberFormat.format(count));
        // An empty cart hides the badge instead of showing 0.
        countTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // Clicks on an action view don't reach onOptionsItemSelected by themselves, so this
        // listener forwards them; it is set again on each update.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(item);
            }
        });
    }

    protected void setupPinnedMessage() {
        TextView pinnedMessage = findViewById(R.id.pinnedMessage);
        // Screens whose layout lacks this view are skipped.
        if (pinnedMessage == null) return;
        // Hidden when the options have no pinned message, whether it is null or empty.
        if (TextUtils.isEmpty(mShopOptionsV2.getPinnedMessage())) {
            pinnedMessage.setVisibility(View.GONE);
        } else {
            pinnedMessage.setText(mShopOptionsV2.getPinnedMessage());
            pinnedMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the sign-in screen when the shop requires sign-in and no customer is stored.
     */
    protected void checkForLogin() {
        // Only starts LoginActivity; the current screen stays open beneath it.
        if (mShopOptionsV2.isForceLogin() && mAppContainer.getCustomer() == null) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupActionBar closes this screen instead of navigating to a
        // declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
