/*
 * Retrofit endpoints for one product's variations and reviews; each wraps its answer in a Result,
 * so HTTP and network failures arrive as values rather than stream errors.
 */
package com.syvetor.store.woodrjaberjavidi.api

import com.syvetor.store.woodrjaberjavidi.apiModels.ReviewsResponse
import com.syvetor.store.woodrjaberjavidi.apiModels.VariationsResponse
import io.reactivex.Observable
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Path

interface ProductApi {

    @GET("products/{id}/variations")
    fun getVariations(@Path("id") productId: Int): Observable<Result<VariationsResponse>>

    @GET("products/{id}/reviews")
    fun getReviews(@Path("id") productId: Int): Observable<Result<ReviewsResponse>>
}
