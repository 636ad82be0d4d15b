/*
 * Binds a list of products to RecyclerView cards, and renders a null entry in the list as a
 * loading-spinner row. For each card, onBindViewHolder first hides every optional view. It then
 * decides which price, discount, stock-state and cart controls to show, using the product and the
 * shop options held by the AppContainer. The quick-buy + and − buttons change the shared
 * ShoppingCart in AppContainer in place, persist it with syncShoppingCartWithCache and report
 * through ProductsListOnAddToCartListener. The buy button opens a BuyBtnDialog, and taps on the
 * card or the download button open ProductActivity. setProductsQtyInCart copies cart quantities
 * onto the products, so it must run before binding for the toggle counters to show current values.
 */
package com.syvetor.store.woodrjaberjavidi.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syvetor.store.woodrjaberjavidi.AppContainer;
import com.syvetor.store.woodrjaberjavidi.R;
import com.syvetor.store.woodrjaberjavidi.activity.ProductActivity;
import com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog.BuyBtnDialog;
import com.syvetor.store.woodrjaberjavidi.interfaces.NetworkListeners;
import com.syvetor.store.woodrjaberjavidi.interfaces.ProductsListOnAddToCartListener;
import com.syvetor.store.woodrjaberjavidi.listener.BuyBtnKeyboardOnClickListener;
import com.syvetor.store.woodrjaberjavidi.model.CartLineItem;
import com.syvetor.store.woodrjaberjavidi.model.Product;
import com.syvetor.store.woodrjaberjavidi.model.ProductOnSalesPeriodStatus;
import com.syvetor.store.woodrjaberjavidi.model.ShopOptionsV2;
import com.syvetor.store.woodrjaberjavidi.model.ShoppingCart;
import com.syvetor.store.woodrjaberjavidi.utils.HttpUrlBuilder;
import com.syvetor.store.woodrjaberjavidi.utils.NetworkRequests;
import com.syvetor.store.woodrjaberjavidi.utils.ProgressBarHelper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each card holder gets its own click-listener objects once, when it is created; every bind then
 * points them at the holder's current position, so a recycled holder acts on the product it now
 * shows.
 */
public class ProductCardAdapter extends RecyclerView.Adapter{
    private static final String TAG = ProductCardAdapter.class.getSimpleName();
    /**
     * Returned by getItemViewType for a non-null product, and inflated as a product card.
     */
    public static final int VIEW_TYPE_ITEM = 1;
    /**
     * Returned for a null slot in mProducts, and inflated as an indeterminate progress row, for
     * example while the next page loads.
     */
    public static final int VIEW_TYPE_PROGRESS = 2;
    /**
     * The adapter's own copy of the caller's list, made in the constructors and in setProducts, so
     * later changes to the caller's list do not reach the adapter.
     */
    ArrayList<Product> mProducts;
    /**
     * Chooses between the wide and the normal card layout in onCreateViewHolder; the five-argument
     * constructor always sets it to false.
     */
    boolean mIsWide;
    AppContainer mAppContainer;
    ShopOptionsV2 mShopOptions;
    ProductsListOnAddToCartListener mProductsListOnAddToCartListener;
    /**
     * Set to ignore unknown JSON properties, so a cart payload from the server that has extra
     * fields still parses into ShoppingCart instead of throwing.
     */
    ObjectMapper mObjectMapper;
    /**
     * Formats every price and discount percent with zero fraction digits, so a value such as
     * 12500.6 is rounded and prints as 12501, using the digits and grouping of the chosen locale.
     */
    NumberFormat mNumberFormat;
    Context mContext;
    Activity mActivity;
    /**
     * The manager on which the buy button shows its BuyBtnDialog.
     */
    FragmentManager supportFragmentManager;
    /**
     * The app language. It becomes the number locale in the six-argument constructor, is handed to
     * each BuyBtnKeyboardOnClickListener, and is sent as the locale query parameter on cart
     * requests.
     */
    String mDefaultLang;

    /**
     * Builds the price formatter from the app language rather than the device locale, and keeps
     * the caller's isWide choice.
     */
    public ProductCardAdapter(Context context, Activity activity, List<Product> products,boolean isWide,ProductsListOnAddToCartListener productsListOnAddToCartListener,FragmentManager fragmentManager) {
        this.mContext = context;
        mActivity=activity;
        mProducts = new ArrayList<>(products);
        this.mIsWide = isWide;
        this.mAppContainer = (AppContainer) mContext.getApplicationContext();
        mShopOptions = mAppContainer.getShopOptions();
        mProductsListOnAddToCartListener = productsListOnAddToCartListener;
        mObjectMapper = new ObjectMapper();
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mDefaultLang=mAppContainer.getDefaultLang();
        this.supportFragmentManager = fragmentManager;

        // A null language falls back to "fa"; for example "en" yields new Locale("en"), and null
        // yields new Locale("fa").
        Locale formatLocale = new Locale( mDefaultLang != null ? mDefaultLang : "fa");
        mNumberFormat=NumberFormat.getInstance(formatLocale);
        mNumberFormat.setMaximumFractionDigits(0);
    }


