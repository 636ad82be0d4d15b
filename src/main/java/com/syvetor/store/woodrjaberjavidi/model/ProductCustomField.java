package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.parceler.Parcel;

/**
 * A field the buyer fills in before adding the product ("text" or "textarea").
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Parcel
public class ProductCustomField implements Serializable {

    @JsonProperty("name")
    String mName;

    @JsonProperty("label")
    String mLabel;

    @JsonProperty("type")
    String mType;

    @JsonProperty("required")
    boolean mRequired;

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getType() {
        return mType;
    }

    /**
     * Named get, not is, so Kotlin reads it as the property {@code required}.
     */
    public boolean getRequired() {
        return mRequired;
    }
}
