/*
 * Jackson maps one attribute object onto five fields and skips unknown keys, and Parceler lets the
 * object travel in an Android Parcel; the getters return the fields as read.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.parceler.Parcel;

/**
 * A product attribute: visible ones are listed as specifications, variation ones choose a
 * variation.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Parcel
public class ProductAttribute implements Serializable {

    @JsonProperty("name")
    String mName;

    @JsonProperty("slug")
    String mSlug;

    @JsonProperty("visible")
    boolean mVisible;

    @JsonProperty("variation")
    boolean mVariation;

    /**
     * The option values appear in JSON order, and this field stays null when the answer has no
     * options key.
     */
    @JsonProperty("options")
    List<String> mOptions;

    public String getName() {
        return mName;
    }

    public String getSlug() {
        return mSlug;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isVariation() {
        return mVariation;
    }

    public List<String> getOptions() {
        return mOptions;
    }
}
