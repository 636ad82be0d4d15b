package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a category's products; an empty list marks the end.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Products implements Serializable {

    @JsonProperty("products")
    List<Product> mProducts = new ArrayList<>();

    public List<Product> getProducts() {
        return mProducts;
    }
}
