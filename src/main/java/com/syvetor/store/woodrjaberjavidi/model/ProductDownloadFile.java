/*
 * Jackson reads id, name and file into fields and skips unknown keys, and Parceler makes the
 * object parcelable; only name and file have getters.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.parceler.Parcel;

/**
 * A downloadable file of a virtual product: its name and URL.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@Parcel
public class ProductDownloadFile implements Serializable {

    /**
     * The id is kept as a string, and no getter exposes it.
     */
    @JsonProperty("id")
    String mId;

    @JsonProperty("name")
    String mName;

    @JsonProperty("file")
    String mFile;

    public String getName() {
        return mName;
    }

    public String getFile() {
        return mFile;
    }
}
