/*
 * Holds the shop-wide settings as fields that Jackson fills from JSON, ignoring unknown keys, with
 * getters that mostly return them unchanged. Boolean settings are primitives, so a key missing
 * from the JSON reads as false, while string settings read as null. getBlogType is the one derived
 * getter: it converts the raw blog_type string through BlogType's companion on each call, and
 * JsonIgnore keeps it out of written JSON.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew.BlogType;

import java.io.Serializable;

/**
 * The shop's settings (res/raw/shop_options.json). There are no setters: a change is read into
 * an instance through Jackson, which fills the annotated fields.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ShopOptionsV2 implements Serializable {

    @JsonProperty("add_to_cart_button")
    String mAddToCartButton;

    /**
     * The zone is kept as a raw ID string, and nothing here checks that it names a real zone.
     */
    @JsonProperty("timezone")
    String mTimezone;

    @JsonProperty("product_display_short_description")
    boolean mProductDisplayShortDescription;

    @JsonProperty("syvetor_product_rate_is_visible")
    boolean mSyvetorProductRateIsVisible;

    /**
     * "v1" (circle) or "v2" (badge); anything else shows no discount percent.
     */
    @JsonProperty("percentage_discount_view_type")
    String mPercentageDiscountViewType;

    /**
     * "keyboard", "simple_button", "toggle" or "none".
     */
    @JsonProperty("cart_button_type")
    String mCartButtonType;

    /**
     * "posts" or "categories".
     */
    @JsonProperty("blog_type")
    String mBlogType;

    /**
     * Like every primitive flag here, this reads as false when its key is absent.
     */
    @JsonProperty("force_login")
    boolean mForceLogin;

    @JsonProperty("pinned_message")
    String mPinnedMessage;

    @JsonProperty("catalog_mode")
    boolean mCatalogMode;

    @JsonProperty("easy_shopping_cart")
    boolean mEasyShoppingCart;

    @JsonProperty("product_expiration_date")
    boolean mProductExpirationDate;

    @JsonProperty("free_download")
    boolean mFreeDownload;

    @JsonProperty("custom_tabs")
    boolean mCustomTabs;

    @JsonProperty("cart_redirect_after_add")
    boolean mCartRedirectAfterAdd;

    /**
     * An absent store_open key therefore reads as false, which means closed.
     */
    @JsonProperty("store_open")
    boolean mStoreOpen;

    /**
     * The currency is kept as a raw string, and no formatting is applied here.
     */
    @JsonProperty("currency")
    String mCurrency;

    @JsonProperty("default_language")
    String mDefaultLanguage;

    public String getAddToCartButton() {
        return mAddToCartButton;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public boolean isProductDisplayShortDescription() {
        return mProductDisplayShortDescription;
    }

    public boolean isSyvetorProductRateIsVisible() {
        return mSyvetorProductRateIsVisible;
    }

    public String getPercentageDiscountViewType() {
        return mPercentageDiscountViewType;
    }

    public String getCartButtonType() {
        return mCartButtonType;
    }

    /**
     * Throws when blog_type is missing or is neither "posts" nor "categories".
     */
    @JsonIgnore
    public BlogType getBlogType() {
        // Because the conversion runs on every call rather than at parse time, a bad blog_type
        // surfaces only when this getter runs, and it does so each time.
        return BlogType.Companion.fromString(mBlogType);
    }

    public boolean isForceLogin() {
        return mForceLogin;
    }

    public String getPinnedMessage() {
        return mPinnedMessage;
    }

    public boolean isCatalogMode() {
        return mCatalogMode;
    }

    public boolean isEasyShoppingCart() {
        return mEasyShoppingCart;
    }

    public boolean isProductExpirationDate() {
        return mProductExpirationDate;
    }

    public boolean isFreeDownload() {
        return mFreeDownload;
    }

    public boolean isCustomTabs() {
        return mCustomTabs;
    }

    public boolean isCartRedirectAfterAdd() {
        return mCartRedirectAfterAdd;
    }

    public boolean isStoreOpen() {
        return mStoreOpen;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getDefaultLanguage() {
        return mDefaultLanguage;
    }
}
