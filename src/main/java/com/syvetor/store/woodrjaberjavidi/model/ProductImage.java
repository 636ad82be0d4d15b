/*
 * Holds one image's base src and its optional small, medium and large URLs, all read by Jackson.
 * Each sized getter passes its field through orSrc, and JsonIgnore keeps those derived values out
 * of any JSON that Jackson writes.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.parceler.Parcel;

/**
 * One product image. Each sized URL falls back to src when the server gives none.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Parcel
public class ProductImage implements Serializable {

    @JsonProperty("src")
    String mSrc;

    @JsonProperty("small")
    String mSmall;

    @JsonProperty("medium")
    String mMedium;

    @JsonProperty("large")
    String mLarge;

    public void setSrc(String mSrc) {
        this.mSrc = mSrc;
    }

    @JsonIgnore
    public String getSmallUrl() {
        return orSrc(mSmall);
    }

    @JsonIgnore
    public String getMediumUrl() {
        return orSrc(mMedium);
    }

    @JsonIgnore
    public String getLargeUrl() {
        return orSrc(mLarge);
    }

    /**
     * A null or empty size URL yields mSrc, which may itself be null; any other value is returned
     * as given.
     */
    private String orSrc(String url) {
        return url == null || url.isEmpty() ? mSrc : url;
    }
}
