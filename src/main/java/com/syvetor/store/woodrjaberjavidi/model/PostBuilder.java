package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A post's page-builder elements, kept as the JSON values Jackson reads (maps, lists, strings,
 * numbers).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PostBuilder implements Serializable {

    @JsonProperty("elements")
    List<Object> mElements;

    public List<Object> getElements() {
        return mElements;
    }

    public void setElements(List<Object> mElements) {
        this.mElements = mElements;
    }
}
