/*
 * Jackson reads the id and mobile keys into two fields and ignores any other keys; the getters
 * return those fields unchanged.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The signed-in customer, as the SMS verify step returns it.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Customer implements Serializable {

    /**
     * This is a boxed Integer, so an answer without an id leaves it null rather than 0.
     */
    @JsonProperty("id")
    Integer mId;

    @JsonProperty("mobile")
    String mMobile;

    public Integer getId() {
        return mId;
    }

    public String getMobile() {
        return mMobile;
    }
}
