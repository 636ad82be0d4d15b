package com.syvetor.store.woodrjaberjavidi.api

import com.syvetor.store.woodrjaberjavidi.apiModels.BlogCategoriesResponse
import com.syvetor.store.woodrjaberjavidi.apiModels.BlogPostsResponse
import io.reactivex.Observable
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Query

interface BlogApi {

    @GET("blog/categories")
    fun getBlogCategories(): Observable<Result<BlogCategoriesResponse>>

    /** A null id leaves the parameter out, so the server answers every post. */
    @GET("blog/posts")
    fun getCategoryPosts(@Query("cat_id") catId: Int?): Observable<Result<BlogPostsResponse>>
}