    /**
     * Differs from the other constructor in two ways: cards always use the normal layout, and
     * prices are formatted with the device's default number locale instead of the app language.
     */
    public ProductCardAdapter(Context context, Activity activity, List<Product> products, ProductsListOnAddToCartListener productsListOnAddToCartListener,FragmentManager fragmentManager) {
        this.mContext = context;
        mActivity=activity;
        mProducts = new ArrayList<>(products);
        mIsWide = false;
        this.supportFragmentManager = fragmentManager;
        this.mAppContainer = (AppContainer) mContext.getApplicationContext();
        mShopOptions = this.mAppContainer.getShopOptions();
        mNumberFormat=NumberFormat.getNumberInstance();
        mNumberFormat.setMaximumFractionDigits(0);
        mProductsListOnAddToCartListener = productsListOnAddToCartListener;
        mObjectMapper = new ObjectMapper();
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mDefaultLang=mAppContainer.getDefaultLang();
    }

    /**
     * For each product, walks all cart line items and keeps the quantity of the last one whose
     * product id matches; products with no match get 0. When the cart is null or has no line
     * items, the whole loop is skipped, so products keep whatever qtyInCart they held before. The
     * method calls no notify method.
     */
    public void setProductsQtyInCart(){
        if(mAppContainer.getShoppingCart()!=null && mAppContainer.getShoppingCart().getLineItems()!=null && mAppContainer.getShoppingCart().getLineItems().size()>0){
            for (Product product:mProducts){
                int qtyInCart=0;
                for(CartLineItem cartLineItem:mAppContainer.getShoppingCart().getLineItems()){
                    if(cartLineItem.getProductId()==product.getId()){
                        qtyInCart=cartLineItem.getQuantity();
                    }
                }
                product.setQtyInCart(qtyInCart);
            }
        }
    }


    /**
     * Returns the adapter's internal list itself, so any change a caller makes to it changes what
     * the adapter binds.
     */
    public ArrayList<Product> getProducts() {
        return mProducts;
    }

