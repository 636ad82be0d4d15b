/*
 * Holds a category's id and name as read by Jackson, ignoring unknown keys; the primitive id reads
 * 0 when the JSON omits it.
 */
package com.syvetor.store.woodrjaberjavidi.model.otherModels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ProductCategory implements Serializable {

    @JsonProperty("id")
    int mId;

    @JsonProperty("name")
    String mName;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
