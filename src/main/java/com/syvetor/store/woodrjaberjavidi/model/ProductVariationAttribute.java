/*
 * Holds the name, slug and option of one variation attribute as Jackson reads them from JSON,
 * skipping unknown keys. Jackson fills the annotated fields directly, since there are no setters,
 * and the getters only read them.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.parceler.Parcel;

/**
 * The option a variation gives one attribute; an empty option means any value.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Parcel
public class ProductVariationAttribute implements Serializable {

    @JsonProperty("name")
    String mName;

    @JsonProperty("slug")
    String mSlug;

    @JsonProperty("option")
    String mOption;

    public String getName() {
        return mName;
    }

    public String getSlug() {
        return mSlug;
    }

    public String getOption() {
        return mOption;
    }
}