    /**
     * Replaces the data with a fresh copy but does not notify the RecyclerView, so the caller must
     * trigger a refresh afterwards.
     */
    public void setProducts(List<Product> products) {
        this.mProducts = new ArrayList<>(products);
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    /**
     * A null entry marks a loading row; any non-null product is a card.
     */
    @Override
    public int getItemViewType(int position) {
        return mProducts.get(position) != null ? VIEW_TYPE_ITEM: VIEW_TYPE_PROGRESS;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof CardViewHolder) {
            final Product product = mProducts.get(position);
            CardViewHolder cardViewHolder = (CardViewHolder) holder;
            // Set again on every bind so that the anonymous listener captures the product now at
            // this position, not the one the holder showed before it was recycled.
            cardViewHolder.mBuyBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v){
                    BuyBtnDialog buyBtnDialog=BuyBtnDialog.Companion.newInstance(product);
                    buyBtnDialog.show(supportFragmentManager, null);
                }
            });
            // These listeners were created once per holder in onCreateViewHolder; updating their
            // position here is what ties a recycled holder's + and − and download taps to the
            // right entry in mProducts.
            cardViewHolder.mBuyQtyDecOnClickListener.setPosition(holder.getAdapterPosition());
            cardViewHolder.mBuyQtyIncOnClickListener.setPosition(holder.getAdapterPosition());
            cardViewHolder.mDownloadBtnOnClickListener.setPosition(holder.getAdapterPosition());
            cardViewHolder.mBuyBtnKeyboardOnClickListener.setProduct(mProducts.get(holder.getAdapterPosition()));

            cardViewHolder.mCardView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v){
                    mContext.startActivity(ProductActivity.newIntent(mActivity,product.getId(),product.getTitle(),product.getThumbnailImageUrl(mContext)));
                }
            });

            // Holders are recycled, so each optional view is hidden first; the branches below only
            // switch views on. Without this reset, a sale badge or an out-of-stock label from an
            // earlier product would stay visible on this card.
            cardViewHolder.mSoonView.setVisibility(View.GONE);
            cardViewHolder.mExpiredView.setVisibility(View.GONE);
            cardViewHolder.mOutOfStockView.setVisibility(View.GONE);
            cardViewHolder.mProductPriceTextView.setVisibility(View.GONE);
            cardViewHolder.mProductRegularPriceTextView.setVisibility(View.GONE);
            cardViewHolder.mEasyShoppingCartContainer.setVisibility(View.GONE);
            cardViewHolder.mQuickBuyContainer.setVisibility(View.GONE);
            cardViewHolder.mBuyBtn.setVisibility(View.GONE);
            cardViewHolder.mDownloadBtn.setVisibility(View.GONE);
            cardViewHolder.mDiscountCircleTextView.setVisibility(View.GONE);
            cardViewHolder.mDiscountBadge.setVisibility(View.GONE);

            // A "variable" product needs options chosen before it can be bought, so its button
            // asks for that; every other type shows the shop's configured add-to-cart label. The
            // product type must not be null here.
            if(product.getType().equals("variable")){
                cardViewHolder.mBuyBtn.setText(R.string.select_variables);
            }else {
                cardViewHolder.mBuyBtn.setText(mAppContainer.getShopOptions().getAddToCartButton());
            }

            cardViewHolder.mProductTitleTextView.setText(product.getTitle());
            // The same thumbnail URL is handed to ProductActivity when the card is tapped.
            final String imgUrl = product.getThumbnailImageUrl(mContext);

            // Encodes the URL while keeping the listed URL characters and '%' as they are. A space
            // becomes %20, but an existing %20 is left alone, because '%' is in the allowed set. A
            // null URL loads no image.
            if(imgUrl!=null){
                String safeUrl = Uri.encode(imgUrl,"@#&=*+-_.,:!?()/~'%");
                Picasso.with(mContext).load(safeUrl).into(cardViewHolder.img);
            }
            // In catalog mode this whole block is skipped, so the card shows only its title and
            // image: every price, cart and stock view stays hidden from the reset above.
            if (!mAppContainer.appIsInCatalogMode()) {
                // Cart controls appear only when the easy-cart plugin is present and the button
                // type is not "none". A free virtual downloadable product gets a download button.
                // A paid downloadable product, or an in-stock, purchasable physical product, gets
                // the cart container. An unrecognised button type leaves both the buy button and
                // the toggle hidden.
                if( mAppContainer.isHasEasyShoppingCartPlugin() && !mAppContainer.getShopOptions().getCartButtonType().equals("none")){
                    if(product.isVirtual() && product.isDownloadable() && product.getPrice()==0){
                        cardViewHolder.mDownloadBtn.setVisibility(View.VISIBLE);
                    }else if( (product.isVirtual() && product.isDownloadable() && product.getPrice()>0)||(!product.isVirtual() && product.isInStock() && product.isPurchaseable())){
                        cardViewHolder.mEasyShoppingCartContainer.setVisibility(View.VISIBLE);
                        switch (mAppContainer.getShopOptions().getCartButtonType()){
                            case "keyboard":
                                cardViewHolder.mBuyBtn.setVisibility(View.VISIBLE);
                                cardViewHolder.mQuickBuyContainer.setVisibility(View.GONE);
                                break;
                            case "simple_button":
                                cardViewHolder.mBuyBtn.setVisibility(View.VISIBLE);
                                cardViewHolder.mQuickBuyContainer.setVisibility(View.GONE);
                                break;
                            case "toggle":
                                cardViewHolder.mQuickBuyContainer.setVisibility(View.VISIBLE);
                                cardViewHolder.mBuyBtn.setVisibility(View.GONE);
                                break;
                        }
                    }
                }

                // Price and cart quantity are shown only for in-stock, purchasable products. The
                // toggle counter is filled only in this branch, so it depends on qtyInCart having
                // been set by setProductsQtyInCart.
                if (product.isInStock() && product.isPurchaseable()) {

                    // Repeats the button-type choice made above, and in toggle mode also fills in
                    // the counter and the state of the − button.
                    if(mAppContainer.isHasEasyShoppingCartPlugin() && !mAppContainer.getShopOptions().getCartButtonType().equals("none")){
                        switch (mAppContainer.getShopOptions().getCartButtonType()){
                            case "keyboard":
                                cardViewHolder.mBuyBtn.setVisibility(View.VISIBLE);
                                cardViewHolder.mQuickBuyContainer.setVisibility(View.GONE);
                                break;
                            case "simple_button":
                                cardViewHolder.mBuyBtn.setVisibility(View.VISIBLE);
                                cardViewHolder.mQuickBuyContainer.setVisibility(View.GONE);
                                break;
                            case "toggle":
                                cardViewHolder.mBuyBtn.setVisibility(View.GONE);
                                cardViewHolder.mQuickBuyContainer.setVisibility(View.VISIBLE);
                                // In toggle mode the "−" button is enabled only when there is
                                // something to remove. Its icon shows what the next tap does: a
                                // minus icon above 1, and a delete icon at exactly 1, because that
                                // tap removes the line item. At 0 it shows the minus icon dimmed
                                // to alpha 100 of 255.
                                cardViewHolder.mQuickBuyDecBtn.setEnabled(product.getQtyInCart()>0);
                                cardViewHolder.mQuickBuyQtyText.setText(String.valueOf(product.getQtyInCart()));
                                if(product.getQtyInCart()>1){
                                    cardViewHolder.mQuickBuyDecBtn.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_remove_black_24dp));
                                    cardViewHolder.mQuickBuyDecBtn.setImageAlpha(255);
                                }else if(product.getQtyInCart()==1){
                                    cardViewHolder.mQuickBuyDecBtn.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_delete_black_24dp));
                                    cardViewHolder.mQuickBuyDecBtn.setImageAlpha(255);
                                }else{
                                    cardViewHolder.mQuickBuyDecBtn.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_remove_black_24dp));
                                    cardViewHolder.mQuickBuyDecBtn.setImageAlpha(100);
                                }

                                break;
                        }
                    }

                    // Shows the product's own price text first; the expiration-plugin branch may
                    // replace it with the sale price.
                    cardViewHolder.mProductPriceTextView.setVisibility(View.VISIBLE);
                    cardViewHolder.mProductPriceTextView.setText(product.getPriceText(mNumberFormat,mAppContainer.getCurrencyString()));
                    // With the expiration plugin, a sale is detected from the prices alone, not
                    // from isOnSale. For example, regular 200000 and sale 150000 show 200000
                    // struck through and 150000 as the price. A sale price of 0, or one not below
                    // the regular price, hides the regular price.
                    if( mAppContainer.isHasProductExpirationDatePlugin()){
                        if(product.getSalePrice()>0 && product.getSalePrice()<product.getRegularPrice()){
                            cardViewHolder.mProductRegularPriceTextView.setVisibility(View.VISIBLE);

                            cardViewHolder.mProductRegularPriceTextView.setText(product.getRegularPriceText(mNumberFormat,mAppContainer.getCurrencyString()));
                            // Replaces the price text with the formatted sale price followed by
                            // the currency string.
                            cardViewHolder.mProductPriceTextView.setText( mNumberFormat.format(product.getSalePrice())+ " "+mAppContainer.getCurrencyString());

                            // A null view type shows no discount; "v1" shows a circle with the
                            // rounded percent and a percent sign, "v2" shows the badge using a
                            // string resource; any other value shows nothing.
                            if(mAppContainer.getShopOptions().getPercentageDiscountViewType()!=null)
                            switch (mAppContainer.getShopOptions().getPercentageDiscountViewType()){
                                case "v1":
                                    cardViewHolder.mDiscountCircleTextView.setVisibility(View.VISIBLE);
                                    cardViewHolder.mDiscountCircleTextView.setText(mNumberFormat.format(product.getDiscountPercent())+"%");
                                    break;
                                case "v2":
                                    cardViewHolder.mDiscountBadge.setVisibility(View.VISIBLE);
                                    cardViewHolder.mDiscountPercentTextView.setText(mContext.getString(R.string.discount_percent_badge_text,mNumberFormat.format(product.getDiscountPercent())));
                                    break;
                            }

                        }else {
                            cardViewHolder.mProductRegularPriceTextView.setVisibility(View.GONE);
                        }
                    }else{
                        // Without the plugin, the sale state comes from isOnSale, and the price
                        // text keeps the value from getPriceText.
                        if(product.isOnSale()){
                            cardViewHolder.mProductRegularPriceTextView.setVisibility(View.VISIBLE);
                            cardViewHolder.mProductRegularPriceTextView.setText(product.getRegularPriceText(mNumberFormat,mAppContainer.getCurrencyString()));
                            if(mAppContainer.getShopOptions().getPercentageDiscountViewType()!=null)
                            switch (mAppContainer.getShopOptions().getPercentageDiscountViewType()){
                                case "v1":
                                    cardViewHolder.mDiscountCircleTextView.setVisibility(View.VISIBLE);
                                    cardViewHolder.mDiscountCircleTextView.setText(mNumberFormat.format(product.getDiscountPercent())+"%");
                                    break;
                                case "v2":
                                    cardViewHolder.mDiscountBadge.setVisibility(View.VISIBLE);
                                    cardViewHolder.mDiscountPercentTextView.setText(mContext.getString(R.string.discount_percent_badge_text,mNumberFormat.format(product.getDiscountPercent())));
                                    break;
                            }


                        }else {
                            cardViewHolder.mProductRegularPriceTextView.setVisibility(View.GONE);
                        }
                    }
                }else {
                    // An unavailable product shows no price; this matches the reset above, and the
                    // downloadable check below can still show a price.
                    cardViewHolder.mProductPriceTextView.setVisibility(View.GONE);
                    cardViewHolder.mProductRegularPriceTextView.setVisibility(View.GONE);
                }

                // A virtual downloadable product never shows the out-of-stock label. When its
                // price is 0, the price view is turned on with the "free" string, even if the
                // branch above hid it because the product was not in stock.
                if(product.isDownloadable() && product.isVirtual()){
                    cardViewHolder.mOutOfStockView.setVisibility(View.GONE);
                    if(product.getPrice()==0){
                        cardViewHolder.mProductPriceTextView.setVisibility(View.VISIBLE);
                        cardViewHolder.mProductPriceTextView.setText(mContext.getString(R.string.free));
                    }
                }else if (product.isInStock() && product.isPurchaseable()) {
                    cardViewHolder.mOutOfStockView.setVisibility(View.GONE);
                    if( mAppContainer.isHasProductExpirationDatePlugin()){
                        // The sale-period status is computed in the shop's timezone. SOON shows
                        // the coming-soon label; NOT_ON_SALE and EXPIRED both show the expired
                        // label; any other status shows neither. The default case listed first
                        // does not change this, since a switch jumps straight to the matching
                        // case.
                        ProductOnSalesPeriodStatus  productOnSalesPeriodStatus=product.getProductOnSalesPeriodStatus(mAppContainer.getShopOptions().getTimezone());
                        switch (productOnSalesPeriodStatus){
                            default:
                                break;
                            case SOON:
                                cardViewHolder.mSoonView.setVisibility(View.VISIBLE);
                                break;
                            case NOT_ON_SALE:
                            case EXPIRED:
                                cardViewHolder.mExpiredView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Reached for products that are not downloadable and virtual, and are also not
                    // both in stock and purchasable.
                    cardViewHolder.mOutOfStockView.setVisibility(View.VISIBLE);
                }
            }
        }else{
            // Only the spinner needs setting up; loading rows carry no data.
            ProgressViewHolder progressViewHolder= (ProgressViewHolder)holder;
            progressViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if(viewType==VIEW_TYPE_PROGRESS){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            return new ProgressViewHolder(itemView);
        }else {
            if (!mIsWide) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_card_item, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_card_item_wide, parent, false);
            }

            return new CardViewHolder(itemView, new BuyQtyIncOnClickListener(), new BuyQtyDecOnClickListener(), new BuyBtnKeyboardOnClickListener(mContext,mAppContainer,mDefaultLang,mProductsListOnAddToCartListener),new DownloadBtnOnClickListener());
        }
    }

    /**
     * Looks up all card views once and attaches the + and −, and download listeners once; only
     * their positions change on later binds.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        protected ImageView img;
        protected TextView mProductTitleTextView;
        protected TextView mProductPriceTextView;
        protected TextView mProductRegularPriceTextView;
        protected CardView mCardView;
        DownloadBtnOnClickListener mDownloadBtnOnClickListener;
        View mOutOfStockView,mSoonView,mExpiredView,mQuickBuyContainer,mEasyShoppingCartContainer,mDiscountBadge;
        AppCompatImageButton mQuickBuyDecBtn,mQuickBuyIncBtn;
        TextView mQuickBuyQtyText,mDiscountCircleTextView,mDiscountPercentTextView;
        AppCompatButton mBuyBtn,mDownloadBtn;
        BuyQtyIncOnClickListener mBuyQtyIncOnClickListener;
        BuyQtyDecOnClickListener mBuyQtyDecOnClickListener;
        BuyBtnKeyboardOnClickListener mBuyBtnKeyboardOnClickListener;

        public CardViewHolder(View v , BuyQtyIncOnClickListener buyQtyIncOnClickListener, BuyQtyDecOnClickListener buyQtyDecOnClickListener, BuyBtnKeyboardOnClickListener buyBtnKeyboardOnClickListener,DownloadBtnOnClickListener downloadBtnOnClickListener) {
            super(v);
            mBuyQtyIncOnClickListener = buyQtyIncOnClickListener;
            mBuyQtyDecOnClickListener = buyQtyDecOnClickListener;
            mBuyBtnKeyboardOnClickListener = buyBtnKeyboardOnClickListener;
            mProductTitleTextView = v.findViewById(R.id.product_title);
            mProductPriceTextView = v.findViewById(R.id.product_price);
            img = v.findViewById(R.id.img);
            mCardView = v.findViewById(R.id.card_view);
            mProductRegularPriceTextView=v.findViewById(R.id.product_regular_price);
            // ORs in the strike-through flag so the existing paint flags are kept; the regular
            // price always appears crossed out next to the current price.
            mProductRegularPriceTextView.setPaintFlags(mProductRegularPriceTextView.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
            mOutOfStockView=v.findViewById(R.id.product_out_of_stock);
            mSoonView=v.findViewById(R.id.product_soon);
            mExpiredView=v.findViewById(R.id.product_expired);
            mQuickBuyContainer=v.findViewById(R.id.quickBuyContainer);
            mQuickBuyDecBtn=v.findViewById(R.id.quickBuyDecBtn);
            mQuickBuyIncBtn=v.findViewById(R.id.quickBuyIncBtn);
            mQuickBuyQtyText=v.findViewById(R.id.quickBuyQtyText);
            mBuyBtn=v.findViewById(R.id.buyBtn);
            mEasyShoppingCartContainer=v.findViewById(R.id.easyShoppingCartContainer);


            // Attached only here; onBindViewHolder never replaces these listeners, it only calls
            // setPosition on them.
            mQuickBuyIncBtn.setOnClickListener(mBuyQtyIncOnClickListener);
            mQuickBuyDecBtn.setOnClickListener(mBuyQtyDecOnClickListener);

            mDownloadBtn=v.findViewById(R.id.downloadBtn);
            // Reads the outer adapter's container; for the "fa" language, both buttons use the
            // container's bold typeface.
            if(mAppContainer!=null && "fa".equals(mAppContainer.getDefaultLang())){
                mBuyBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                mDownloadBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
            }
            mDownloadBtnOnClickListener=downloadBtnOnClickListener;
            mDownloadBtn.setOnClickListener(mDownloadBtnOnClickListener);

            mDiscountCircleTextView=v.findViewById(R.id.discountCircleTextView);
            mDiscountBadge=v.findViewById(R.id.discountBadge);
            mDiscountPercentTextView=v.findViewById(R.id.discountPercentTextView);

        }
    }

    /**
     * A loading row whose spinner, when the layout provides one, is tinted with the app's main
     * color through ProgressBarHelper.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public  ProgressBar progressBar;
        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
            if(progressBar!=null)
                ProgressBarHelper.applyMainColorToProgressBar(mActivity,progressBar);
        }
    }

    /**
     * Handles the toggle's + button for the product at mPosition, changing the shared cart on the
     * device without any network call.
     */
    private class BuyQtyIncOnClickListener implements View.OnClickListener{
        private int mPosition;

        public BuyQtyIncOnClickListener() {
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            final Product product = mProducts.get(mPosition);
            if(product.getType().equals("variable") || (product.getCustomFields()!=null && product.getCustomFields().size()>0)){
                mActivity.startActivity(ProductActivity.newIntent(mActivity,product.getId(),product.getTitle(),product.getThumbnailImageUrl(mContext)));
            } else {
                // A missing cart, or a missing line-item list, is created here. The cart is stored
                // back into the container only in the success branch below.
                ShoppingCart shoppingCart=mAppContainer.getShoppingCart();
                if(shoppingCart==null)
                    shoppingCart=new ShoppingCart();

                if (shoppingCart.getLineItems() == null)
                    shoppingCart.setLineItems(new ArrayList<CartLineItem>());
                CartLineItem sessionCartLineItem = null;
                // Takes the first line item with this product id, whatever its variation id.
                for (CartLineItem cartLineItem : shoppingCart.getLineItems()) {
                    if (cartLineItem.getProductId() == product.getId()) {
                        sessionCartLineItem = cartLineItem;
                        break;
                    }
                }
                // When there is no matching line item, one is appended to the cart for this
                // product before the quantity is raised.
                if (sessionCartLineItem == null) {
                    sessionCartLineItem = new CartLineItem();
                    shoppingCart.getLineItems().add(sessionCartLineItem);

                    sessionCartLineItem.setProductId(product.getId());
                    sessionCartLineItem.setProduct(product);

                }

                int newQty=sessionCartLineItem.getQuantity() + 1;
                // The stock limit applies only when the product manages stock. For example, with a
                // stock quantity of 3 and 3 already in the cart, newQty is 4, so the add is
                // refused. The listener's fail callback then receives a stock message, and the
                // quantity is not changed.
                if (product.isManagingStock() && newQty > product.getStockQuantity()) {
                    if(mProductsListOnAddToCartListener !=null) {

                        mProductsListOnAddToCartListener.onListAddToCartFail("تنها "+(int)product.getStockQuantity()+" عدد از این محصول موجود است",product);
                    }
                    return;
                }else{
                    // On success, the line item is updated in place, the cart is stored and
                    // persisted, and the listener is told. The adapter calls no notify method
                    // itself, so the card counter changes only when the list is rebound.
                    sessionCartLineItem.setQuantity(newQty);
                    mAppContainer.setShoppingCart(shoppingCart);
                    mAppContainer.syncShoppingCartWithCache();
                    if(mProductsListOnAddToCartListener !=null) {
                        mProductsListOnAddToCartListener.onListAddToCartSuccess("محصول با موفقیت به سبد خرید اضافه شد", product);
                    }
                }
            }
        }

        /**
         * Builds the cart session JSON with the customer id, or null for a guest, drops
         * "checkout", and adds the line item without its quantity under "product_to_add". It then
         * posts this to cart/add_to_cart. The container's cart must not be null. If building
         * product_to_add throws, the error is logged and the request is still sent without it.
         */
        private void addProductToCart(CartLineItem cartLineItem,final Product product){
            final JSONObject request= mAppContainer.getShoppingCart().getCartSessionJSON(mAppContainer.getCustomer()!=null?mAppContainer.getCustomer().getId():null,null,null,null);
            request.remove("checkout");
            try {
                JSONObject productToAdd = cartLineItem.getCartSessionJson();
                productToAdd.remove("quantity");
                request.put("product_to_add", productToAdd);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            final String url = HttpUrlBuilder.getSyvetorUrlBuilder().appendPath("cart").appendPath("add_to_cart").appendQueryParameter("locale",mDefaultLang).build().toString();
            NetworkRequests.postRequest(mActivity, url, request, true, new NetworkListeners() {
                @Override
                public void onResponse(String response, String tagRequest) throws IOException, JSONException {
                    // A response with success true carries the server's whole cart in "data",
                    // which replaces the local cart and is persisted; otherwise "data.error" holds
                    // an HTML message.
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.optBoolean("success")) {
                        mAppContainer.setShoppingCart(mObjectMapper.readValue(responseJson.getString("data"), ShoppingCart.class));
                        mAppContainer.syncShoppingCartWithCache();
                        if (mProductsListOnAddToCartListener != null)
                            mProductsListOnAddToCartListener.onListAddToCartSuccess("محصول با موفقیت به سبد خرید اضافه شد", product);

                    } else {
                        // Strips the HTML from the server message to plain text before handing it
                        // to the listener's fail callback.
                        onFail(Html.fromHtml(responseJson.getJSONObject("data").getString("error")).toString());
                    }
                }

                @Override
                public void onError(VolleyError error, String tagRequest) {
                    // Starts from the generic add-to-cart error string, and replaces it with the
                    // server's data.error only when the error body parses as that JSON shape.
                    String serverErrorMessage =mContext.getString(R.string.error_to_add_to_cart);
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                        try {
                            serverErrorMessage =Html.fromHtml(new JSONObject(new String(error.networkResponse.data)).getJSONObject("data").getString("error")).toString();
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                    onFail(serverErrorMessage);
                }

                @Override
                public void onOffline(String tagRequest) {
                    // Offline requests fail with the generic add-to-cart error string.
                    onFail(mContext.getString(R.string.error_to_add_to_cart));
                }

                // Sends every failure path to the listener's fail callback with the same product;
                // it does nothing when no listener was given.
                private void onFail(String errorMessage) {
                    if (mProductsListOnAddToCartListener != null)
                        mProductsListOnAddToCartListener.onListAddToCartFail(errorMessage, product);
                }
            }, TAG);
            // Logs the request body at debug level.
            Log.d(TAG, "Request: " + request);
        }
    }

    /**
     * Handles the toggle's − button for the product at mPosition, changing the shared cart on the
     * device in place.
     */
    private class BuyQtyDecOnClickListener implements View.OnClickListener{
        private int mPosition;

        public BuyQtyDecOnClickListener() {
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            final Product product = mProducts.get(mPosition);
            // Only variable products are sent to the product page here; unlike the + button,
            // custom fields are not checked.
            if(product.getType().equals("variable") ) {
                mActivity.startActivity(ProductActivity.newIntent(mActivity, product.getId(), product.getTitle(), product.getThumbnailImageUrl(mContext)));
            }else {

                // With no cart or no line items, the tap does nothing.
                if (mAppContainer.getShoppingCart() != null && mAppContainer.getShoppingCart().getLineItems() != null) {
                    CartLineItem sessionCartLineItem = null;
                    for (CartLineItem cartLineItem : mAppContainer.getShoppingCart().getLineItems()) {
                        // Matches only a simple (variation id 0) line item for this product that
                        // still has a positive quantity, taking the first one found.
                        if (cartLineItem.getProductId() == product.getId() && cartLineItem.getVariationId() == 0 && cartLineItem.getQuantity() > 0) {
                            sessionCartLineItem = cartLineItem;
                            break;
                        }
                    }
                    if (sessionCartLineItem != null && sessionCartLineItem.getQuantity()>0) {
                        // Above 1, the quantity drops by one in the container's own cart object,
                        // so no setShoppingCart call is needed. The listener's click callback runs
                        // before the cart is persisted, and the success callback runs after it.
                        if (sessionCartLineItem.getQuantity() > 1) {
                            sessionCartLineItem.setQuantity(sessionCartLineItem.getQuantity() - 1);
                            mProductsListOnAddToCartListener.onListAddToCartClick(product);
                            mAppContainer.syncShoppingCartWithCache();
                            if (mProductsListOnAddToCartListener != null)
                                mProductsListOnAddToCartListener.onListAddToCartSuccess("محصول با موفقیت از سبد خرید کم شد", product);
                        } else if(sessionCartLineItem.getQuantity() ==1) {
                            mAppContainer.getShoppingCart().getLineItems().remove(sessionCartLineItem);
                            if(mAppContainer.getShoppingCart().getLineItems().size()==0){
                                mAppContainer.getShoppingCart().setCouponCode(null);
                                mAppContainer.getShoppingCart().setSelectedShippingRate(null);
                                mAppContainer.getShoppingCart().setSelectedPaymentMethod(null);
                            }
                            mProductsListOnAddToCartListener.onListAddToCartClick(product);
                            mAppContainer.syncShoppingCartWithCache();
                            if (mProductsListOnAddToCartListener != null)
                                mProductsListOnAddToCartListener.onListAddToCartSuccess("محصول با موفقیت از سبد خرید کم شد", product);
                        }
                    }
                }
            }
        }

        /**
         * Posts the whole cart session, without "checkout", to the cart endpoint. On success, the
         * server's cart replaces the local one. On every failure path, the line item's quantity is
         * first set back to oldQty: if the caller had lowered it from 3 to 2, it returns to 3. The
         * container's cart must not be null.
         */
        private void loadCart( final CartLineItem cartLineItem, final int oldQty, final Product product){
            final String url = HttpUrlBuilder.getSyvetorUrlBuilder().appendPath("cart").appendQueryParameter("locale",mDefaultLang).build().toString();
            final JSONObject request= mAppContainer.getShoppingCart().getCartSessionJSON(mAppContainer.getCustomer()!=null?mAppContainer.getCustomer().getId():null,null,null,null);
            request.remove("checkout");
            Log.d(TAG, "jsonObject.toString(): " + request.toString());
            NetworkRequests.postRequest(mActivity,url,request,true,new NetworkListeners() {

                @Override
                public void onResponse(String response,String tagRequest) throws IOException, JSONException {
                    JSONObject responseJson=new JSONObject(response);
                    if(responseJson.optBoolean("success")){
                        mAppContainer.setShoppingCart(mObjectMapper.readValue(responseJson.getString("data"), ShoppingCart.class));
                        mAppContainer.syncShoppingCartWithCache();
                        if (mProductsListOnAddToCartListener != null)
                            mProductsListOnAddToCartListener.onListAddToCartSuccess("محصول با موفقیت از سبد خرید کم شد", product);
                    }else{
                        // On a rejected request, the quantity is restored and the server's message
                        // is reported. The container's cart is then replaced with a new empty
                        // ShoppingCart and persisted.
                        cartLineItem.setQuantity(oldQty);
                        String serverErrorMessage = "خطا در کم کردن تعداد";
                        if (mProductsListOnAddToCartListener != null) {
                            try {
                                // Uses data.error when it is present, and otherwise the fixed
                                // fallback text; a missing "data" object keeps the fallback and
                                // logs the exception.
                                serverErrorMessage = Html.fromHtml(responseJson.getJSONObject("data").optString("error","خطا در کم کردن تعداد")).toString();
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                            mProductsListOnAddToCartListener.onListAddToCartFail(serverErrorMessage, product);
                        }
                        mAppContainer.setShoppingCart(new ShoppingCart());
                        mAppContainer.syncShoppingCartWithCache();
                    }
                }

                @Override
                public void onError(VolleyError error, String tagRequest) {
                    // The quantity is restored before the message is built, so the fail callback
                    // runs with the line item back at oldQty.
                    cartLineItem.setQuantity(oldQty);
                    String serverErrorMessage = "خطا در کم کردن تعداد";
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                        try {
                            serverErrorMessage = Html.fromHtml(new JSONObject(new String(error.networkResponse.data)).getJSONObject("data").optString("error","خطا در کم کردن تعداد")).toString();
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                    mProductsListOnAddToCartListener.onListAddToCartFail(serverErrorMessage, product);
                }

                @Override
                public void onOffline(String tagRequest) {
                    // Offline requests restore the quantity and report the fixed fallback text.
                    cartLineItem.setQuantity(oldQty);
                    mProductsListOnAddToCartListener.onListAddToCartFail("خطا در کم کردن تعداد",product);
                }
            },TAG);
        }
    }

    /**
     * Opens the product page for the free downloadable product at mPosition; the actual download
     * happens from that page.
     */
    private class DownloadBtnOnClickListener implements View.OnClickListener{
        private int mPosition;

        public DownloadBtnOnClickListener() {
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            Product product=mProducts.get(mPosition);

            mContext.startActivity(ProductActivity.newIntent(mActivity,product.getId(),product.getTitle(),product.getThumbnailImageUrl(mContext)));
        }

    }


}
