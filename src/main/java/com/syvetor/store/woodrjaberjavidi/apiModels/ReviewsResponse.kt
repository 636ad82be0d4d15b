/*
 * Jackson model for a product's reviews, read as a list under data.
 */
package com.syvetor.store.woodrjaberjavidi.apiModels

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Answer of products/{id}/reviews.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ReviewsResponse(
    @field:JsonProperty("data") var data: List<Review> = emptyList()
) {

    /**
     * Missing keys keep their defaults, so a review without rating reads as 0, and date stays the
     * server's text, unparsed.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Review(
        @field:JsonProperty("reviewer") var reviewer: String = "",
        @field:JsonProperty("rating") var rating: Int = 0,
        @field:JsonProperty("review") var review: String = "",
        @field:JsonProperty("date") var date: String = ""
    )
}
