/*
 * Jackson model for the blog post list, read from the data key; every level ignores unknown keys
 * and keeps defaults for missing ones.
 */
package com.syvetor.store.woodrjaberjavidi.apiModels

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Answer of blog/posts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class BlogPostsResponse(
    @field:JsonProperty("data") var data: List<BlogPost> = emptyList()
) {

    /**
     * thumbnail, the video post and the post builder stay null when absent, while id, title, date
     * and content fall back to 0 or an empty string; date is kept as the server's text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class BlogPost(
        @field:JsonProperty("id") var id: Int = 0,
        @field:JsonProperty("title") var title: String = "",
        @field:JsonProperty("date") var date: String = "",
        @field:JsonProperty("content") var content: String = "",
        @field:JsonProperty("thumbnail") var thumbnail: String? = null,
        @field:JsonProperty("syvetor_video_post") var syvetorVideoPost: String? = null,
        @field:JsonProperty("post_builder") var postBuilder: PostBuilder? = null
    )

    /**
     * Elements have the same type as model.PostBuilder's, so they are handed on as they are.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class PostBuilder(
        @field:JsonProperty("elements") var elements: List<Any>? = null
    )
}
