/*
 * Wraps the category list that Jackson reads from the product_categories key and ignores all other
 * keys.
 */
package com.syvetor.store.woodrjaberjavidi.model.otherModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The subcategories of one category, as products/categories/v2 answers them.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SubCategories implements Serializable {

    /**
     * The list starts empty, so an absent key gives an empty list, but an explicit JSON null
     * replaces it with null.
     */
    @JsonProperty("product_categories")
    List<ProductCategory> mProductCategories = new ArrayList<>();

    public List<ProductCategory> getProductCategories() {
        return mProductCategories;
    }
}
