/*
 * Shows a product's attributes as a list of name and value rows. newIntent wraps the attribute
 * list with Parceler together with a title. onCreate unwraps the list and inflates one
 * item_specification row per attribute, with the options joined into one line. A missing list
 * leaves the container empty.
 */
package com.syvetor.store.woodrjaberjavidi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.store.woodrjaberjavidi.R;
import com.syvetor.store.woodrjaberjavidi.model.ProductAttribute;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * A product's visible attributes, one row each: the name and its options.
 */
public class ProductSpecificationsActivity extends CustomActivity {

    private static final String EXTRA_ATTRIBUTES = "com.syvetor.product_attributes";
    private static final String EXTRA_TITLE = "com.syvetor.product_title";

    public static Intent newIntent(Context context, ArrayList<ProductAttribute> attributes, String title) {
        Intent intent = new Intent(context, ProductSpecificationsActivity.class);
        // Parcels.wrap lets the ProductAttribute list travel in the intent without the model
        // implementing Parcelable itself.
        intent.putExtra(EXTRA_ATTRIBUTES, Parcels.wrap(attributes));
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_specifications);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        setupActionBar();

        List<ProductAttribute> attributes = Parcels.unwrap(getIntent().getParcelableExtra(EXTRA_ATTRIBUTES));
        LinearLayout container = findViewById(R.id.specificationsContainer);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Checked after the toolbar and title are set, so a missing list still shows a titled,
        // empty screen.
        if (attributes == null) return;
        for (ProductAttribute attribute : attributes) {
            // Each attribute gets its own row, in list order.
            View row = inflater.inflate(R.layout.item_specification, container, false);
            ((TextView) row.findViewById(R.id.specNameTextView)).setText(attribute.getName());
            ((TextView) row.findViewById(R.id.specValueTextView)).setText(
                    attribute.getOptions() == null ? "" : TextUtils.join("، ", attribute.getOptions()));
            // Options are joined with an Arabic comma and a space, so ["Red", "Blue"] reads "Red،
            // Blue"; null options leave the value blank.
            container.addView(row);
        }
    }
}
