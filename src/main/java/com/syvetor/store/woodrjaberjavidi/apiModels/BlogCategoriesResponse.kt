/*
 * Jackson model for the blog category answer, nested as data.categories; unknown keys are skipped
 * at every level.
 */
package com.syvetor.store.woodrjaberjavidi.apiModels

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Answer of blog/categories: the whole category tree as a flat list; parent 0 is the root.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class BlogCategoriesResponse(
    @field:JsonProperty("data") var data: Data = Data()
) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Data(
        @field:JsonProperty("categories") var categories: List<Category> = emptyList()
    ) {

        /**
         * A missing key keeps its default, so a category without category_parent reads as parent
         * 0, a root one.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        data class Category(
            @field:JsonProperty("cat_ID") var catID: Int = 0,
            @field:JsonProperty("category_parent") var categoryParent: Int = 0,
            @field:JsonProperty("name") var name: String = ""
        )
    }
}
