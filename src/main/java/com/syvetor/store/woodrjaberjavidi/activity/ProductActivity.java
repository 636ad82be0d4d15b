/*
 * Shows one store product: the intent carries an id, a title and maybe a featured image, which
 * fill a placeholder screen at once. A GET request then replaces the placeholder product and fills
 * in price, stock, buy or download sections, description, custom tabs, rating, countdown and
 * buttons. A second POST request fills the related-products list. The image pager and its dot bar
 * both read the shared mProductImages list. Each product-card adapter is recorded in
 * mHorizontalProductsCardAdapters so that cart quantities can be synced across all lists. onCreate
 * must find every view and build the pager before loadProduct runs, because the response handler
 * writes into them.
 */
package com.syvetor.store.woodrjaberjavidi.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;
import cn.iwgang.countdownview.DynamicConfig;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.syvetor.store.woodrjaberjavidi.AppContainer;
import com.syvetor.store.woodrjaberjavidi.PicassoImageGetter;
import com.syvetor.store.woodrjaberjavidi.R;
import com.syvetor.store.woodrjaberjavidi.adapter.HorizontalProductsCardAdapter;
import com.syvetor.store.woodrjaberjavidi.adapter.ProductDownloadLinksAdapter;
import com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog.BuyBtnDialog;
import com.syvetor.store.woodrjaberjavidi.interfaces.NetworkListeners;
import com.syvetor.store.woodrjaberjavidi.interfaces.ProductSelectVariationListener;
import com.syvetor.store.woodrjaberjavidi.interfaces.ProductsListOnAddToCartListener;
import com.syvetor.store.woodrjaberjavidi.model.AddToCartProductAttributeOption;
import com.syvetor.store.woodrjaberjavidi.model.AddToCartProductVariation;
import com.syvetor.store.woodrjaberjavidi.model.CartLineItem;
import com.syvetor.store.woodrjaberjavidi.model.Product;
import com.syvetor.store.woodrjaberjavidi.model.ProductAttribute;
import com.syvetor.store.woodrjaberjavidi.model.ProductCustomTab;
import com.syvetor.store.woodrjaberjavidi.model.ProductImage;
import com.syvetor.store.woodrjaberjavidi.model.ProductOnSalesPeriodStatus;
import com.syvetor.store.woodrjaberjavidi.model.ProductVariation;
import com.syvetor.store.woodrjaberjavidi.model.ProductVariationAttribute;
import com.syvetor.store.woodrjaberjavidi.model.ShoppingCart;
import com.syvetor.store.woodrjaberjavidi.utils.CustomTabsHelper;
import com.syvetor.store.woodrjaberjavidi.utils.HtmlHelper;
import com.syvetor.store.woodrjaberjavidi.utils.HttpUrlBuilder;
import com.syvetor.store.woodrjaberjavidi.utils.NetworkRequests;
import com.syvetor.store.woodrjaberjavidi.utils.ProgressBarHelper;
import com.syvetor.store.woodrjaberjavidi.widgets.ProductSelectVariationDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;
import org.xml.sax.XMLReader;

/**
 * Product detail screen. Fields it uses but does not declare, such as mAppContainer, mActivity,
 * mShopOptionsV2, mDefaultLang, mMenu, mObjectMapper and mNumberFormat, come from its superclass
 * chain. So does submitAddProductToCart, whose outcome comes back through onAddedToCartSuccess or
 * onAddedToCartFail.
 */
public class ProductActivity extends BaseCartActivity {

    /**
     * Intent extra keys written by both newIntent overloads and read once in onCreate. Only the
     * featured-image key is optional; a missing id becomes 0.
     */
    public static final String EXTRA_PRODUCT_ID = "com.syvetor.product_id";
    public static final String EXTRA_PRODUCT_TITLE = "com.syvetor.product_title";
    public static final String EXTRA_PRODUCT_FEATURED_SRC = "com.syvetor.product_featured_src";
    private static final int SELECT_VARIATION_REQUEST_CODE = 1;
    private static final String TAG = "ProductActivity";
    /**
     * Id taken from the intent. It stays fixed while mProduct is replaced, and it is used for the
     * request URL, the favorites map and cart line items.
     */
    int mProductId;
    String mProductTitle;
    String mProductFeaturedSrc;
    /**
     * Starts as a placeholder holding only the title and is replaced after a successful load.
     * Click listeners read this field at click time, so they see the loaded product.
     */
    Product mProduct;
    /**
     * List behind both the image pager and the dot bar. It is only changed in place with clear and
     * addAll, so the adapter keeps the same reference. It holds just the featured image until the
     * product loads.
     */
    List<ProductImage> mProductImages;
    HashMap<String, ProductAttribute> mProductAttributeHashMap;
    private LinearLayout mDotsLinearLayout;
    private ViewPager mImagesViewPager;
    private TextView mTitleTextView, mProductTitleTextView, mProductPriceTextView, mProductOutOfStockTextView, mAddToCartTextView;
    private TextView mProductRegularPriceTextView;
    private WebView mProductInfoWebView;
    private View mAddToCartBtn;
    private Button mBtnMoreInfo;
    private View mBtnShare;
    private ImageButton mFavoriteBtn;
    private Button mReviewsBtn;
    RatingBar mRatingBar;
    private RecyclerView mRelatedProductsRecyclerView;
    List<CartLineItem> mLineItems;
    ImagesPageAdapter mImagesPageAdapter;
    public HorizontalProductsCardAdapter mRelatedProductsAdapter;
    private View mSpecialOfferContainer;
    private CountdownView mSpecialOfferCountDown;
    private LinearLayout mCustomTabsContainer;
    private TextView mDiscountCircleTextView, mDiscountPercentTextView;
    private View mDiscountBadge;
    private ProductsListOnAddToCartListener productsListOnAddToCartListener;
    /**
     * Every product-card adapter this screen creates: the related-products one plus one more each
     * time the cross-sell dialog opens. syncProductListsQty walks all of them.
     */
    List<HorizontalProductsCardAdapter> mHorizontalProductsCardAdapters;
    private ProgressBar mLoadingDataProgressBar, mLoadingRelatedProductsProgressBar;
    private View mRelatedProductsContainerView;
    private View mPlayVideoBtn;
    Toolbar mToolbar;

    /**
     * Gives the superclass the progress frame it should use as this screen's loading view.
     */
    @Override
    @NotNull
    public View getLoadingView() {
        return findViewById(R.id.progressbarFrame);
    }

