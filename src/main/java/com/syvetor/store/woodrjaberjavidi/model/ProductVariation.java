/*
 * Models one variation that Jackson reads and Parceler makes parcelable. The sale bounds arrive as
 * epoch seconds, and toCalendar turns each one into a Calendar in the given zone.
 * getProductOnSalesPeriodStatus combines those calendars with the prices and the on_sale flag to
 * pick a status. Each call reads the current clock, so the same object can give a different answer
 * later.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.parceler.Parcel;

/**
 * One variation of a variable product. Prices are boxed so that a missing price stays null.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Parcel
public class ProductVariation implements Serializable {

    /**
     * This is a primitive int, so a missing id reads as 0.
     */
    @JsonProperty("id")
    int mId;

    @JsonProperty("price")
    Double mPrice;

    @JsonProperty("regular_price")
    Double mRegularPrice;

    @JsonProperty("sale_price")
    Double mSalePrice;

    @JsonProperty("on_sale")
    boolean mOnSale;

    @JsonProperty("purchaseable")
    boolean mPurchaseable;

    @JsonProperty("in_stock")
    boolean mInStock;

    @JsonProperty("attributes")
    List<ProductVariationAttribute> mAttributes;

    /**
     * Sale window bounds in seconds; null and 0 both count as unset.
     */
    @JsonProperty("_sale_price_dates_from")
    Long mSalePriceDatesFrom;
    @JsonProperty("_sale_price_dates_to")
    Long mSalePriceDatesTo;

    public int getId() {
        return mId;
    }

    public Double getPrice() {
        return mPrice;
    }

    public Double getRegularPrice() {
        return mRegularPrice;
    }

    public boolean isOnSale() {
        return mOnSale;
    }

    public boolean isPurchaseable() {
        return mPurchaseable;
    }

    public boolean isInStock() {
        return mInStock;
    }

    public List<ProductVariationAttribute> getAttributes() {
        return mAttributes;
    }

    public Calendar getSalePriceStartDate(String deviceTimeZone) {
        return toCalendar(mSalePriceDatesFrom, deviceTimeZone);
    }

    public Calendar getSalePriceEndDate(String deviceTimeZone) {
        return toCalendar(mSalePriceDatesTo, deviceTimeZone);
    }

    /**
     * Null, zero and negative seconds all yield null. Otherwise the seconds are scaled to
     * milliseconds, so 1700000000 becomes 1700000000000. The zone changes only how the calendar
     * fields read, not the instant compared in the status check.
     */
    private static Calendar toCalendar(Long seconds, String deviceTimeZone) {
        if (seconds != null && seconds > 0) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(deviceTimeZone));
            calendar.setTimeInMillis(seconds * 1000);
            return calendar;
        }
        return null;
    }

    /**
     * The rules of a simple Product: a window counts only with both bounds and a sale price above
     * 0 and below the regular price; then the on_sale flag wins, else the dates tell EXPIRED from
     * SOON.
     */
    public ProductOnSalesPeriodStatus getProductOnSalesPeriodStatus(String deviceTimeZone) {
        // Both bounds must be non-null and the sale price must lie above 0 and below the regular
        // price. For example, sale 80 against regular 100 qualifies, while a sale price of 0 or
        // 100 falls to NOT_ON_SALE.
        if (mSalePriceDatesFrom != null && mSalePriceDatesTo != null
                && mSalePrice != null && mRegularPrice != null
                && mSalePrice > 0 && mSalePrice < mRegularPrice) {
            if (mOnSale) {
                return ProductOnSalesPeriodStatus.ON_SALE;
            }
            // A bound stored as 0 passes the null checks above but yields a null calendar here, so
            // that side is skipped.
            long now = new Date().getTime();
            Calendar end = getSalePriceEndDate(deviceTimeZone);
            // The end check comes first, so a window wholly in the past is EXPIRED. A window that
            // is running now but lacks the on_sale flag falls through to NOT_ON_SALE.
            if (end != null && end.getTimeInMillis() < now) {
                return ProductOnSalesPeriodStatus.EXPIRED;
            }
            Calendar start = getSalePriceStartDate(deviceTimeZone);
            if (start != null && start.getTimeInMillis() > now) {
                return ProductOnSalesPeriodStatus.SOON;
            }
        }
        return ProductOnSalesPeriodStatus.NOT_ON_SALE;
    }
}
