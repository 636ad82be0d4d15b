/*
 * Jackson model of a blog post, with the same JSON keys as the post in BlogPostsResponse. The
 * annotated fields take the keys, and plain getters and setters expose them. Being Serializable, a
 * post can travel in an Intent or Bundle.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A blog post as PostDetailActivity shows it: title, date, image and HTML content.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BlogPost implements Serializable {

    /**
     * A missing id stays 0, while the string fields and the post builder stay null.
     */
    @JsonProperty("id")
    int mId;

    @JsonProperty("title")
    String mTitle;

    @JsonProperty("date")
    String mDate;

    @JsonProperty("content")
    String mContent;

    @JsonProperty("thumbnail")
    String mThumbnail;

    @JsonProperty("syvetor_video_post")
    String mSyvetorVideoPost;

    /**
     * Null when the answer lacks post_builder, so callers must check it before use.
     */
    @JsonProperty("post_builder")
    PostBuilder mPostBuilder;

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String mDate) {
        this.mDate = mDate;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String mContent) {
        this.mContent = mContent;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String mThumbnail) {
        this.mThumbnail = mThumbnail;
    }

    public String getSyvetorVideoPost() {
        return mSyvetorVideoPost;
    }

    public void setSyvetorVideoPost(String mSyvetorVideoPost) {
        this.mSyvetorVideoPost = mSyvetorVideoPost;
    }

    public PostBuilder getPostBuilder() {
        return mPostBuilder;
    }

    public void setPostBuilder(PostBuilder mPostBuilder) {
        this.mPostBuilder = mPostBuilder;
    }
}
