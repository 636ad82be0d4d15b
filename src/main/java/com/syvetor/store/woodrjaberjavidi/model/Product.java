/*
 * Holds one store product as received in JSON: Jackson fills the package-private fields through
 * their @JsonProperty keys, and Parceler's @Parcel plus Serializable let instances be parcelled or
 * serialized. Most members are plain accessors; the rest derive display data from those fields.
 * The mType string steers the derived methods: for "variable" they work over mVariations (lowest
 * and highest prices, regular prices, sale windows, options per attribute), otherwise over the
 * product's own price and sale fields, so mType and, for variable products, mVariations must be
 * set before those methods run. generateVariations fills mVariationsOptions, which
 * getVariationsOptions exposes, and findVariationByAttributes maps chosen options back to one
 * variation using the same slug normalisation. Sale dates arrive as epoch seconds and become
 * Calendars for period checks, and getThumbnailImageUrl picks a featured image size from the
 * screen density.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.parceler.Parcel;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so the server can add keys
 * without breaking parsing; fields are left package-private so Jackson and Parceler can fill them
 * directly.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Parcel
public class Product implements Serializable {

    /**
     * Log tag for every Log.e and Log.d call in this class.
     */
    public static final String TAG = "Product";

    //region ##### Fields #####

    @JsonProperty("categories")
    List<String> mCategories;

    @JsonProperty("category_ids")
    List<Integer> mCategoryIds;

    @JsonProperty("tags")
    List<String> mTags;

    @JsonProperty("description")
    String mDescription;

    @JsonProperty("short_description")
    String mShortDescription;

    @JsonProperty("id")
    int mId;

    @JsonProperty("title")
    String mTitle;

    @JsonProperty("permalink")
    String mPermalink;

    /**
     * Current selling price; used directly for non-variable products by getPriceValue,
     * getPriceText and getDiscountAmount.
     */
    @JsonProperty("price")
    double mPrice;

    @JsonProperty("syvetor_video_post")
    String mSyvetorVideoPost;

    /**
     * Compared with mSalePrice in getDiscountPercent and the sale period check, and returned by
     * getRegularPriceValue only while mOnSale is true.
     */
    @JsonProperty("regular_price")
    double mRegularPrice;

    /**
     * Counts as a real sale only when it is above zero and below mRegularPrice; see
     * getDiscountPercent and getProductOnSalesPeriodStatus.
     */
    @JsonProperty("sale_price")
    double mSalePrice;

    @JsonProperty("price_html")
    String mPriceHtml;

    /**
     * For non-variable products this flag decides whether a regular price is reported at all and,
     * when true, forces ON_SALE regardless of the sale dates.
     */
    @JsonProperty("on_sale")
    boolean mOnSale;

    @JsonProperty("purchaseable")
    boolean mPurchaseable;

    @JsonProperty("total")
    int mTotalSales;

    @JsonProperty("virtual")
    boolean mVirtual;

    @JsonProperty("downloadable")
    boolean mDownloadable;

    @JsonProperty("downloads")
    List<ProductDownloadFile> mDownloads;

    /**
     * Stored as received; the getter percent-encodes it on every call.
     */
    @JsonProperty("featured_src")
    String mFeaturedSrc;
    /**
     * Size variants read by getThumbnailImageUrl; each falls back to mFeaturedSrc when empty.
     */
    @JsonProperty("featured_src-1080")
    String mFeaturedSrc1080;
    @JsonProperty("featured_src-256")
    String mFeaturedSrc256;
    @JsonProperty("featured_src-512")
    String mFeaturedSrc512;
    @JsonProperty("featured_src-960")
    String mFeaturedSrc960;

    @JsonProperty("images")
    List<ProductImage> mImages;

    @JsonProperty("featured")
    boolean mFeatured;

    @JsonProperty("weight")
    String mWeight;

    @JsonProperty("dimensions")
    ProductDimensions mDimensions;

    @JsonProperty("reviews_allowed")
    boolean mReviewsAllowed;

    @JsonProperty("average_rating")
    double mAverageRating;

    @JsonProperty("rating_count")
    int mRatingCount;

    @JsonProperty("related_ids")
    List<Integer> mRelatedIds;

    @JsonProperty("upsell_ids")
    List<Integer> mUpsellIds;

    @JsonProperty("cross_sell_ids")
    List<Integer> mCrossSellIds;

    @JsonProperty("visible")
    boolean mVisible;

    @JsonProperty("catalog_visibility")
    String mCatalogVisibility;

    @JsonProperty("sku")
    String mSku;

    /**
     * Most methods compare this with equals, so the match is case-sensitive and a null type
     * throws; getSalePriceEndDate uses equalsIgnoreCase. Any value other than "variable" takes the
     * single-product path in the price methods, but getDiscountPercent returns 0 for anything but
     * "simple" or "variable".
     */
    @JsonProperty("type") // variable | simple
    String mType;

    @JsonProperty("managing_stock")
    boolean mManagingStock;

    /**
     * Kept as double, so whole-number quantities still arrive with a fractional part.
     */
    @JsonProperty("stock_quantity")
    double mStockQuantity;

    @JsonProperty("in_stock")
    boolean mInStock;

    @JsonProperty("backorders_allowed")
    boolean mBackordersAllowed;

    @JsonProperty("backordered")
    boolean mBackordered;

    @JsonProperty("sold_individually")
    boolean mSoldIndividually;

    /**
     * Read by generateVariations; only entries whose isVariation() is true produce option maps.
     */
    @JsonProperty("attributes")
    List<ProductAttribute> mAttributes;

    /**
     * Iterated without a null check by several price, date and lookup methods whenever mType is
     * "variable", so it must be non-null for such products.
     */
    @JsonProperty("variations")
    List<ProductVariation> mVariations;

    @JsonProperty("product_custom_fields")
    List<ProductCustomField> customFields;

    //region
    @JsonProperty("_syvetor_step_product_count_order")
    int stepCount = 1;
    /**
     * Extra tabs and the sale date window below; the dates are epoch seconds, and null or
     * non-positive values mean no date.
     */
    @JsonProperty("custom_tabs")
    List<ProductCustomTab> mCustomTabs;
    /**
     * Multiplied by 1000 in getSalePriceStartDate to get milliseconds.
     */
    @JsonProperty("_sale_price_dates_from")
    Long mSalePriceDatesFrom;
    /**
     * Multiplied by 1000 in getSalePriceEndDate for non-variable products only; variable products
     * take their end date from the variations.
     */
    @JsonProperty("_sale_price_dates_to")
    Long mSalePriceDatesTo;
    //endregion

    @JsonProperty("special_offer_remaining_time")
    int mSpecialOfferRemainingTime;

    /**
     * Attribute slug (as received, not normalised) to a map whose keys and values are both an
     * option name available in at least one priced variation; filled by generateVariations and
     * starts empty.
     */
    Map<String, Map<String, String>> mVariationsOptions = new HashMap<>();

    /**
     * Carries no JSON key annotation; set by callers through setQtyInCart.
     */
    private int mQtyInCart;

    //get qtyInCart
    public int getQtyInCart() {
        return mQtyInCart;
    }

    //endregion

    public List<ProductCustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<ProductCustomField> customFields) {
        this.customFields = customFields;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public List<ProductAttribute> getAttributes() {
        return mAttributes;
    }

    public void setAttributes(List<ProductAttribute> mAttributes) {
        this.mAttributes = mAttributes;
    }

    public double getAverageRating() {
        return mAverageRating;
    }

    public void setAverageRating(double mAverageRating) {
        this.mAverageRating = mAverageRating;
    }

    public boolean isBackordered() {
        return mBackordered;
    }

    public void setBackordered(boolean mBackordered) {
        this.mBackordered = mBackordered;
    }

    public boolean isBackordersAllowed() {
        return mBackordersAllowed;
    }

    public void setBackordersAllowed(boolean mBackordersAllowed) {
        this.mBackordersAllowed = mBackordersAllowed;
    }

    public String getButtonText() {
        return mButtonText;
    }

    public void setButtonText(String mButtonText) {
        this.mButtonText = mButtonText;
    }

    public String getCatalogVisibility() {
        return mCatalogVisibility;
    }

    public void setCatalogVisibility(String mCatalogVisibility) {
        this.mCatalogVisibility = mCatalogVisibility;
    }

    //region ##### Button Text #####

    @JsonProperty("button_text")
    String mButtonText;

    public boolean isDownloadable() {
        return mDownloadable;
    }

    public void setDownloadable(boolean mDownloadable) {
        this.mDownloadable = mDownloadable;
    }

    public List<String> getCategories() {
        return mCategories;
    }

    public void setCategories(List<String> mCategories) {
        this.mCategories = mCategories;
    }

    public List<Integer> getCrossSellIds() {
        return mCrossSellIds;
    }

    public void setCrossSellIds(List<Integer> mCrossSellIds) {
        this.mCrossSellIds = mCrossSellIds;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public ProductDimensions getDimensions() {
        return mDimensions;
    }

    public void setDimensions(ProductDimensions mDimensions) {
        this.mDimensions = mDimensions;
    }

    public boolean isFeatured() {
        return mFeatured;
    }

    public void setFeatured(boolean mFeatured) {
        this.mFeatured = mFeatured;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public List<ProductImage> getImages() {
        return mImages;
    }

    public void setImages(List<ProductImage> mImages) {
        this.mImages = mImages;
    }

    public boolean isInStock() {
        return mInStock;
    }

    public void setInStock(boolean mInStock) {
        this.mInStock = mInStock;
    }

    public boolean isOnSale() {
        return mOnSale;
    }

    public void setOnSale(boolean mOnSale) {
        this.mOnSale = mOnSale;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double mPrice) {
        this.mPrice = mPrice;
    }

    public String getPriceHtml() {
        return mPriceHtml;
    }

    public void setPriceHtml(String mPriceHtml) {
        this.mPriceHtml = mPriceHtml;
    }

    public boolean isPurchaseable() {
        return mPurchaseable;
    }

    public void setPurchaseable(boolean mPurchaseable) {
        this.mPurchaseable = mPurchaseable;
    }

    public int getRatingCount() {
        return mRatingCount;
    }

    public void setRatingCount(int mRatingCount) {
        this.mRatingCount = mRatingCount;
    }

    public double getRegularPrice() {
        return mRegularPrice;
    }

    public void setRegularPrice(double mRegularPrice) {
        this.mRegularPrice = mRegularPrice;
    }

    public List<Integer> getRelatedIds() {
        return mRelatedIds;
    }

    public void setRelatedIds(List<Integer> mRelatedIds) {
        this.mRelatedIds = mRelatedIds;
    }

    public boolean isReviewsAllowed() {
        return mReviewsAllowed;
    }

    public void setReviewsAllowed(boolean mReviewsAllowed) {
        this.mReviewsAllowed = mReviewsAllowed;
    }

    public double getSalePrice() {
        return mSalePrice;
    }

    public void setSalePrice(double mSalePrice) {
        this.mSalePrice = mSalePrice;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public void setShortDescription(String mShortDescription) {
        this.mShortDescription = mShortDescription;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String mSku) {
        this.mSku = mSku;
    }

    public double getStockQuantity() {
        return mStockQuantity;
    }

    public void setStockQuantity(double mStockQuantity) {
        this.mStockQuantity = mStockQuantity;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> mTags) {
        this.mTags = mTags;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public List<Integer> getUpsellIds() {
        return mUpsellIds;
    }

    public void setUpsellIds(List<Integer> mUpsellIds) {
        this.mUpsellIds = mUpsellIds;
    }

    public List<ProductVariation> getVariations() {
        return mVariations;
    }

    public void setVariations(List<ProductVariation> mVariations) {
        this.mVariations = mVariations;
    }

    public boolean isVirtual() {
        return mVirtual;
    }

    public void setVirtual(boolean mVirtual) {
        this.mVirtual = mVirtual;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean mVisible) {
        this.mVisible = mVisible;
    }

    public String getWeight() {
        return mWeight;
    }

    public void setWeight(String mWeight) {
        this.mWeight = mWeight;
    }

    public String getFeaturedSrc() {
        // Uri.encode percent-encodes every character outside letters, digits and the listed set,
        // so separators such as / : ? & = and existing %XX escapes survive while spaces and
        // non-ASCII characters become %XX; a null field yields null, which getThumbnailImageUrl
        // checks.
        return Uri.encode(mFeaturedSrc, "@#&=*+-_.,:!?()/~'%");
    }

    public void setFeaturedSrc(String mFeaturedSrc) {
        this.mFeaturedSrc = mFeaturedSrc;
    }

    public List<Integer> getCategoryIds() {
        return mCategoryIds;
    }

    public void setCategoryIds(List<Integer> mCategoryIds) {
        this.mCategoryIds = mCategoryIds;
    }

    public String getPermalink() {
        return mPermalink;
    }

    public void setPermalink(String mPermalink) {
        this.mPermalink = mPermalink;
    }

    public List<ProductCustomTab> getCustomTabs() {
        return mCustomTabs;
    }

    public void setCustomTabs(List<ProductCustomTab> mCustomTabs) {
        this.mCustomTabs = mCustomTabs;
    }

    public List<ProductDownloadFile> getDownloads() {
        return mDownloads;
    }

    public void setDownloads(List<ProductDownloadFile> mDownloads) {
        this.mDownloads = mDownloads;
    }

    //region ##### toString #####

    @Override
    public String toString() {
        // Prints only the fields listed here; sized image URLs, sale dates, custom fields, custom
        // tabs, downloads and cart quantity are left out, and mFeaturedSrc is shown unencoded.
        return "Product{" +
                "mAttributes=" + mAttributes +
                ", mAverageRating=" + mAverageRating +
                ", mBackordered=" + mBackordered +
                ", mBackordersAllowed=" + mBackordersAllowed +
                ", mButtonText='" + mButtonText + '\'' +
                ", mCatalogVisibility='" + mCatalogVisibility + '\'' +
                ", mCategories=" + mCategories +
                ", mCategoryIds=" + mCategoryIds +
                ", mCrossSellIds=" + mCrossSellIds +
                ", mDescription='" + mDescription + '\'' +
                ", mDimensions=" + mDimensions +
                ", mFeatured=" + mFeatured +
                ", mFeaturedSrc='" + mFeaturedSrc + '\'' +
                ", mId=" + mId +
                ", mImages=" + mImages +
                ", mInStock=" + mInStock +
                ", mOnSale=" + mOnSale +
                ", mPrice=" + mPrice +
                ", mPriceHtml='" + mPriceHtml + '\'' +
                ", mPurchaseable=" + mPurchaseable +
                ", mRatingCount=" + mRatingCount +
                ", mRegularPrice=" + mRegularPrice +
                ", mRelatedIds=" + mRelatedIds +
                ", mReviewsAllowed=" + mReviewsAllowed +
                ", mSalePrice=" + mSalePrice +
                ", mShortDescription='" + mShortDescription + '\'' +
                ", mSku='" + mSku + '\'' +
                ", mStockQuantity=" + mStockQuantity +
                ", mTags=" + mTags +
                ", mTitle='" + mTitle + '\'' +
                ", mType='" + mType + '\'' +
                ", mUpsellIds=" + mUpsellIds +
                ", mVariations=" + mVariations +
                ", mVirtual=" + mVirtual +
                ", mVisible=" + mVisible +
                ", mWeight=" + mWeight +
                '}';
    }
    //endregion

    public double getPriceValue() {

        // Any exception inside, such as a null mType or null mVariations, is logged and the method
        // falls through to return 0.
        try {
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(0);

            // Variable products price themselves from their variations; e.g. purchasable, in-stock
            // prices 120, 80 and 95 give 80, and if the 80 variation is out of stock the result is
            // 95.
            if (mType.equals("variable")) {

                List<Double> sortDoubles = new ArrayList<>();

                for (ProductVariation productVariation : mVariations) {

                    // Variations that cannot be bought or are out of stock are left out, so they
                    // never set the lowest price.
                    if (productVariation.isPurchaseable() && productVariation.isInStock()) {
                        sortDoubles.add(productVariation.getPrice());
                    }
                }

                // If no variation qualifies, nothing is returned here and the method ends with 0.
                if (sortDoubles.size() > 0) {

                    double min = Collections.min(sortDoubles);
                    double max = Collections.max(sortDoubles);

                    // Both branches return the minimum, so a product with a price range reports
                    // its lowest price as a single number.
                    if (max != min) {
                        return min;
                    } else {
                        return min;
                    }
                }

            } else {

                // Any type other than "variable" uses the product's own price.
                return mPrice;

            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return 0;
    }

    /**
     * Builds the display price with the caller's NumberFormat and symbol; it stays the empty
     * string when no variation qualifies or an exception is caught.
     */
    public String getPriceText(NumberFormat nf, String currencySymbol) {
        String priceText = "";

        try {

            if (mType.equals("variable")) {

                List<Double> sortDoubles = new ArrayList<>();

                for (ProductVariation productVariation : mVariations) {
                    // Same filter as getPriceValue, so the text and the numeric value agree on
                    // which variations count.
                    if (productVariation.isPurchaseable() && productVariation.isInStock()) {
                        sortDoubles.add(productVariation.getPrice());
                    }
                }


                if (sortDoubles.size() > 0) {

                    double min = Collections.min(sortDoubles);
                    double max = Collections.max(sortDoubles);

                    // Distinct prices give a range, e.g. 80 and 120 with symbol "$" become "80 -
                    // 120 $" under a plain format; a single price or identical prices give "80 $".
                    if (max != min) {
                        priceText = nf.format(min) + " - " + nf.format(max) + " " + currencySymbol;
                    } else {
                        priceText = nf.format(min) + " " + currencySymbol;
                    }
                }

            } else {

                priceText = nf.format(mPrice) + " " + currencySymbol;

            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return priceText;
    }

    /**
     * Unlike the other price methods this one has no try block, so a null mType or null
     * mVariations throws to the caller.
     */
    public double getRegularPriceValue() {

        if (mType.equals("variable")) {

            List<Double> sortDoubles = new ArrayList<>();

            for (ProductVariation productVariation : mVariations) {

                // A variation on sale contributes its regular price, any other its current price;
                // purchase and stock state are not checked here, unlike getPriceValue.
                if (productVariation.isOnSale()) {

                    // getRegularPrice and getPrice return objects; null entries are skipped so
                    // Collections.min and max never meet a null.
                    if (productVariation.getRegularPrice() != null)
                        sortDoubles.add(productVariation.getRegularPrice());

                } else {

                    if (productVariation.getPrice() != null)
                        sortDoubles.add(productVariation.getPrice());

                }

            }

            // Starting at 0.0 makes an empty list return 0.0.
            double min = 0.0, max = 0.0;

            if (sortDoubles.size() > 0) min = Collections.min(sortDoubles);

            if (sortDoubles.size() > 0) max = Collections.max(sortDoubles);

            // With any entries this returns the highest value, since min equals max in the else
            // branch; e.g. an on-sale variation with regular 150 and a plain one priced 100 give
            // 150.
            if (max != min) {
                return max;
            } else {
                return min;
            }

        } else {

            // A single product not on sale reports 0.0, meaning no separate regular price to show.
            if (mOnSale) {
                return mRegularPrice;
            }

        }

        return 0.0;
    }

    /**
     * Text form of getRegularPriceValue, but for variable products it shows the full min-to-max
     * range rather than only the maximum.
     */
    public String getRegularPriceText(NumberFormat nf, String currencySymbol) {
        String priceText = "";

        try {

            if (mType.equals("variable")) {

                List<Double> sortDoubles = new ArrayList<>();

                for (ProductVariation productVariation : mVariations) {

                    if (productVariation.isOnSale()) {

                        if (productVariation.getRegularPrice() != null)
                            sortDoubles.add(productVariation.getRegularPrice());

                    } else {

                        if (productVariation.getPrice() != null)
                            sortDoubles.add(productVariation.getPrice());

                    }

                }

                // With no usable variation prices both stay 0.0 and the text becomes the formatted
                // zero followed by the symbol, not an empty string.
                double min = 0.0, max = 0.0;

                if (sortDoubles.size() > 0) min = Collections.min(sortDoubles);

                if (sortDoubles.size() > 0) max = Collections.max(sortDoubles);

                if (max != min) {
                    priceText = nf.format(min) + " - " + nf.format(max) + " " + currencySymbol;
                } else {
                    priceText = nf.format(min) + " " + currencySymbol;
                }

            } else {

                // A single product not on sale leaves the text empty.
                if (mOnSale) {
                    priceText = nf.format(mRegularPrice);
                    priceText += " " + currencySymbol;
                }

            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return priceText;
    }

    /**
     * Uses the product's own fields whatever its type; e.g. regular 100 and price 80 while on sale
     * give 20, and 0 when not on sale.
     */
    public double getDiscountAmount() {
        if (mOnSale) {
            return mRegularPrice - mPrice;
        }
        return 0;
    }

    /**
     * Variable products combine their variations' statuses; others check the product's own sale
     * fields against the current time, with deviceTimeZone only setting the Calendar zone, which
     * does not change the millisecond comparisons.
     */
    public ProductOnSalesPeriodStatus getProductOnSalesPeriodStatus(String deviceTimeZone) {

        if (mType.equals("variable")) {

            boolean onSale = false;
            boolean estimate = false;
            boolean expired = false;

            // With no variations all flags stay false and the result is NOT_ON_SALE.
            if (mVariations != null) {
                for (ProductVariation productVariation : mVariations) {

                    ProductOnSalesPeriodStatus status = productVariation.getProductOnSalesPeriodStatus(deviceTimeZone);

                    // Only ON_SALE, SOON and EXPIRED set a flag; any other status from a variation
                    // changes nothing.
                    switch (status) {
                        case ON_SALE:
                            onSale = true;
                            break;
                        case SOON:
                            estimate = true;
                            break;
                        case EXPIRED:
                            expired = true;
                            break;
                    }

                }

            }

            // Precedence is ON_SALE, then SOON, then EXPIRED: one variation on sale makes the
            // whole product on sale even if others have expired.
            if (onSale) {
                return ProductOnSalesPeriodStatus.ON_SALE;
            } else if (estimate) {
                return ProductOnSalesPeriodStatus.SOON;
            } else if (expired) {
                return ProductOnSalesPeriodStatus.EXPIRED;
            } else {
                return ProductOnSalesPeriodStatus.NOT_ON_SALE;
            }

        } else {

            Calendar salePriceStartDate = getSalePriceStartDate(deviceTimeZone);
            Calendar salePriceEndDate = getSalePriceEndDate(deviceTimeZone);

            // A dated sale needs both timestamps present and a sale price strictly between 0 and
            // the regular price; anything else is NOT_ON_SALE, even if mOnSale is set.
            if (getSalePriceDatesFrom() != null && getSalePriceDatesTo() != null && mSalePrice > 0 && mSalePrice < mRegularPrice) {

                // The server's on-sale flag wins over the dates; the dates only explain why a
                // valid sale is not running.
                if (!mOnSale) {

                    Date currentDate = new Date();

                    // A non-positive timestamp gives a null Calendar, so that side of the window
                    // is not checked.
                    if (salePriceEndDate != null && salePriceEndDate.getTimeInMillis() < currentDate.getTime()) {
                        return ProductOnSalesPeriodStatus.EXPIRED;
                    }

                    // e.g. start one day ahead and end eight days ahead, sale 80 below regular 100
                    // and mOnSale false: the end has not passed, the start lies ahead, so SOON.
                    if (salePriceStartDate != null && salePriceStartDate.getTimeInMillis() > currentDate.getTime()) {
                        return ProductOnSalesPeriodStatus.SOON;
                    }

                    return ProductOnSalesPeriodStatus.NOT_ON_SALE;
                } else {
                    return ProductOnSalesPeriodStatus.ON_SALE;
                }
            } else {
                return ProductOnSalesPeriodStatus.NOT_ON_SALE;
            }

        }

    }

    //region Variations

    public void generateVariations() {

        // Does nothing unless mType is exactly "variable"; rebuilds option maps only for
        // attributes marked as variations.
        String slugSeparator = "-";

        if (mType.equals("variable")) {

            // setVariationsOptions can store null, so the map is recreated before use.
            if (mVariationsOptions == null) mVariationsOptions = new HashMap<>();

            for (ProductAttribute productAttribute : mAttributes) {

                if (productAttribute.isVariation()) {

                    Map<String, String> options = new HashMap<>();

                    // Normalises the attribute slug: spaces become '-', letters lowercase, then
                    // URL-encoded, so "Pa Color" becomes "pa-color" and non-ASCII letters become
                    // %XX escapes.
                    String productAttributeSlug = productAttribute.getSlug().replace(" ", slugSeparator).toLowerCase();

                    try {
                        // UTF-8 is always available, so this checked exception is only caught to
                        // satisfy the signature and the slug stays unencoded if it ever fires.
                        productAttributeSlug = URLEncoder.encode(productAttributeSlug, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }

                    // An option is kept when at least one priced variation either leaves this
                    // attribute empty (meaning any value) or names this exact option after the
                    // same normalisation; e.g. "Dark Blue" becomes "dark-blue" and matches a
                    // variation option "dark-blue" or "".
                    for (String optionName : productAttribute.getOptions()) {

                        boolean matched = false;

                        for (ProductVariation productVariation : mVariations) {

                            // Variations without a regular price cannot make an option available.
                            if (productVariation.getRegularPrice() == null) continue;

                            ProductVariationAttribute productVariationAttributeFound = null;

                            for (ProductVariationAttribute productVariationAttribute : productVariation.getAttributes()) {

                                String productVariationAttributeSlug = productVariationAttribute.getSlug();

                                Log.d(TAG, "productAttributeSlug: " + productAttributeSlug + ", productVariationAttributeSlug: " + productVariationAttributeSlug);

                                // equalsIgnoreCase lets uppercase hex in the encoded slug match a
                                // lowercase server slug.
                                if (productVariationAttributeSlug.equalsIgnoreCase(productAttributeSlug)) {
                                    productVariationAttributeFound = productVariationAttribute;
                                    break;
                                }

                            }

                            if (productVariationAttributeFound != null) {

                                String encodedOption = optionName.replace(" ", slugSeparator).toLowerCase();

                                try {
                                    encodedOption = URLEncoder.encode(encodedOption, "UTF-8");
                                } catch (UnsupportedEncodingException ex) {
                                    Log.e(TAG, ex.getMessage(), ex);
                                }

                                Log.d(TAG, "encodedOption: " + encodedOption + ", productVariationAttributeFoundOption: " + productVariationAttributeFound.getOption());

                                // The inner break only leaves the variation loop once an option
                                // has matched; a variation lacking this attribute is skipped
                                // without matching.
                                if (productVariationAttributeFound.getOption().length() == 0 || productVariationAttributeFound.getOption().equalsIgnoreCase(encodedOption)) {
                                    matched = true;
                                    break;
                                }

                            }

                        }

                        if (matched) {
                            options.put(optionName, optionName);
                        }

                    }

                    if (mVariationsOptions.get(productAttribute.getSlug()) == null) {
                        mVariationsOptions.put(productAttribute.getSlug(), new HashMap<String, String>());
                    }

                    // Replaces any previous map for this slug, so rerunning rebuilds each
                    // variation attribute's options; attributes not marked as variations keep
                    // whatever entry they had.
                    mVariationsOptions.put(productAttribute.getSlug(), options);

                }

            }

            Log.d(TAG, "mVariationsOptions: " + mVariationsOptions);

        }

    }

    public Map<String, Map<String, String>> getVariationsOptions() {
        return mVariationsOptions;
    }

    /**
     * Returns the first variation, in list order, whose attributes accept every selected option,
     * or null when none does; an empty selection matches the first variation, and each selected
     * value must be non-null.
     */
    public ProductVariation findVariationByAttributes(Map<String, String> attrib) {

        String slugSeparator = "-";

        ProductVariation productVariationFound = null;

        Map<String, String> productAttributes = new HashMap<>();

        for (String k : attrib.keySet()) {

            // Keys and values go through the same steps as in generateVariations, plus a final
            // lowercase, so "Size" and "Extra Large" become "size" and "extra-large".
            String productAttributeSlug = k.replace(" ", slugSeparator).toLowerCase();

            try {
                productAttributeSlug = URLEncoder.encode(productAttributeSlug, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            // Lowercasing after encoding also lowercases the hex digits in any %XX escape.
            String productAttributeSlugKey = productAttributeSlug.toLowerCase();

            String encodedOption = attrib.get(k).replace(" ", slugSeparator).toLowerCase();

            try {
                encodedOption = URLEncoder.encode(encodedOption, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            productAttributes.put(productAttributeSlugKey, encodedOption.toLowerCase()); //  k = slug , v = select from drop down
        }

        for (ProductVariation productVariation : mVariations) {

            //productAttribute key = slug, selectedValue
            //productAttributeMatched = [size=>large, color=>green]
            //productVariation attribute size=>large, color=>''
            Map<String, Boolean> productAttributesMatched = new HashMap<>();

            //initial matched -> put only attributes selected
            for (String slugAttr : productAttributes.keySet()) {
                productAttributesMatched.put(slugAttr, false);
            }

            for (String slugAttr : productAttributes.keySet()) {

                ProductVariationAttribute productVariationAttributeFound = null;

                // Attributes the variation has but the user did not select are ignored; a selected
                // attribute missing from the variation stays false and rules that variation out.
                for (ProductVariationAttribute productVariationAttribute : productVariation.getAttributes()) {

                    if (productVariationAttribute.getSlug().equalsIgnoreCase(slugAttr)) {
                        productVariationAttributeFound = productVariationAttribute;
                        break;
                    }

                }

                // An empty variation option means any value, e.g. selection size=large and
                // color=green matches a variation with size=large and color empty.
                if (productVariationAttributeFound != null) {

                    //productAttribute option = large, ''
                    if (productVariationAttributeFound.getOption().length() == 0 || productVariationAttributeFound.getOption().equalsIgnoreCase(productAttributes.get(slugAttr))) {
                        productAttributesMatched.put(slugAttr, true);
                    }
                }

            }

            // Every selected slug must have been set true; one false entry rejects this variation.
            boolean allAttributesMatched = true;

            for (Boolean b : productAttributesMatched.values()) {
                if (!b) {
                    allAttributesMatched = false;
                    break;
                }
            }

            if (allAttributesMatched) {
                productVariationFound = productVariation;
                break;
            }

        }

        return productVariationFound;
    }

    //endregion

    public Calendar getSalePriceStartDate(String deviceTimeZone) {
        // Seconds to milliseconds happen in long arithmetic, e.g. 3600 becomes 3,600,000 ms; null
        // or non-positive values return null. TimeZone.getTimeZone falls back to GMT for an
        // unrecognised zone ID.
        if (mSalePriceDatesFrom != null && mSalePriceDatesFrom > 0) {
            Calendar salePriceStartDate = Calendar.getInstance(TimeZone.getTimeZone(deviceTimeZone));
            salePriceStartDate.setTimeInMillis(mSalePriceDatesFrom * 1000);
            return salePriceStartDate;
        }
        return null;
    }

    public Calendar getSalePriceEndDate(String deviceTimeZone) {

        Calendar salePriceEndDate = null;

        // Variable products take the latest end date among their variations; variations with no
        // end date are skipped, and none at all gives null.
        if (mType.equalsIgnoreCase("variable")) {

            List<Calendar> calendars = new ArrayList<>();

            for (ProductVariation productVariation : mVariations) {

                Calendar calendar = productVariation.getSalePriceEndDate(deviceTimeZone);

                if (calendar != null) {
                    calendars.add(calendar);
                }
            }

            if (calendars.size() > 0) {
                // Collections.max only swaps its candidate when compare(next, candidate) is
                // positive, so returning 1 for a later calendar and 0 otherwise is enough to end
                // on the latest; ties keep the first one.
                salePriceEndDate = Collections.max(calendars, new Comparator<Calendar>() {
                    @Override
                    public int compare(Calendar c1, Calendar c2) {
                        return c1.getTimeInMillis() > c2.getTimeInMillis() ? 1 : 0;
                    }
                });

            }

        } else {

            // Non-variable products convert their own end timestamp, in seconds, just like the
            // start date.
            if (mSalePriceDatesTo != null && mSalePriceDatesTo > 0) {
                salePriceEndDate = Calendar.getInstance(TimeZone.getTimeZone(deviceTimeZone));
                salePriceEndDate.setTimeInMillis(mSalePriceDatesTo * 1000);
            }
        }
        return salePriceEndDate;
    }

    public boolean specialSalesStarted(String deviceTimeZone) {
        Calendar salePriceStartDate = getSalePriceStartDate(deviceTimeZone);
        // True only when a start date exists and still lies after the current time; false without
        // a start date or once it has passed.
        return salePriceStartDate != null && salePriceStartDate.getTimeInMillis() > new Date().getTime();
    }

    public boolean specialSalesExpired(String deviceTimeZone) {
        Calendar salePriceEndDate = getSalePriceEndDate(deviceTimeZone);
        // True only when an end date exists and is already past; for variable products this is the
        // latest variation end, so it is true only once every dated variation has ended.
        return salePriceEndDate != null && salePriceEndDate.getTimeInMillis() < new Date().getTime();
    }

    public boolean isManagingStock() {
        return mManagingStock;
    }

    public void setManagingStock(boolean mManagingStock) {
        this.mManagingStock = mManagingStock;
    }

    public int getTotalSales() {
        return mTotalSales;
    }

    public void setTotalSales(int mTotalSales) {
        this.mTotalSales = mTotalSales;
    }

    public boolean isSoldIndividually() {
        return mSoldIndividually;
    }

    public void setSoldIndividually(boolean mSoldIndividually) {
        this.mSoldIndividually = mSoldIndividually;
    }

    public int getSpecialOfferRemainingTime() {
        return mSpecialOfferRemainingTime;
    }

    public void setSpecialOfferRemainingTime(int mSpecialOfferRemainingTime) {
        this.mSpecialOfferRemainingTime = mSpecialOfferRemainingTime;
    }

    public Long getSalePriceDatesFrom() {
        return mSalePriceDatesFrom;
    }

    public void setSalePriceDatesFrom(Long mSalePriceDatesFrom) {
        this.mSalePriceDatesFrom = mSalePriceDatesFrom;
    }

    public Long getSalePriceDatesTo() {
        return mSalePriceDatesTo;
    }

    public void setSalePriceDatesTo(Long mSalePriceDatesTo) {
        this.mSalePriceDatesTo = mSalePriceDatesTo;
    }

    public String getSyvetorVideoPost() {
        return mSyvetorVideoPost;
    }

    public void setSyvetorVideoPost(String mSyvetorVideoPost) {
        this.mSyvetorVideoPost = mSyvetorVideoPost;
    }

    public String getFeaturedSrc1080() {
        return Uri.encode(mFeaturedSrc1080, "@#&=*+-_.,:!?()/~'%");
    }

    public void setFeaturedSrc1080(String mFeaturedSrc1080) {
        this.mFeaturedSrc1080 = mFeaturedSrc1080;
    }

    public String getFeaturedSrc960() {
        return Uri.encode(mFeaturedSrc960, "@#&=*+-_.,:!?()/~'%");
    }

    public void setFeaturedSrc960(String mFeaturedSrc960) {
        this.mFeaturedSrc960 = mFeaturedSrc960;
    }

    public String getFeaturedSrc512() {
        return Uri.encode(mFeaturedSrc512, "@#&=*+-_.,:!?()/~'%");
    }

    public void setFeaturedSrc512(String mFeaturedSrc512) {
        this.mFeaturedSrc512 = mFeaturedSrc512;
    }

    public String getFeaturedSrc256() {
        return Uri.encode(mFeaturedSrc256, "@#&=*+-_.,:!?()/~'%");
    }

    public void setFeaturedSrc256(String mFeaturedSrc256) {
        this.mFeaturedSrc256 = mFeaturedSrc256;
    }

    public void setQtyInCart(int qtyInCart) {
        this.mQtyInCart = qtyInCart;
    }

    /**
     * Replaces the whole map; a null is tolerated because generateVariations recreates it.
     */
    public void setVariationsOptions(Map<String, Map<String, String>> mVariationsOptions) {
        this.mVariationsOptions = mVariationsOptions;
    }

    public String getThumbnailImageUrl(Context context) {

        // Without a main featured image no thumbnail is offered, even if sized variants exist.
        if (getFeaturedSrc() == null || getFeaturedSrc().length() == 0) {
            return null;
        }

        // The switch matches only the exact bucket constants; intermediate densities such as 420
        // or 560 dpi skip every case.
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        // Low, medium and high densities use the 256 image, extra-high the 512, and the two
        // highest the 960; each falls back to the main image when its size is empty, e.g. 480 dpi
        // with no 960 image returns the main image.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:

                if (getFeaturedSrc256() == null || getFeaturedSrc256().length() == 0) {
                    return getFeaturedSrc();
                } else {
                    return getFeaturedSrc256();
                }

            case DisplayMetrics.DENSITY_MEDIUM:

                if (getFeaturedSrc256() == null || getFeaturedSrc256().length() == 0) {
                    return getFeaturedSrc();
                } else {
                    return getFeaturedSrc256();
                }

            case DisplayMetrics.DENSITY_HIGH:

                if (getFeaturedSrc256() == null || getFeaturedSrc256().length() == 0) {
                    return getFeaturedSrc();
                } else {
                    return getFeaturedSrc256();
                }

            case DisplayMetrics.DENSITY_XHIGH:

                if (getFeaturedSrc512() == null || getFeaturedSrc512().length() == 0) {
                    return getFeaturedSrc();
                } else {
                    return getFeaturedSrc512();
                }

            case DisplayMetrics.DENSITY_XXHIGH:

                if (getFeaturedSrc960() == null || getFeaturedSrc960().length() == 0) {
                    return getFeaturedSrc();
                } else {
                    return getFeaturedSrc960();
                }

            case DisplayMetrics.DENSITY_XXXHIGH:

                if (getFeaturedSrc960() == null || getFeaturedSrc960().length() == 0) {
                    return getFeaturedSrc();
                } else {
                    return getFeaturedSrc960();
                }
        }

        //other densities: 960 px image if available
        if (getFeaturedSrc960() == null || getFeaturedSrc960().length() == 0) {
            return getFeaturedSrc();
        } else {
            return getFeaturedSrc960();
        }
    }

    /**
     * Rounded whole-number percentage; e.g. a simple product with regular 100 and sale 80 gives
     * (20 / 100) × 100 = 20, and types other than "simple" or "variable" give 0.
     */
    public long getDiscountPercent() {
        if (this.mType.equals("simple")) {
            // Requires a positive sale price below the regular price, which also keeps the
            // division away from a zero regular price.
            if (mSalePrice > 0 && mSalePrice < mRegularPrice) {
                double discount = ((mRegularPrice - mSalePrice) / mRegularPrice) * 100;
                return Math.round(discount);
            }
        } else if (this.mType.equals("variable")) {
            // Combines the highest regular price with the lowest purchasable price, e.g. 150 and
            // 90 give 40, so the figure is the largest saving across variations.
            double regularPrice = getRegularPriceValue();
            double price = getPriceValue();
            if (price > 0 && price < regularPrice) {
                double discount = ((regularPrice - price) / regularPrice) * 100;
                return Math.round(discount);
            }
        }
        return 0;
    }

    //endregion

}
