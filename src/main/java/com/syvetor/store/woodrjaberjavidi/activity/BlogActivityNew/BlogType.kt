/*
 * Maps the blog mode string to a value by exact match on "posts" or "categories"; any other
 * string, such as "Posts", throws IllegalStateException.
 */
package com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew

enum class BlogType(val json: String) {
    POSTS("posts"), CATEGORIES("categories");

    companion object {
        fun fromString(input: String): BlogType {
            return when {
                input == POSTS.json -> POSTS
                input == CATEGORIES.json -> CATEGORIES
                else -> throw IllegalStateException("BlogType not supported")
            }
        }
    }
}
