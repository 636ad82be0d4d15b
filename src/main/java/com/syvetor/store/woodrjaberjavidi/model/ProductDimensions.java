/*
 * Holds a product's length, width, height and unit as strings read by Jackson and made parcelable
 * by Parceler; it has no getters, so only same-package code can read the fields.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.parceler.Parcel;

@JsonIgnoreProperties(ignoreUnknown=true)
@Parcel
public class ProductDimensions implements Serializable {

    @JsonProperty("length")
    String mLength;

    @JsonProperty("width")
    String mWidth;

    @JsonProperty("height")
    String mHeight;

    @JsonProperty("unit")
    String mUnit;
}
