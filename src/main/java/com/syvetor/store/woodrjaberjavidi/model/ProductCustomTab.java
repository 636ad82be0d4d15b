/*
 * Jackson fills six fields of one tab from JSON and ignores unknown keys, and Parceler makes the
 * object parcelable; the getters return the fields unchanged.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.parceler.Parcel;

/**
 * An extra tab on the product screen: HTML text, and for type "address" a map point, plus phone
 * numbers.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Parcel
public class ProductCustomTab implements Serializable {

    @JsonProperty("title")
    String mTitle;

    @JsonProperty("type")
    String mType;

    @JsonProperty("desc")
    String mDesc;

    /**
     * Lat and lng are boxed Doubles, so a tab without coordinates keeps null rather than a point
     * at 0, 0.
     */
    @JsonProperty("lat")
    Double mLat;

    @JsonProperty("lng")
    Double mLng;

    /**
     * This field is null when the JSON has no tels key.
     */
    @JsonProperty("tels")
    List<String> mTels;

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public String getDesc() {
        return mDesc;
    }

    public Double getLat() {
        return mLat;
    }

    public Double getLng() {
        return mLng;
    }

    public List<String> getTels() {
        return mTels;
    }
}
