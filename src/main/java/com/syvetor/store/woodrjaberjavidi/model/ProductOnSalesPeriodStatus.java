package com.syvetor.store.woodrjaberjavidi.model;

/**
 * Where a product or variation stands against its sale window.
 */
public enum ProductOnSalesPeriodStatus {
    ON_SALE, SOON, EXPIRED, NOT_ON_SALE
}
