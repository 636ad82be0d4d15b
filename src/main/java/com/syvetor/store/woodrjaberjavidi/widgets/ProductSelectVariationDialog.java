/*
 * Shows a one-choice list with a row per product variation and reports the tapped variation to a
 * ProductSelectVariationListener. Each row's title joins that variation's attribute options. On
 * selection, the row position indexes back into product.getVariations(), so the titles and the
 * variations must stay in the same order. The listener gets three things: an attribute map keyed
 * by slug, an AddToCartProductVariation built from the id and price, and the price formatted for
 * the default locale.
 */
package com.syvetor.store.woodrjaberjavidi.widgets;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syvetor.store.woodrjaberjavidi.interfaces.ProductSelectVariationListener;
import com.syvetor.store.woodrjaberjavidi.model.AddToCartProductAttributeOption;
import com.syvetor.store.woodrjaberjavidi.model.AddToCartProductVariation;
import com.syvetor.store.woodrjaberjavidi.model.Product;
import com.syvetor.store.woodrjaberjavidi.model.ProductVariation;
import com.syvetor.store.woodrjaberjavidi.model.ProductVariationAttribute;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list of the product's variations; the one picked goes to the listener with its attributes.
 */
public class ProductSelectVariationDialog {

    public ProductSelectVariationDialog(Activity activity, final Product product, final ProductSelectVariationListener listener) {
        List<String> titles = new ArrayList<>();
        for (ProductVariation variation : product.getVariations()) {
            List<String> options = new ArrayList<>();
            for (ProductVariationAttribute attribute : variation.getAttributes()) {
                options.add(attribute.getOption());
            }
            // Options are joined with an Arabic comma and a space, in attribute order; a variation
            // with no attributes gets an empty title.
            titles.add(TextUtils.join("، ", options));
        }
        new MaterialDialog.Builder(activity)
                .items(titles)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // The position counts rows of titles, which was built by walking
                        // getVariations() in order, so the same index finds the tapped variation.
                        ProductVariation variation = product.getVariations().get(position);
                        HashMap<String, AddToCartProductAttributeOption> selectedAttributes = new HashMap<>();
                        for (ProductVariationAttribute attribute : variation.getAttributes()) {
                            // The option string fills both constructor arguments; if two
                            // attributes share a slug, the later one's option replaces the earlier
                            // one.
                            selectedAttributes.put(attribute.getSlug(), new AddToCartProductAttributeOption(attribute.getOption(), attribute.getOption()));
                        }
                        listener.onVariationSelected(selectedAttributes,
                                new AddToCartProductVariation(variation.getId(), variation.getPrice()),
                                NumberFormat.getNumberInstance().format(variation.getPrice()));
                    }
                })
                .show();
    }
}
