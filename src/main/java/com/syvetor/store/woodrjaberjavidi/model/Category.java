package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A product category. The shop screen starts from the root one, whose id is 0.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Category implements Serializable {

    @JsonProperty("id")
    int mId;

    @JsonProperty("name")
    String mName;

    public Category() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