    /**
     * Used when the caller already knows the product's image. The image then shows in the pager
     * before the network response arrives.
     */
    public static Intent newIntent(Context context, int productId, String productTitle, String productFeaturedSrc) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_PRODUCT_TITLE, productTitle);
        intent.putExtra(EXTRA_PRODUCT_FEATURED_SRC, productFeaturedSrc);
        return intent;
    }

    /**
     * Variant without a featured image. The pager stays empty, with no dots, until the product
     * loads.
     */
    public static Intent newIntent(Context context, int productId, String productTitle) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_PRODUCT_TITLE, productTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        // These lists must exist before initImagesPager and setupDotBar read mProductImages, and
        // before the related adapter is registered.
        mHorizontalProductsCardAdapters = new ArrayList<>();
        mProductImages = new ArrayList<>();
        mProductAttributeHashMap = mAppContainer.getProductAttributes();
        mLoadingDataProgressBar = findViewById(R.id.loading_data_progress_bar);
        if (mLoadingDataProgressBar != null)
            ProgressBarHelper.applyMainColorToProgressBar(this, mLoadingDataProgressBar);
        mLoadingRelatedProductsProgressBar = findViewById(R.id.loading_related_products_progress_bar);
        if (mLoadingRelatedProductsProgressBar != null)
            ProgressBarHelper.applyMainColorToProgressBar(this, mLoadingRelatedProductsProgressBar);
        Intent intent = getIntent();
        // With no id extra this falls back to 0, and loadProduct then requests the product path
        // with 0.
        mProductId = intent.getIntExtra(EXTRA_PRODUCT_ID, 0);
        mProductTitle = intent.getStringExtra(EXTRA_PRODUCT_TITLE);
        if (intent.hasExtra(EXTRA_PRODUCT_FEATURED_SRC)) {
            mProductFeaturedSrc = intent.getStringExtra(EXTRA_PRODUCT_FEATURED_SRC);
        }
        // A placeholder product lets the title views and the listeners have an object to read
        // before the request returns.
        mProduct = new Product();
        // The featured image becomes the only pager page until loadProduct refills the list with
        // the product's own images.
        if (mProductFeaturedSrc != null) {
            ProductImage productImage = new ProductImage();
            productImage.setSrc(mProductFeaturedSrc);
            mProductImages.add(productImage);
        }
        mProduct.setTitle(mProductTitle);
        Log.d(TAG, "Product ID: " + mProductId);
        mTitleTextView = findViewById(R.id.titleTextView);
        mProductTitleTextView = findViewById(R.id.product_title);
        mProductPriceTextView = findViewById(R.id.product_price);
        mProductRegularPriceTextView = findViewById(R.id.product_regular_price);
        mProductInfoWebView = findViewById(R.id.productInfoWebView);
        mProductInfoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("http")) {
                    try {
                        CustomTabsHelper.openUrl(mActivity, url);
                        return true;
                    } catch (Exception e) {
                        Log.e("HtmlHelper", e.getMessage(), e);
                        return false;
                    }
                } else {
                    return false;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }
        });
        mCustomTabsContainer = findViewById(R.id.custom_tabs_container);
        // Custom tabs stay hidden unless the loaded product has some and the app has the feature
        // switched on.
        mCustomTabsContainer.setVisibility(View.GONE);
        mProductOutOfStockTextView = findViewById(R.id.product_out_of_stock);
        mAddToCartTextView = findViewById(R.id.addToCartTextView);
        // The add-to-cart label comes from shop options only when that value is non-null and
        // non-empty; otherwise the layout text stays. The expiration-status branch in loadProduct
        // can overwrite it later.
        if (mShopOptionsV2 != null
                && mShopOptionsV2.getAddToCartButton() != null
                && !mShopOptionsV2.getAddToCartButton().isEmpty()) {
            mAddToCartTextView.setText(mShopOptionsV2.getAddToCartButton());
        }
        mAddToCartBtn = findViewById(R.id.addToCartFrameLayout);
        mBtnMoreInfo = findViewById(R.id.btnMoreInfo);
        // The Persian bold typeface is applied only when the default language is "fa"; other
        // languages keep the layout font.
        if (mDefaultLang.equals("fa")) {
            mBtnMoreInfo.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        }
        mBtnShare = findViewById(R.id.btnShare);
        mFavoriteBtn = findViewById(R.id.btnFavorite);
        mReviewsBtn = findViewById(R.id.btnReviews);
        if (mDefaultLang.equals("fa")) {
            mReviewsBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        }
        mRatingBar = findViewById(R.id.ratingBar);
        findViewById(R.id.ratingContainer).setVisibility(View.GONE);
        mRelatedProductsContainerView = findViewById(R.id.related_products_container);
        mRelatedProductsContainerView.setVisibility(View.GONE);
        mRelatedProductsRecyclerView = findViewById(R.id.related_products_recycler_view);
        // The horizontal list does not take part in nested scrolling, so it does not compete with
        // the scrolling page around it for vertical drags.
        mRelatedProductsRecyclerView.setHasFixedSize(true);
        mRelatedProductsRecyclerView.setNestedScrollingEnabled(false);
        // Callbacks for add-to-cart taps on related-product cards. Success and failure both resync
        // that product's quantity first, so every card list shows the cart state. The success path
        // reads mMenu, which is set only in onCreateOptionsMenu.
        productsListOnAddToCartListener = new ProductsListOnAddToCartListener() {
            @Override
            public void onListAddToCartSuccess(String message, Product product) {
                syncProductListsQty(product);
                updateToolbarCartIcon();
                ViewAnimator.animate(mMenu.findItem(R.id.shopping_cart).getActionView())
                        .wave()
                        .duration(300)
                        .start();
                Snackbar snackbar = Snackbar.make(findViewById(R.id.root), message
                        , Snackbar.LENGTH_LONG);
                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                if (mDefaultLang.equals("fa")) {
                    tv.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                }
                snackbar.show();
            }

            @Override
            public void onListAddToCartFail(String message, Product product) {
                syncProductListsQty(product);
                MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                        .title(R.string.error)
                        .titleColor(ContextCompat.getColor(mActivity, R.color.defaultTextColor))
                        .content(message)
                        .neutralText(R.string.ok)
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .build();
                // The error dialog is always right-to-left with Persian typefaces, whatever the
                // language; the snackbars check for "fa" first. The neutral button is styled only
                // if the builder created one.
                dialog.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                dialog.getTitleView().setTypeface(mAppContainer.getIranSansBoldTypeFace());
                if (dialog.getContentView() != null) {
                    dialog.getContentView().setTypeface(mAppContainer.getIranSansRegularTypeFace());
                }
                if (dialog.getActionButton(DialogAction.NEUTRAL)!=null){
                    dialog.getActionButton(DialogAction.NEUTRAL).setTypeface(mAppContainer.getIranSansBoldTypeFace());
                }
                dialog.show();
            }

            @Override
            public void onListAddToCartClick(Product product) {

            }
        };
        // Starts with an empty list, which the related-products response fills through
        // setProducts. It is added to the tracked adapters so quantity syncs reach its cards.
        mRelatedProductsAdapter = new HorizontalProductsCardAdapter(this, this, new ArrayList<Product>(),
                productsListOnAddToCartListener, getSupportFragmentManager());
        mHorizontalProductsCardAdapters.add(mRelatedProductsAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        linearLayoutManager.setAutoMeasureEnabled(true);
        mRelatedProductsRecyclerView.setLayoutManager(linearLayoutManager);
        mRelatedProductsRecyclerView.setAdapter(mRelatedProductsAdapter);
        // The heart icon reflects the stored favorites at creation. The toggle listener is
        // attached only after the product loads.
        if (mAppContainer.productIsInFavorites(mProductId)) {
            mFavoriteBtn.setImageResource(R.drawable.ic_favorite_red_24dp);
        } else {
            mFavoriteBtn.setImageResource(R.drawable.ic_favorite_border_gray_24dp);
        }
        // A bitwise OR adds the strike-through flag and keeps whatever paint flags the view
        // already has.
        mProductRegularPriceTextView.setPaintFlags(mProductRegularPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mProductTitleTextView.setText(mProduct.getTitle());
        mTitleTextView.setText(mProduct.getTitle());

        // Every price, stock and buy section starts hidden. If the load fails, only the title and
        // the featured image stay visible.
        mProductPriceTextView.setVisibility(View.GONE);
        mProductRegularPriceTextView.setVisibility(View.GONE);
        findViewById(R.id.productInfoContainer).setVisibility(View.GONE);
        mProductOutOfStockTextView.setVisibility(View.GONE);
        mAddToCartBtn.setVisibility(View.GONE);
        findViewById(R.id.buyContainer).setVisibility(View.GONE);
        findViewById(R.id.downloadContainer).setVisibility(View.GONE);
        findViewById(R.id.buyBtnContainer).setVisibility(View.GONE);

        // The action bar gets a title, but its title display is switched off; the visible title is
        // mTitleTextView.
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mProductTitle);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
        mSpecialOfferContainer = findViewById(R.id.specialOfferContainer);
        mSpecialOfferCountDown = findViewById(R.id.specialOfferCountDown);
        mPlayVideoBtn = findViewById(R.id.playVideoBtn);
        mDiscountCircleTextView = findViewById(R.id.discountCircleTextView);
        mDiscountBadge = findViewById(R.id.discountBadge);
        mDiscountPercentTextView = findViewById(R.id.discountPercentTextView);
        mDiscountCircleTextView.setVisibility(View.GONE);
        mDiscountBadge.setVisibility(View.GONE);

        // This order matters: setupView hides the offer and video views, and initImagesPager
        // creates mImagesPageAdapter. loadProduct comes last because its response handler uses
        // both.
        setupView();
        initImagesPager();
        loadProduct();
    }

    /**
     * Builds the "products/<id>" URL with a locale parameter and sends a GET. The retry action on
     * the error and offline snackbars calls this method again. Each call first hides the price and
     * buy views and then shows them again.
     */
    private void loadProduct() {
        String productUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                .appendPath("products")
                .appendPath(String.valueOf(mProductId))
                .appendQueryParameter("locale", mDefaultLang)
                .build().toString();
        NetworkRequests.getRequest(mActivity, productUrl, true, new NetworkListeners() {
            @Override
            public void onResponse(String response, String requestTag) throws IOException, JSONException {
                try {
                    // Everything before the first "{" and after the last "}" of the response is
                    // cut off before parsing. If the response has no braces, substring throws
                    // StringIndexOutOfBoundsException. That exception is caught at the end of this
                    // method and shown as an error, with the retry snackbar. A
                    // JSONException from a missing "product" key is not caught here; it leaves
                    // through the throws clause.
                    JSONObject json = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1)).getJSONObject("product");
                    // Product JSON is mapped to Product, and then generateVariations is called,
                    // before anything else reads the product.
                    mProduct = mObjectMapper.readValue(json.toString(), Product.class);
                    mProduct.generateVariations();
                    // Related products need a second request. The ids are joined with commas, for
                    // example [12, 40] becomes "12,40", and posted as "ids".
                    if (mProduct.getRelatedIds().size() > 0) {
                        String relatedProductsUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                                .appendPath("get_product_by_ids")
                                .appendQueryParameter("locale", mDefaultLang)
                                .build().toString();
                        String ids = TextUtils.join(",", mProduct.getRelatedIds());
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("ids", ids);
                        NetworkRequests.postRequest(mActivity, relatedProductsUrl, parameters, true, new NetworkListeners() {
                            @Override
                            public void onResponse(String response, String requestTag) throws IOException, JSONException {
                                List<Product> products = new ArrayList<>();
                                // The response must be an object with a "data" array. getString
                                // turns each element into JSON text for the mapper, and any
                                // element that fails to map throws out of this handler.
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray data = jsonObject.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    Product product = mObjectMapper.readValue(data.getString(i), Product.class);
                                    products.add(product);
                                }
                                if (products.size() > 0) {
                                    mRelatedProductsContainerView.setVisibility(View.VISIBLE);
                                    mLoadingRelatedProductsProgressBar.setVisibility(View.GONE);
                                    mRelatedProductsRecyclerView.setVisibility(View.VISIBLE);
                                    mRelatedProductsAdapter.setProducts(products);
                                    mRelatedProductsAdapter.notifyDataSetChanged();
                                }
                                // The add-to-cart hint appears only after a successful
                                // related-products response, and only while the container's shown
                                // flag is unset. The flag is set right after, so later product
                                // screens skip it.
                                if (!mAppContainer.getProductTapTargetShown()) {
                                    displayHints(mActivity);
                                    mAppContainer.setProductTapTargetShown();
                                }
                            }

                            @Override
                            public void onError(VolleyError response, String requestTag) {
                                // A failed related request hides the whole section.
                                mRelatedProductsContainerView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onOffline(String requestUrl) {

                            }
                        }, TAG);

                    }
                    // The main loading spinner is hidden only on this success path; error and
                    // offline responses leave it showing.
                    mLoadingDataProgressBar.setVisibility(View.GONE);
                    // The related section becomes visible right away while its own spinner keeps
                    // running. The spinner is hidden only when at least one related product
                    // arrives, so an empty result leaves the spinner showing; an error hides the
                    // section.
                    if (mProduct.getRelatedIds().size() > 0) {
                        mRelatedProductsContainerView.setVisibility(View.VISIBLE);
                    }
                    Log.d(TAG, "Product Images Count: " + mProduct.getImages().size());
                    // The images are replaced in place, and then notifyDataSetChanged rebuilds the
                    // pages. setupDotBar must run after this so the dot count matches the new
                    // image count.
                    mProductImages.clear();
                    mProductImages.addAll(mProduct.getImages());
                    mImagesPageAdapter.notifyDataSetChanged();
                    setupDotBar();
                    ActionBar supportActionBar = getSupportActionBar();
                    if (supportActionBar != null) {
                        supportActionBar.setTitle(mProduct.getTitle());
                    }
                    mProductTitleTextView.setText(mProduct.getTitle());
                    mTitleTextView.setText(mProduct.getTitle());

                    // The price and buy views are hidden again before being re-decided, so a
                    // retried load starts from the same state.
                    mProductPriceTextView.setVisibility(View.GONE);
                    mAddToCartBtn.setVisibility(View.GONE);
                    mProductRegularPriceTextView.setVisibility(View.GONE);
                    mProductOutOfStockTextView.setVisibility(View.GONE);
                    findViewById(R.id.buyBtnContainer).setVisibility(View.GONE);
                    // In catalog mode this whole block is skipped: no price, buy container,
                    // download list or add-to-cart button appears.
                    if (!mAppContainer.appIsInCatalogMode()) {
                        mProductPriceTextView.setText(mProduct.getPriceText(mNumberFormat, mAppContainer.getCurrencyString()));
                        mProductPriceTextView.setVisibility(View.VISIBLE);
                        // With the expiration-date plugin, the sale is shown only when 0 < sale <
                        // regular. For regular 100 and sale 80, the struck-through line shows 100
                        // and the price line becomes "80 <currency>". A sale of 0 or at least 100
                        // hides the regular price and keeps the text from getPriceText.
                        if (mAppContainer.isHasProductExpirationDatePlugin()) {
                            if (mProduct.getSalePrice() > 0 && mProduct.getSalePrice() < mProduct.getRegularPrice()) {
                                mProductRegularPriceTextView.setVisibility(View.VISIBLE);
                                mProductRegularPriceTextView.setText(mProduct.getRegularPriceText(mNumberFormat, mAppContainer.getCurrencyString()));
                                mProductPriceTextView.setText(mNumberFormat.format(mProduct.getSalePrice()) + " " + mAppContainer.getCurrencyString());
                                // The discount view type selects the display. "v1" shows the
                                // circle with "<percent>%". "v2" shows the badge using a string
                                // resource. Null or any other value shows neither.
                                if (mAppContainer.getShopOptions().getPercentageDiscountViewType() != null) {
                                    switch (mAppContainer.getShopOptions().getPercentageDiscountViewType()) {
                                        case "v1":
                                            mDiscountCircleTextView.setVisibility(View.VISIBLE);
                                            mDiscountCircleTextView.setText(mNumberFormat.format(mProduct.getDiscountPercent()) + "%");
                                            break;
                                        case "v2":
                                            mDiscountBadge.setVisibility(View.VISIBLE);
                                            mDiscountPercentTextView.setText(getString(R.string.discount_percent_badge_text, mNumberFormat.format(mProduct.getDiscountPercent())));
                                            break;
                                    }
                                }

                            } else {
                                mProductRegularPriceTextView.setVisibility(View.GONE);
                            }
                        } else {
                            // Without the plugin, isOnSale alone decides whether the struck
                            // regular price shows; the price text stays as getPriceText made it.
                            if (mProduct.isOnSale()) {
                                mProductRegularPriceTextView.setVisibility(View.VISIBLE);
                                mProductRegularPriceTextView.setText(mProduct.getRegularPriceText(mNumberFormat, mAppContainer.getCurrencyString()));
                                if (mAppContainer.getShopOptions().getPercentageDiscountViewType() != null) {
                                    switch (mAppContainer.getShopOptions().getPercentageDiscountViewType()) {
                                        case "v1":
                                            mDiscountCircleTextView.setVisibility(View.VISIBLE);
                                            mDiscountCircleTextView.setText(mNumberFormat.format(mProduct.getDiscountPercent()) + "%");
                                            break;
                                        case "v2":
                                            mDiscountBadge.setVisibility(View.VISIBLE);
                                            mDiscountPercentTextView.setText(getString(R.string.discount_percent_badge_text, mNumberFormat.format(mProduct.getDiscountPercent())));
                                            break;
                                    }

                                }
                            } else {
                                mProductRegularPriceTextView.setVisibility(View.GONE);
                            }
                        }
                        // A free download needs the plugin, a virtual and downloadable product, a
                        // price of exactly 0 and at least one download. It then gets a link list
                        // instead of the buy container. Any other product shows the buy container.
                        if (mAppContainer.isHasFreeDownloadPlugin() &&
                                mProduct.isVirtual() && mProduct.isDownloadable() &&
                                mProduct.getPrice() == 0
                                && mProduct.getDownloads() != null
                                && mProduct.getDownloads().size() > 0) {
                            findViewById(R.id.downloadContainer).setVisibility(View.VISIBLE);
                            RecyclerView downloadLinksRecyclerView = findViewById(R.id.downloadLinksRecyclerView);
                            downloadLinksRecyclerView.setAdapter(new ProductDownloadLinksAdapter(mActivity, mProduct.getDownloads()));
                            downloadLinksRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
                            downloadLinksRecyclerView.setNestedScrollingEnabled(false);
                        } else {
                            findViewById(R.id.buyContainer).setVisibility(View.VISIBLE);
                        }

                        // The add-to-cart button is shown only for products that are in stock and
                        // purchasable. It is enabled only while the store is open. Otherwise the
                        // out-of-stock label replaces the prices, including a regular price made
                        // visible above.
                        if (mProduct.isInStock() && mProduct.isPurchaseable()) {
                            mProductPriceTextView.setVisibility(View.VISIBLE);
                            findViewById(R.id.buyBtnContainer).setVisibility(View.VISIBLE);
                            mAddToCartBtn.setVisibility(View.VISIBLE);
                            if (mAppContainer.storeIsOpen()) {
                                mAddToCartBtn.setEnabled(true);
                            } else {
                                mAddToCartBtn.setEnabled(false);
                            }
                            mProductOutOfStockTextView.setVisibility(View.GONE);
                            if (mAppContainer.isHasProductExpirationDatePlugin()) {
                                // Sale-period status can override the button. NOT_ON_SALE and
                                // EXPIRED both show the expired text on a red background. SOON
                                // shows the soon text. All three disable the button. ON_SALE
                                // leaves the earlier state.
                                ProductOnSalesPeriodStatus productOnSalesPeriodStatus = mProduct.getProductOnSalesPeriodStatus(mShopOptionsV2.getTimezone());
                                switch (productOnSalesPeriodStatus) {
                                    case NOT_ON_SALE:
                                        mAddToCartTextView.setText(getString(R.string.expired));
                                        findViewById(R.id.butBtnLL).setBackgroundColor(getResources().getColor(R.color.red));
                                        mAddToCartBtn.setEnabled(false);
                                        break;
                                    case EXPIRED:
                                        mAddToCartTextView.setText(getString(R.string.expired));
                                        findViewById(R.id.butBtnLL).setBackgroundColor(getResources().getColor(R.color.red));
                                        mAddToCartBtn.setEnabled(false);
                                        break;
                                    case SOON:
                                        mAddToCartTextView.setText(getString(R.string.soon));
                                        mAddToCartBtn.setEnabled(false);
                                        break;
                                    case ON_SALE:
                                        break;
                                }
                            }

                        } else {
                            mProductPriceTextView.setVisibility(View.GONE);
                            mAddToCartBtn.setVisibility(View.GONE);
                            mProductRegularPriceTextView.setVisibility(View.GONE);
                            mProductOutOfStockTextView.setVisibility(View.VISIBLE);
                            findViewById(R.id.buyBtnContainer).setVisibility(View.GONE);
                        }
                    }
                    // The short description is used when shop options ask for it; otherwise the
                    // full description. A null or blank result hides the info container.
                    String description;
                    if (mShopOptionsV2 != null
                            && mShopOptionsV2.isProductDisplayShortDescription()) {
                        description = mProduct.getShortDescription();
                    } else {
                        description = mProduct.getDescription();
                    }
                    if (description != null && description.trim().length() > 0) {
                        findViewById(R.id.productInfoContainer).setVisibility(View.VISIBLE);
                        final String mimeType = "text/html";
                        final String encoding = "UTF-8";
                        // The HTML wrapper loads a bundled font file through the android_res path
                        // and sets right-to-left, justified body text. It also caps images at the
                        // view width so they scale down instead of overflowing.
                        String dataStart = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_res/font/irsans_regular.ttf\")}";
                        String dataEnd = "body {font-family: MyFont;font-size: medium;text-align: justify; direction:rtl;} img{display: inline; height: auto; max-width: 100%;}</style></head><body>";
                        String text = "</body></html>";

                        String html = dataStart + dataEnd + description.trim() + text;

                        // The base URL is null, so relative links in the description have nothing
                        // to resolve against.
                        mProductInfoWebView.loadDataWithBaseURL(null, html, mimeType, encoding, null);

                    } else {
                        findViewById(R.id.productInfoContainer).setVisibility(View.GONE);
                    }
                    // Custom tabs are built only when the feature is on and the product has at
                    // least one. Each tab's header toggles its content. Opening makes the content
                    // visible on animation start and slides it in; closing slides it out and hides
                    // it on stop, so it stays visible during the slide. The arrow turns to 180
                    // degrees when open and back to 0 when closed.
                    if (mAppContainer.isHasCustomTabs() && (mProduct.getCustomTabs() != null && mProduct.getCustomTabs().size() > 0)) {
                        mCustomTabsContainer.setVisibility(View.VISIBLE);
                        for (final ProductCustomTab customTab : mProduct.getCustomTabs()) {
                            final View itemView = getLayoutInflater().inflate(R.layout.product_custom_tab, mCustomTabsContainer, false);
                            TextView titleTV = itemView.findViewById(R.id.title);
                            titleTV.setText(customTab.getTitle());
                            View tabHeader = itemView.findViewById(R.id.tabHeader);
                            View arrow = itemView.findViewById(R.id.arrow);
                            final LinearLayout contentContainer = itemView.findViewById(R.id.contentContainer);
                            tabHeader.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (contentContainer.getVisibility() == View.GONE) {
                                        ViewAnimator
                                                .animate(contentContainer)
                                                .slideTop()
                                                .onStart(new AnimationListener.Start() {
                                                    @Override
                                                    public void onStart() {
                                                        contentContainer.setVisibility(View.VISIBLE);
                                                    }
                                                })
                                                .andAnimate(arrow)
                                                .rotation(180)
                                                .duration(150)
                                                .start();
                                    } else {
                                        ViewAnimator
                                                .animate(contentContainer)
                                                .slideBottom()
                                                .onStop(new AnimationListener.Stop() {
                                                    @Override
                                                    public void onStop() {
                                                        contentContainer.setVisibility(View.GONE);
                                                    }
                                                })
                                                .andAnimate(arrow)
                                                .rotation(0)
                                                .duration(150)
                                                .start();

                                    }
                                }
                            });
                            TextView contentTV = itemView.findViewById(R.id.content);
                            // Non-blank tab text is parsed as HTML. Images come through
                            // PicassoImageGetter, and list tags go through a new MyTagHandler, so
                            // numbering starts at 1 for each tab. Trailing whitespace is trimmed.
                            // Every URLSpan is passed to HtmlHelper.makeLinkClickable, and
                            // LinkMovementMethod lets taps reach the links.
                            if (!customTab.getDesc().trim().isEmpty()) {
                                contentTV.setVisibility(View.VISIBLE);
                                CharSequence span = Html.fromHtml(customTab.getDesc().trim(), new PicassoImageGetter(contentTV, getResources(), Picasso.with(mActivity)), new MyTagHandler());
                                span = HtmlHelper.trimTrailingWhitespace(span);
                                SpannableStringBuilder strBuilder = new SpannableStringBuilder(span);
                                URLSpan[] urls = strBuilder.getSpans(0, span.length(), URLSpan.class);
                                for (URLSpan urlSpan : urls) {
                                    HtmlHelper.makeLinkClickable(mActivity, strBuilder, urlSpan);
                                }
                                contentTV.setText(strBuilder);
                                contentTV.setMovementMethod(LinkMovementMethod.getInstance());
                            } else {
                                contentTV.setVisibility(View.GONE);
                            }
                            ImageView mapImage = itemView.findViewById(R.id.mapImage);
                            // A map preview appears only for tabs of type "address" that have both
                            // coordinates. The preview uses zoom 14; tapping it opens a geo intent
                            // at zoom 16.
                            if (customTab.getType() != null
                                    && customTab.getType().equals("address")
                                    && customTab.getLat() != null
                                    && customTab.getLng() != null) {
                                mapImage.setVisibility(View.VISIBLE);
                                Picasso.with(mActivity).load(getStaticMapUrl(customTab.getLat(), customTab.getLng(), 14)).placeholder(R.drawable.placeholder_photo).error(R.drawable.placeholder_photo).into(mapImage);
                                mapImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openMapActivityFromCustomTab(customTab);
                                    }
                                });
                            } else {
                                mapImage.setVisibility(View.GONE);
                            }
                            // Each phone number becomes a row inside the tab content. Tapping a
                            // row opens the dialer with "tel:<number>"; ACTION_DIAL only fills in
                            // the number and needs no call permission.
                            if (customTab.getTels() != null && customTab.getTels().size() > 0) {
                                for (final String tel : customTab.getTels()) {
                                    final View telItemView = getLayoutInflater().inflate(R.layout.item_custom_tab_tel, contentContainer, false);
                                    TextView telTv = telItemView.findViewById(R.id.telTextView);
                                    telTv.setText(tel);
                                    View telRoot = telItemView.findViewById(R.id.telRoot);
                                    telRoot.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
                                            startActivity(intent);
                                        }
                                    });
                                    contentContainer.addView(telItemView);
                                }
                            }
                            mCustomTabsContainer.addView(itemView);
                        }
                    }
                    // The star bar always gets the average. With no votes the numeric text is
                    // hidden and a no-votes message shows. Only the shop option decides whether
                    // the rating container is visible.
                    mRatingBar.setRating((float) mProduct.getAverageRating());
                    if (mProduct.getRatingCount() > 0) {
                        ((TextView) findViewById(R.id.ratingText)).setText(mNumberFormat.format(mProduct.getAverageRating()));
                        ((TextView) findViewById(R.id.totalRatingsCount)).setText(getString(R.string.rate_from_vote_counts, mProduct.getRatingCount()));
                    } else {
                        findViewById(R.id.ratingText).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.totalRatingsCount)).setText(getString(R.string.there_are_no_votes_until_now));
                    }
                    findViewById(R.id.ratingContainer).setVisibility(mShopOptionsV2 != null && mShopOptionsV2.isSyvetorProductRateIsVisible() ? View.VISIBLE : View.GONE);

                    // For variable products this only logs a title per variation. Each name is
                    // URL-decoded and hyphens in the option become spaces, so "Size" with
                    // "extra-large" becomes "Size: extra large". The parts are joined with an
                    // Arabic comma and a space.
                    if (mProduct.getType().equals("variable")) {
                        for (ProductVariation productVariation : mProduct.getVariations()) {
                            List<String> attrs = new ArrayList<>();
                            for (ProductVariationAttribute productVariationAttribute : productVariation.getAttributes()) {
                                try {
                                    attrs.add(URLDecoder.decode(productVariationAttribute.getName(), "UTF-8") + ": " +
                                            productVariationAttribute.getOption().replaceAll("-", " "));
                                } catch (UnsupportedEncodingException e) {
                                    Log.e(TAG, e.toString(), e);
                                }
                            }
                            Log.d(TAG, "Variation Title: " + TextUtils.join("\u060c ", attrs));
                        }
                    }
                    // The buy dialog opens with the product as loaded at click time. Without this
                    // listener, the button does nothing when tapped.
                    if (mProduct.isInStock() && mProduct.isPurchaseable()) {
                        mAddToCartBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BuyBtnDialog.Companion.newInstance(mProduct).show(getSupportFragmentManager(), null);
                            }
                        });
                    }
                    // Only attributes marked visible are sent to the specifications screen. The
                    // more-info button is made visible only when there is at least one, though its
                    // click listener is always attached.
                    ArrayList<ProductAttribute> visibleAttributes = new ArrayList<>();
                    for (final ProductAttribute attribute : mProduct.getAttributes()) {
                        if (attribute.isVisible()) {
                            visibleAttributes.add(attribute);
                        }
                    }
                    if (visibleAttributes.size() > 0) {
                        mBtnMoreInfo.setVisibility(View.VISIBLE);
                    }
                    mBtnMoreInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ProductSpecificationsActivity.newIntent(mActivity, visibleAttributes, mProduct.getTitle());
                            mActivity.startActivity(intent);
                        }
                    });
                    // The share text is the app name, a blank line and the product permalink, sent
                    // as plain text through ACTION_SEND.
                    mBtnShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n\n" + mProduct.getPermalink());
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        }
                    });
                    // Favorites are keyed by mProductId and store the loaded product. Each toggle
                    // flips the icon and then calls syncFavoriteProductsWithCache.
                    mFavoriteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mAppContainer.productIsInFavorites(mProductId)) {
                                mAppContainer.getFavoriteProducts().remove(mProductId);
                                mFavoriteBtn.setImageResource(R.drawable.ic_favorite_border_gray_24dp);
                            } else {
                                mAppContainer.getFavoriteProducts().put(mProductId, mProduct);
                                mFavoriteBtn.setImageResource(R.drawable.ic_favorite_red_24dp);
                            }
                            mAppContainer.syncFavoriteProductsWithCache();
                        }
                    });
                    mReviewsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ProductReviewsActivity.newIntent(mActivity,
                                    mProduct.getId(), mProduct.getTitle());
                            mActivity.startActivity(intent);
                        }
                    });
                    // With the plugin, the countdown shows only for ON_SALE products that have a
                    // sale end date. Its duration is end minus now in milliseconds; an end two
                    // hours ahead gives 7,200,000. The config shows days, hours, minutes and
                    // seconds separated by ":".
                    if (mAppContainer.isHasProductExpirationDatePlugin()) {
                        if (mProduct.getProductOnSalesPeriodStatus(mShopOptionsV2.getTimezone()) == ProductOnSalesPeriodStatus.ON_SALE) {
                            Date now = new Date();
                            Calendar salePriceEndDateCal = mProduct.getSalePriceEndDate(mShopOptionsV2.getTimezone());
                            if (salePriceEndDateCal != null) {
                                mSpecialOfferContainer.setVisibility(View.VISIBLE);
                                mSpecialOfferCountDown.start(salePriceEndDateCal.getTimeInMillis() - now.getTime());
                                DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                                        .setShowDay(true)
                                        .setShowHour(true)
                                        .setShowMillisecond(false)
                                        .setShowMinute(true)
                                        .setShowSecond(true)
                                        .setSuffixDay(":")
                                        .setSuffixHour(":")
                                        .setSuffixMinute(":")
                                        .build();
                                mSpecialOfferCountDown.dynamicShow(dynamicConfig);
                                TextView remainingTimeTV = findViewById(R.id.specialOfferTextView);
                                remainingTimeTV.setText(getString(R.string.remaining_time));
                            }
                        }
                    } else {
                        // Without the plugin, the remaining time is in seconds and the 1000L
                        // multiply converts it to milliseconds in long arithmetic; 90 seconds
                        // gives 90,000.
                        if (mProduct.isInStock() &&
                                mProduct.isPurchaseable() &&
                                mProduct.getSpecialOfferRemainingTime() > 0) {
                            mSpecialOfferContainer.setVisibility(View.VISIBLE);
                            Log.d(TAG, "SpecialOffer: " + (mProduct.getSpecialOfferRemainingTime() * 1000));
                            mSpecialOfferCountDown.start(mProduct.getSpecialOfferRemainingTime() * 1000L);
                        }
                    }
                    // The video button appears only when the product has a non-blank video value,
                    // which is passed with the title to the player screen.
                    if (mProduct.getSyvetorVideoPost() != null && !mProduct.getSyvetorVideoPost().trim().isEmpty()) {
                        mPlayVideoBtn.setVisibility(View.VISIBLE);
                        mPlayVideoBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(VideoPlayerActivity.newIntent(mActivity,
                                        mProduct.getTitle(), mProduct.getSyvetorVideoPost()));
                            }
                        });
                    }
                } catch (StringIndexOutOfBoundsException ste) {
                    Log.e(TAG, ste.toString(), ste);
                    onError(null, requestTag);
                }

            }

            @Override
            public void onError(VolleyError response, String requestTag) {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.root), "خطا در اتصال"
                        , Snackbar.LENGTH_INDEFINITE).setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadProduct();
                    }
                });
                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                if (mDefaultLang.equals("fa")) {
                    textView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                }
                TextView actionText = sbView.findViewById(R.id.snackbar_action);
                actionText.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
                if (mDefaultLang.equals("fa")) {
                    actionText.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                }
                snackbar.show();
            }

            @Override
            public void onOffline(String requestUrl) {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.root), "خطا در اتصال"
                        , Snackbar.LENGTH_INDEFINITE).setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadProduct();
                    }
                });
                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                if (mDefaultLang.equals("fa")) {
                    textView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                }
                TextView actionText = sbView.findViewById(R.id.snackbar_action);
                actionText.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
                if (mDefaultLang.equals("fa")) {
                    actionText.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                }
                snackbar.show();
            }
        }, TAG);
    }

    /**
     * Opens the variation picker. Each selected attribute becomes a cart field "attribute_<key>"
     * holding the option slug; for example key "pa_color" with slug "red" gives
     * "attribute_pa_color" = "red". Quantity is always 1.
     */
    private void handleVariation() {
        new ProductSelectVariationDialog(mActivity, mProduct, new ProductSelectVariationListener() {
            @Override
            public void onVariationSelected(HashMap<String, AddToCartProductAttributeOption> selectedAttributes, AddToCartProductVariation productVariation, String variation_price_html) {
                Log.d(TAG, "selectedAttributes: " + selectedAttributes);
                Map<String, String> submitCartItemVariation = new HashMap<>();
                for (String key : selectedAttributes.keySet()) {
                    submitCartItemVariation.put("attribute_" + key, selectedAttributes.get(key).getSlug());
                }
                CartLineItem cartLineItem = new CartLineItem();
                cartLineItem.setProductId(mProductId);
                cartLineItem.setVariationId(productVariation.getVariationId());
                cartLineItem.setVariation(submitCartItemVariation);
                cartLineItem.setQuantity(1);
                addProductToCart(cartLineItem);
            }
        });
    }

    /**
     * Builds a geo URI centred on the tab's point. The query, for example "35.7,51.4(Shop)", is
     * URI-encoded so the title's characters survive. It is then handed to any app that handles
     * ACTION_VIEW for geo URIs.
     */
    private void openMapActivityFromCustomTab(ProductCustomTab customTab) {
        Uri gmmIntentUri = Uri.parse("geo:" + customTab.getLat() + "," + customTab.getLng() + "?q=" + Uri.encode(customTab.getLat() + "," + customTab.getLng() + "(" + customTab.getTitle() + ")") + "&z=16");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
    }

    /**
     * Shows the progress view and disables the button before submitting, so repeated taps cannot
     * send duplicates. Each result callback re-enables the button.
     */
    private void addProductToCart(CartLineItem cartLineItem) {
        findViewById(R.id.addToCartProgress).setVisibility(View.VISIBLE);
        mAddToCartBtn.setEnabled(false);
        submitAddProductToCart(cartLineItem);
    }

    @Override
    public void onAddedToCartSuccess(@NotNull ShoppingCart cart) {
        mAddToCartBtn.setEnabled(true);
        findViewById(R.id.addToCartProgress).setVisibility(View.INVISIBLE);
        if (mAppContainer.isHasEasyShoppingCartPlugin() &&
                (mProduct.getCrossSellIds() != null && mProduct.getCrossSellIds().size() > 0)) {
            showCrossSellProductsDialog();
        } else {
            if (mAppContainer.isCartRedirectAfterAdd()) {
                Intent cartIntent = new Intent(mActivity, CartActivity.class);
                startActivity(cartIntent);
            } else {
                updateToolbarCartIcon();
                ViewAnimator.animate(mMenu.findItem(R.id.shopping_cart).getActionView())
                        .wave()
                        .duration(300)
                        .start();
                Snackbar snackbar = Snackbar.make(findViewById(R.id.root),
                        getString(R.string.product_added_to_cart), Snackbar.LENGTH_LONG);
                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                if (mDefaultLang.equals("fa")) {
                    tv.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                }
                snackbar.show();
            }
        }
    }

    @Override
    public void onAddedToCartFail(@NotNull String error) {
        findViewById(R.id.addToCartProgress).setVisibility(View.INVISIBLE);
        mAddToCartBtn.setEnabled(true);
        MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                .title(getString(R.string.error))
                .titleColor(ContextCompat.getColor(mActivity, R.color.defaultTextColor))
                .content(error)
                .neutralText(getString(R.string.ok))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
        dialog.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        dialog.getTitleView().setTypeface(mAppContainer.getIranSansBoldTypeFace());
        if (dialog.getContentView() != null) {
            dialog.getContentView().setTypeface(mAppContainer.getIranSansRegularTypeFace());
        }
        if (dialog.getActionButton(DialogAction.NEUTRAL)!=null){
            dialog.getActionButton(DialogAction.NEUTRAL).setTypeface(mAppContainer.getIranSansBoldTypeFace());
        }
        dialog.show();

    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbarCartIcon();
        checkForLogin();
    }

    /**
     * Hides the special-offer and video views until loadProduct decides to show them, then sets up
     * the pinned message.
     */
    private void setupView() {
        mSpecialOfferContainer.setVisibility(View.GONE);
        mPlayVideoBtn.setVisibility(View.GONE);
        setupPinnedMessage();
    }

    /**
     * Pages come straight from mProductImages, so the count and content follow the shared list
     * after each notifyDataSetChanged.
     */
    private class ImagesPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mProductImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The image size follows screen density: low and medium use the small URL, high and xhigh
         * the medium URL, and xxhigh, xxxhigh and any other density the large URL. Nothing loads
         * when the image has no medium URL. Uri.encode leaves URL delimiters and "%" alone and
         * escapes the rest, so "a b.jpg" becomes "a%20b.jpg".
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.img, null);
            if (mProductImages.get(position).getMediumUrl() != null) {
                String url;
                switch (getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        url = mProductImages.get(position).getSmallUrl();
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        url = mProductImages.get(position).getSmallUrl();
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        url = mProductImages.get(position).getMediumUrl();
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        url = mProductImages.get(position).getMediumUrl();
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        url = mProductImages.get(position).getLargeUrl();
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        url = mProductImages.get(position).getLargeUrl();
                        break;
                    default:
                        url = mProductImages.get(position).getLargeUrl();
                        break;
                }

                Picasso.with(mActivity).load(Uri.encode(url, "@#&=*+-_.,:!?()/~'%")).into(imageView);
            }
            // Tapping a page opens the gallery with all images, the tapped position and the
            // product title.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ProductImagesGalleryActivity.class);
                    intent.putExtra("PRODUCT_IMAGES", Parcels.wrap(mProductImages));
                    intent.putExtra("CURRENT_IMAGE_POSITION", position);
                    intent.putExtra("PRODUCT_TITLE", mProduct.getTitle());
                    mActivity.startActivity(intent);
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added, so the pager keeps no stale views.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // The images are refilled in place when the product loads, so every page is made anew.
            return POSITION_NONE;
        }
    }

    /**
     * Pages are 10 pixels apart. The dot bar's tag always holds the current blue dot. On page
     * change the tagged dot turns gray, the new one turns blue, and the tag moves. With no images
     * the tag is null and page changes do nothing.
     */
    private void initImagesPager() {
        mImagesViewPager = findViewById(R.id.images_pager);
        mImagesViewPager.setPageMargin(10);
        mDotsLinearLayout = findViewById(R.id.vDots);
        mImagesViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (mDotsLinearLayout != null && mDotsLinearLayout.getTag() != null) {
                    ((ImageView) mDotsLinearLayout.getTag()).setImageResource(R.drawable.dot_gray);
                    ((ImageView) mDotsLinearLayout.getChildAt(position)).setImageResource(R.drawable.dot_blue);
                    mDotsLinearLayout.setTag(mDotsLinearLayout.getChildAt(position));
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mImagesPageAdapter = new ImagesPageAdapter();
        mImagesViewPager.setAdapter(mImagesPageAdapter);
        setupDotBar();

    }

    /**
     * Rebuilds one dot per image, with the first dot blue and stored as the tag, and every dot
     * after the first gets a 10-pixel left margin. With fewer than two images the bar is
     * INVISIBLE, so it still takes up its space in the layout.
     */
    private void setupDotBar() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 0, 0);
        mDotsLinearLayout.removeAllViews();
        for (int i = 0; i < mProductImages.size(); i++) {
            ImageView dotView = new ImageView(this);
            dotView.setImageResource(i == 0 ? R.drawable.dot_blue : R.drawable.dot_gray);
            mDotsLinearLayout.addView(dotView, params);
            if (i == 0) {
                mDotsLinearLayout.setTag(dotView);
            }
        }
        if (mProductImages.size() < 2) {
            mDotsLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            mDotsLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a one-time hint ring around the add-to-cart button, with the Persian regular typeface
     * and a radius of 80; the button itself is not tinted.
     */
    private void displayHints(Activity activity) {
        TapTargetView.showFor(activity, TapTarget.forView(mAddToCartBtn, "برای اضافه کردن محصول به سبد خرید از این دکمه استفاده کنید")
                        .tintTarget(false)
                        .textTypeface(mAppContainer.getIranSansRegularTypeFace())
                        .targetRadius(80)

        );

    }

    /**
     * Stores the menu so the add-to-cart callbacks can animate the cart icon. If the container is
     * missing, it is taken from the application context before catalog mode is checked, and in
     * catalog mode the cart icon is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product, menu);
        mMenu = menu;
        updateToolbarCartIcon();
        if (mAppContainer == null) {
            mAppContainer = (AppContainer) getApplicationContext();
        }
        if (mAppContainer != null && mAppContainer.appIsInCatalogMode()) {
            menu.findItem(R.id.shopping_cart).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The cart icon opens the cart screen; every other item goes to the superclass.
        if (item.getItemId() == R.id.shopping_cart) {
            Intent intent = new Intent(this, CartActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the URL with ACTION_VIEW. If no app handles it, the exception is only logged.
     */
    private void startWebActivity(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }

    /**
     * Builds a static map image URL centred on the point, 320x320 at scale 2. The marker color is
     * the theme accent with alpha dropped: 0xFFFF5722 becomes "0xff5722". "%7C" is an encoded "|",
     * which separates the marker style from its location.
     */
    private String getStaticMapUrl(double lat, double lng, int zoom) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int color = typedValue.data;
        String markerColor = String.format("0x%06x", (0xFFFFFF & color));
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://maps.googleapis.com/maps/api/staticmap")
                .append("?size=320x320")
                .append("&scale=2")
                .append("&maptype=roadmap")
                .append("&zoom=").append(zoom)
                .append("&center=").append(lat).append(",").append(lng)
                .append("&markers=color:")
                .append(markerColor)
                .append("%7C")
                .append(lat).append(",").append(lng);
        Log.d(TAG, "MapUrl: " + urlBuilder.toString());
        return urlBuilder.toString();
    }

    /**
     * Turns list tags into plain text when Html.fromHtml passes them here. The last "ul" or "ol"
     * seen sets parent. "first" flips on each "li" call, so only the opening tag adds text: a
     * bullet for ul, or "<index>. " for ol. index is never reset, so numbering continues across
     * ordered lists within one text.
     */
    public class MyTagHandler implements Html.TagHandler {
        boolean first = true;
        String parent = null;
        int index = 1;

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equals("ul")) parent = "ul";
            else if (tag.equals("ol")) parent = "ol";
            if (tag.equals("li")) {
                if (parent.equals("ul")) {
                    if (first) {
                        output.append("\n\t \u2022 ");
                        first = false;
                    } else {
                        first = true;
                    }
                } else {
                    if (first) {
                        output.append("\n\t" + index + ". ");
                        first = false;
                        index++;
                    } else {
                        first = true;
                    }
                }
            }
        }
    }

    /**
     * Builds a dialog with a close button and a product list that loads asynchronously. Its
     * adapter joins the tracked list, so quantity syncs reach these cards too. The cross-sell ids
     * are posted joined by commas. The dialog is right-to-left with Persian button text when the
     * language is null or "fa".
     */
    private void showCrossSellProductsDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(ProductActivity.this)
                .neutralText(getString(R.string.close));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View crossSellProductsDialogView = inflater.inflate(R.layout.fragment_product_cross_sell_products_dialog, null);
        RecyclerView crossSellProductsRV = crossSellProductsDialogView.findViewById(R.id.cross_sell_products_recycler_view);
        final ProgressBar progressBar = crossSellProductsDialogView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        crossSellProductsRV.setVisibility(View.GONE);
        final List<Product> crossSellProducts = new ArrayList<>();
        ProductsListOnAddToCartListener crossSellProductsListOnAddToCartListener = new ProductsListOnAddToCartListener() {
            @Override
            public void onListAddToCartSuccess(String message, Product product) {
                syncProductListsQty(product);
                updateToolbarCartIcon();
                ViewAnimator.animate(mMenu.findItem(R.id.shopping_cart).getActionView())
                        .wave()
                        .duration(300)
                        .start();
                Snackbar snackbar = Snackbar.make(findViewById(R.id.root),
                        message, Snackbar.LENGTH_LONG);
                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                if (mDefaultLang.equals("fa")) {
                    tv.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                }
                snackbar.show();
            }

            @Override
            public void onListAddToCartFail(String message, Product product) {
                syncProductListsQty(product);
                MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                        .title(R.string.error)
                        .titleColor(ContextCompat.getColor(mActivity, R.color.defaultTextColor))
                        .content(message)
                        .neutralText(R.string.ok)
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .build();
                dialog.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                dialog.getTitleView().setTypeface(mAppContainer.getIranSansBoldTypeFace());
                if (dialog.getContentView() != null) {
                    dialog.getContentView().setTypeface(mAppContainer.getIranSansRegularTypeFace());
                }
                if (dialog.getActionButton(DialogAction.NEUTRAL)!=null){
                    dialog.getActionButton(DialogAction.NEUTRAL).setTypeface(mAppContainer.getIranSansBoldTypeFace());
                }
                dialog.show();
            }

            @Override
            public void onListAddToCartClick(Product product) {

            }
        };
        final HorizontalProductsCardAdapter crossSellProductsAdapter = new HorizontalProductsCardAdapter(mActivity, mActivity, crossSellProducts, crossSellProductsListOnAddToCartListener, getSupportFragmentManager());
        mHorizontalProductsCardAdapters.add(crossSellProductsAdapter);
        crossSellProductsRV.setAdapter(crossSellProductsAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ProductActivity.this, LinearLayoutManager.HORIZONTAL, false);
        linearLayoutManager.setAutoMeasureEnabled(true);
        crossSellProductsRV.setLayoutManager(linearLayoutManager);
        String crossSellProductIds = TextUtils.join(",", mProduct.getCrossSellIds());
        String crossSellProductsUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                .appendPath("get_product_by_ids")
                .appendQueryParameter("locale", mDefaultLang)
                .build().toString();
        HashMap<String, String> params = new HashMap<>();
        params.put("ids", crossSellProductIds);
        NetworkRequests.postRequest(mActivity, crossSellProductsUrl, params, true, new NetworkListeners() {
            @Override
            public void onResponse(String response, String requestTag) throws IOException, JSONException {
                // Same response shape as the related request: a "data" array whose elements are
                // each mapped to a Product.
                JSONObject jsonObject = new JSONObject(response);
                JSONArray array = jsonObject.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    Product product = mObjectMapper.readValue(array.getString(i), Product.class);
                    crossSellProducts.add(product);
                }
                // The spinner is replaced by the list only when at least one product comes back.
                // On an empty result or offline, the spinner stays; on an error it is hidden. The
                // dialog then keeps only its close button.
                if (crossSellProducts.size() > 0) {
                    progressBar.setVisibility(View.GONE);
                    crossSellProductsRV.setVisibility(View.VISIBLE);
                    // The adapter keeps its own copy of the list it was given, so it gets the
                    // loaded products as the related-products adapter does.
                    crossSellProductsAdapter.setProducts(crossSellProducts);
                    crossSellProductsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(VolleyError response, String requestTag) {
                // An error hides only the spinner; the dialog stays open and empty.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onOffline(String requestUrl) {

            }
        }, TAG);
        builder.customView(crossSellProductsDialogView, false);
        MaterialDialog dialog = builder.build();
        if (mAppContainer.getDefaultLang() == null || mAppContainer.getDefaultLang().equalsIgnoreCase("fa")) {
            dialog.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            dialog.getActionButton(DialogAction.NEUTRAL).setTypeface(mAppContainer.getIranSansRegularTypeFace());
        }
        dialog.show();
    }

    /**
     * Totals every cart line with this product id, so lines for different variations add up:
     * quantities 2 and 1 give 3. With no cart or no lines the total is 0. The total is set on the
     * given product and on every matching card in every tracked adapter, and each changed position
     * is redrawn.
     */
    private void syncProductListsQty(Product product) {
        int productQtyInCart = 0;
        if (mAppContainer.getShoppingCart() != null && mAppContainer.getShoppingCart().getLineItems() != null && mAppContainer.getShoppingCart().getLineItems().size() > 0) {
            for (CartLineItem lineItem : mAppContainer.getShoppingCart().getLineItems()) {
                if (lineItem.getProductId() == product.getId()) {
                    productQtyInCart += lineItem.getQuantity();
                }
            }
        }
        product.setQtyInCart(productQtyInCart);
        for (HorizontalProductsCardAdapter adapter : mHorizontalProductsCardAdapters) {
            for (int i = 0; i < adapter.getProducts().size(); i++) {
                if (adapter.getProducts().get(i).getId() == product.getId()) {
                    adapter.getProducts().get(i).setQtyInCart(productQtyInCart);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    private int getLineItemIndexInCart() {
        return -1;
    }

}
